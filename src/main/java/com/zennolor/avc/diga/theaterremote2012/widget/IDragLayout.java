/*
 * DragLayout callbacks for a moving touch and its end, with coordinates.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

public interface IDragLayout {
	void onMoving(DragLayout sender, float x, float y);
	void onTouchEnd(DragLayout sender, float x, float y);
}
