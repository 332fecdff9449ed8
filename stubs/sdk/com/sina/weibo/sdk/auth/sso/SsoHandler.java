// Stand-in for the Sina Weibo SDK's sign-in (a sign-in service, not rebuilt): authorize completes at
// once with a fresh token that the stand-in issues itself.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.utils.Utility;

public class SsoHandler {

    /** How long an issued token lasts: 7 days, in seconds. */
    static final long EXPIRES_IN = 7 * 24 * 3600;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
    }

    public void authorize(WeiboAuthListener listener) {
        Bundle values = new Bundle();
        values.putString("access_token", Utility.generateGUID());
        values.putString("expires_in", String.valueOf(EXPIRES_IN));
        listener.onComplete(values);
    }

    /** The stand-in opens no sign-in screen, so no result is pending when the activity's result comes. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
