// Stand-in for the Yixin SDK: the message the Yixin app broadcast when it started.
package im.yixin.sdk.channel;

import android.content.Intent;

public class YXMessageProtocol {

    public final Intent intent;

    public YXMessageProtocol(Intent intent) {
        this.intent = intent;
    }
}
