/*
 * Shows a connected device's sound-mode settings as pages of up to five option buttons in a
 * ViewFlipper. For the selected option it sends a command, shows a still image and loops a
 * matching demonstration movie on a SurfaceView. Each button carries a SoundInfo tag whose
 * parallel arrays hold the titles, command string ids, movie and image resources of its options,
 * with mSelectIdx picking the current one. Taps, flings and vertical drags arrive through
 * GestureView callbacks and become a delayed button click, a page change or a ScrollView fling.
 * Device-state requests through TransferDeviceState report back in endRequest, which posts to the
 * main thread so startPlayFromDevice can mark and play the button that matches the device. start
 * must run first because it fills mFlipper, which most other methods use, and end releases the
 * MediaPlayer.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;
import com.zennolor.avc.diga.theaterremote2012.util.DefineValues;
import com.zennolor.avc.diga.theaterremote2012.util.DeviceInfo;
import com.zennolor.avc.diga.theaterremote2012.util.INotifyThread;
import com.zennolor.avc.diga.theaterremote2012.util.ITransferDeviceState;
import com.zennolor.avc.diga.theaterremote2012.util.NotifyThread;
import com.zennolor.avc.diga.theaterremote2012.util.TransferDeviceState;

import java.util.ArrayList;

public class SurroundLayout extends RootLayout implements IGestureView, View.OnTouchListener,
MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, ITransferDeviceState, INotifyThread {
	
	/**
	 * Option set of one button. mCommand fixes how many options exist, and mTitle, mMovie and
	 * mImage are read at the same mSelectIdx, so any non-null array must be at least as long as
	 * mCommand. mTitle is null for buttons with one fixed label, and mMovie and mImage are null
	 * where no movie or picture goes with the option. mParent lets onClick accept only buttons
	 * tagged by this layout.
	 */
	private class SoundInfo {
		public View mParent = null;
		public int[] mTitle = null;
		public int[] mCommand = null;
		public int[] mMovie = null;
		public int[] mImage = null;
		public int mSelectIdx = 0;
	
		public SoundInfo(View parent, int[] title, int[] cmd, int[] movie, int[] image, int select) {
			mParent = parent; mTitle = title; mCommand = cmd; mMovie = movie; mImage = image;
			mSelectIdx = select;
		}
	}
	
	/**
	 * Registered on the video surface by initVideo but reacts to no surface event; the surface
	 * holder is handed to the player directly in createMediaPlayer.
	 */
	private class SurroundCallback implements SurfaceHolder.Callback {
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}
	
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}
	
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
		
	}
	
	/**
	 * ID_UPDATESTATE is both the what of the delayed tap message in onGestureStart and, like
	 * ID_UPDATEPLAY and ID_STARTVIDEO, a procId passed through NotifyThread into
	 * processingOnMainThread.
	 */
	private static final int ID_UPDATESTATE = 0;
	private static final int ID_UPDATEPLAY = 1000;
	private static final int ID_STARTVIDEO = 10;
	
	/**
	 * Each option group below is four parallel arrays indexed by SoundInfo.mSelectIdx: title
	 * string, command string, raw movie and drawable, in that order. The equalizer group holds
	 * four options.
	 */
	private static final int[] sEqualizer = { R.string.surround_page2_title_eq_flat, R.string.surround_page2_title_eq_heavy, R.string.surround_page2_title_eq_clear, R.string.surround_page2_title_eq_soft };
	private static final int[] sEqualizerCom = { R.string.COMMAND_SOUND_EQFLAT, R.string.COMMAND_SOUND_EQHEAVY, R.string.COMMAND_SOUND_EQCLEAR, R.string.COMMAND_SOUND_EQSOFT };
	private static final int[] sEqualizerMovie = { R.raw.eq_flat, R.raw.eq_heavy, R.raw.eq_clear, R.raw.eq_soft };
	private static final int[] sEqualizerImage = { R.drawable.sound_eq_flat, R.drawable.sound_eq_heavy, R.drawable.sound_eq_clear, R.drawable.sound_eq_soft };
	
	private static final int[] sWoofer = { R.string.surround_page2_title_eq_woofer1, R.string.surround_page2_title_eq_woofer2, R.string.surround_page2_title_eq_woofer3, R.string.surround_page2_title_eq_woofer4 };
	private static final int[] sWooferCom = { R.string.COMMAND_SOUND_WOOFER1, R.string.COMMAND_SOUND_WOOFER2, R.string.COMMAND_SOUND_WOOFER3, R.string.COMMAND_SOUND_WOOFER4 };
	private static final int[] sWooferMovie = { R.raw.sub_uh_level1, R.raw.sub_uh_level2, R.raw.sub_uh_level3, R.raw.sub_uh_level4 };
	private static final int[] sWooferImage = { R.drawable.sound_subuh1, R.drawable.sound_subuh2, R.drawable.sound_subuh3, R.drawable.sound_subuh4 };
	
	/**
	 * Two-entry groups alternate between their options: advancing from index 1 gives 2, which
	 * setSelectContents wraps back to 0.
	 */
	private static final int[] sHBass = { R.string.surround_page2_title_eq_bassoff, R.string.surround_page2_title_eq_basson };
	private static final int[] sHBassCom = { R.string.COMMAND_SOUND_HBASSOFF, R.string.COMMAND_SOUND_HBASSON };
	private static final int[] sHBassMovie = { R.raw.h_bass_off, R.raw.h_bass_on };
	private static final int[] sHBassImage = { R.drawable.sound_h_bass1, R.drawable.sound_h_bass2 };
	
	private static final int[] sWhisper = { R.string.surround_page2_title_eq_whisperoff, R.string.surround_page2_title_eq_whisperon };
	private static final int[] sWhisperCom = { R.string.COMMAND_SOUND_WHISPEROFF, R.string.COMMAND_SOUND_WHISPERON };
	private static final int[] sWhisperMovie = { R.raw.living_051, R.raw.living_wsp };
	private static final int[] sWhisperImage = { R.drawable.sound051, R.drawable.sound_whisper };

	private static final int[] sCFocus = { R.string.surround_page2_title_eq_centerfocusoff, R.string.surround_page2_title_eq_centerfocuson };
	private static final int[] sCFocusCom = { R.string.COMMAND_SOUND_CFOCUSOFF, R.string.COMMAND_SOUND_CFOCUSON };
	private static final int[] sCFocusMovie = { R.raw.centersp_s, R.raw.centersp_l };
	private static final int[] sCFocusImage = { R.drawable.sound_center_sp_s, R.drawable.sound_center_sp_l };

	/**
	 * Six-option group for the second button of page 4; startPlayFromDevice selects into it with
	 * the device value minus one.
	 */
	private static final int[] sDTSound = { R.string.surround_page4_title_digitalsound1, R.string.surround_page4_title_digitalsound2, R.string.surround_page4_title_digitalsound3, R.string.surround_page4_title_digitalsound4, R.string.surround_page4_title_digitalsound5, R.string.surround_page4_title_digitalsound6 };
	private static final int[] sDTSoundCom = { R.string.COMMAND_SOUND_DTSOUND1, R.string.COMMAND_SOUND_DTSOUND2, R.string.COMMAND_SOUND_DTSOUND3, R.string.COMMAND_SOUND_DTSOUND4, R.string.COMMAND_SOUND_DTSOUND5, R.string.COMMAND_SOUND_DTSOUND6 };
	private static final int[] sDTSoundMovie = { R.raw.digitaltubesound_1, R.raw.digitaltubesound_2, R.raw.digitaltubesound_3, R.raw.digitaltubesound_4, R.raw.digitaltubesound_5, R.raw.digitaltubesound_6 };
	private static final int[] sDTSoundImage = { R.drawable.sound_sinkukan_1, R.drawable.sound_sinkukan_2, R.drawable.sound_sinkukan_3, R.drawable.sound_sinkukan_4, R.drawable.sound_sinkukan_5, R.drawable.sound_sinkukan_6 };

	/**
	 * Three-option group for the third button of page 4, selected through the remaster value the
	 * device reports.
	 */
	private static final int[] sRemaster = { R.string.surround_page4_title_remaster1, R.string.surround_page4_title_remaster2, R.string.surround_page4_title_remaster3 };
	private static final int[] sRemasterCom = { R.string.COMMAND_SOUND_REMASTER1, R.string.COMMAND_SOUND_REMASTER2, R.string.COMMAND_SOUND_REMASTER3 };
	private static final int[] sRemasterMovie = { R.raw.rock, R.raw.jazz, R.raw.classic };
	private static final int[] sRemasterImage = { R.drawable.sound_rock, R.drawable.sound_jazz, R.drawable.sound_classic };

	/**
	 * View modes chosen by start(RootActivity, int). Only VIEWMODE_STD fetches device state at
	 * start, scrolls to the top on page change and runs the automatic first refresh from onLayout.
	 * The other two modes hold at most two pages, picked in getPageFromIndex.
	 */
	public static int VIEWMODE_STD = 0;
	public static int VIEWMODE_UPPER = 1;
	public static int VIEWMODE_LOWER = 2;

	/**
	 * Directions for scrollPangeChane: SCROLL_LEFT moves to the next page and SCROLL_RIGHT to the
	 * previous one.
	 */
	public static int SCROLL_LEFT = 1;
	public static int SCROLL_RIGHT = 2;
	
	private GestureView mGesture = null;
	private Handler mHandler = null;

	/**
	 * Stays true until a click, a fling or the delayed ID_STARTVIDEO refresh; while it is true,
	 * onLayout keeps rescheduling that refresh.
	 */
	private boolean mFirstSelect = true;
	/**
	 * Pending-tap bookkeeping from onGestureStart. It holds a copy of the down event and the
	 * message id, is set together with mHandler, and is cleared by clearHandler, which recycles
	 * both the event copy and the message.
	 */
	private Message mMessage = null;
	/**
	 * Button found under the finger at touch-down. It is clicked either by the 300 ms timer or on
	 * release, and is nulled when a fling or a vertical scroll takes over the gesture.
	 */
	private View mUnderView = null;
	private ViewFlipper mFlipper = null;
	private ScrollView mVScroll = null;
	
	private SurfaceView mVideo = null;
	private SurroundCallback mVideoCallback = null;
	private MediaPlayer mMediaPlayer = null;
	private ImageView mImage = null;
	private TextView mText = null;

	/**
	 * Set once a vertical drag of at least 20 px cancels the pending tap; reset at each
	 * touch-down.
	 */
	private boolean mVScrollEnable = false;
	/**
	 * Request id returned by the last command sent in changeSelect; endRequest refreshes the page
	 * for a state result only when it carries this id.
	 */
	private long mLastRequest = 0;
	/**
	 * Non-zero while a device-state request started by changePage is outstanding; endRequest
	 * zeroes it and posts ID_UPDATEPLAY.
	 */
	private long mPlayRequest = 0;
	
	private ISurroundLayout mDelegate = null;
	private int mViewMode = VIEWMODE_STD;	
	private ArrayList<Integer> mNoResizeList = new ArrayList<Integer>();
	/**
	 * Scale applied to a page the first time changePage shows it; setViewRatio accepts only values
	 * up to 1.0.
	 */
	private float mRatio = 1.0f;
	/**
	 * Pages already scaled by mRatio, so changePage repositions each page at most once.
	 */
	private ArrayList<View> mCompletedView = new ArrayList<View>();
	
	/**
	 * Descriptor of the raw movie currently fed to the player; closed before the next movie is
	 * opened and in resetMediaPlayer.
	 */
	private AssetFileDescriptor mFileDes = null;
	
	/**
	 * Handler returned by NotifyThread for the delayed ID_STARTVIDEO post, kept so
	 * stopStartHandler can withdraw it.
	 */
	private Handler mStartHandler = null;
	/**
	 * Time in milliseconds of the last player stop or start, used by waitForPlayStop to space
	 * player operations at least 200 ms apart.
	 */
	private long mPlayStopTime = 0;
	
	public SurroundLayout(Context context) {
		super(context);
	}

	public SurroundLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SurroundLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The view mode is stored before the common start because start(RootActivity) reads mViewMode
	 * to decide which pages to build.
	 */
	public void start(RootActivity parent, int viewMode) {
		mViewMode = viewMode;
		this.start(parent);
	}
	
	@Override
	public void start(RootActivity parent) {
		super.start(parent);

		//最新のデバイス情報取得
		if (mViewMode == VIEWMODE_STD) {
			// Only standard mode asks the device for its current state at start-up, with this
			// layout as the listener for the result.
			TransferDeviceState transfer = TransferDeviceState.instance();
			transfer.transferAsync(mParent, null, true, this);
		}

		//画面初期化
		mFlipper = (ViewFlipper)findViewById(R.id.surround_switcher);
		
		// mNoResizeList is handed to repositionViewGroup whenever changePage rescales a page.
		mNoResizeList.add(NORESIZE_TXT);
		
		//サラウンド音声画面周り情報作成
		View page = null;
		// Child order follows getPageFromIndex, so flipper child i shows page getPageFromIndex(i).
		// A page number of -1 yields no view and is not added, for example the fourth slot of a
		// DEVICE_SPEAKER_21 device in standard mode.
		if (mViewMode == VIEWMODE_STD) {
			page = getPageView(getPageFromIndex(0));
			if (page != null) mFlipper.addView(page);
			page = getPageView(getPageFromIndex(1));
			if (page != null) mFlipper.addView(page);
			page = getPageView(getPageFromIndex(2));
			if (page != null) mFlipper.addView(page);
			page = getPageView(getPageFromIndex(3));
			if (page != null) mFlipper.addView(page);
		}
		else if (mViewMode == VIEWMODE_UPPER) {
			page = getPageView(getPageFromIndex(0));
			if (page != null) mFlipper.addView(page);
			page = getPageView(getPageFromIndex(1));
			if (page != null) mFlipper.addView(page);
		}
		else if (mViewMode == VIEWMODE_LOWER) {
			page = getPageView(getPageFromIndex(0));
			if (page != null) mFlipper.addView(page);
			page = getPageView(getPageFromIndex(1));
			if (page != null) mFlipper.addView(page);
		}

		mGesture = (GestureView)findViewById(R.id.surround_gesture);
		mGesture.setDelegate(this);
		// The GestureView reports taps, flings and drags to this layout, which turns them into
		// button clicks and page changes.
		mGesture.setOnTouchListener(this);
		
		mVScroll = (ScrollView)findViewById(R.id.surround_vscroll);
		mVideo = (SurfaceView)findViewById(R.id.surround_video);
		mImage = (ImageView)findViewById(R.id.surround_videoimage);
		mText = (TextView)findViewById(R.id.surround_desc_top);
		
		// Runs after the views above are found, because initVideo needs mVideo.
		this.initVideo();
		
		//サラウンド音声画面の初期化
		mHandler = null;
	}
	
	/**
	 * Sets up the surface only once: after mVideoCallback is set, later calls such as the one from
	 * setVideoView leave the surface alone. A SurfaceView supplied after start therefore gets no
	 * callback and no focus request.
	 */
	public void initVideo() {
		//動画再生部の初期化
		if (mVideoCallback == null && mVideo != null) {
			mVideoCallback = new SurroundCallback();
			mVideo.getHolder().addCallback(mVideoCallback);
			mVideo.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			
			mVideo.setFocusable(true);
			mVideo.setFocusableInTouchMode(true);
			mVideo.requestFocus();
		}
	}
	
	/**
	 * Lets an outside owner substitute its own video surface, still image, text view and delegate.
	 * All later playback goes through these fields, so the replacements must stay valid until end.
	 */
	public void setVideoView(SurfaceView video, ImageView image, TextView text, ISurroundLayout delegate) {
		mVideo = video;
		mImage = image;
		mText = text;
		mDelegate = delegate;
		this.initVideo();
	}
	
	public boolean isPlaying() {
		return (mMediaPlayer != null)? mMediaPlayer.isPlaying() : false;
	}
	
	/**
	 * Ratios above 1.0 are ignored outright. The page on screen is marked as done because
	 * changePage rescales only pages that are not yet in mCompletedView.
	 */
	public void setViewRatio(float ratio) {
		if (ratio <= 1.0f) {
			mRatio = ratio;
			View view = mFlipper.getCurrentView();
			if (!mCompletedView.contains(view)) mCompletedView.add(view);
		}
	}
	
	@Override
	public void end() {
		super.end();
		// The queued ID_STARTVIDEO refresh is withdrawn before playback stops. The player is then
		// released and nulled, after which isPlaying reports false.
		stopStartHandler();
		stopPlay();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	/**
	 * 画面のテキスト表示をする
	 * 
	 * Imageを利用した画面転換時に利用するためのテキストチェンジ処理
	 */
	public void refreshCurrentText(boolean click) {
		// Copies the current page's description into the shared top text, then re-marks the button
		// that matches the device without starting a movie; click decides whether the still image
		// is shown.
		if (mIsEnd) return;
		
		View view = (mFlipper == null)? null : mFlipper.getCurrentView();
		if (view != null) {
			TextView text = (TextView)view.findViewById(R.id.surround_desc);
			String t = text.getText().toString();
			if (mText != null) mText.setText(t);
		}
		startPlayFromDevice(-1, false, click);
	}
	
	/**
	 * カレントムービー再生
	 * 
	 * 再生
	 */
	public void playCurrentMovie() {
		// Re-marks the device's current option on the page on screen and plays its movie unless
		// that same movie is already looping.
		startPlayFromDevice(-1, true, false);
	}
	
	/**
	 * インデックスからページ番号を取得
	 * 
	 * 該当ページが無い場合は-1
	 */
	private int getPageFromIndex(int index) {
		// Maps a flipper slot to a page number from 1 to 4. In standard mode slot i shows page
		// i+1, except that a DEVICE_SPEAKER_21 device skips page 3: slots 0, 1 and 2 give pages 1,
		// 2 and 4, and slot 3 gives -1. Upper mode gives pages 1 and 3 (3 becomes -1 for
		// DEVICE_SPEAKER_21), lower mode gives pages 4 and 2, and any other slot gives -1.
		int ret = -1;
		DeviceInfo info = (DeviceInfo)mManager.getCurrentObject(DefineValues.CURDATA_DEVICE);
		
		if (mViewMode == VIEWMODE_STD) {
			if (info.mSpeaker == DefineValues.DEVICE_SPEAKER_21) {
				//3番目はPT
				if (index == 2) {
					ret = 4;
				}
				//4番目のページは無し
				else if (index == 3) {
					ret = -1;
				}
				else {
					ret = index + 1;
				}
			}
			else {
				ret = index + 1;
			}
		}
		else if (mViewMode == VIEWMODE_UPPER) {
			if (index == 0) ret = 1;
			else if (index == 1) ret = (info.mSpeaker == DefineValues.DEVICE_SPEAKER_21)? -1 : 3;
		}
		else if (mViewMode == VIEWMODE_LOWER) {
			if (index == 0) ret = 4;
			else if (index == 1) ret = 2;
		}
		
		return ret;
	}
	
	/**
	 * ページViewを作成する
	 * @param page ページ番号
	 */
	private View getPageView(int page) {
		// Builds a fresh page from the current mode's layout and configures its
		// surround_soundN_btn buttons for pages 1 to 4; any other number returns null. The page
		// tag is the indicator text that changePage shows in surround_page, and each visible
		// button gets a SoundInfo tag that changeSelect and startPlayFromDevice read back.
		View view = null;
		
		if (mViewMode == VIEWMODE_STD) 
			view = View.inflate(getContext(), R.layout.surround_subview, null);
		else 
			view = View.inflate(getContext(), R.layout.surround_tab_subview, null);

		DeviceInfo info = (DeviceInfo)mManager.getCurrentObject(DefineValues.CURDATA_DEVICE);
		if (view == null) { 
		}
		else if (page == 1) {
			//サラウンド音声1 2/0
			if (info.mSpeaker == DefineValues.DEVICE_SPEAKER_21)
				view.setTag(getContext().getResources().getString(R.string.surround_page1_title_ind3));
			//サラウンド音声1 2/0/.1
			else 
				view.setTag(getContext().getResources().getString(R.string.surround_page1_title_ind4));
			
			TextView desc = (TextView)view.findViewById(R.id.surround_desc);
			desc.setText(R.string.surround_page1_title);
			// This button's SoundInfo has no title list and a single command, so setSelectContents
			// keeps it at index 0 and its label never changes.
			ImageButtonWithAction btn = (ImageButtonWithAction)view.findViewById(R.id.surround_sound1_btn);
			btn.setTextOn(getContext().getString(R.string.surround_page1_title_off));
			btn.setTextOff(getContext().getString(R.string.surround_page1_title_off));
			btn.setTag(new SoundInfo(this, null, new int[]{ R.string.COMMAND_SOUND_SURROUND_BD_OFF }, new int[]{ R.raw.living_051 }, new int[]{ R.drawable.sound051 }, 0));
			btn.setChecked(false);
			btn = (ImageButtonWithAction)view.findViewById(R.id.surround_sound2_btn);
			// For DEVICE_SPEAKER_21 devices, slot 2 sends COMMAND_SOUND_21CH, slot 3 takes the 2ch
			// option and slot 4 is hidden. Other devices get the new-cinema, COMMAND_SOUND_71CH
			// and 2ch options in slots 2 to 4.
			if (info.mSpeaker == DefineValues.DEVICE_SPEAKER_21) {
				btn.setTextOn(getContext().getString(R.string.surround_page1_title_21chnewcinema));
				btn.setTextOff(getContext().getString(R.string.surround_page1_title_21chnewcinema));
				btn.setTag(new SoundInfo(this, null, new int[]{ R.string.COMMAND_SOUND_21CH }, new int[]{ R.raw.living_mch }, new int[]{ R.drawable.sound_multi_ch_out }, 0));
				btn.setChecked(false);
			} 
			else {
				btn.setTextOn(getContext().getString(R.string.surround_page1_title_newcinema));
				btn.setTextOff(getContext().getString(R.string.surround_page1_title_newcinema));
				btn.setTag(new SoundInfo(this, null, new int[]{ R.string.COMMAND_SOUND_NEWCINEMA }, new int[]{ R.raw.living_302 }, new int[]{ R.drawable.sound_3dcinema }, 0));
				btn.setChecked(false);
			}
			
			if (info.mSpeaker != DefineValues.DEVICE_SPEAKER_21) {
				btn = (ImageButtonWithAction)view.findViewById(R.id.surround_sound3_btn);
				btn.setTextOn(getContext().getString(R.string.surround_page1_title_71ch));
				btn.setTextOff(getContext().getString(R.string.surround_page1_title_71ch));
				btn.setTag(new SoundInfo(this, null, new int[]{ R.string.COMMAND_SOUND_71CH }, new int[]{ R.raw.living_071 }, new int[]{ R.drawable.sound071 }, 0));
				btn.setChecked(false);
				btn = (ImageButtonWithAction)view.findViewById(R.id.surround_sound4_btn);
				btn.setTextOn(getContext().getString(R.string.surround_page1_title_2ch));
				btn.setTextOff(getContext().getString(R.string.surround_page1_title_2ch));
				btn.setTag(new SoundInfo(this, null, new int[]{ R.string.COMMAND_SOUND_2CH }, new int[]{ R.raw.living_2ch }, new int[]{ R.drawable.sound021 }, 0));
				btn.setChecked(false);
			} 
			else {
				btn = (ImageButtonWithAction)view.findViewById(R.id.surround_sound3_btn);
				btn.setTextOn(getContext().getString(R.string.surround_page1_title_2ch));
				btn.setTextOff(getContext().getString(R.string.surround_page1_title_2ch));
				btn.setTag(new SoundInfo(this, null, new int[]{ R.string.COMMAND_SOUND_2CH }, new int[]{ R.raw.living_2ch }, new int[]{ R.drawable.sound021 }, 0));
				btn.setChecked(false);
				
				btn = (ImageButtonWithAction)view.findViewById(R.id.surround_sound4_btn);
				btn.setVisibility(View.GONE);
			}
			
			// The fifth button is not used on page 1; being GONE also keeps getUnderView from
			// matching it.
			btn = (ImageButtonWithAction)view.findViewById(R.id.surround_sound5_btn);
			btn.setVisibility(View.GONE);
			btn.setChecked(false);
		}
		else if (page == 2) {
			//その他2/0
			if (info.mSpeaker == DefineValues.DEVICE_SPEAKER_21)
				view.setTag(getContext().getResources().getString(R.string.surround_page2_title_ind3));
			//その他2/0/.1
			else 
				view.setTag(getContext().getResources().getString(R.string.surround_page2_title_ind4));
			
			TextView desc = (TextView)view.findViewById(R.id.surround_desc);
			desc.setText(R.string.surround_page2_title);
			ImageButtonWithAction btn = (ImageButtonWithAction)view.findViewById(R.id.surround_sound1_btn);
			btn.setTextOn(getContext().getString(sEqualizer[0]));
			btn.setTextOff(getContext().getString(sEqualizer[0]));
			// Every page 2 button cycles through a multi-option group starting at index 0; its
			// label is rewritten from mTitle whenever the selection moves.
			btn.setTag(new SoundInfo(this, sEqualizer, sEqualizerCom, sEqualizerMovie, sEqualizerImage, 0));
			btn.setChecked(false);
			btn = (ImageButtonWithAction)view.findViewById(R.id.surround_sound2_btn);
			btn.setTextOn(getContext().getString(sWoofer[0]));
			btn.setTextOff(getContext().getString(sWoofer[0]));
			btn.setTag(new SoundInfo(this, sWoofer, sWooferCom, sWooferMovie, sWooferImage, 0));
			btn.setChecked(false);

			btn = (ImageButtonWithAction)view.findViewById(R.id.surround_sound3_btn);
			btn.setTextOn(getContext().getString(sHBass[0]));
			btn.setTextOff(getContext().getString(sHBass[0]));
			btn.setTag(new SoundInfo(this, sHBass, sHBassCom, sHBassMovie, sHBassImage, 0));
			btn.setChecked(false);
			btn = (ImageButtonWithAction)view.findViewById(R.id.surround_sound4_btn);
			btn.setTextOn(getContext().getString(sWhisper[0]));
			btn.setTextOff(getContext().getString(sWhisper[0]));
			btn.setTag(new SoundInfo(this, sWhisper, sWhisperCom, sWhisperMovie, sWhisperImage, 0));
			btn.setChecked(false);

			btn = (ImageButtonWithAction)view.findViewById(R.id.surround_sound5_btn);
			btn.setTextOn(getContext().getString(sCFocus[0]));
			btn.setTextOff(getContext().getString(sCFocus[0]));
			btn.setTag(new SoundInfo(this, sCFocus, sCFocusCom, sCFocusMovie, sCFocusImage, 0));
			btn.setChecked(false);
		}
		else if (page == 3) {
			// Page 3 has no DEVICE_SPEAKER_21 variant because getPageFromIndex never maps to page
			// 3 for such devices.
			view.setTag(getContext().getResources().getString(R.string.surround_page3_title_ind4));
			TextView desc = (TextView)view.findViewById(R.id.surround_desc);
			desc.setText(R.string.surround_page3_title);
			ImageButtonWithAction btn = (ImageButtonWithAction)view.findViewById(R.id.surround_sound1_btn);
			btn.setTextOn(getContext().getString(R.string.surround_page3_title_off));
			btn.setTextOff(getContext().getString(R.string.surround_page3_title_off));
			btn.setTag(new SoundInfo(this, null, new int[]{ R.string.COMMAND_SOUND_SURROUND_CD_OFF }, new int[]{ R.raw.living_2ch }, new int[]{ R.drawable.sound021 }, 0));
			btn.setChecked(false);
			btn = (ImageButtonWithAction)view.findViewById(R.id.surround_sound2_btn);
			btn.setTextOn(getContext().getString(R.string.surround_page3_title_multich));
			btn.setTextOff(getContext().getString(R.string.surround_page3_title_multich));
			btn.setTag(new SoundInfo(this, null, new int[]{ R.string.COMMAND_SOUND_MULTI }, new int[]{ R.raw.living_mch }, new int[]{ R.drawable.sound_multi_ch_out }, 0));
			btn.setChecked(false);

			btn = (ImageButtonWithAction)view.findViewById(R.id.surround_sound3_btn);
			btn.setTextOn(getContext().getString(R.string.surround_page3_title_supersurround));
			btn.setTextOff(getContext().getString(R.string.surround_page3_title_supersurround));
			btn.setTag(new SoundInfo(this, null, new int[]{ R.string.COMMAND_SOUND_SUPERSURROUND }, new int[]{ R.raw.living_ssd }, new int[]{ R.drawable.sound_super_surround }, 0));
			btn.setChecked(false);
			btn = (ImageButtonWithAction)view.findViewById(R.id.surround_sound4_btn);
			btn.setTextOn(getContext().getString(R.string.surround_page3_title_dolbyprmovie));
			btn.setTextOff(getContext().getString(R.string.surround_page3_title_dolbyprmovie));
			btn.setTag(new SoundInfo(this, null, new int[]{ R.string.COMMAND_SOUND_DOLBY_LOGIC_MOVIE }, new int[]{ R.raw.dolby_text_movieplus }, new int[]{ R.drawable.sound_dolby_movie }, 0));
			btn.setChecked(false);

			btn = (ImageButtonWithAction)view.findViewById(R.id.surround_sound5_btn);
			btn.setTextOn(getContext().getString(R.string.surround_page3_title_dolbyprmusic));
			btn.setTextOff(getContext().getString(R.string.surround_page3_title_dolbyprmusic));
			btn.setTag(new SoundInfo(this, null, new int[]{ R.string.COMMAND_SOUND_DOLBY_LOGIC_MUSIC }, new int[]{ R.raw.dolby_text_musicplus }, new int[]{ R.drawable.sound_dolby_music }, 0));
			btn.setChecked(false);
		}
		else if (page == 4) {
			//PT 2/0
			if (info.mSpeaker == DefineValues.DEVICE_SPEAKER_21)
				view.setTag(getContext().getResources().getString(R.string.surround_page4_title_ind3));
			//PT 2/0/.1
			else 
				view.setTag(getContext().getResources().getString(R.string.surround_page4_title_ind4));
				
			TextView desc = (TextView)view.findViewById(R.id.surround_desc);
			desc.setText(R.string.surround_page4_title);
			ImageButtonWithAction btn = (ImageButtonWithAction)view.findViewById(R.id.surround_sound1_btn);
			btn.setTextOn(getContext().getString(R.string.surround_page4_title_off));
			btn.setTextOff(getContext().getString(R.string.surround_page4_title_off));
			// The off option carries no movie and no image, so selecting it in changeSelect clears
			// the still picture and stops playback.
			btn.setTag(new SoundInfo(this, null, new int[]{ R.string.COMMAND_SOUND_CD_OFF }, null, null, 0));
			btn.setChecked(false);
			btn = (ImageButtonWithAction)view.findViewById(R.id.surround_sound2_btn);
			btn.setTextOn(getContext().getString(sDTSound[0]));
			btn.setTextOff(getContext().getString(sDTSound[0]));
			btn.setTag(new SoundInfo(this, sDTSound, sDTSoundCom, sDTSoundMovie, sDTSoundImage, 0));
			btn.setChecked(false);
			btn = (ImageButtonWithAction)view.findViewById(R.id.surround_sound3_btn);
			btn.setTextOn(getContext().getString(sRemaster[0]));
			btn.setTextOff(getContext().getString(sRemaster[0]));
			btn.setTag(new SoundInfo(this, sRemaster, sRemasterCom, sRemasterMovie, sRemasterImage, 0));
			btn.setChecked(false);
			// Page 4 offers three options; the last two buttons are hidden but are still visited
			// by the loops over surround_soundN_btn.
			btn = (ImageButtonWithAction)view.findViewById(R.id.surround_sound4_btn);
			btn.setVisibility(View.GONE);
			btn = (ImageButtonWithAction)view.findViewById(R.id.surround_sound5_btn);
			btn.setVisibility(View.GONE);
		}
		else {
			// Unknown page numbers, including -1, drop the inflated view so that start skips the
			// slot.
			view = null;
		}
		
		return view;
	}

	/**
	 * DEVICEからのスタート継続の動画再生
	 * @param index　インデックス
	 * @param play 再生の有無
	 */
	protected void startPlayFromDevice(int index, boolean play, boolean click) {
		
		if (mIsEnd) return;
		
		// -1 stands for the slot on screen. After the null check the slot is converted to a page
		// number, so index means two different things in this method.
		if (index < 0) index = mFlipper.getDisplayedChild();
		View view = mFlipper.getChildAt(index);
		//ページ内ボタンの状態を取得、再生
		if (view != null) {
			index = getPageFromIndex(index);
			ImageButtonWithAction btnPlay = null;
			TransferDeviceState dev = TransferDeviceState.instance();
			boolean change = false;
			// Defaults to the first button; a device value outside the cases below leaves it
			// selected.
			btnPlay = (ImageButtonWithAction)view.findViewById(R.id.surround_sound1_btn);
			//サラウンド音声
			if (index == 1) {
				//BD
				int param = dev.getSurroundBD();
				// BD surround value to button: 0 gives button 1, 1 and 4 give button 2, 2 gives
				// button 3, and 3 gives button 4 unless it is hidden, as on DEVICE_SPEAKER_21
				// pages, where button 3 is used instead. In both layouts value 3 lands on the
				// button carrying COMMAND_SOUND_2CH.
				if (param == 0) {
					btnPlay = (ImageButtonWithAction)view.findViewById(R.id.surround_sound1_btn);
				} else if (param == 4) {
					btnPlay = (ImageButtonWithAction)view.findViewById(R.id.surround_sound2_btn);
				} else if (param == 1) {
					btnPlay = (ImageButtonWithAction)view.findViewById(R.id.surround_sound2_btn);
				} else if (param == 2) {
					btnPlay = (ImageButtonWithAction)view.findViewById(R.id.surround_sound3_btn);
				} else if (param == 3) {
					btnPlay = (ImageButtonWithAction)view.findViewById(R.id.surround_sound4_btn);
					if (btnPlay == null || btnPlay.getVisibility() != View.VISIBLE) {
						btnPlay = (ImageButtonWithAction)view.findViewById(R.id.surround_sound3_btn);
					}
				}
			}
			else if (index == 2) {
				//その他
				btnPlay = (ImageButtonWithAction)mVideo.getTag();
				boolean equalSel = false;
				int param = dev.getCurrentEq();
				ImageButtonWithAction btn1 = (ImageButtonWithAction)view.findViewById(R.id.surround_sound1_btn);
				String oldTxt = btn1.getTextOn().toString();
				ImageButtonWithAction equal = btn1;
				
				// For each button, the label is remembered, the device value is applied and the
				// two labels are compared. If the playing button's label changed, change forces a
				// new movie below; if the playing button is on this page at all, equalSel keeps it
				// as the one to mark.
				setSelectContents(btn1, param);
				if (btnPlay == btn1 && !btn1.getTextOn().toString().equals(oldTxt)) {
					change = true;
					equalSel = true;
				}
				else if (btnPlay == btn1 && btn1.getTextOn().toString().equals(oldTxt)) equalSel = true;
				
				param = dev.getCurrentSubwoofer();
				btn1 = (ImageButtonWithAction)view.findViewById(R.id.surround_sound2_btn);
				oldTxt = btn1.getTextOn().toString();
				setSelectContents(btn1, param);
				if (btnPlay == btn1 && !btn1.getTextOn().toString().equals(oldTxt)) {
					change = true;
					equalSel = true;
				}
				else if (btnPlay == btn1 && btn1.getTextOn().toString().equals(oldTxt)) equalSel = true;
				
				param = dev.getCurrentHBass();
				btn1 = (ImageButtonWithAction)view.findViewById(R.id.surround_sound3_btn);
				oldTxt = btn1.getTextOn().toString();
				setSelectContents(btn1, param);
				if (btnPlay == btn1 && !btn1.getTextOn().toString().equals(oldTxt)) {
					change = true;
					equalSel = true;
				}
				else if (btnPlay == btn1 && btn1.getTextOn().toString().equals(oldTxt)) equalSel = true;
				
				param = dev.getCurrentWhisper();
				btn1 = (ImageButtonWithAction)view.findViewById(R.id.surround_sound4_btn);
				oldTxt = btn1.getTextOn().toString();
				setSelectContents(btn1, param);
				if (btnPlay == btn1 && !btn1.getTextOn().toString().equals(oldTxt)) {
					change = true;
					equalSel = true;
				}
				else if (btnPlay == btn1 && btn1.getTextOn().toString().equals(oldTxt)) equalSel = true;
				
				param = dev.getCenterFocus();
				btn1 = (ImageButtonWithAction)view.findViewById(R.id.surround_sound5_btn);
				oldTxt = btn1.getTextOn().toString();
				setSelectContents(btn1, param);
				if (btnPlay == btn1 && !btn1.getTextOn().toString().equals(oldTxt)) {
					change = true;
					equalSel = true;
				}
				else if (btnPlay == btn1 && btn1.getTextOn().toString().equals(oldTxt)) equalSel = true;
				
				// When no button on this page owns the looping movie, the equalizer button is
				// marked instead.
				if (!equalSel || btnPlay == null) btnPlay = equal;
			}
			//TVサウンド
			else if (index == 3) {
				//TV
				int param = dev.getSurroundTv();
				// TV surround values 0 to 4 map straight to buttons 1 to 5; any other value keeps
				// button 1.
				if (param == 0) {
					btnPlay = (ImageButtonWithAction)view.findViewById(R.id.surround_sound1_btn);
				} else if (param == 1) {
					btnPlay = (ImageButtonWithAction)view.findViewById(R.id.surround_sound2_btn);
				} else if (param == 2) {
					btnPlay = (ImageButtonWithAction)view.findViewById(R.id.surround_sound3_btn);
				} else if (param == 3) {
					btnPlay = (ImageButtonWithAction)view.findViewById(R.id.surround_sound4_btn);
				} else if (param == 4) {
					btnPlay = (ImageButtonWithAction)view.findViewById(R.id.surround_sound5_btn);
				}
			}
			//PT
			else if (index == 4) {
				//PT ※PT到達時、選択された内容に対してフォーカスを持っていく必要がある。
				int param = dev.getCurrentSoundTv();
				// Value 0 selects the off button. A non-remaster value selects into the six-option
				// group at the value minus one, so 3 gives option index 2. A remaster value uses
				// the index from getValueFromRemaster in the three-option group, and out-of-range
				// indices wrap to 0 in setSelectContents.
				if (param == 0) btnPlay = (ImageButtonWithAction)view.findViewById(R.id.surround_sound1_btn);
				else if (!dev.createSoundTv(param).isRemaster()) {
					btnPlay = (ImageButtonWithAction)view.findViewById(R.id.surround_sound2_btn);
					param = param - 1;
				}
				else if (dev.createSoundTv(param).isRemaster()) {
					btnPlay = (ImageButtonWithAction)view.findViewById(R.id.surround_sound3_btn);
					param = dev.createSoundTv(param).getValueFromRemaster();
				}
				
				setSelectContents(btnPlay, param);
			}
			
			// No command is sent here, because the selection comes from the device. Without play
			// only the marking and picture change. With play the movie restarts only when nothing
			// is looping, another button's movie is looping, or the looping button's option just
			// changed.
			if (!play) {
				changeSelect(btnPlay, false, false, false, click);
			}
			else if (mMediaPlayer == null || 
					 !mMediaPlayer.isPlaying() ||
					 (btnPlay != null && mVideo.getTag() != btnPlay) ||
					 change) {
				changeSelect(btnPlay, false, true, false, click);
			}
		}
	}
	
	/**
	 * Stores index as the button's selection and wraps anything outside 0 to mCommand.length-1
	 * back to 0, so index 4 on a four-option group becomes 0. Buttons with a title list get that
	 * option's title on both labels; a null button is ignored.
	 */
	private void setSelectContents(ImageButtonWithAction button, int index) {
		//再生、指定のインデックスに設定
		if (button != null) {
			SoundInfo si = (SoundInfo)button.getTag();
			int max = si.mCommand.length; 
			si.mSelectIdx = index;
			if (si.mSelectIdx >= max || si.mSelectIdx < 0) si.mSelectIdx = 0;
			if (si.mTitle != null) {
				button.setTextOff(getContext().getResources().getString(si.mTitle[si.mSelectIdx]));
				button.setTextOn(getContext().getResources().getString(si.mTitle[si.mSelectIdx]));
			}
		}
	}
	
	/**
	 * クリック時の処理。ImageButtonのクリックに関しての分岐処理も含む
	 * @param sender ImageButtonBase、クリックされたビュー
	 * @return true / false　イベントを無視
	 */
	@Override
	public boolean onClick(ImageButtonWithAction sender) {
		// This layout's own sound buttons advance their option, play and send their command. Arrow
		// buttons tagged "left" or "right" that sit directly in this layout move to the previous
		// or next page, and everything else goes to RootLayout. Each handled case ends the
		// automatic first-refresh phase.
		boolean ret = false;
		
		Object tag = sender.getTag();
		// getClass() compares exact classes, and mParent == this rejects SoundInfo tags created by
		// another SurroundLayout.
		if (tag != null && tag.getClass() == SoundInfo.class && ((SoundInfo)tag).mParent == this) {
			mFirstSelect = false;
			changeSelect(sender, true, true, true, true);
			ret = true;
		}
		else if (tag != null && tag.getClass() == String.class && tag.equals("left") &&
				 sender.getParent() == this) {
			mFirstSelect = false;
			changePage(2);
			ret = true;
		}
		else if (tag != null && tag.getClass() == String.class && tag.equals("right") &&
				 sender.getParent() == this) {
			mFirstSelect = false;
			changePage(1);
			ret = true;
		}
		else ret = super.onClick(sender);
		
		return ret;
	}
	
	/**
	 * 選択された時の処理
	 * @param sender ImageButtonBase、クリックされたビュー
	 * @param next 次へ切り替えを意味している内容
	 * @param play 再生有無
	 */
	protected void changeSelect(ImageButtonWithAction sender, boolean next, boolean play, boolean cmd, boolean click) {
		
		// Marks sender as focused and checked and resets every other button. Depending on the
		// flags it may advance the sender's option, send its command and restart its movie; it
		// always sets the sender's still picture. It returns early once the layout has ended or
		// when no page is shown.
		if (mIsEnd) return;
		
		View view = mFlipper.getCurrentView();
		if (view == null) return;
		
		for (int i = 1; i <= 5; i++) {
			SoundInfo si = null;
			// Buttons are found by resource name, surround_sound1_btn to surround_sound5_btn; a
			// name with no id is skipped.
			int id = getContext().getResources().getIdentifier(String.format("surround_sound%d_btn", i), "id", getContext().getPackageName());
			if (id <= 0) continue;
				
			ImageButtonWithAction btn = (ImageButtonWithAction)view.findViewById(id);
			si = (SoundInfo)btn.getTag();
			if (btn == sender) {
				btn.setBackgroundResource(R.drawable.almighty_bc01_05_eq_button_fcs);
				// Advances only when the button was not checked before this call; for example an
				// equalizer button at index 3 moves to 4, which setSelectContents wraps to 0.
				if (next && !btn.isChecked()) {
					setSelectContents(btn, si.mSelectIdx + 1);
				}
				btn.setChecked(true);
				
				//コマンド送信
				if (cmd) {
					// The returned request id is kept so that endRequest can tell this command's
					// state result from other results.
					mLastRequest = WidgetUtility.transferSound(mParent, si.mCommand[si.mSelectIdx], true, this);
				}
				
				if (mImage != null) {
					//Image変更
					if (si != null && si.mImage != null) {
						mImage.setImageResource(si.mImage[si.mSelectIdx]);
					}
					else {
						mImage.setImageBitmap(null);
					}
					// The picture is hidden while a movie is tried; stopPlay and the failure path
					// below make it visible again.
					mImage.setVisibility(View.INVISIBLE);
				}
				
				//Movie変更
				if (play) {
					if (si != null && si.mMovie != null) {
						try {
							if (mVideo != null) {
								// The tag records which button owns the looping movie, and
								// startPlayFromDevice compares against it to avoid restarting the
								// same movie.
								mVideo.setTag(btn);
								// The reused player must be reset to its idle state before
								// createMediaPlayer can give it a new data source.
								this.resetMediaPlayer(true);
								
								if (mDelegate != null) mDelegate.onPrePlay(this);
								// A movie that fails to open or prepare takes the fallback below.
								if (!this.createMediaPlayer(si.mMovie[si.mSelectIdx])) {
									throw new IllegalStateException("movie not played");
								}
							}
						}
						catch (Exception ex) {
							// Any failure, including a false result from createMediaPlayer, falls
							// back to the still picture and removes the video surface from layout.
							ex.printStackTrace();
							this.stopPlay();
							if (mVideo != null) mVideo.setVisibility(View.GONE);
							if (mImage != null) mImage.setVisibility(View.VISIBLE);
						}
					}
					else {
						//他に動画が存在している場合、クリアする。
						this.stopPlay();
					}
				}
				else if (click) mImage.setVisibility(View.VISIBLE);
			}
			else {
				// Every other button is drawn unfocused and unchecked, so at most one button on
				// the page stays checked.
				btn.setBackgroundResource(R.drawable.almighty_bc01_05_eq_button_nml);
				btn.setChecked(false);
			}
		}		
	}
	
	/**
	 * リセット処理
	 * @param wait 待ち処理の有る無し
	 */
	private void resetMediaPlayer(boolean wait) {
		// Returns the player to its idle state for reuse. It waits out the 200 ms spacing, stops
		// the player if it is playing, detaches the surface, resets, closes the movie descriptor
		// and recycles any cached drawing of the video view. Exceptions are printed and swallowed.
		try {
			if (mMediaPlayer != null) {
				this.waitForPlayStop();
				
				if (mMediaPlayer.isPlaying()) mMediaPlayer.stop();
				mMediaPlayer.setDisplay(null);
				mMediaPlayer.reset();
				if (mFileDes != null) {
					try {
						mFileDes.close();
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					finally {
						mFileDes = null;
					}
					mFileDes = null;
				}
				
				if (mVideo != null) {
					Bitmap bmp = mVideo.getDrawingCache();
					mVideo.destroyDrawingCache();
					if (bmp != null) bmp.recycle();
				}
				System.gc();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * メディアプレイヤーの作成
	 * @param raw 動画リソースＩＤ
	 * @return true / false　動画作成の成功有無
	 */
	private boolean createMediaPlayer(int raw) {
		// Reuses one MediaPlayer, creating it on first use. A raw resource lies inside the
		// package, so its descriptor is passed with the start offset and length. prepare runs
		// synchronously and the movie then loops; any exception is printed and reported as false.
		boolean ret = false;
		
		try {
			this.waitForPlayStop();
			if (mMediaPlayer == null) mMediaPlayer = new MediaPlayer();
			if (mFileDes != null) {
				mFileDes.close();
				mFileDes = null;
			}
			
			// The surface is made visible before the player's display is attached to its holder.
			mVideo.setVisibility(View.VISIBLE);
			
			//動画再生
			mFileDes = this.getResources().openRawResourceFd(raw);
			mMediaPlayer.setDataSource(mFileDes.getFileDescriptor(), mFileDes.getStartOffset(), mFileDes.getLength());
			mMediaPlayer.setDisplay(mVideo.getHolder());
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnCompletionListener(this);

			mMediaPlayer.prepare();
			mMediaPlayer.setLooping(true);
			mMediaPlayer.start();

			ret = true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * 再生停止待ち処理
	 */
	private void waitForPlayStop() {
		// Blocks the calling thread in 100 ms steps until 200 ms have passed since the previous
		// stamp, then stamps the current time. Called 50 ms after the last stamp, it sleeps twice
		// (150, then 250 ms elapsed). The reset and create steps in changeSelect are therefore at
		// least about 200 ms apart.
		try {
			while ((System.currentTimeMillis() - mPlayStopTime) < 200) {
				Thread.sleep(100);
			}
		}
		catch (Exception ex) { ex.printStackTrace(); }
		mPlayStopTime = System.currentTimeMillis();
	}
	
	/**
	 * Down処理
	 * @param sender GestureView
	 * @param event MotionEvent
	 */
	@Override
	public void onGestureStart(GestureView sender, MotionEvent event) {
		// Raw screen coordinates are used because getUnderView compares them with rectangles built
		// from getLocationOnScreen.
		mUnderView = this.getUnderView((int)event.getRawX(), (int)event.getRawY());
			
		//Clickイベントハンドラの設定
		this.clearHandler();
		// The previous gesture's pending tap was dropped just above; each new gesture starts with
		// scrolling disabled.
		mVScrollEnable = false;
		mMessage = Message.obtain();
		// MotionEvent.obtain copies the event, which the framework may reuse after this callback;
		// clearHandler recycles the copy.
		mMessage.obj = MotionEvent.obtain(event);
		mMessage.what = ID_UPDATESTATE;
		mHandler = new Handler(mParent.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				// After 300 ms with no release, fling or scroll, the button under the finger is
				// clicked once and mUnderView is cleared so the release does not click again.
				if (mMessage != null && mUnderView != null) {
					mUnderView.performClick();
					mUnderView = null;
				}
				clearHandler();
			}
		};
		// An empty message with the same what is queued, so removeMessages(mMessage.what) in
		// clearHandler can cancel it.
		mHandler.sendEmptyMessageDelayed(mMessage.what, 300);
	}
	
	/**
	 * ビューの中からDown検知しているViewを取得する
	 * @param x 画面Ｘ位置
	 * @param y 画面Ｙ位置
	 * @return View
	 */
	protected View getUnderView(int x, int y) {
		// Returns the first visible button, from surround_sound1_btn to surround_sound5_btn, whose
		// on-screen rectangle contains the point, or null; GONE buttons never match.
		View ret = null;
		
		View view = mFlipper.getCurrentView();
		if (view == null) return null;
		
		for (int i = 1; i <= 5; i++) {
			int id = getContext().getResources().getIdentifier(String.format("surround_sound%d_btn", i), "id", getContext().getPackageName());
			if (id <= 0) continue;
				
			View btn = view.findViewById(id);
			int[] xy = new int[2];
			btn.getLocationOnScreen(xy);
			Rect rect = new Rect(xy[0], xy[1], xy[0] + btn.getWidth(), xy[1] + btn.getHeight());
			if (btn.getVisibility() == View.VISIBLE && rect.contains(x, y)) {
				ret = btn;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * クリア処理
	 * @return true / false 成功判別
	 */
	protected boolean clearHandler() {
		// Returns true only when the delayed tap was still queued and has now been withdrawn.
		// Callers read that as the gesture being early enough to become a fling or a scroll. The
		// handler is always dropped and the saved event and message recycled.
		boolean ret = false;
		
		if (mHandler != null && mHandler.hasMessages(mMessage.what)) {
			mHandler.removeMessages(mMessage.what);
			ret = true;
		}
		mHandler = null;
		if (mMessage != null) {
			MotionEvent event = (MotionEvent)mMessage.obj;
			event.recycle();
			mMessage.recycle();
			mMessage = null;
		}
		return ret;
	}
	
	/**
	 * 有無検知
	 * @return true / false 結果
	 */
	protected boolean isHasHandler() {
		// True while the 300 ms tap timer is still queued.
		return (mHandler != null && mHandler.hasMessages(mMessage.what));
	}
	
	/**
	 * Fling
	 * @param sender GestureView
	 * @param way 方向
	 * @return true / false 結果
	 */
	@Override
	public boolean onFling(GestureView sender, int way, MotionEvent e, int maxPoint, float velocityX, float velocityY) {
		// A fling counts only while the tap is still pending, that is within 300 ms of touch-down.
		// The tap target is then dropped, and way 1 moves to the next page while way 2 moves to
		// the previous one. The pending tap is cleared in every case, and the fling is always
		// reported as handled.
		if (this.isHasHandler()) {
			mUnderView = null;
			
			if (way == 1) {
				mFirstSelect = false;
				this.changePage(way);
			}
			else if (way == 2) {
				mFirstSelect = false;
				this.changePage(way);
			}
		}

		this.clearHandler();
		
		return true;
	}

	/**
	 * ページ変更
	 * @param way 左から右へのページ移動(1)、右から左へのページ移動(2)
	 */
	private void changePage(int way) {
		// way 1 moves forward and 2 moves back, and a move past either end is ignored. Any other
		// value, such as the -1 used by the ID_STARTVIDEO refresh, skips the flip but still
		// refreshes the current page below.
		int index = mFlipper.getDisplayedChild();
		//1ページ目左 または 末端ページで右の場合無視
		if (index == 0 && way == 2 ||
			index == (mFlipper.getChildCount() - 1) && way == 1) return;
			
		//表示情報の処理は非同期で。
		TransferDeviceState dev = TransferDeviceState.instance();
		// Each page change requests the device state again; endRequest then replays the page with
		// the fresh values.
		mPlayRequest = dev.transferAsync(mParent, null, true, this);
		
		// Playback stops before the flip so no movie from the old page keeps running.
		this.stopPlay();
		
		//アニメーションをつけて切替
		if (way == 1) {
			//次ページへ
			mFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_in_right));
			mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_out_left));
			
			// The first time a page is shown, it is laid out at the flipper's size and rescaled by
			// mRatio before showNext, so its geometry is set before the slide-in animation.
			View next = mFlipper.getChildAt(index + 1);
			if (mRatio <= 1.0f && !mCompletedView.contains(next)) {
				mCompletedView.add(next);
				next.layout(0, 0, mFlipper.getWidth(), mFlipper.getHeight());
				this.repositionViewGroup((ViewGroup)next, mRatio, mRatio, mNoResizeList);
			}
			mFlipper.showNext();
			index++;
		}
		else if (way == 2) {
			//前ページへ
			mFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_in_left));
			// Mirror of the forward case, with the previous page scaled once before showPrevious.
			mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_out_right));
			
			View next = mFlipper.getChildAt(index - 1);
			if (mRatio <= 1.0f && !mCompletedView.contains(next)) {
				mCompletedView.add(next);
				next.layout(0, 0, mFlipper.getWidth(), mFlipper.getHeight());
				this.repositionViewGroup((ViewGroup)next, mRatio, mRatio, mNoResizeList);
			}
			mFlipper.showPrevious();
			index--;
		}
		
		
		// Standard mode also scrolls back to the top for each new page.
		if (mVScroll != null && mViewMode == VIEWMODE_STD) 
			mVScroll.fullScroll(ScrollView.FOCUS_UP);
		
		// The indicator text comes from the page tag set in getPageView, and the description from
		// surround_desc.
		View view = mFlipper.getChildAt(index);
		TextView text = (TextView)view.findViewById(R.id.surround_desc);
		String t = text.getText().toString();
		if (mText != null) mText.setText(t);
		TextView page = (TextView)this.findViewById(R.id.surround_page);
		page.setText((String)view.getTag());
		
		// Marks the device's current option on the new page without playing; a movie starts only
		// when endRequest reports the requested state.
		this.startPlayFromDevice(index, false, false);
	}

	/**
	 * 再生停止
	 */
	public void stopPlay() {
		
		// Swaps the still picture in for the video by resetting the player, which includes the 200
		// ms wait, and hiding the surface. The player object stays for reuse until end.
		if (mImage != null) mImage.setVisibility(View.VISIBLE);
		if (mVideo != null) {
			this.resetMediaPlayer(true);
			mVideo.setVisibility(View.INVISIBLE);
		}
		
	}
	
	/**
	 * 何もしない空メソッド
	 * @param sender GestureView
	 * @param event MotionEvent
	 * @param maxPoint 最大点数
	 * @return true / false 結果
	 */
	@Override
	public boolean onTouch(GestureView sender, MotionEvent event, int maxPoint) {
		return false;
	}

	//何もしない
	@Override
	public void onLongPress(GestureView sender, MotionEvent event, int maxPoint) {
	}

	//何もしない
	@Override
	public boolean onRotate(GestureView sender, MotionEvent event, double angle, int maxPoint) {
		return false;
	}

	/**
	 * 動いた後の処理
	 * @param sender GestureView
	 * @param event MotionEvent
	 */
	@Override
	public void onGestureEnd(GestureView sender, MotionEvent event) {
		this.clearHandler();
		
		//タッチイベントがキャンセルされていない場合
		if (event.getAction() != MotionEvent.ACTION_CANCEL) {
			if (mUnderView != null) mUnderView.performClick();
			mUnderView = null;
		}
	}

	//Fling用のタッチイベントリスナ設定
	public void setOnTouchListenerForFling(View.OnTouchListener listener) {
		// Replaces the touch listener set in start; a call made before start does nothing because
		// mGesture is still null.
		if (mGesture != null) mGesture.setOnTouchListener(listener);
	}

	/**
	 * 何もしない空メソッド
	 * @param v タッチされたビュー
	 * @param event MotionEvent
	 * @return true / false 結果
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so the GestureView's own touch handling
		// still runs.
		return false;
	}

	/**
	 * Left empty; the playback set to loop in createMediaPlayer and onPrepared does not reach
	 * completion.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	/**
	 * ドラッグ
	 * @param sender GestureView
	 * @param e1 MotionEvent
	 * @param e2 MotionEvent
	 * @param velocityX X速度
	 * @param velocityY Y速度
	 */
	@Override
	public void onScrolling(GestureView sender, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Only drags that are mostly vertical count. Once the finger has moved at least 20 px
		// vertically with the tap still pending, the tap is cancelled and scrolling is enabled for
		// the rest of the gesture. If the tap already fired, clearHandler returns false and the
		// gesture never scrolls.
		if (Math.abs(velocityX) < Math.abs(velocityY)) {
			//Y軸の方が強い場合はスクロールとみなして動かす。
			float abs = Math.abs(e1.getY() - e2.getY());
			if (!mVScrollEnable && abs >= 20) {
				//クリア処理
				if (this.clearHandler()) { mUnderView = null; mVScrollEnable = true;}
			}
			
			// velocityY is truncated before it is scaled, so 12.7 becomes 12 and flings the
			// ScrollView with 300.
			if (mVScrollEnable && mVScroll != null) mVScroll.fling((int)velocityY * 25);
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Looping is turned off and playback stopped; returning true marks the error as handled,
		// so MediaPlayer does not also call onCompletion.
		mp.setLooping(false);
		this.stopPlay();
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Notifies the delegate, then starts playback and focuses the surface only if the player
		// is not already running.
		mp.setLooping(true);
		
		//再生準備完了の通知
		if (mDelegate != null) mDelegate.onPlay(this);
		if (!mp.isPlaying()) {
			mp.start();
			mVideo.setFocusable(true);
			mVideo.requestFocus();
		}
	}

	@Override
	public void removeRequest(TransferDeviceState sender, long requestId, int value) {
	}

	/**
	 * リクエスト終了時、結果に応じてメインスレッドで表示更新・再生を行う
	 * @param sender TransferDeviceState
	 * @param requestId リクエスト番号
	 * @param getState 取得リクエストであるかの判別
	 * @param success 成功有無
	 */
	@Override
	public void endRequest(TransferDeviceState sender, long requestId, boolean getState, boolean success) {
		// A state result carrying the last command's id posts ID_UPDATESTATE. Any other result
		// posts ID_UPDATEPLAY once per changePage request, because mPlayRequest is zeroed here.
		if (getState && mLastRequest == requestId) {
			NotifyThread.handlingOnMainThread(this, null, ID_UPDATESTATE, 0, false);
		}
		else {
			if (mPlayRequest != 0) {
				mPlayRequest = 0;
				NotifyThread.handlingOnMainThread(this, null, ID_UPDATEPLAY, 0, false);
			}
		}
	}

	@Override
	public boolean preMethod(NotifyThread sender, int procId) {
		//スレッドを利用していないため、必要なし
		return false;
	}

	@Override
	public boolean runMethod(NotifyThread sender, int procId) {
		//スレッドを利用していないため、必要なし
		return false;
	}
	@Override
	public void endMethod(NotifyThread sender, int procId) {
		//スレッドを利用していないため、必要なし
	}
	@Override
	public void exceptionMethod(NotifyThread sender, int procId) {
		//スレッドを利用していないため、必要なし
	}

	/**
	 * 取得結果判別後のメインスレッド処理
	 * @param arg 無し
	 * @param what 情報取得か再生かの判別
	 */
	@Override
	public void processingOnMainThread(Object arg, int what) {
		// Both request results replay the current page with play and click set, so the movie
		// restarts when the device's option differs. ID_STARTVIDEO ends the first-refresh phase
		// and refreshes the current page through changePage(-1).
		if (what == ID_UPDATESTATE || what == ID_UPDATEPLAY) {
			//状態表示
			this.startPlayFromDevice(-1, true, true);
		}
		else if (what == ID_STARTVIDEO) {
			mFirstSelect = false;
			this.changePage(-1);
			mStartHandler = null;
		}
	}
	
	public void scrollPangeChane(int way) {
		// Values other than the two SCROLL constants are ignored.
		if (way == SCROLL_LEFT) {
			//次ページへ
			this.changePage(1);
		}
		else if (way == SCROLL_RIGHT) {
			//前ページへ
			this.changePage(2);
		}
	}
	

	/* (非 Javadoc)
	 * @see com.zennolor.avc.diga.theaterremote2012.widget.RootLayout#onActivityFocusChanged(boolean)
	 */
	@Override
	public void onActivityFocusChanged(boolean hasFocus) {
		super.onActivityFocusChanged(hasFocus);
		
		// Gaining focus replays the current option's movie unless it is already looping; losing
		// focus stops it and shows the still picture.
		if (hasFocus) this.playCurrentMovie(); 
		else this.stopPlay();
	}

	/* (非 Javadoc)
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// While mFirstSelect holds in standard mode, each layout pass shows the video surface and
		// restarts a 500 ms timer, so the ID_STARTVIDEO refresh runs 500 ms after the last pass.
		if (mFirstSelect && mViewMode == VIEWMODE_STD) {
			
			mVideo.setVisibility(View.VISIBLE);
			
			this.stopStartHandler();
			mStartHandler = NotifyThread.handlingOnMainThread(this, null, ID_STARTVIDEO, 500, false);
		}
	}
	
	/**
	 * Withdraws a queued ID_STARTVIDEO post and forgets the handler; when no handler is set, it
	 * only leaves the field null.
	 */
	protected void stopStartHandler() {
		if (mStartHandler != null) {
			if (mStartHandler.hasMessages(ID_STARTVIDEO)) {
				mStartHandler.removeMessages(ID_STARTVIDEO);
			}
		}
		mStartHandler = null;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Drops the references to views and the delegate when the layout leaves its window; the
		// player itself is released only by end.
		super.onDetachedFromWindow();

		mDelegate = null;
		mGesture = null;
		mUnderView = null;
		mFlipper = null;
		mVScroll = null;
		mVideo = null;
		mVideoCallback = null;
		mImage = null;
		mText = null;
		
		if (mCompletedView != null) {
			mCompletedView.clear();
			mCompletedView = null;
		}
	}
}
