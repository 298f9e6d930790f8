package com.zennolor.avc.diga.theaterremote2012.widget;

/**
 * Information for action list.
 */
class TimerActionItemInfo {
	/**
	 * Attribute key; the "T:" resource lookup uses it to get the title.
	 */
	public String mAttrbute;	// Resource attrbute of the item.
}
