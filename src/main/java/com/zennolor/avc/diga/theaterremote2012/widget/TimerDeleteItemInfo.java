package com.zennolor.avc.diga.theaterremote2012.widget;

/**
 * One row of the delete list; mAttr holds the raw "M:…,A:…" entry, which is written back unchanged
 * when the row is kept.
 */
class TimerDeleteItemInfo {

	/** タイマー設定データ文字列 */
	public String mAttr;
	/** 表示用日時文字列 */
	public String mDate;
	
	/** Delete Check */
	public boolean mCheck;

}
