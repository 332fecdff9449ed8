package com.dravitec.qitupp.qitu.tool.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A photo seen through a mask's alpha in a w x h frame: one finger pans it, two fingers pinch it.
 */
public class testimagezoom extends View {
	/**
	 * 显示的图片（滤镜后或交换后）
	 */
	public Bitmap			mainBmp;
	/**
	 * 原图
	 */
	public Bitmap			backupBmp;
	public int				myid				= 0;
	public boolean			chacked				= false;
	/**
	 * Set by the screen while the photo is dragged out of its frame; the photo does not pan then.
	 */
	public boolean			isdruging			= false;
	public String			imagepath;

	private Bitmap			maskBmp;
	private int				mywidth;
	private int				myheight;
	/**
	 * Top-left of the photo in the frame, and the factor on its pixel size.
	 */
	private float			posx;
	private float			posy;
	private float			scale				= 1.0f;
	/**
	 * Size of the photo that the position belongs to; another size (a swapped photo) is fitted anew.
	 */
	private int				fitwidth			= -1;
	private int				fitheight			= -1;
	private float			lastx				= -1;
	private float			lasty;
	private float			lastdistence		= -1;
	private Paint			paint;
	private Paint			maskpaint;
	private Paint			paintFrame;

	/**
	 * onimagezoomclick gets every touch event first.
	 */
	public interface onimagezoomclickListener {
		void onimagezoomclick(MotionEvent event, testimagezoom td);
	}

	private onimagezoomclickListener mylistener;

	public testimagezoom(Context context, Bitmap photo, Bitmap mask, int width, int height) {
		super(context);
		mainBmp = photo;
		backupBmp = photo;
		maskBmp = mask;
		mywidth = width;
		myheight = height;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		maskpaint = new Paint(paint);
		maskpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		paintFrame = new Paint();
		paintFrame.setStyle(Paint.Style.STROKE);
		paintFrame.setStrokeWidth(3);
		paintFrame.setColor(Color.rgb(255, 156, 0));
		fit();
	}

	public void setlistener(onimagezoomclickListener ls) {
		mylistener = ls;
	}

	/**
	 * Places the photo's top-left at p (frame pixels) and draws it at s times its pixel size.
	 */
	public void setpositionandsize(Point p, float s) {
		fitwidth = mainBmp.getWidth();
		fitheight = mainBmp.getHeight();
		posx = p.x;
		posy = p.y;
		scale = s;
		invalidate();
	}

	public Point getposition() {
		return new Point(Math.round(posx), Math.round(posy));
	}

	public float getscale() {
		return scale;
	}

	/**
	 * Covers the frame with the photo, centred.
	 */
	private void fit() {
		fitwidth = mainBmp.getWidth();
		fitheight = mainBmp.getHeight();
		scale = Math.max(mywidth / (float) fitwidth, myheight / (float) fitheight);
		posx = (mywidth - fitwidth * scale) / 2;
		posy = (myheight - fitheight * scale) / 2;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (mylistener != null) mylistener.onimagezoomclick(event, this);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastx = event.getX();
			lasty = event.getY();
			lastdistence = -1;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// the finger left behind starts a fresh pan
			lastx = -1;
			lastdistence = -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1) {
				// 双指缩放，两指中点不动
				float dx = event.getX(0) - event.getX(1);
				float dy = event.getY(0) - event.getY(1);
				float distence = (float) Math.sqrt(dx * dx + dy * dy);
				float cx = (event.getX(0) + event.getX(1)) / 2;
				float cy = (event.getY(0) + event.getY(1)) / 2;
				if (lastdistence > 0 && distence > 0) {
					float ratio = distence / lastdistence;
					posx = cx - (cx - posx) * ratio;
					posy = cy - (cy - posy) * ratio;
					scale *= ratio;
				}
				lastdistence = distence;
				lastx = -1;
			} else if (!isdruging) {
				// 单指平移
				if (lastx != -1) {
					posx += event.getX() - lastx;
					posy += event.getY() - lasty;
				}
				lastx = event.getX();
				lasty = event.getY();
			}
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (mainBmp == null || mainBmp.isRecycled()) return;
		if (mainBmp.getWidth() != fitwidth || mainBmp.getHeight() != fitheight) fit();
		Rect frame = new Rect(0, 0, mywidth, myheight);
		// the mask itself under the masked photo, as the saved picture has it
		canvas.drawBitmap(maskBmp, null, frame, paint);
		int layer = canvas.saveLayer(0, 0, mywidth, myheight, null);
		canvas.drawBitmap(mainBmp, null, new RectF(posx, posy, posx + fitwidth * scale, posy + fitheight * scale), paint);
		canvas.drawBitmap(maskBmp, null, frame, maskpaint);
		canvas.restoreToCount(layer);
		if (chacked) {
			canvas.drawRect(1, 1, mywidth - 1, myheight - 1, paintFrame);
		}
	}
}
