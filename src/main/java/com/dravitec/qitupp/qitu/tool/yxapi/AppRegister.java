/*
 * Supplies the app ID that the Yixin SDK's base broadcast receiver needs, and does nothing extra
 * when Yixin starts.
 */
package com.dravitec.qitupp.qitu.tool.yxapi;

import im.yixin.sdk.api.YXAPIBaseBroadcastReceiver;
import im.yixin.sdk.channel.YXMessageProtocol;

public class AppRegister extends YXAPIBaseBroadcastReceiver {

    @Override
    protected String getAppId() {
        return "YOUR_YIXIN_APP_ID";
    }

    @Override
    protected void onAfterYixinStart(YXMessageProtocol protocol) {
    }
}
