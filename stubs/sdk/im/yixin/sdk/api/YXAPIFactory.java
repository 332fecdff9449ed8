// Stand-in for the Yixin SDK's share service (not rebuilt): it keeps the registered app ids and the
// last request sent, which a test can read.
package im.yixin.sdk.api;

import android.content.Context;

import java.util.HashSet;

public class YXAPIFactory {

    private static final HashSet<String> registered = new HashSet<String>();
    private static SendMessageToYX.Req lastRequest;

    public static SendMessageToYX.Req getLastRequest() {
        return lastRequest;
    }

    public static IYXAPI createYXAPI(Context context, final String appId) {
        return new IYXAPI() {
            public boolean registerApp() {
                synchronized (registered) {
                    registered.add(appId);
                }
                return true;
            }

            public boolean sendRequest(SendMessageToYX.Req req) {
                synchronized (registered) {
                    if (!registered.contains(appId)) {
                        return false;
                    }
                }
                lastRequest = req;
                return true;
            }
        };
    }
}
