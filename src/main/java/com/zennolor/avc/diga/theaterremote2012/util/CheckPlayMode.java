/*
 * Asks the device for its current state once on a NotifyThread and toggles playback from the
 * answer: a play-mode code of 6 or 7 sends the pause command, and 4 or 5 sends play. runMethod
 * sends the query inline through HttpCom with this object as delegate, so onResponse has already
 * stored mResult before send returns. start must set mParent before runMethod reads it.
 */
package com.zennolor.avc.diga.theaterremote2012.util;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;

import java.util.ArrayList;

/**
 * 再生中かどうかを取得します。
 */
class CheckPlayMode implements IHttpCom, INotifyThread{
	/** アクセス終了フラグ */
	private boolean mRecvOk = false;
	/** 取得した文字列 */
	private ArrayList<String> mResult = null;
	/** 呼び出し元 */
	private RootActivity mParent = null;
	/** 再確認したかどうか */
	private int mTryCount = 0;
	
	/**
	 * アクセス終了を返します。
	 */
	public boolean isRecv(){
		return mRecvOk;
	}
	
	/**
	 * 取得した文字列を返します。
	 */
	public ArrayList<String> getResult(){
		return mResult;
	}
	
	/**
	 * 取得を開始します。
	 */
	public void start(RootActivity Parent){
		mParent = Parent;
		mTryCount = 0;
		
		NotifyThread thread = new NotifyThread(this, Parent, 0);
		thread.start();
	}

	@Override
	public boolean runMethod(NotifyThread thread, int procNum) {
		boolean ret = false;
		try{			
			// コマンド作成をして送信(現在再生中か)
			CommandParameter cmd = new CommandParameter();
			cmd.mCommand = mParent.getResources().getString(R.string.COMMAND_DTYPE);
			HttpCom httpComm = Utility.createCommandObject(mParent, cmd);
	
	
			// 送信
			ReturnValue result = httpComm.send(cmd.mCommand, DefineValues.COMMAND_TIMEOUT, this,
									cmd.mNoResponse, true,
									0, Utility.isDummy());
			if (result != ReturnValue.SUCCESS) {
				return false;
			}
			
			// 返って来た結果を見て再生中かを判定
			ArrayList<String> strArray = getResult();
			// Because the send ran inline, the reply or its absence is already in mResult here. In
			// dummy mode HttpCom calls onResponse without any reply, so mResult is null and this
			// returns false.
			if (strArray == null || strArray.size() < 2) {
				// 結果が不足
				return false;
			}
			
			// Example: a first line "a,b,1" passes because field 2 is non-zero, while "a,b,0"
			// stops here. A non-numeric field makes parseInt throw, and the catch turns that into
			// false.
			String[] splitStr = strArray.get(0).split(",");
			if (splitStr == null || splitStr.length < 3) {
				// 結果が不足
				return false;
			}
			
			if (Integer.parseInt(splitStr[2]) == 0) {
				return false;
			}
			
			splitStr = strArray.get(1).split(",");
			// Only the first comma field of the second line is read.
			int playMode = Integer.parseInt(splitStr[0]);
			
			switch (playMode) {
			case 6:
			case 7:
				Utility.sendCommand(mParent, R.string.COMMAND_PLAYBACK_PAUSE, null);
				return false;
			case 4:
			case 5:
				Utility.sendCommand(mParent, R.string.COMMAND_PLAYBACK_PLAY, null);
				return false;
			default:
				// 再度取得
				if (mTryCount == 0) {
					// mTryCount lets an unlisted mode return true once per start. The second time
					// it falls through to false.
					mTryCount++;
					return true;
				}
				break;
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			ret = false;
		}
		return ret;
	}	
	
	@Override
	public boolean preMethod(NotifyThread thread, int procNum) {
		return true;
	}

	@Override
	public void processingOnMainThread(Object target, int procNum) {
	}

	@Override
	public void exceptionMethod(NotifyThread thread, int procNum) {
	}

	@Override
	public void endMethod(NotifyThread thread, int procNum) {
	}

	@Override
	public void onCancel(HttpCom thread) {
		// A failed request sets the flag but leaves mResult as it was.
		mRecvOk = true;
	}

	@Override
	public void onResponse(HttpCom thread) {
		mResult = thread.getResponseString();
		mRecvOk = true;
	}

}
