/*
 * Draws a sticker bitmap through a Matrix inside a view that sits in a RelativeLayout, and lets
 * the user drag it by rewriting the view's layout margins. resetbitmap (or resettext after it)
 * builds the reference points, bounding rects, matrix and paints, and must run before drawing,
 * touching or setChacked, since setMatrix and onDraw read them. setMatrix composes a scale or
 * rotation into the matrix, then maps srcPs and srcRect into dstPs and dstRect, which hit testing,
 * frame drawing and handle drawing read. Touches enter dispatchTouchEvent, which passes each event
 * to the listener when one is set, classifies it in getOperationType and moves the view for a
 * one-finger drag. Lifting a finger that went down on the delete icon reports onttdelclick.
 */
package com.dravitec.qitupp.qitu.tool.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.data.Typeface;

public class tietutimagezoom extends View {
	
	/**
	 * Handle ids; the x and y of a handle sit at index id*2 and id*2+1 of srcPs and dstPs, which
	 * scale relies on.
	 */
	public static final int CTR_NONE = -1;
	/**
	 * 左上的点
	 */
	public static final int	CTR_LEFT_TOP		= 0;
	/**
	 * 上边中点
	 */
	public static final int	CTR_MID_TOP			= 1;
	/**
	 * 右上的点
	 */
	public static final int	CTR_RIGHT_TOP		= 2;
	/**
	 * 右边中点
	 */
	public static final int	CTR_RIGHT_MID		= 3;
	/**
	 * 右下的点
	 */
	public static final int	CTR_RIGHT_BOTTOM	= 4;
	/**
	 * 下边中点
	 */
	public static final int	CTR_MID_BOTTOM		= 5;
	/**
	 * 左下的点
	 */
	public static final int	CTR_LEFT_BOTTOM		= 6;
	/**
	 * 左边中点
	 */
	public static final int	CTR_LEFT_MID		= 7;
	/**
	 * 中心点
	 */
	public static final int	CTR_MID_MID			= 8;
	
	/*
	 ***************************** 操作类型 *********************************
	 */
	/**
	 * 默认
	 */
	public static final int	OPER_DEFAULT		= -1;
	/**
	 * 平移
	 */
	public static final int	OPER_TRANSLATE		= 0;
	/**
	 * 缩放
	 */
	public static final int	OPER_SCALE			= 1;
	/**
	 * 旋转
	 */
	public static final int	OPER_ROTATE			= 2;
	/**
	 * 选中
	 */
	public static final int	OPER_SELECTED		= 3;
	/**
	 * 缩放兼旋转
	 */
	public static final int	OPER_SCALE_ROTATE	= 4;
	/**
	 * 绘图核心类
	 */
	private Paint			paint;
	private Paint			paintRect;
	/**
	 * Green 3-pixel line paint for the four frame edges drawn by drawFrame.
	 */
	private Paint			paintFrame;
	/**
	 * 原图像
	 */
	public Bitmap			mainBmp;
	/**
	 * 控制点图像
	 */
	public Bitmap			controlBmp;
	/** 删除图标 */
	public Bitmap			deleteBmp;
	/**
	 * 原图像宽
	 */
	private int				mainBmpWidth;
	/**
	 * 原图像高
	 */
	private int				mainBmpHeight;
	/**
	 * 控制点图像宽
	 */
	private int				controlBmpWidth;
	/**
	 * 控制点图像高
	 */
	private int				controlBmpHeight;
	/**
	 * 原图像控制点坐标
	 */
	private float[]			srcPs;
	/**
	 * 变换后的控制点坐标
	 */
	private float[]			dstPs;
	/**
	 * 变换矩阵
	 */
	private Matrix			matrix;
	/**
	 * 平移x坐标偏移量
	 */
	private float			deltaX				= 0.0f;
	/**
	 * 平移y坐标偏移量
	 */
	private float			deltaY				= 0.0f;
	/**
	 * 缩放比率
	 */
	private float			scaleValue			= 1.0f;
	private Point			prePivot;
	/**
	 * 平移起始触摸点
	 */
	private Point			lastPivot;
	private Point			lastPoint;
	/**
	 * 平移起始时的布局边距
	 */
	private Point			currentpoint		= new Point();
	/**
	 * 旋转后的角度
	 */
	private float			preDegree;
	/**
	 * 上一次旋转的角度
	 */
	private float			lastDegree;
	/**
	 * 限制框起始图片
	 */
	private RectF			WrRectA;
	/**
	 * 变换后的限制框
	 */
	private RectF			WrRectB;
	/**
	 * 图片原首尾点
	 */
	private RectF			srcRect;
	/**
	 * 图片原变换后首尾点
	 */
	private RectF			dstRect;
	/**
	 * 上次操作类型
	 */
	public int				lastOper			= OPER_DEFAULT;
	/**
	 * 缩放中心点
	 */
	private Point			symmetricPoint		= new Point();
	/**
	 * 当前选择控制点
	 */
	public int				current_ctr			= CTR_NONE;
	
