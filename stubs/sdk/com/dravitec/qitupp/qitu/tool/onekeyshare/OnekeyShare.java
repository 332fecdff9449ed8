// Stand-in for ShareSDK's one-key-share UI: collects what to share and hands it to the named platform stand-in.
package com.dravitec.qitupp.qitu.tool.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {

    private final Platform.ShareParams params = new Platform.ShareParams();
    private String platform;
    private PlatformActionListener callback;

    public void setTitle(String title) {
        params.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        params.titleUrl = titleUrl;
    }

    public void setText(String text) {
        params.text = text;
    }

    public String getText() {
        return params.text;
    }

    public void setImagePath(String imagePath) {
        params.imagePath = imagePath;
    }

    public void setImageUrl(String imageUrl) {
        params.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        params.url = url;
    }

    public void setComment(String comment) {
        params.comment = comment;
    }

    public void setSite(String site) {
        params.site = site;
    }

    public void setSiteUrl(String siteUrl) {
        params.siteUrl = siteUrl;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /** The edit page shows as a dialog; the stand-in has no edit page. */
    public void setDialogMode() {
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    /** Shares straight to the set platform; with none set there would be a chooser grid, which the stand-in lacks. */
    public void show(Context context) {
        if (platform == null) {
            return;
        }
        Platform plat = ShareSDK.getPlatform(context, platform);
        plat.setPlatformActionListener(callback);
        plat.share(params);
    }
}
