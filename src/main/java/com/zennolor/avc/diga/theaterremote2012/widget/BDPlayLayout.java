/*
 * Shows the play position, title and chapter of a remote player, and lets the user seek it. The
 * NotifyThread created in start drives runMethod, which sends a position request every 600 ms
 * while mPause is false and no request is pending. onResponse parses the reply into a
 * BDPlayInformation and posts it to processingOnMainThread, which updates the seek bar, timers and
 * text. A second request, mStatusCom, reads the play/pause state and swaps which of the play and
 * pause buttons is visible. Dragging the bar or pressing a skip button sets mPause and sends a new
 * time; a response to that command posts CLEAR_PAUSE 3 seconds later, and then polling updates the
 * display again.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;
import com.zennolor.avc.diga.theaterremote2012.util.CommandParameter;
import com.zennolor.avc.diga.theaterremote2012.util.DefineValues;
import com.zennolor.avc.diga.theaterremote2012.util.HttpCom;
import com.zennolor.avc.diga.theaterremote2012.util.IHttpCom;
import com.zennolor.avc.diga.theaterremote2012.util.INotifyThread;
import com.zennolor.avc.diga.theaterremote2012.util.NotifyThread;
import com.zennolor.avc.diga.theaterremote2012.util.ReturnValue;
import com.zennolor.avc.diga.theaterremote2012.util.Utility;

import java.util.ArrayList;

public class BDPlayLayout extends RootLayout
implements View.OnTouchListener, INotifyThread, IHttpCom {
	
	/**
	 * Request codes for processingOnMainThread; only CHANGE_STATUS carries a BDPlayInformation,
	 * the others carry null.
	 */
	private static final int CHANGE_STATUS = 0;
	private static final int CLEAR_PAUSE = 1;
	private static final int STATUS_PLAY = 2;
	private static final int STATUS_PAUSE = 3;
	
	/**
	 * Scrub state recorded on ACTION_DOWN: the raw start point, the lower half of this layout in
	 * screen coordinates, the progress at touch-down, and progress units per pixel of the bar's
	 * track.
	 */
	private Point mStartPos = null;
	private Rect mLowerArea = null;
	private int mCurrentVal = 0;
	private float mWidthUnit = 0.0F;
	
	/**
	 * mCom polls the position and mStatusCom reads the play/pause state; each is non-null only
	 * while its request is pending, so at most one of each runs at a time.
	 */
	private HttpCom mCom = null;
	private HttpCom mStatusCom = null;
	/**
	 * While true, runMethod sends no poll and CHANGE_STATUS results are dropped, so a drag or a
	 * pending seek isn't overwritten.
	 */
	private boolean mPause = false;
	private NotifyThread mStatusThread = null;
	private TextView mMovementInfo = null;
	private SeekBar mSeekBar = null;
	private ImageButtonWithAction mPlayButton = null;
	private ImageButtonWithAction mPauseButton = null;
	/**
	 * Play time from the previous CHANGE_STATUS, used to tell whether playback is advancing.
	 */
	private Integer mPreStatus = null;

	public BDPlayLayout(Context context) {
		super(context);
	}
	
	public BDPlayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BDPlayLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void start(RootActivity parent) {
		super.start(parent);
		
		// Asks for the play/pause state at once so the buttons match the device before the first
		// position poll.
		sendStatusCheck(0);

		// Null resets the timers and the title/chapter text to zeros; the bar stays disabled with
		// max 0 until a valid status arrives.
		setTime(null);
		setInformation(null);
		mMovementInfo = (TextView)findViewById(R.id.bdplay_movement);
		if (mMovementInfo != null) {
			mMovementInfo.setText("");
		}
		
		mSeekBar = (SeekBar)findViewById(R.id.bdplay_seekbar);
		if (mSeekBar != null) {
			mSeekBar.setOnTouchListener(this);
			mSeekBar.setMax(0);
			mSeekBar.setEnabled(false);
		}
		
		mPlayButton = (ImageButtonWithAction)findViewById(R.id.bdplay_control_play);
		mPauseButton = (ImageButtonWithAction)findViewById(R.id.bdplay_control_pause);
		
		// runMethod, called through this thread, does the polling; end() interrupts the thread.
		mStatusThread = new NotifyThread(this, parent, 0);
		mStatusThread.start();
	}

	@Override
	public void end() {
		// Aborts a pending state request and stops polling before the base class tears down.
		if (mStatusCom != null) {
			mStatusCom.abort();
		}
		
		if (mStatusThread != null) {
			if (mStatusThread.isAlive()) {
				mStatusThread.interrupt();
			} 
		}
		super.end();
	}

	private void setTime (BDPlayInformation status) {
		if (mSeekBar != null) {
			if (status != null) {
				// The bar is enabled only once both times are non-negative; otherwise its previous
				// max and progress stay.
				if (status.mCurrentPlayTime >= 0 && status.mMaxPlayTime >= 0){
					mSeekBar.setMax(status.mMaxPlayTime);
					mSeekBar.setProgress(status.mCurrentPlayTime);
					mSeekBar.setEnabled(true);
				}
			}
		}
		
		String split = getContext().getResources().getString(R.string.bdplay_timer_split);
		TextView tv = (TextView)findViewById(R.id.bdplay_timer_current);
		if (tv != null) {
			if (status == null) {
				tv.setText("00" + split + "00" + split + "00");				
			}
			else if (status.mCurrentPlayTime >= 0) {
				// Seconds split into hours, minutes and seconds: 3725 gives 01, 02, 05 joined by
				// the split string.
				tv.setText(String.format("%02d" + 
						split + "%02d" +
						split + "%02d", 
						status.mCurrentPlayTime / 3600,
						status.mCurrentPlayTime / 60 % 60,
						status.mCurrentPlayTime % 60));
			}
		}
		
		tv = (TextView)findViewById(R.id.bdplay_timer_rest);
		if (tv != null) {
			if (status == null) {
				tv.setText("-00" + split + "00" + split + "00");				
			}
			else {
				// Remaining time is max minus current, shown with a leading minus: max 7200 and
				// current 3725 leave 3475, shown as 00, 57, 55.
				int rest = status.mMaxPlayTime - status.mCurrentPlayTime;
				tv.setText(String.format("-%02d" + 
						split + "%02d" +
						split + "%02d", 
						rest / 3600,
						rest / 60 % 60,
						rest % 60));
			}
		}
	}
	
	private void setInformation (BDPlayInformation status) {
		TextView tv = (TextView)findViewById(R.id.bdplay_information);
		
		if (tv != null) {
			String title_text = getContext().getResources().getString(R.string.bdplay_info_title);
			String chapter_text = getContext().getResources().getString(R.string.bdplay_info_chapter);
			if (status == null) {
				tv.setText(title_text + "000" + " " + chapter_text + "000");
			}
			else if (status.mCurrentTitleNumber >= 0 &&
					status.mCurrentChapterNumber >= 0 && 
					status.mCurrentTitleNumber < 1000) {
				tv.setText(String.format(title_text + 
						"%03d" + " " + chapter_text +
						"%03d", 
						status.mCurrentTitleNumber, 
						status.mCurrentChapterNumber));
			}
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (view.getId() != R.id.bdplay_seekbar) {
			return false;
		}
		
		int x, y;
		int action = event.getAction();
		// Touch-down pauses polling and records the scrub origin. mWidthUnit turns pixels into
		// progress: a 500 px track with max 3600 gives 7.2 per pixel. Returning false lets the
		// SeekBar handle the touch as well.
		if (action == MotionEvent.ACTION_DOWN) {
			mPause = true;
			SeekBar seek = (SeekBar) view;
			mCurrentVal = seek.getProgress();
			float wid = seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight();
			mWidthUnit = (float)seek.getMax() / wid;
			mStartPos = new Point((int)event.getRawX(), (int)event.getRawY());
			int[] pt = new int[2];
			getLocationOnScreen(pt);
			// Moving the finger into this bottom half of the whole layout switches to fine
			// scrubbing.
			mLowerArea = new Rect(pt[0], pt[1] + getHeight() / 2, pt[0] + getWidth(), pt[1] + getHeight());
			return false;
		}
		else if (action == MotionEvent.ACTION_MOVE) {
			if (mStartPos == null || mLowerArea == null) {
				return false;
			}
			
			x = (int)event.getRawX();
			y = (int)event.getRawY();

			//微速スキャン
			if (mLowerArea.contains(x, y)) {
				SeekBar seek = (SeekBar) view;
				// Halving the x offset gives finer control: 100 px right of the start at 7.2 per
				// pixel moves 50 × 7.2 = 360. Returning true keeps the SeekBar from moving the
				// thumb itself.
				int diff = ((int)event.getRawX() - mStartPos.x) / 2;
				int val = mCurrentVal + (int) (diff * mWidthUnit);
				seek.setProgress(val);
				if (mMovementInfo != null) {
					mMovementInfo.setText(R.string.bdplay_slow_scrub);
				}
				setNewValue(val);
				return true;
			}
			//倍速スキャン
			else {
				SeekBar seek = (SeekBar) view;
				// Outside the lower area the SeekBar follows the finger (false is returned); the
				// start point and value are rebased here so that fine scrubbing, on re-entry,
				// continues from this position.
				mStartPos.set((int)event.getRawX(), (int)event.getRawY());
				mCurrentVal = seek.getProgress();
				if (mMovementInfo != null) {
					mMovementInfo.setText(R.string.bdplay_fast_scrub);
				}
				setNewValue(mCurrentVal);
				return false;
			}
		}
		else if (action == MotionEvent.ACTION_UP) {
			// A progress within range is sent as the new time, which keeps mPause set until the
			// reply. Returning true means the bar never sees this ACTION_UP, so a synthetic
			// ACTION_CANCEL ends its own drag state.
			if (mSeekBar != null) {
				int max = mSeekBar.getMax();
				int val = mSeekBar.getProgress();
				if (val >= 0 && val <= max) {
					sendNewTime (val);
				}
				MotionEvent ev = MotionEvent.obtain(
						event.getDownTime(),  
						event.getEventTime (),  
						MotionEvent.ACTION_CANCEL, 
						event.getX(),  
						event.getY(),  
						event.getMetaState());
				mSeekBar.onTouchEvent(ev);
				ev.recycle();
			}
			else {
				mPause = false;
			}
			if (mMovementInfo != null) {
				mMovementInfo.setText("");
			}
			return true;
		}
		else if (action == MotionEvent.ACTION_CANCEL) {
			// A cancelled gesture sends no time, so polling resumes at once.
			mPause = false;
		}
		return false;
	}

	@Override
	public boolean preMethod(NotifyThread sender, int requestCode) {
		return true;
	}

	@Override
	public boolean runMethod(NotifyThread sender, int requestCode) {
		try {
			// Only one position request at a time, and none while paused; a failed send clears
			// mCom so the next pass tries again.
			if (mPause == false && mCom == null) {
				String gpsCmd = mParent.getResources().getString(R.string.COMMAND_GET_PLAYSTATUS);
				CommandParameter param = new CommandParameter();
				param.mCommand = gpsCmd;
				mCom = Utility.createCommandObject(mParent, param);
				if (mCom != null && param.mCommand != null) {
					if (mCom.send(param.mCommand, 
							DefineValues.COMMAND_TIMEOUT, 
							this, 
							param.mNoResponse, 
							false,
							0,
							Utility.isDummy()) != ReturnValue.SUCCESS) {
						mCom = null;
					}
				}
			}
			
			// Waits 600 ms between polls unless the thread is ending; an interrupt during the
			// sleep lands in the catch, aborts any request and returns false.
			if (mStatusThread.isEnding() == false) {
				Thread.sleep(600);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			if (mCom != null) {
				mCom.abort();
				mCom = null;
			}
			return false;
		}		
		
		return true;
	}

	@Override
	public void endMethod(NotifyThread sender, int requestCode) {
		mStatusThread = null;
	}

	@Override
	public void exceptionMethod(NotifyThread sender, int requestCode) {
	}

	@Override
	public void processingOnMainThread(Object obj, int requestCode) {
		if (requestCode == CHANGE_STATUS && mPause == false) {
			BDPlayInformation bdinfo = (BDPlayInformation)obj;
			setTime(bdinfo);
			setInformation(bdinfo);
			// If the time is unchanged while the play button is hidden, or has changed while the
			// pause button is hidden, the buttons may be stale, so the state is asked for again;
			// two polls both at 120 s while pause shows trigger a check.
			if (mPreStatus != null) {
				if (mPreStatus == bdinfo.mCurrentPlayTime && 
						mPauseButton != null && mPlayButton != null && mPlayButton.getVisibility() != View.VISIBLE) {
					sendStatusCheck(0);
				}
				else if (mPreStatus != bdinfo.mCurrentPlayTime && 
						mPauseButton != null && mPlayButton != null && mPauseButton.getVisibility() != View.VISIBLE) {
					sendStatusCheck(0);
				}
			}
			mPreStatus = bdinfo.mCurrentPlayTime;
		}
		else if (requestCode == STATUS_PLAY && mPauseButton != null && mPlayButton != null && mPauseButton.getVisibility() != View.VISIBLE) {
			mPauseButton.setVisibility(View.VISIBLE);
			mPlayButton.setVisibility(View.GONE);
		}
		else if (requestCode == STATUS_PAUSE && mPauseButton != null && mPlayButton != null && mPlayButton.getVisibility() != View.VISIBLE) {
			mPauseButton.setVisibility(View.GONE);
			mPlayButton.setVisibility(View.VISIBLE);
		}
		else if (requestCode == CLEAR_PAUSE) {
			mPause = false;
		}
	}

	@Override
	public void onCancel(HttpCom sender) {
		// A cancelled poll or state request just frees its slot; any other cancelled command, such
		// as a seek, resumes polling at once.
		if (sender == mCom) {
			mCom = null;
		}
		else if (sender == mStatusCom) {
			mStatusCom = null;
		}
		else {
			mPause = false;
		}
	}

	@Override
	public void onResponse(HttpCom sender) {
		if (sender == mCom) {
			try {
				ArrayList<String> results = sender.getResponseString();
				// Needs at least two lines: the third field of the first must be non-zero, and the
				// second must have at least ten comma-separated fields, from which play time, max
				// time, title and chapter are read by position.
				if (results.size() < 2) {
					return;
				}
				
				String[] result = results.get(0).split(",");
				if (result.length < 3) {
					return;
				}
				if (Integer.parseInt(result[2]) == 0) {
					return;
				}

				result = results.get(1).split(",");
				if (result.length < 10) {
					return;
				}

				BDPlayInformation bdinfo = new BDPlayInformation();
				bdinfo.mCurrentPlayTime = Integer.parseInt(result[3]);
				bdinfo.mMaxPlayTime = Integer.parseInt(result[4]);
				bdinfo.mCurrentTitleNumber = Integer.parseInt(result[5]);
				bdinfo.mCurrentChapterNumber = Integer.parseInt(result[7]);
				NotifyThread.handlingOnMainThread(this, bdinfo, CHANGE_STATUS, 0, false);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				// Cleared in finally so a malformed reply still lets runMethod send the next poll.
				mCom = null;
			}
		}
		else if (sender == mStatusCom) {
			try {
				ArrayList<String> results = sender.getResponseString();
				if (results == null || results.size() < 2) {
					return;
				}
				
				String[] result = results.get(0).split(",");
				if (result == null || result.length < 3) {
					return;
				}
				if (Integer.parseInt(result[2]) == 0) {
					return;
				}

				result = results.get(1).split(",");
				// Any state other than play or pause leaves the buttons unchanged.
				int status = Integer.parseInt(result[0]);
				if (status == DefineValues.PLAYSTATUS_PLAY) {
					//再生状態
					NotifyThread.handlingOnMainThread(this, null, STATUS_PLAY, 0, false);
				}
				else if (status == DefineValues.PLAYSTATUS_PAUSE) {
					//一時停止状態
					NotifyThread.handlingOnMainThread(this, null, STATUS_PAUSE, 0, false);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				mStatusCom = null;
			}
		}
		else {
			//3秒後に一時停止状態を解除する
			NotifyThread.handlingOnMainThread(this, null, CLEAR_PAUSE, 3000, false);
		}
	}

	@Override
	public boolean onClick(ImageButtonWithAction view) {
		boolean result = true;
		// Skip buttons move the bar locally and send the new time. +30 is ignored if it would
		// reach max, and -10 if it would go below zero: progress 100 with max 120 gives 130 ≥ 120,
		// so nothing is sent.
		if (view.getId() == R.id.bdplay_timer_thirtysec_skip ||
				view.getId() == R.id.bdplay_timer_tensec_skip) {
			if (mSeekBar != null) {
				int max = mSeekBar.getMax();
				int val = mSeekBar.getProgress();
				if (view.getId() == R.id.bdplay_timer_thirtysec_skip) {
					val += 30;
					if (val >= max) {
						return result;
					}
				}
				else {
					val -= 10;
					if (val < 0) {
						return result;
					}
				}
				sendNewTime(val);
				setNewValue (val);
			}
			return result;
		}
		
		// Other buttons go to the base handler; after play or pause the state is checked again,
		// with 100 passed as nextSend, so the buttons follow the device.
		result = super.onClick(view);
		
		if (view.getId() == R.id.bdplay_control_play || 
				view.getId() == R.id.bdplay_control_pause) {
			sendStatusCheck(100);
		}
		
		return result;
	}

	/**
	 * Updates only the bar and the timers; the -1 title and chapter are never shown, since
	 * setInformation isn't called.
	 */
	private void setNewValue (int val) {
		if (mSeekBar != null) {
			mSeekBar.setProgress(val);
			BDPlayInformation bdinfo = new BDPlayInformation();
			bdinfo.mCurrentTitleNumber = -1;
			bdinfo.mCurrentChapterNumber = -1;
			bdinfo.mCurrentPlayTime = val;
			bdinfo.mMaxPlayTime = mSeekBar.getMax();
			setTime(bdinfo);
		}
	}
	
	private void sendNewTime (int val) {
		// mPause stays set until a response posts CLEAR_PAUSE or a cancel clears it; it is cleared
		// at once only if the send fails.
		mPause = true;
		if (Utility.sendCommandWithArgs(mParent, 
				R.string.COMMAND_PLAY_TIMECODE, this, 
				String.format("%d.0f", val)) != ReturnValue.SUCCESS) {
			mPause = false;
		}
	}

	/**
	 * Does nothing while a state request is already pending; nextSend is passed straight to
	 * HttpCom.send.
	 */
	private void sendStatusCheck (int nextSend) {
		if (mStatusCom == null) {
			String gpsCmd = mParent.getResources().getString(R.string.COMMAND_DTYPE);
			CommandParameter param = new CommandParameter();
			param.mCommand = gpsCmd;
			mStatusCom = Utility.createCommandObject(mParent, param);
			if (mStatusCom != null && param.mCommand != null) {
				if (mStatusCom.send(param.mCommand, 
						DefineValues.COMMAND_TIMEOUT, 
						this, param.mNoResponse, 
						false,
						nextSend, Utility.isDummy()) != ReturnValue.SUCCESS) {
					mStatusCom = null;
				}
			}
		}
	}
}
