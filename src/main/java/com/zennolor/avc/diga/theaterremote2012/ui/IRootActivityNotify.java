package com.zennolor.avc.diga.theaterremote2012.ui;

/**
 * Pause通知インターフェース
 *　
 */
public interface IRootActivityNotify {
	/**
	 * Pause通知用メソッド
	 */
	void onPause();
}
