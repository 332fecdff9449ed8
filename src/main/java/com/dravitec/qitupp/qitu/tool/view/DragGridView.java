package com.dravitec.qitupp.qitu.tool.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

/**
 * GridView whose items are moved by long-press and drag: the pressed item follows the finger and,
 * where it is let go, onChange(from, to) is reported. The data is left to the listener.
 */
public class DragGridView extends GridView {

	private OnChanageListener onChanageListener;
	private int dragPosition = INVALID_POSITION;
	private View dragView;
	private boolean isDrag = false;
	private int downX, downY;
	private final int touchSlop;

	public DragGridView(Context context) {
		this(context, null);
	}

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnChangeListener(OnChanageListener onChanageListener) {
		this.onChanageListener = onChanageListener;
	}

	// 长按后开始拖动按下的那一项
	private Runnable longPress = new Runnable() {
		@Override
		public void run() {
			dragPosition = pointToPosition(downX, downY);
			if (dragPosition != INVALID_POSITION) {
				dragView = getChildAt(dragPosition - getFirstVisiblePosition());
				dragView.setAlpha(0.6f);
				isDrag = true;
			}
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = (int) ev.getX();
			downY = (int) ev.getY();
			postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
				removeCallbacks(longPress);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPress);
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// while dragging, the item's own views (taps) get no more events
		return isDrag || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isDrag) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragView.setTranslationX(ev.getX() - downX);
			dragView.setTranslationY(ev.getY() - downY);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isDrag = false;
			dragView.setTranslationX(0);
			dragView.setTranslationY(0);
			dragView.setAlpha(1f);
			// the item is back in its cell, so it no longer covers the one under the finger
			int to = ev.getAction() == MotionEvent.ACTION_UP
					? pointToPosition((int) ev.getX(), (int) ev.getY()) : INVALID_POSITION;
			if (to != INVALID_POSITION && to != dragPosition && onChanageListener != null) {
				onChanageListener.onChange(dragPosition, to);
			}
			break;
		}
		return true;
	}

	public interface OnChanageListener {
		// from: where the item was; to: where it was let go
		void onChange(int from, int to);
	}
}
