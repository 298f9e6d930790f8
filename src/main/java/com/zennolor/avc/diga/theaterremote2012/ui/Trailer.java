package com.zennolor.avc.diga.theaterremote2012.ui;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.util.CommandParameter;
import com.zennolor.avc.diga.theaterremote2012.util.DefineValues;
import com.zennolor.avc.diga.theaterremote2012.util.HttpCom;
import com.zennolor.avc.diga.theaterremote2012.util.INotifyThread;
import com.zennolor.avc.diga.theaterremote2012.util.NotifyThread;
import com.zennolor.avc.diga.theaterremote2012.util.Utility;

import java.math.BigInteger;
import java.util.ArrayList;

/*
 * Thread that polls the play status
 */
class Trailer implements INotifyThread {
	private NotifyThread mThread = null;
	private int mCount = 0;
	/*
	 * Start the trailer
	 */
	public void start(RootActivity parent) {
		// At most one polling thread runs; a new one is made only when none exists or the old one
		// has ended.
		if (mThread == null || !mThread.isAlive()) {
			mThread = new NotifyThread(this, parent, 0);
			mThread.start();
		}
	}
	/*
	 * NotifyThread: Before processing
	 * Note: Thread
	 */
	@Override
	public boolean preMethod(NotifyThread sender, int procId) {
		// Reset the retry counter.
		mCount = 0;
		return true;
	}
	/*
	 * NotifyThread: During processing
	 * Note: Thread
	 */
	@Override
	public boolean runMethod(NotifyThread sender, int procId) {
		HttpCom com = null;
		try {
			// Instance of the main activity
			RootActivity parent = sender.getParent();
			// Communication to the device
			CommandParameter param = new CommandParameter();
			param.mCommand = parent.getResources().getString(R.string.COMMAND_GET_PLAYSTATUS);
			com = Utility.createCommandObject(sender.getParent(), param);
			if (com != null) {
				// The poll timeout is 10000 ms; the HttpCom is aborted in the finally block
				// whatever the outcome.
				com.send(param.mCommand, DefineValues.COMMAND_TIMEOUT, null, param.mNoResponse, true, 0, Utility.isDummy());
				ArrayList<String> resp = com.getResponseString();
				String[] split;
				// Returning false stops polling; returning true asks for another pass.
				if (resp.size() < 2) {
					return false;
				} else {
					// Not playing, finish.
					split = resp.get(0).split(",");
					if (split.length < 3 || Integer.parseInt(split[2]) == 0) {
						return false;
					}
				}

				split = resp.get(1).split(",");
				if (split.length < 10) {
					return false;
				}
				// Disc NG. (Time is 0)
				if (Integer.parseInt(split[4]) == 0
					|| Integer.parseInt(split[6]) == 0
					|| Integer.parseInt(split[8]) == 0) {
					mCount++;
					if (mCount > 5) {
						return false;
					}
					return true;
				}
				// HDD playback
				if (Integer.parseInt(split[0]) == 2) {
					// Get each flag of media information
					long mediaFlg = new BigInteger(split[9], 16).longValue();
					// Flag of chapter last.
					if ((mediaFlg & 0x0800000000000000L) != 0x0800000000000000L) {
						// Next track skip.
						Utility.sendCommand(parent, R.string.COMMAND_PLAYBACK_NEXTSKIP, null);
						mCount = 0;
						return true;
					}
					// Flag of TimeSeek.
					if ((mediaFlg & 0x1000000000000000L) != 0x1000000000000000L) {
						// Time seek to the current playback position
						String value = String.format("%d.0F", Integer.parseInt(split[4]));
						Utility.sendCommandWithArgs(parent, R.string.COMMAND_PLAY_TIMECODE, null, value);
						mCount = 0;
						return true;
					}
					// Flag of SLOW
					if ((mediaFlg & 0x2000000000000000L) != 0x2000000000000000L) {
						Utility.sendCommand(parent, R.string.COMMAND_SLOP_FW_LEVEL5, null);
						mCount = 0;
						return true;
					}
				}
			} else {
				// Without a command object, polling goes on and tries again.
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Disconnect HTTP communication
			if (com != null) {
				com.abort();
				com = null;
			}
		}
		return false;
	}
	/*
	 * NotifyThread: After processing
	 * Note: Thread
	 */
	@Override
	public void endMethod(NotifyThread sender, int procId) {
	}
	/*
	 * NotifyThread: The system exception occurs
	 * Note: Thread
	 */
	@Override
	public void exceptionMethod(NotifyThread sender, int procId) {
	}
	/*
	 * NotifyThread: Process the main thread
	 * Note: The main thread
	 */
	@Override
	public void processingOnMainThread(Object arg, int what) {
	}
}
