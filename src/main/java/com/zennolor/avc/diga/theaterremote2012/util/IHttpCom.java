package com.zennolor.avc.diga.theaterremote2012.util;

/**
 * HttpCom からコールバックされるインターフェースです。
 */
public interface IHttpCom {
	/**
	 * 通信のキャンセル・失敗を通知します
	 */
	void onCancel(HttpCom aCom);
	
	/**
	 * 応答の受信を通知します
	 */
	void onResponse(HttpCom aCom);
}
