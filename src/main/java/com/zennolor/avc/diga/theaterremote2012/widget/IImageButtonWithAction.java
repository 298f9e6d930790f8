/*
 * Button event callbacks; onLongPress's true result also becomes the button's performLongClick
 * result.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

public interface IImageButtonWithAction {
	boolean onClick(ImageButtonWithAction sender);
	boolean onTouchDown(ImageButtonWithAction sender);
	boolean onTouchUp(ImageButtonWithAction sender);
	boolean onLongPress(ImageButtonWithAction sender);
}
