package com.zennolor.avc.diga.theaterremote2012.util;

public interface IAudioMicrophone {
	/**
	 * マイク入力時の取得にコールバックする関数。
	 * @param dwAve
	 *		平均値
	 * @param dwMax
	 *		最大値
	 */
	public void intervalInputInMic(float dwAve, int dwMax);
}
