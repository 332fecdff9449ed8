/*
 * Builds a full-width popup that shows a row of filter thumbnails, one for each drawable named
 * lj_pic_0 up to lj_pic_N, and a pointer image shifted right by a caller-given offset. Every
 * thumbnail passes its click to the caller's listener and carries its index minus one as a tag.
 * setchack resets all borders through unchack and then marks the chosen one. Releasing a touch
 * above or below pop_layout dismisses the window.
 */
package com.dravitec.qitupp.qitu.tool.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.tool.elseclass;

import java.util.ArrayList;
import java.util.List;

public class SelectFilterWindow extends PopupWindow {
	private View mMenuView;
	private List<View> mybuttons = new ArrayList<View>();
	private LinearLayout content;
	private int pleft=0;
	public SelectFilterWindow(final Activity context, View.OnClickListener itemsOnClick,
			int left,int Filternum) {
		super(context);
		pleft = left;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.selectfilterwindow, null);
		content = (LinearLayout) mMenuView.findViewById(R.id.contentfilter);
		ImageView jt=(ImageView)mMenuView.findViewById(R.id.imageView);
		setLayoutX(jt,pleft);
		// Runs Filternum+1 times because index 0 is the unfiltered image, so Filternum 3 gives
		// four thumbnails, lj_pic_0 to lj_pic_3.
		for (int i = 0;i < Filternum + 1 ;i++) {
			View onefilter = context.getLayoutInflater().inflate(
					R.layout.oneselectfilter, null);
			ImageView imagetp = (ImageView) onefilter.findViewById(R.id.imageView);
			int resID = context.getResources().getIdentifier("lj_pic_"+i, "drawable", context.getPackageName());
			imagetp.setImageResource(resID);
			// Each thumbnail is 58 by 87 dp, converted by dip2px. The 8 left margin is in raw
			// pixels.
			LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(elseclass.dip2px(context, 58), elseclass.dip2px(context,87));
			param2.setMargins(8, 0, 0, 0);
			TextView name=(TextView)onefilter.findViewById(R.id.wyfx);
			if(i==0)name.setText("原图");
			else name.setText("F"+String.valueOf(i));
			// The tag under key R.string.app_name is i-1, so the original gets -1 and F1 gets 0.
			onefilter.setTag(R.string.app_name, i-1);
			content.addView(onefilter, param2);
			// The list keeps every thumbnail so that unchack can reset all borders.
			mybuttons.add(onefilter);
			onefilter.setOnClickListener(itemsOnClick);
		}

		this.setContentView(mMenuView);
		this.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		this.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		this.setBackgroundDrawable(dw);
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// These bounds are relative to mMenuView, the same frame as event.getY(), so a
				// release outside the band from top to bottom counts as outside.
				int top = mMenuView.findViewById(R.id.pop_layout).getTop();
				int bottom = mMenuView.findViewById(R.id.pop_layout).getBottom();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < top || y > bottom) {
						dismiss();
					}
				}
				// Returning true consumes every touch on the background view.
				return true;
			}
		});

	}
	/**
	 * Copies the view's current params into margin params, sets the left margin to x and the right
	 * margin to x plus the params' width, and applies the result as RelativeLayout params.
	 */
	public static void setLayoutX(View view, int x ) {
	    ViewGroup.MarginLayoutParams margin=new ViewGroup.MarginLayoutParams(view.getLayoutParams());  
	    margin.setMargins(x, margin.topMargin, x+margin.width,margin.bottomMargin);
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(margin);  
	    view.setLayoutParams(params); 
	} 
	public void setchack(View v)
	{
		// Clears every border first so that only the tapped view stays highlighted.
		unchack();
		FrameLayout tpview=(FrameLayout)v.findViewById(R.id.iborder);
		tpview.setBackgroundResource(R.drawable.onepxredboder);
	}
	public void unchack()
	{
		for(int i=0;i<mybuttons.size();i++)
		{
			FrameLayout tpview=(FrameLayout) mybuttons.get(i).findViewById(R.id.iborder);
			tpview.setBackgroundResource(R.drawable.onepxboder2);
			tpview.invalidate();
		}
	}

}
