/*
 * Delegate of GestureView: onGestureStart comes on each down and onGestureEnd on up or cancel,
 * with the others between. onFling's and onTouch's results become GestureDetector's results, while
 * onRotate's is not used.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.view.MotionEvent;

public interface IGestureView {
	void onGestureStart(GestureView sender, MotionEvent event);
	boolean onFling(GestureView sender, int way, MotionEvent event, int maxPoint, float velocityX, float velocityY);
	boolean onRotate(GestureView sender, MotionEvent event, double angle, int maxPoint);
	boolean onTouch(GestureView sender, MotionEvent event, int maxPoint);
	void onLongPress(GestureView sender, MotionEvent event, int maxPoint);
	void onScrolling(GestureView sender, MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
	void onGestureEnd(GestureView sender, MotionEvent event);
}
