/*
 * A RelativeLayout that moves a view supplied by the caller under the finger and reports the drag
 * to an IDragLayout delegate. While a view set by startDragView is present, downs and moves are
 * intercepted: the view's bottom-right corner follows the finger and the delegate gets onMoving
 * with raw screen coordinates. Any other action calls onTouchEnd and then removes the view;
 * endDragView removes it without notifying.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class DragLayout extends RelativeLayout {

	private View mDragView = null;
	private IDragLayout mDelegate = null;
	
	public DragLayout(Context context) {
		super(context);
	}

	public DragLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void startDragView (View drag, IDragLayout delegate) {
		mDragView = drag;
		mDragView.bringToFront();
		mDelegate = delegate;
	}
	
	public View getDragView () {
		return mDragView;
	}
	
	public void endDragView () {
		if (mDragView != null) {
			removeView(mDragView);
			mDragView = null;
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mDragView != null) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN
					|| ev.getAction() == MotionEvent.ACTION_MOVE) {
				int x = (int)ev.getX();
				int y = (int)ev.getY();
				// Puts the drag view's bottom-right corner at the touch point: a 60x40 view at
				// (200, 300) spans x 140..200 and y 260..300.
				mDragView.layout(x - mDragView.getWidth(), y - mDragView.getHeight(), x, y);
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return super.onInterceptTouchEvent(ev);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDragView != null) {
			int x = (int)event.getX();
			int y = (int)event.getY();
			if (event.getAction() == MotionEvent.ACTION_DOWN
					|| event.getAction() == MotionEvent.ACTION_MOVE) {
				mDragView.layout(x - mDragView.getWidth(), y - mDragView.getHeight(), x, y);
				// Shown on the first down or move in case it was hidden.
				if (mDragView.getVisibility() != View.VISIBLE) {
					mDragView.setVisibility(View.VISIBLE);
				}
				
				if (mDelegate != null) {
					mDelegate.onMoving(this, event.getRawX(), event.getRawY());
				}
			}
			else {
				//先にmDelegateの方でドロップ完了処理を行う。
				//その後でmDragViewを削除
				if (mDelegate != null) {
					mDelegate.onTouchEnd(this, event.getRawX(), event.getRawY());
				}
				if (mDragView != null) {
					removeView (mDragView);
					// Hidden as well as removed, and cleared so later touches get normal handling.
					mDragView.setVisibility(View.GONE);
					mDragView = null;
				}
			}
			return true;
		}
		else {
			return super.onTouchEvent(event);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops the delegate so no callbacks reach it after detach; a drag view that is still set
		// keeps moving.
		mDelegate = null;
	}
}