	/**
	 * 前一次在屏幕中的手指的距离
	 */
	private float			predistence;
	/**
	 * 用于存储最近两次两指间的距离
	 */
	private float			lastdistence;
	private float			ljfdbl;
	/**
	 * True until rotate records a starting angle; ACTION_UP sets it back so the next rotation
	 * starts from a zero delta.
	 */
	private boolean			firstpress			= true;
	/**
	 * Selection flag: gates frame and handle drawing and, in setMatrix, chooses between resizing
	 * the layout and shifting the matrix to the origin.
	 */
	private boolean			chacked				= false;
	private Context			context;
	public Boolean			istext				=false;

	public int				myid				= 0;
	/**
	 * Product of the scale factors applied since resetbitmap; setMatrix divides the delete-icon
	 * offset by it so the icon stays a fixed screen distance from the corner.
	 */
	private float			scaleWidth			= 1.0f;
	private int				mywidth				;
	private int				myheight;
	// 1 for a view built without a bili (the attribute-set constructor): its own size
	private float			mybili				= 1.0f;
	/**
	 * When false, isOnCP reports no handle and drawControlPoints draws none, so only the picture
	 * itself can be hit.
	 */
	public boolean			moveable			=true;
	
	/**
	 * onttimagezoomclick receives each touch before this view handles it; onttdelclick fires on
	 * finger-up after a press on the delete icon.
	 */
	public interface onttimagezoomclickListener {
		void onttimagezoomclick(MotionEvent event, tietutimagezoom td);
		void onttdelclick(tietutimagezoom td);
	}
	
	private onttimagezoomclickListener mylistener;
	public Typeface mytypeface;
	/**
	 * Stores bili as the starting scale that resetbitmap and resettext apply; only the two icon
	 * bitmaps are loaded here, so a reset call has to follow before the view is drawn.
	 */
	public  tietutimagezoom(Context context, Bitmap backimg,int width,int height,float bili) {
		super(context);
		this.context = context;
		mainBmp = backimg;
		mywidth=width;
		myheight=height;
		mybili=bili;
		initData();
	}
	public  tietutimagezoom(Context context, AttributeSet as, Bitmap backimg) {
		super(context, as);
		this.context = context;
		mainBmp = backimg;
		initData();
	}
	
	public boolean getChacked() {
		return chacked;
	}
	
	/**
	 * Reapplies the matrix with a factor of 1 so setMatrix redoes the selected-state layout: when
	 * selected the layout is resized to the padded bounds, otherwise the matrix is shifted so the
	 * bounds start at 0,0. Needs resetbitmap first, since it reads matrix and dstPs.
	 */
	public void setChacked(boolean val) {
		chacked = val;
		scaleValue = 1.0f;
		setMatrix(OPER_SCALE);
	}
	
	public void setlistener(onttimagezoomclickListener ls) {
		
		mylistener = ls;
		
	}
	
