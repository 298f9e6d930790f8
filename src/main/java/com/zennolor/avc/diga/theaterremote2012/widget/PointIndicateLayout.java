package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 位置指定レイアウト
 * <br>Places each child at its left and top margin, at its own width and height, all scaled by
 * the ratio, over an area of pointWidth x pointHeight (unnamespaced XML attributes, in dp) scaled
 * the same way.
 */
public class PointIndicateLayout extends FrameLayout {
	private int mPointWidth = 0;
	private int mPointHeight = 0;
	private float mWRatio = 1f;
	private float mHRatio = 1f;

	public PointIndicateLayout(Context context) {
		super(context);
	}

	public PointIndicateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			// The attributes are read without a namespace and converted from dp to px once here; a
			// missing one gives 0.
			mPointWidth = WidgetUtility.convertDpToPx(context, attrs.getAttributeIntValue(null, "pointWidth", 0));
			mPointHeight = WidgetUtility.convertDpToPx(context, attrs.getAttributeIntValue(null, "pointHeight", 0));
		}
	}

	public void changeRatio(float wRatio, float hRatio) {
		mWRatio = wRatio;
		mHRatio = hRatio;
		// Children are placed only in onLayout, so a new ratio needs a fresh layout pass.
		requestLayout();
	}

	public int getPointWidth() {
		// The result is truncated: 101 px at a ratio of 0.5 gives 50.
		return (int)(mPointWidth * mWRatio);
	}

	public int getPointHeight() {
		return (int)(mPointHeight * mHRatio);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams)child.getLayoutParams();
			int left = (int)(lp.leftMargin * mWRatio);
			int top = (int)(lp.topMargin * mHRatio);
			// Only a positive lp.width counts as a size; MATCH_PARENT, WRAP_CONTENT and 0 fall
			// back to the measured width. For example, 100 px at a ratio of 1.5 gives 150.
			int width = (int)((lp.width > 0 ? lp.width : child.getMeasuredWidth()) * mWRatio);
			int height = (int)((lp.height > 0 ? lp.height : child.getMeasuredHeight()) * mHRatio);
			// The child is measured again at exactly the scaled size so that its content fills the
			// box it is laid out in.
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			child.layout(left, top, left + width, top + height);
		}
	}
}
