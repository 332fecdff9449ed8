// Stand-in for ShareSDK: the entry point that hands out one platform per name.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public class ShareSDK {

    private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

    /** The stand-in has no app key or platform settings to load. */
    public static void initSDK(Context context) {
    }

    /** The same platform object for a name on every call, so its state (last share, authorization) stays. */
    public static synchronized Platform getPlatform(Context context, String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            platform = new Platform(name);
            platforms.put(name, platform);
        }
        return platform;
    }
}
