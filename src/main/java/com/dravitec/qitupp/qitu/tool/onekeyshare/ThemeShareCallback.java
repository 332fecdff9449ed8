/*
 * Callback given a map from each Platform to a String-keyed map of its share data.
 */
package com.dravitec.qitupp.qitu.tool.onekeyshare;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

public interface ThemeShareCallback {
	public void doShare(HashMap<Platform, HashMap<String, Object>> shareData);
}
