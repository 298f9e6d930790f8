/*
 * A RelativeLayout holding one thumb image whose position a listener decides.
 * onInterceptTouchEvent always returns true, so every touch reaches onTouchEvent. A down on the
 * thumb selects it, each move asks IDesignedSlider.onSetThumbListener for a point and lays the
 * thumb there, and any action other than down or move deselects it and reports onMovedSlider.
 * update calls the listener again on size change, on attach and on the first draw, so the thumb
 * follows layout changes. mOffsetStart shifts y between view and listener coordinates.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class DesignedSlider extends RelativeLayout {
	
	protected DesignedSiliderThumb mThumb = null;
	protected IDesignedSlider mListener = null;
	protected int mOffsetStart = 0;
	protected int mOffsetEnd = 0;
	protected boolean mDrag = false;
	protected int mMin = 0;
	protected int mMax = 100;
	protected Point mCurrentPt = null;

	public DesignedSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		init (attrs);
	}

	public DesignedSlider(Context context) {
		super(context);
		init (null);
	}

	public DesignedSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init (attrs);
	}

	private void init (AttributeSet attrs) {
		mThumb = new DesignedSiliderThumb(getContext());
		
		addView (mThumb);
		
		Bitmap normal = null;
		Bitmap select = null;
		// Images are named by the attributes thumbImageNormal and thumbImageSelect, read with no
		// namespace and looked up as drawables; a missing or unknown name leaves that bitmap null.
		String res = attrs != null ? attrs.getAttributeValue(null, "thumbImageNormal") : null;
		if (res != null) {
			int resid = getContext().getResources().getIdentifier(res,
					"drawable", getContext().getPackageName());
			if (resid > 0) {
				normal = BitmapFactory.decodeResource(getContext().getResources(), 
						resid);
			}
		}

		res = attrs != null ? attrs.getAttributeValue(null, "thumbImageSelect") : null;
		if (res != null) {
			int resid = getContext().getResources().getIdentifier(res,
					"drawable", getContext().getPackageName());
			if (resid > 0) {
				select = BitmapFactory.decodeResource(getContext().getResources(), 
						resid);
			}
		}
		
		mThumb.setThumbBitmap(normal, select);
		mThumb.setNormalImage();
	}
	
	public void setOnSetThumbListener (IDesignedSlider listener) {
		mListener = listener;
	}
	
	public void setOffset(int start, int end) {
		mOffsetStart = start;
		mOffsetEnd = end;
	}
	
	public void setRange (int min, int max) {
		mMin = min;
		mMax = max;
	}
	
	/**
	 * The thumb's vertical centre in view pixels.
	 */
	public int getValue () {
		return (mThumb != null ? mThumb.getTop() + mThumb.getHeight() / 2 : -1);
	}
	
	public int getKnobHeight () {
		return (mThumb != null ? mThumb.getHeight() : 0);
	}
	
	/**
	 * Because touches are always intercepted, no child, the thumb included, receives them.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}
	
	public void setPosition (Point pt) {
		setThumbPosition(pt);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Rect rc = new Rect();
			int x = (int) event.getX();
			int y = (int) event.getY();
			if (mThumb != null) {
				mThumb.getHitRect(rc);
				if (rc.contains(x, y)) {
					mThumb.setSelectImage();
					mThumb.setSelected(true);
					return true;
				}
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Moves only after a down on the thumb and only with a listener set. The listener gets
			// y with mOffsetStart removed and returns the point to use; null leaves the thumb
			// where it is.
			if (mThumb.isSelected()) {
				if (mListener != null) {
					int x = (int) event.getX();
					int y = (int) event.getY();
					Point pt = mListener.onSetThumbListener(this, x, y - mOffsetStart);
					setThumbPosition(pt);
					return true;
				}
			}
		}
		else {
			// Up, cancel and every other action end the drag and notify, returning true even if no
			// drag was in progress.
			mThumb.setSelected(false);
			mThumb.setNormalImage();
			if (mListener != null) {
				mListener.onMovedSlider(this);
			}
			return true;
		}

		return super.onTouchEvent(event);
	}
	
	/**
	 * Centres the thumb on pt, adding mOffsetStart back to y: a 40x40 thumb at (100, 50) with
	 * offset 10 is laid out at left 80, top 40.
	 */
	private void setThumbPosition (Point pt) {
		if (pt != null && mThumb != null) {
			mCurrentPt = pt;

			int wid = mThumb.getWidth();
			int hei = mThumb.getHeight();
			int l = pt.x - wid / 2;
			int t = pt.y + mOffsetStart - hei / 2;
			mThumb.layout(l, t, l + wid, t + hei);
		}
	}
	
	/**
	 * Before any point is stored, the thumb's current centre, less the offset, goes to the
	 * listener; after that the stored point is sent as is, since it is already in listener
	 * coordinates.
	 */
	public void update () {
		if (mListener != null && mThumb != null && mCurrentPt == null) {
			int x = mThumb.getLeft() + mThumb.getWidth() / 2;
			int y = mThumb.getTop() + mThumb.getHeight() / 2;
			Point pt = mListener.onSetThumbListener(this, x, y - mOffsetStart);
			setThumbPosition(pt);
		}
		else if (mListener != null && mThumb != null && mCurrentPt != null) {
			Point pt = mListener.onSetThumbListener(this, mCurrentPt.x, mCurrentPt.y);
			setThumbPosition(pt);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops the listener so no callbacks reach it after detach.
		mListener = null;
	}

	private class DesignedSiliderThumb extends ImageView {

		private boolean mFirst = true;
		private Bitmap mNormalBmp = null;
		private Bitmap mSelectBmp = null;
		
		public DesignedSiliderThumb(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public DesignedSiliderThumb(Context context) {
			super(context);
		}

		public DesignedSiliderThumb(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}
		
		public void setThumbBitmap (Bitmap normal, Bitmap select) {
			mNormalBmp = normal;
			mSelectBmp = select;
		}
		
		public void setSelectImage () {
			BitmapDrawable drawable = new BitmapDrawable(mSelectBmp);
			setBackgroundDrawable(drawable);
			invalidate();
		}
		
		public void setNormalImage () {
			BitmapDrawable drawable = new BitmapDrawable(mNormalBmp);
			setBackgroundDrawable(drawable);
			invalidate();
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			update();
		}
		
		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			update();
		}
		
		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			if (mNormalBmp != null) {
				if (!mNormalBmp.isRecycled()) {
					// Bitmaps are recycled on detach, so a reattached thumb has no images, and
					// the background that draws them is dropped too.
					setBackgroundDrawable(null);
					mNormalBmp.recycle();
					mNormalBmp = null;
				}
			}
			if (mSelectBmp != null) {
				if (!mSelectBmp.isRecycled()) {
					mSelectBmp.recycle();
					mSelectBmp = null;
				}
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			// The first draw calls update once, after the thumb has a real size.
			if (mFirst) {
				mFirst = false;
				update();
			}
		}
	}
}
