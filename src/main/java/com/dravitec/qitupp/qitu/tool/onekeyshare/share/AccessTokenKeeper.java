/*
 * Stores the token string and expiry time under two keys of one preferences file, and rebuilds a
 * token object from them.
 */
package com.dravitec.qitupp.qitu.tool.onekeyshare.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo sign-in token in private SharedPreferences.
 */
public class AccessTokenKeeper {

    private static final String PREFERENCES_NAME = "weibo_access_token";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_EXPIRES = "expires_time";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        // commit writes synchronously, so the token is on disk when this returns.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_TOKEN, token.getToken())
                .putLong(KEY_EXPIRES, token.getExpiresTime())
                .commit();
    }

    /** The saved token; an empty one (not a valid session) when none was saved. */
    public static Oauth2AccessToken readAccessToken(Context context) {
        // Each call returns a new token; changing it does not change what is saved until
        // writeAccessToken is called.
        Oauth2AccessToken token = new Oauth2AccessToken();
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Each key falls back on its own default when absent.
        token.setToken(pref.getString(KEY_TOKEN, ""));
        token.setExpiresTime(pref.getLong(KEY_EXPIRES, 0));
        return token;
    }
}
