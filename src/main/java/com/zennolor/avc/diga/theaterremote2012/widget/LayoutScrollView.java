package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * 操作部品を含むスクロールビュー
 * <br>A drag that starts on a control view (a knob, lever or gesture pad that was added, or one
 * inside the base view) stays with that control instead of scrolling.
 */
public class LayoutScrollView extends ScrollView {
	private View mBaseView = null;
	private ArrayList<View> mControlViews = new ArrayList<View>();
	private boolean mControlTouch = false;
	/**
	 * falseなら次のレイアウトで先頭までスクロールする
	 */
	private boolean mAlreadyTop = true;

	public LayoutScrollView(Context context) {
		super(context);
	}

	public LayoutScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBaseView(View base) {
		mBaseView = base;
	}

	public void addControlView(View view) {
		if (view != null) {
			mControlViews.add(view);
		}
	}

	public void setAlreadyTop(boolean alreadyTop) {
		mAlreadyTop = alreadyTop;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Cleared before scrolling, so the jump to the top happens on one layout only.
		if (!mAlreadyTop) {
			mAlreadyTop = true;
			scrollTo(0, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Decided once per gesture, on the down, and kept for its moves.
			mControlTouch = isOnControl(mBaseView, mControlViews, ev);
		}
		return !mControlTouch && super.onInterceptTouchEvent(ev);
	}

	/**
	 * @return true when the touch lies on a shown control view, or on a knob, gesture pad or
	 * slider inside the base view
	 */
	static boolean isOnControl(View base, ArrayList<View> controls, MotionEvent ev) {
		// A copy, so the controls found under the base view are not added to the caller's list.
		ArrayList<View> list = new ArrayList<View>(controls);
		if (base != null) {
			addControls(base, list);
		}
		for (View view : list) {
			Rect rect = new Rect();
			// Raw coordinates and global visible rects are both screen-based. Hidden views and
			// views entirely off screen never match.
			if (view.isShown() && view.getGlobalVisibleRect(rect) && rect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
				return true;
			}
		}
		return false;
	}

	private static void addControls(View view, ArrayList<View> list) {
		// A control's own children are not searched; any other container is walked to any depth.
		if (view instanceof KnobView || view instanceof GestureView || view instanceof DesignedSlider) {
			list.add(view);
		}
		else if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup vg = (android.view.ViewGroup)view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				addControls(vg.getChildAt(i), list);
			}
		}
	}
}
