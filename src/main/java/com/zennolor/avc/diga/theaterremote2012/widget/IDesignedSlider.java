/*
 * Callbacks a DesignedSlider makes when its thumb is set or moved.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.graphics.Point;

public interface IDesignedSlider {
	Point onSetThumbListener(DesignedSlider sender, int x, int y);
	void onMovedSlider(DesignedSlider sender);
}
