// Stand-in for the Sina Weibo SDK's share service (not rebuilt): a share request is kept and answered
// with the result a test set (success by default), handed to the activity when it is an IWeiboHandler.Response.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

public class WeiboShareSDK {

    private static final String EXTRA_ERRCODE = "_weibo_resp_errcode";
    private static final String EXTRA_ERRMSG = "_weibo_resp_errstr";
    private static final String EXTRA_TRANSACTION = "_weibo_transaction";

    private static int resultCode = 0;
    private static String resultMsg = "";
    private static SendMultiMessageToWeiboRequest lastRequest;

    /** For a test: the answer to the next share requests. */
    public static void setResult(int errCode, String errMsg) {
        resultCode = errCode;
        resultMsg = errMsg;
    }

    public static SendMultiMessageToWeiboRequest getLastRequest() {
        return lastRequest;
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            private boolean registered;

            public boolean registerApp() {
                registered = true;
                return true;
            }

            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERRCODE)) {
                    return false;
                }
                BaseResponse response = new BaseResponse();
                response.errCode = intent.getIntExtra(EXTRA_ERRCODE, 0);
                response.errMsg = intent.getStringExtra(EXTRA_ERRMSG);
                response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                handler.onResponse(response);
                return true;
            }

            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request,
                    AuthInfo authInfo, String token, WeiboAuthListener authListener) {
                if (!registered) {
                    return false;
                }
                if (TextUtils.isEmpty(token)) {
                    new SsoHandler(activity, authInfo).authorize(authListener);
                }
                lastRequest = request;
                Intent answer = new Intent();
                answer.putExtra(EXTRA_ERRCODE, resultCode);
                answer.putExtra(EXTRA_ERRMSG, resultMsg);
                answer.putExtra(EXTRA_TRANSACTION, request.transaction);
                if (activity instanceof IWeiboHandler.Response) {
                    handleWeiboResponse(answer, (IWeiboHandler.Response) activity);
                }
                return true;
            }
        };
    }
}
