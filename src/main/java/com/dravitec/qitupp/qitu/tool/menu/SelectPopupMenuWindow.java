/*
 * Builds a full-screen popup on a translucent dark background, with one 50 dp button for each
 * string in the list, and slides it in from the bottom. A button whose text equals the cancel
 * string closes the menu itself. Every other button passes its click to the caller's listener,
 * with its list index as a tag. closeme plays the exit animation and dismisses the popup only when
 * that animation ends, and a release above pop_layout takes the same path.
 */
package com.dravitec.qitupp.qitu.tool.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.tool.elseclass;

import java.util.List;

public class SelectPopupMenuWindow extends PopupWindow {
	private Button btn_take_photo, btn_pick_photo, btn_cancel;
	private View mMenuView;
	private Activity pcontext;

	public SelectPopupMenuWindow(final Activity context, List<String> buttons,
                                 View.OnClickListener itemsOnClick) {
		super(context);
		pcontext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.pop_selectmenu, null);
		LinearLayout buttongroup = (LinearLayout) mMenuView
				.findViewById(R.id.pop_layout);
		for (int i = 0; i < buttons.size(); i++) {
			String buttonname = buttons.get(i);
			// The buttons fill the width at a fixed 50 dp height, with weight 1.
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, elseclass.dip2px(context, 50),
					1);
			Button onebutton = new Button(context);
			onebutton.setText(buttonname);
			Drawable drawable = context.getResources().getDrawable(
					R.drawable.whitebuttonstyle);
			onebutton.setBackgroundDrawable(drawable);
			onebutton.setTextColor(context.getResources().getColor(R.color.dark));
			onebutton.setTextSize(18.0f);
			// The tag under key R.string.popbutton holds the list position, so the second entry
			// gets 1.
			onebutton.setTag(R.string.popbutton, i);
			buttongroup.addView(onebutton, p);
			// The match is by exact text, so a label counts as cancel only if it equals
			// R.string.cancel.
			if (buttonname.contentEquals(context.getString(R.string.cancel))) {
				onebutton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						closeme();
					}
				});
			} else {
				onebutton.setOnClickListener(itemsOnClick);
			}
		}

		Animation operatingAnim = AnimationUtils.loadAnimation(context,
				R.anim.push_bottom_in);
		mMenuView.startAnimation(operatingAnim);
		this.setContentView(mMenuView);
		this.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		this.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
		this.setFocusable(true);
		// The colour is ARGB: black with alpha 0xb0, partly see-through over the screen.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);

		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Only the top edge matters, so a release anywhere above the button stack closes
				// the menu.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {

						closeme();
					}
				}
				return true;
			}
		});

	}

	public void closeme() {

		Animation operatingAnim = AnimationUtils.loadAnimation(pcontext,
				R.anim.push_bottom_out);
		mMenuView.startAnimation(operatingAnim);
		// Dismissing is deferred to onAnimationEnd so the popup stays visible until the slide-out
		// finishes.
		operatingAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				dismiss();
			}
		});

	}

}
