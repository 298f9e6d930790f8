/*
 * Holds one action's attribute key for a selection list row.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

/**
 * 操作選択アイテム
 */
class ActionItemInfo {
	public String mAttrbute = null;
}
