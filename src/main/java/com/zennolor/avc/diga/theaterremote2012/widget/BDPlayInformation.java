package com.zennolor.avc.diga.theaterremote2012.widget;

/** BD play information.
 * 
*/
class BDPlayInformation {
	/** Max Play time. */
	public int	mMaxPlayTime = 0;
	/** Current Play time. */
	public int	mCurrentPlayTime = 0;
	/** Current Title number. */
	public int	mCurrentTitleNumber = 0;
	/** Current Chapter number. */
	public int	mCurrentChapterNumber = 0;
}