	private void initData() {
		controlBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.qz_ico);
		deleteBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.delete_ico);
	}
	
	/**
	 * Rebuilds the points and rects for mainBmp but keeps the existing matrix, paints and
	 * scaleWidth, so it assumes resetbitmap has already run; its delete point starts at half the
	 * control bitmap size rather than a quarter.
	 */
	public void resettext() {
		mainBmpWidth = mainBmp.getWidth();
		mainBmpHeight = mainBmp.getHeight();
		controlBmpWidth = controlBmp.getWidth() * 1;
		controlBmpHeight = controlBmp.getHeight() * 1;
		// Ten x,y pairs: corners and edge midpoints clockwise from top-left (the right-edge pair
		// is at three quarters of the height), the centre at 16-17, and the delete-icon point at
		// 18-19, which setMatrix rewrites on each scale.
		srcPs = new float[] {
				0,
				0,
				mainBmpWidth / 2,
				0,
				mainBmpWidth,
				0,
				mainBmpWidth,
				mainBmpHeight * 3 / 4,
				mainBmpWidth,
				mainBmpHeight,
				mainBmpWidth / 2,
				mainBmpHeight,
				0,
				mainBmpHeight,
				0,
				mainBmpHeight / 2,
				mainBmpWidth / 2,
				mainBmpHeight / 2,
				controlBmp.getWidth() / 2,
				controlBmp.getHeight() / 2 };
		// dstPs starts as a copy because setMatrix reads its centre at 16-17 as the pivot before
		// anything has been mapped.
		dstPs = srcPs.clone();
		
		// Extends the bounds past the right and bottom edges so the half-size handle drawn on the
		// bottom-right corner fits inside them.
		srcRect = new RectF(0, 0, mainBmpWidth + controlBmp.getWidth() / 2, mainBmpHeight + controlBmp.getHeight() / 2);
		dstRect = new RectF();
		WrRectA = new RectF(0, 0, mainBmpWidth, mainBmpHeight);
		WrRectB = new RectF();
		prePivot = new Point(mainBmpWidth / 2, mainBmpHeight / 2);
		lastPivot = new Point(mainBmpWidth / 2, mainBmpHeight / 2);
		lastPoint = new Point(0, 0);
		// -1 marks that no drag is in progress; translate records its start on the next move.
		lastPivot.x = -1;
		lastPivot.y = -1;
		// -1 makes scale2 take the first pinch distance as its own baseline, giving a factor of 1.
		lastdistence = -1;
		scaleValue=mybili;
		setMatrix(OPER_SCALE);
	}
	
	/**
	 * Full reset for mainBmp: a new identity matrix, scaleWidth back to 1 and fresh paints, then a
	 * shift by half the control bitmap and a scale to mybili.
	 */
	public void resetbitmap() {
		scaleWidth = 1.0f;
		mainBmpWidth = mainBmp.getWidth();
		mainBmpHeight = mainBmp.getHeight();
		controlBmpWidth = controlBmp.getWidth();
		controlBmpHeight = controlBmp.getHeight();
		srcPs = new float[] {
				0,
				0,
				mainBmpWidth / 2,
				0,
				mainBmpWidth,
				0,
				mainBmpWidth,
				mainBmpHeight * 3 / 4,
				mainBmpWidth,
				mainBmpHeight,
				mainBmpWidth / 2,
				mainBmpHeight,
				0,
				mainBmpHeight,
				0,
				mainBmpHeight / 2,
				mainBmpWidth / 2,
				mainBmpHeight / 2,
				controlBmp.getWidth() / 4,
				controlBmp.getHeight() / 4 };
		dstPs = srcPs.clone();
		srcRect = new RectF(0, 0, mainBmpWidth + controlBmp.getWidth() / 2, mainBmpHeight + controlBmp.getHeight() / 2);
		dstRect = new RectF();
		WrRectA = new RectF(0, 0, mainBmpWidth, mainBmpHeight);
		WrRectB = new RectF();
		matrix = new Matrix();
		prePivot = new Point(mainBmpWidth / 2, mainBmpHeight / 2);
		lastPivot = new Point(mainBmpWidth / 2, mainBmpHeight / 2);
		lastPoint = new Point(0, 0);
		
		paint = new Paint();
		paint.setAntiAlias(true); // 锯齿不显示
		
		paintRect = new Paint();
		paintRect.setStyle(Paint.Style.STROKE);
		
		paintRect.setColor(Color.rgb(255, 156, 0));
		paintRect.setStrokeWidth(3);
		
		paintRect.setAlpha(100);
		paintRect.setAntiAlias(true); // 锯齿不显示
		
		paintFrame = new Paint();
		paintFrame.setStrokeWidth(3);
		
		paintFrame.setColor(Color.GREEN);
		
		paintFrame.setAntiAlias(true); // 锯齿不显示
		lastPivot.x = -1;
		lastPivot.y = -1;
		lastdistence = -1;
		symmetricPoint.x = 0;
		symmetricPoint.y = 0;
		//扩大控制区域用
		matrix.postTranslate(controlBmp.getWidth()/2, controlBmp.getHeight()/2);
		// setMatrix multiplies scaleWidth from 1 to mybili; with bili 0.5 the picture halves about
		// its centre and the delete point's source offset doubles, so it still lands a quarter
		// control width from the corner.
		scaleValue=mybili;
		setMatrix(OPER_SCALE);
	}
	
	/**
	 * 设置变换矩阵
	 * 
	 * @param operationType
	 *            操作类型
	 */
	private void setMatrix(int operationType) {
		
		// The cast assumes the parent is a RelativeLayout; the params are null until the view is
		// given some, and the scale branch then skips the layout step.
		RelativeLayout.LayoutParams margin = (RelativeLayout.LayoutParams) this.getLayoutParams();
		switch (operationType) {
		
		case OPER_SCALE: {
			scaleWidth *= scaleValue;
			matrix.postScale(scaleValue, scaleValue, dstPs[16], dstPs[17]);
			matrix.mapRect(dstRect, srcRect);
			// controlBmpWidth/4 is integer division before the float divide: with an 80-pixel
			// control and scaleWidth 2 the source offset is 20/2 = 10, which the doubled matrix
			// maps back to 20 screen pixels. Both coordinates use the width.
			srcPs[18]=controlBmpWidth/4/scaleWidth;
			srcPs[19]=controlBmpWidth/4/scaleWidth;
			//扩大控制区域用
			if (margin != null) {
				// Selected: grow the source bounds by the same padding and size the layout to the
				// mapped bounds, at least half the control bitmap in each direction.
				if(chacked) {
					srcRect.right=mainBmpWidth+controlBmpWidth/4/scaleWidth;
					srcRect.bottom=mainBmpHeight+controlBmpWidth/4/scaleWidth;
					
					matrix.mapRect(dstRect, srcRect);
					margin.width = (int) (dstRect.right - dstRect.left);
					margin.height = (int) (dstRect.bottom - dstRect.top);
					if(margin.width<controlBmp.getWidth()/2) {
						margin.width=controlBmp.getWidth()/2;
					}
					if(margin.height<controlBmp.getHeight()/2) {
						margin.height=controlBmp.getHeight()/2;
					}
					this.setLayoutParams(margin);
				}else {
					// Unselected: shift the matrix so the scaled bounds start at 0,0 of the view.
					matrix.postTranslate(-dstRect.left, -dstRect.top);
				}
				

				
			}
			
			break;
		}
		case OPER_ROTATE: {
			// Rotates by the change since the previous call, about the current mapped centre.
			matrix.postRotate((preDegree - lastDegree), dstPs[16], dstPs[17]);
			
			/********************** 旋转后移动到左上角原点 *****************************/
			
			matrix.mapRect(dstRect, srcRect);
			matrix.postTranslate(-dstRect.left, -dstRect.top);
			
			// The matrix was shifted by -left,-top, so moving the margins by +left,+top keeps the
			// picture at the same place on screen.
			margin.setMargins(margin.leftMargin + Math.round(dstRect.left), margin.topMargin + Math.round(dstRect.top), 0, 0);
			this.setLayoutParams(margin); // 将容器移到（dstRect.left,dstRect.top）
			break;
		}
		}
		/********************* 改变控制点坐标值 *****************************/
		matrix.mapPoints(dstPs, srcPs);
		matrix.mapRect(dstRect, srcRect);

	}
	
	/**
	 * 点是否在图片内
	 * 
	 * @param x
	 *            点的x坐标
	 * @param y
	 *            点的y坐标
	 * @return
	 */
	private boolean isOnPic(int x, int y) {
		// Tests the axis-aligned bounds of the padded rect, so after a rotation the area around
		// the tilted picture inside those bounds also counts as a hit.
		return dstRect.contains(x, y);
	}
	/**
	 * 获取操作类型
	 * 
	 * @param event
	 *            手势事件
	 * @return 操作类型
	 */
	private int getOperationType(MotionEvent event) {
		// View-local coordinates, matching dstPs and dstRect.
		int evX=(int) event.getX();
		int evY=(int) event.getY();
		
		// Events that match no case below keep the previous operation.
		int curOper = lastOper;
		int pointerNum = event.getPointerCount();
		// A multi-touch event counts as rotate and cancels a drag in progress by clearing
		// lastPivot.
		if (pointerNum > 1) { // 两个点及以上
			curOper = tietutimagezoom.OPER_ROTATE; // 旋转
			lastPivot.x = -1;
			lastPivot.y = -1;
		} else { // 单点
			lastdistence = -1;
			
			switch (event.getAction()) {
			
			case MotionEvent.ACTION_DOWN:
				
				// The handle chosen on down stays in current_ctr and is read by later move and up
				// events.
				current_ctr=isOnCP(evX,evY);
				Log.i("img", "current_ctr is "+current_ctr);
				if (current_ctr != CTR_NONE || isOnPic(evX,evY)) {
					curOper = tietutimagezoom.OPER_SELECTED; // 选择
				}
				
				break;
			case MotionEvent.ACTION_UP:
				curOper = tietutimagezoom.OPER_SELECTED;
				firstpress = true;
				lastPivot.x = -1;
				lastPivot.y = -1;
				
				// isOnCP returns CTR_LEFT_TOP for the delete-icon point, so lifting after a press
				// there asks the listener to delete this view.
				if(current_ctr == CTR_LEFT_TOP) {
					if(mylistener!=null) {
						mylistener.onttdelclick(this);
					}
					
				}
				
				break;
			case MotionEvent.ACTION_MOVE:
				if (current_ctr > CTR_NONE) {
					curOper = tietutimagezoom.OPER_SCALE_ROTATE; // 同时进行缩放+旋转
				} else {
					curOper = tietutimagezoom.OPER_TRANSLATE; // 平移
				}
				break;
			/*
			 * 默认
			 */
			default: {
				break;
			}
			}
			Log.d("img", "curOper is " + curOper);
		}
		return curOper;
	}
	
	private int isOnCP(int evx,int evy) {
		// Checks whether the touch is within half a control bitmap of the delete point, then of
		// the bottom-right corner; the delete point wins when both are near. With an 80-pixel
		// control, a touch at (100,100) hits points whose x and y lie in 60 to 139.
		int currentcp=CTR_NONE;
		if(moveable==false) {return currentcp;}
		if (currentcp == CTR_NONE) {
			Rect r1 = new Rect(evx-controlBmpWidth/2, evy-controlBmpHeight/2, evx+controlBmpWidth/2, evy+controlBmpHeight/2);
			if (r1.contains((int) dstPs[18], (int) dstPs[19])) {
				currentcp=CTR_LEFT_TOP;
				return currentcp;
			}else 
			if (r1.contains((int)dstPs[8],(int) dstPs[9])) {
				currentcp=CTR_RIGHT_BOTTOM;
				return currentcp;
			}else {
				return currentcp;
			}
		}else {
			return currentcp;
			}
		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The listener sees each event before any handling here.
		if(mylistener!=null)mylistener.onttimagezoomclick(event,this);
		int newX;
		int newY;
		// Raw screen coordinates are used for dragging because moving the view shifts its own
		// coordinate space under the finger.
		newX=(int) event.getRawX();
		newY=(int) event.getRawY();
		
		int operType = getOperationType(event);
		
		// Only a one-finger drag moves the view here; the other types update lastOper and redraw.
		switch (operType) {
		/*
		 * 平移
		 */
		case tietutimagezoom.OPER_TRANSLATE: {
			if (event.getPointerCount() < 2)
					translate(newX,newY);
			break;
		}
		}
		lastOper = operType;
		invalidate();
		// Returning true claims the gesture, so its later events keep arriving at this view.
		return true;
	}
	
	private void translate(int evx,int evy) {
		
		RelativeLayout.LayoutParams margin = (RelativeLayout.LayoutParams) this.getLayoutParams();
		
		// The first move of a drag records the raw start and the margins; later moves set margins
		// to start plus total offset, so rounding does not add up. Margins (50,80) and a finger
		// going from (200,300) to (230,290) give margins (80,70).
		if (lastPivot.x == -1) {
			lastPivot.x = evx;
			lastPivot.y = evy;
			
			currentpoint.x = margin.leftMargin;
			currentpoint.y = margin.topMargin;
		}
		
		deltaX = evx - lastPivot.x;
		deltaY = evy - lastPivot.y;
		margin.setMargins(currentpoint.x + Math.round(deltaX), Math.round(currentpoint.y + deltaY), 0, 0);
		
		// Below KitKat the same params object is set again; later versions get a copy built from
		// it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			this.setLayoutParams(margin);
		} else {
			this.setLayoutParams(new RelativeLayout.LayoutParams(margin));
		}
	}
	
	/**
	 * 双指缩放
	 */
	private void scale2(MotionEvent event) {
		float p1x;
		float p1y;
		float p2x;
		float p2y;
		p1x=event.getX(1);
		p1y=event.getY(1);
		p2x=event.getX();
		p2y=event.getY();
		predistence = getDistanceOfTwoPoints(p1x,p1y,p2x,p2y);
		// The first pinch event sets the baseline, so its factor is 1; afterwards each factor is
		// the current distance over the previous one, e.g. 150 over 100 gives 1.5.
		if (lastdistence == -1) {
			lastdistence = predistence;
		}
		// Records the finger midpoint in symmetricPoint; setMatrix pivots on the centre at dstPs
		// 16-17.
		centerPointBetweenFingers(event);
		scaleValue = predistence / lastdistence;
		lastdistence = predistence;
		Log.i("img", "scaleValue is " + scaleValue);
		setMatrix(tietutimagezoom.OPER_SCALE);
	}
	
	/**
	 * 缩放
	 * 
	 * @param event
	 *            手势事件
	 */
	private void scale(MotionEvent event) {
		// The opposite handle is four ids away, so for ids 0-3 the anchor is index+8 and for 4 and
		// up index-8; CTR_RIGHT_BOTTOM (index 8) anchors on the top-left pair at 0,1.
		int pointindex=current_ctr*2;
		float px=dstPs[pointindex];
		float py=dstPs[pointindex+1];
		float evx=event.getX();
		float evy=event.getY();
		float spx = 0;
		float spy = 0;
		float previous2currentlen;
		float precurrentlen;
		// 取对角点作为缩放基准
		if (current_ctr < 4 && current_ctr >= 0) {
			spx = dstPs[pointindex+8];
			spy = dstPs[pointindex+9];
		}else
		
		if (current_ctr >=4) {
			spx = dstPs[pointindex-8];
			spy = dstPs[pointindex-7];
		}
		previous2currentlen = getDistanceOfTwoPoints(px,py,spx,spy);
		
		precurrentlen = getDistanceOfTwoPoints(evx,evy,spx,spy);
		// Touch distance over handle distance from the anchor: anchor (0,0), handle (100,0) and
		// touch (150,0) give 1.5.
		scaleValue = precurrentlen / previous2currentlen;
		
		symmetricPoint.x = (int) (spx); // 中心点x坐标
		symmetricPoint.y = (int) (spy); // 中心点y坐标
		
		Log.i("img", "scaleValue is " + scaleValue);
		setMatrix(tietutimagezoom.OPER_SCALE);
	}
	
	/**
	 * 旋转
	 * 
	 * @param event
	 *            手势事件
	 */
	private void rotate(MotionEvent event) {
		
		// Two fingers use the angle of the line between them; one finger uses the angle from the
		// picture centre to the touch.
		if (event.getPointerCount() == 2) { // 两个手指旋转
			
			preDegree = computeDegree(new Point((int) event.getX(0), (int) event.getY(0)), new Point((int) event.getX(1), (int) event.getY(1)));
			
		} else { // 单指旋转
			
			preDegree = computeDegree(new Point((int) event.getX(), (int) event.getY()), new Point((int) dstPs[16], (int) dstPs[17]));
		}
		// On the first call of a press lastDegree equals preDegree, so the first rotation is 0;
		// afterwards each call rotates by the change since the previous one.
		if (firstpress) {
			lastDegree = preDegree;
			firstpress = false;
		}
		setMatrix(tietutimagezoom.OPER_ROTATE);
		lastDegree = preDegree;
	}
	
	/**
	 * 通过触摸点确定角度
	 * 
	 * @param currentPoint
	 *            当前触摸点
	 * @param sPoint
	 *            起始点
	 * @return 触摸后的角度
	 */
	public float computeDegree(Point currentPoint, Point sPoint) {
		
		// Angle clockwise from straight up on screen, where y grows downward: right gives 90, left
		// -90, straight down -180, and coinciding points make asin return NaN, so the result is 0.
		float tran_x = currentPoint.x - sPoint.x;
		float tran_y = currentPoint.y - sPoint.y;
		float degree = 0;
		
		float angle = (float) (Math.asin(tran_x / Math.sqrt(tran_x * tran_x + tran_y * tran_y)) * 180 / Math.PI);
		
		if (!Float.isNaN(angle)) {
			if (tran_x >= 0 && tran_y <= 0) { // 第一象限
				
				degree = angle;
			} else if (tran_x <= 0 && tran_y <= 0) { // 第二象限
				degree = angle;
			} else if (tran_x <= 0 && tran_y >= 0) { // 第三象限
				// asin spans only -90 to 90, so the lower half is reflected: dx=-1, dy=1 gives
				// asin -45 and -180+45 = -135.
				degree = -180 - angle;
			} else if (tran_x >= 0 && tran_y >= 0) { // 第四象限
				degree = 180 - angle;
			}
		}
		return degree;
	}
	
	/**
	 * 获取两点间的距离
	 * 
	 * @param p1
	 *            第一个点
	 * @param p2
	 *            第二个点
	 * @return 两点间的距离
	 */
	private float getDistanceOfTwoPoints(Point p1, Point p2) {
		// Works on int coordinates until the square root.
		return (float) Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
	}
