/*
 * Single callback carrying a layout's event as an untyped value and parameter.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

public interface IRootLayout {
	int onEventNotification(RootLayout sender, Object value, Object param);
}
