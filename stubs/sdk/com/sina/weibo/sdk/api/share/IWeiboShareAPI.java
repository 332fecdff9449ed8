// Stand-in for the Sina Weibo SDK: the share API.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public interface IWeiboShareAPI {

    boolean registerApp();

    /** Hands a share answer carried by the intent to the handler; false when the intent carries none. */
    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);

    /** Shares, signing in first (reported to authListener) when token is empty. */
    boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo,
            String token, WeiboAuthListener authListener);
}