private float getDistanceOfTwoPoints(float p1x,float p1y,float p2x,float p2y) {
		
	return (float) Math.sqrt((p1x - p2x) * (p1x - p2x) + (p1y - p2y) * (p1y - p2y));}
	
	@Override
	public void onDraw(Canvas canvas) {
	
		canvas.drawBitmap(mainBmp, matrix, paint);
		// a selected sticker shows its frame and the handles that isOnCP hits
		drawFrame(canvas);
		drawControlPoints(canvas);
	}
	
	private void drawBackground(Canvas canvas) {
		if (chacked) {
			RectF lsrect;
			lsrect=new RectF(0, 0,WrRectB.right -WrRectB.left,WrRectB.bottom - WrRectB.top);
			canvas.drawRect(lsrect, paintRect);
		}
	}
	
	private void drawFrame(Canvas canvas) {
		if (chacked) {
			// Joins the mapped corners top-left, top-right, bottom-right, bottom-left, so the
			// frame follows any rotation.
			canvas.drawLine(dstPs[0], dstPs[1], dstPs[4], dstPs[5], paintFrame);
			canvas.drawLine(dstPs[4], dstPs[5], dstPs[8], dstPs[9], paintFrame);
			canvas.drawLine(dstPs[8], dstPs[9], dstPs[12], dstPs[13], paintFrame);
			canvas.drawLine(dstPs[0], dstPs[1], dstPs[12], dstPs[13], paintFrame);
		}
	}
	
	private void drawControlPoints(Canvas canvas) {
		if (chacked&&moveable) {
			Matrix matrix2;
			matrix2 = new Matrix();
			// Centres the full-size bitmap on the point, then halves it about that point, so the
			// icon is drawn half size and still centred; the hit area in isOnCP is twice its
			// width.
			matrix2.setTranslate(dstPs[8] - controlBmpWidth / 2, dstPs[9] - controlBmpHeight / 2);
			matrix2.postScale(0.5f, 0.5f, dstPs[8], dstPs[9]);
			canvas.drawBitmap(controlBmp, matrix2, paint);

			matrix2 = new Matrix();
			// The delete icon is placed the same way on the delete point at 18-19.
			matrix2.setTranslate(dstPs[18] - controlBmpWidth / 2, dstPs[19] - controlBmpHeight / 2);
			matrix2.postScale(0.5f, 0.5f, dstPs[18], dstPs[19]);
			canvas.drawBitmap(deleteBmp, matrix2, paint);

		}
	}
	private double distanceBetweenFingers(MotionEvent event) {
		float disX = Math.abs(event.getX(0) - event.getX(1));
		float disY = Math.abs(event.getY(0) - event.getY(1));
		return Math.sqrt(disX * disX + disY * disY);
	}
	private void centerPointBetweenFingers(MotionEvent event) {
		float xPoint0 = event.getX(0);
		float yPoint0 = event.getY(0);
		float xPoint1 = event.getX(1);
		float yPoint1 = event.getY(1);
		// The cast applies to the sum, then integer division by 2: fingers at x 10.6 and 11.7 give
		// 22/2 = 11.
		symmetricPoint.x = (int) (xPoint0 + xPoint1) / 2;
		symmetricPoint.y = (int) (yPoint0 + yPoint1) / 2;
	}
}
