package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;

/**
 * 操作部品を含む横スクロールビュー
 * <br>A drag that starts on a knob, gesture pad or slider inside the base view stays with it.
 */
public class LayoutHScrollView extends HorizontalScrollView {
	private View mBaseView = null;
	private boolean mControlTouch = false;

	public LayoutHScrollView(Context context) {
		super(context);
	}

	public LayoutHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBaseView(View base) {
		mBaseView = base;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Decided once per gesture, on the down. Only controls inside the base view count
			// here, so the added list is empty.
			mControlTouch = LayoutScrollView.isOnControl(mBaseView, new ArrayList<View>(), ev);
		}
		// While the touch is on a control, the scroll view never takes the gesture, so the control
		// gets every move.
		return !mControlTouch && super.onInterceptTouchEvent(ev);
	}
}
