/*
 * Callbacks a SurroundLayout makes before play and on play.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

public interface ISurroundLayout {
	void onPrePlay(SurroundLayout sender);
	void onPlay(SurroundLayout sender);
}
