/*
 * Callback given a Platform and its ShareParams, so an implementer can edit the parameters for
 * each platform.
 */
package com.dravitec.qitupp.qitu.tool.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
	public void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
