package com.zennolor.avc.diga.theaterremote2012.ui;

/**
 * 接続機種選択画面の表示情報クラス
 *
 */
class DestinationInfo {
	/**
	 * 機種名
	 */
	public String mDestinationName = "";
	
	/**
	 * 機種識別タグ
	 */
	public String mDestinationTag = "";
}
