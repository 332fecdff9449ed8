/*
 * Holds one custom share entry: enabled and disabled icons, a label and a click listener.
 */
package com.dravitec.qitupp.qitu.tool.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

public class CustomerLogo {
	public Bitmap enableLogo;
	public Bitmap disableLogo;
	public String label;
	public View.OnClickListener listener;
}
