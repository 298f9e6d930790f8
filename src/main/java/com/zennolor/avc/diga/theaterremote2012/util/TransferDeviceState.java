package com.zennolor.avc.diga.theaterremote2012.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.core.CentralManager;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.Semaphore;

/**
 * リモート状態
 */
public class TransferDeviceState implements INotifyThread {
	// シングルトンを実装する
	private static TransferDeviceState		sInstance				= null;
	/**
	 * Idle gap in ms after which transferSearchAsync treats the next angle as the start of a new
	 * gesture; it is also the delay of the DVD search timer that ends in
	 * Utility.specialPlayCommand.
	 */
	private static int						SEARCH_TIMEOUT			= 700;
	/**
	 * Auto-release time for theater search: once a repeat finds more than this many ms have passed
	 * since the step, processingOnMainThread sends the key release instead of resending.
	 */
	private static int						SEARCH_AUTORELEASE		= 700;
	/**
	 * Delay in ms between repeated sends of a long-press or theater search command.
	 */
	private static int						SEARCH_PRESS_INTVAL		= 300;
	/**
	 * Delay in ms before the trailing volume send; each changeVolumeAsync call cancels the pending
	 * one, so only the last value in a burst is sent by the timer.
	 */
	private static int						VOLUME_TO				= 500;
	/**
	 * Minimum distance from the current volume that triggers an immediate send: with current 20, a
	 * request of 24 sends nothing now, while 25 sends at once.
	 */
	private static int						VOLUME_INTERVAL			= 5;
	/**
	 * These three codes are the handler message "what" values that tell processingOnMainThread
	 * which timer fired.
	 */
	private static int						WHAT_PRESS_SEARCH		= 100;
	private static int						WHAT_VOLUME				= 200;
	private static int						WHAT_DVDSEARCH			= 300;
	// ＮＷ転送オブジェクト
	/**
	 * メディア
	 */
	private TRANSFER_MEDIA					mCurrentMedia			= new TRANSFER_MEDIA(TRANSFER_MEDIA.DISC);
	/**
	 * サラウンドＢＤ／ＤＶＤ
	 */
	private TRANSFER_SURROUND_BDDVD			mCurrentSurroundBD		= new TRANSFER_SURROUND_BDDVD(TRANSFER_SURROUND_BDDVD.OFFSRBD);
	/**
	 * サラウンドＴＶ
	 */
	private TRANSFER_SURROUND_TV			mCurrentSurrondTv		= new TRANSFER_SURROUND_TV(TRANSFER_SURROUND_TV.OFFSRTV);
	/**
	 * センターフォーカス
	 */
	private TRANSFER_CENTER_FOCUS			mCurrentFocus			= new TRANSFER_CENTER_FOCUS(TRANSFER_CENTER_FOCUS.OFFCF);
	/**
	 * イコライザ
	 */
	private TRANSFER_EQ						mCurrentEq				= new TRANSFER_EQ(TRANSFER_EQ.EQFLAT);
	/**
	 * H-BASS
	 */
	private TRANSFER_HBASS					mCurrentHBass			= new TRANSFER_HBASS(TRANSFER_HBASS.OFFHBASS);
	/**
	 * サウンドTV
	 */
	private TRANSFER_SOUND_TV				mCurrentSoundTv			= new TRANSFER_SOUND_TV(TRANSFER_SOUND_TV.OFFSUTV);
	/**
	 * サブウーハー
	 */
	private TRANSFER_SUBWOOFER				mCurrentSubwoofer		= new TRANSFER_SUBWOOFER(TRANSFER_SUBWOOFER.SUBWOOFER01);
	/**
	 * ウィスパーリスニング
	 */
	private TRANSFER_WHISPER				mCurrentWhisper			= new TRANSFER_WHISPER(TRANSFER_WHISPER.OFFWHISPER);
	/**
	 * 音量
	 */
	private TRANSFER_VOLUME					mCurrentVolume			= new TRANSFER_VOLUME(0);
	/**
	 * サーチレベル
	 */
	private TRANSFER_SEARCH					mCurrentSearchLevel		= new TRANSFER_SEARCH(0, mCurrentMedia.isTheaterMedia());
	/**
	 * 送信テーブル
	 */
	private Hashtable<String, TransferRequest> mRequestTable		= new Hashtable<String, TransferRequest>();
	/**
	 * Time of the last transferSearchAsync call; the value 0 after a reset makes the next call
	 * start a new gesture.
	 */
	private long							mPreSearchTime			= 0;
	/**
	 * Angle at which the last search step was taken; the angle must move 180 degrees or more away
	 * from it before the next step.
	 */
	private float							mPreAngle				= 0;
	/**
	 * Last angle seen by DVD search when no step was taken; a repeat of the same whole-number
	 * angle marks the timeout case.
	 */
	private float							mPreTouchRelease		= 0;
	/**
	 * Handler of the pending long-press, theater-search or DVD-search timer; it is replaced each
	 * time a timer is armed.
	 */
	private Handler							mTransferHandler		= null;
	private Handler							mVolumeHandler			= null;
	/**
	 * Id of the newest request that asked for a state read; runMethod reads the full status only
	 * for this id, so a burst of changes leads to one status fetch.
	 */
	private long							mlastStateRequestId		= 0;
	/**
	 * Used by TRANSFER_MEDIA to load and store the previous media through CentralManager.
	 */
	private Context							mContext				= null;
	/**
	 * Time of the last DVD search step; the gap to the next step picks the speed multiplier.
	 */
	private long							mPreSearchingProcTm		= 0;
	/**
	 * Last DVD search level sent, so that the same level is not sent twice in a row.
	 */
	private int								mPreLevel				= 0;
	/**
	 * Volatile because one worker thread writes it while getDeviceStateLoop on another thread
	 * polls it; it holds the id of the latest media change that is waiting for the switch.
	 */
	private volatile long					mNowRequestId			= 0;
	/**
	 * Last id handed out; it is read and written only while holding the mRequestTable lock.
	 */
	private long							mLastRequestId			= 0;
	/**
	 * 各ＮＷ転送オブジェクトを生成する
	 */
	public TRANSFER_CENTER_FOCUS createCenterFocus(final int value) {
		// The TRANSFER_* classes are non-static inner classes, so these factories let outside code
		// create values bound to this instance without the outer.new syntax.
		return new TRANSFER_CENTER_FOCUS(value);
	}
	public TRANSFER_WHISPER createWhisper(final int value) {
		return new TRANSFER_WHISPER(value);
	}
	public TRANSFER_EQ createEQ(final int value) {
		return new TRANSFER_EQ(value);
	}
	public TRANSFER_MEDIA createMedia(final int value) {
		return new TRANSFER_MEDIA(value);
	}
	/**
	 * Builds the same object as createSoundTv.
	 */
	public TRANSFER_SOUND_TV craeteSoundTv(final int value) {
		return new TRANSFER_SOUND_TV(value);
	}
	public TRANSFER_SUBWOOFER createSubwoofer(final int value) {
		return new TRANSFER_SUBWOOFER(value);
	}
	public TRANSFER_SURROUND_BDDVD createSurroundBD(final int value) {
		return new TRANSFER_SURROUND_BDDVD(value);
	}
	public TRANSFER_VOLUME createVolume(final int value) {
		return new TRANSFER_VOLUME(value);
	}
	public TRANSFER_HBASS createHBass(final int value) {
		return new TRANSFER_HBASS(value);
	}
	public TRANSFER_SURROUND_TV createSurroundTv(final int value) {
		return new TRANSFER_SURROUND_TV(value);
	}
	public TRANSFER_SOUND_TV createSoundTv(final int value) {
		return new TRANSFER_SOUND_TV(value);
	}
	/**
	 * メディアを取得する
	 * @return メディア
	 */
	public int getCurrentMedia() { return mCurrentMedia.convertToOuter(); }
	/**
	 * 前回のメディアを取得する
	 * @return メディア
	 */
	public int getPreMedia() {
		// The saved previous media is the transfer value stored by savePreData, or 0 when nothing
		// is saved; every branch returns a display value.
		int preMedia = mCurrentMedia.getPreData();
		int value = 0;
		// When the current and saved media are on the same side of the external-input split, a
		// fixed fallback is returned: DISC if both are external, or the display form of DIN if
		// neither is, which convertToOuter maps from 6 to 5.
		if(mCurrentMedia.isExtInMedia() == true && mCurrentMedia.isExtInMedia(preMedia) == true) {
			// ４つのＥｘｔＩｎは対象外
			value = mCurrentMedia.convertToOuter(TRANSFER_MEDIA.DISC);
		} else if (mCurrentMedia.isExtInMedia() != true && mCurrentMedia.isExtInMedia(preMedia) != true) {
			// USB-SDなど
			value = mCurrentMedia.convertToOuter(TRANSFER_MEDIA.DIN);
		} else {
			// Mixed case: with current USB (2) and saved 5, convertToOuter(5) gives 7, the display
			// value AUX.
			TRANSFER_MEDIA pre = new TRANSFER_MEDIA(preMedia);
			value = pre.convertToOuter();
		}
		return value;
	}
	/**
	 * サラウンドＢＤを取得する
	 * @return サラウンドＢＤ
	 */
	public int getSurroundBD() { return mCurrentSurroundBD.getValue(); }
	/**
	 * サラウンドＴＶを取得する
	 * @return サラウンドＴＶ
	 */
	public int getSurroundTv() { return mCurrentSurrondTv.getValue(); }
	/**
	 * センターフォーカスを取得する
	 * @return センターフォーカス
	 */
	public int getCenterFocus() { return mCurrentFocus.getValue(); }
	/**
	 * イコライザを取得する
	 * @return イコライザ
	 */
	public int getCurrentEq() {	return mCurrentEq.convertToOuter(); }
	/**
	 * ＨＢａｓｓを取得する
	 * @return ＨＢａｓｓ
	 */
	public int getCurrentHBass() { return mCurrentHBass.getValue(); }
	/**
	 * サウンドＴＶを取得する
	 * @return サウンドＴＶ
	 */
	public int getCurrentSoundTv() { return mCurrentSoundTv.getValue(); }
	/**
	 * サブウーハーを取得する
	 * @return サブウーハー
	 */
	public int getCurrentSubwoofer() { return mCurrentSubwoofer.getValue(); }
	/**
	 * ウィスパーリングを取得する
	 * @return ウィスパーリング
	 */
	public int getCurrentWhisper() { return mCurrentWhisper.getValue(); }
	/**
	 * 音量を取得する
	 * @return 音量
	 */
	public int getCurrentVolume() { return mCurrentVolume.getValue(); }
	/**
	 * 検索レベルを取得する
	 * @return 検索レベル
	 */
	public int getCurrentSearchLevel() { return mCurrentSearchLevel.getValue(); }
	/**
	 * コンストラクタ
	 */
	private TransferDeviceState(final Context context) { mContext = context; }
	/**
	 * TransferDeviceStateのインスタンスを取得する
	 * createがtrueの場合は必要に応じて作成し、falseの場合は破棄する
	 * 
	 * @return TransferDeviceStateインスタンス
	 */
	public static TransferDeviceState instance(final boolean create, final Context context) {
		// With create true, an existing instance is returned and the new context is ignored; with
		// create false, the instance is cleared and null is returned.
		if(sInstance == null && create == true) {
			sInstance = new TransferDeviceState(context);
		}

		// 作成しない場合はインスタンスをクリアする
		if(create == false && sInstance != null) {
			sInstance = null;
		}
		return sInstance;
	}
	/**
	 * ＴｒａｎｓｆｅｒＤｅｖｉｃｅＳｔａｔｅのインスタンスを取得する 新規インスタンスは作成しない
	 * 
	 * @return TransferDeviceStateインスタンス
	 */
	public static TransferDeviceState instance() {
		// Returns null until instance(true, context) has run, and again after instance(false,
		// ...).
		return sInstance;
	}
	/**
	 * 非同期に実行するリクエストを設定する
	 * マージ処理も行う
	 * @param request　設定アイテム
	 * @param delegate デリゲート
	 * @return カレントリクエスト
	 */
	private TransferRequest setToMap(final TRANSFER_BASE request, final TRANSFER_BASE target, final boolean getState, final ITransferDeviceState delegate) {
		// Works in two phases: under the table lock it replaces any waiting request of the same
		// key and files the new one; after the lock it updates the state field and tells the
		// replaced request's delegate.
		TransferRequest oldRequest = null;
		TransferRequest requestIns = null;
		synchronized(mRequestTable) {
			// complement is what runMethod will actually send; when it is null the thread still
			// runs its delegate and optional state read but sends nothing.
			TRANSFER_BASE complement = request;
			String key = null;
			// ＮＷ転送リクエスト
			if(request != null) {
				// A request that is already marked as sent (mNeedSend false) and equals the
				// current target value gets a null complement, yet it is still tabled and the
				// target is still written.
				key = request.getKey();
				// リクエストが送信済みで設定値と同じ場合は何もしない
				if(request.getNeedSend() == false
					&& target != null && request.getValue() == target.getValue()) {
					// 同値の場合
					// リクエストデータをクリアして保存は行う
					complement = null;
				}
				// 同種のキーを持つリクエストがあれば破棄する
				oldRequest = mRequestTable.get(key);
				// The replaced request stays queued on its own thread, but its runMethod will find
				// a different id under this key and return without sending.
				if(oldRequest != null) {
					mRequestTable.remove(key);
				}
			}

			// 新しいリクエストを作成する
			requestIns = new TransferRequest();
			requestIns.mDelegate = delegate;
			requestIns.mGetState = getState;
			// The id is the current time in milliseconds, or one more than the last id for a
			// request made in the same millisecond, so the superseded check in runMethod and the
			// delegates can tell any two requests apart.
			requestIns.mId = Math.max(System.currentTimeMillis(), mLastRequestId + 1);
			mLastRequestId = requestIns.mId;
			requestIns.mKey = key;
			requestIns.mTargetPt = target;
			requestIns.mRequestPt = complement;
			// Requests with no key (a null request) are not tabled, so nothing can replace them.
			if(key != null) {
				// キーが有る場合はリストへ登録する
				mRequestTable.put(key, requestIns);
			}
			// Only requests that ask for state move this marker, so a later non-state request does
			// not stop an earlier state read.
			if(getState == true) {
				mlastStateRequestId = requestIns.mId;
			}
		}
		// The current-state field takes the requested value at once, before the send, so the
		// getters show the new value immediately; the write uses the object's own lock, not the
		// table lock.
		if(target != null && request != null) {
			target.setValue(request.getValue());
		}
		// 破棄したリクエストを通知する
		if(oldRequest != null && oldRequest.mDelegate != null) {
			// The delegate gets the replaced id and the value it would have sent, or -1 when it
			// had nothing to send.
			oldRequest.mDelegate.removeRequest(this
				, oldRequest.mId
				, (oldRequest.mRequestPt != null) ? oldRequest.mRequestPt.getValue() : -1);
		}
		return requestIns;
	}
	/**
	 * ターゲットオブジェクトを取得する
	 * @param request　対象オブジェクト
	 * @return 対象ＮＷデータ
	 */
	private TRANSFER_BASE getTargetObject(final TRANSFER_BASE request) {
		// Matching is by exact class, so TRANSFER_LONGPRESS, TRANSFER_RELEASEKEY or any subclass
		// gives null; such requests save no previous data and update no state field.
		return (request.getClass() == TRANSFER_MEDIA.class)?mCurrentMedia 
		: ((request.getClass() == TRANSFER_SOUND_TV.class) ? mCurrentSoundTv
		: ((request.getClass() == TRANSFER_SUBWOOFER.class) ? mCurrentSubwoofer
		: ((request.getClass() == TRANSFER_WHISPER.class) ? mCurrentWhisper
		: ((request.getClass() == TRANSFER_CENTER_FOCUS.class) ? mCurrentFocus
		: ((request.getClass() == TRANSFER_EQ.class) ? mCurrentEq
		: ((request.getClass() == TRANSFER_HBASS.class) ? mCurrentHBass
		: ((request.getClass() == TRANSFER_SURROUND_BDDVD.class) ? mCurrentSurroundBD
		: ((request.getClass() == TRANSFER_SURROUND_TV.class) ? mCurrentSurrondTv
		: ((request.getClass() == TRANSFER_VOLUME.class) ? mCurrentVolume
		: ((request.getClass() == TRANSFER_SEARCH.class) ? mCurrentSearchLevel : null))))))))));
	}
	/**
	 * ＮＷ転送をする（非同期）
	 * @param parent	親アクティビティ
	 * @param request　対象オブジェクト
	 * @param delegate　デリゲート
	 */
	public long transferAsync(final RootActivity parent, final TRANSFER_BASE request, final boolean getState, final ITransferDeviceState delegate) {
		TransferRequest requestIns = null;
		// リクエストを設定する
		if(request != null) {
			// 変更データを取得
			TRANSFER_BASE reqItem = request.copy();
			// Converts to transfer form from the caller's value: for example, TRANSFER_EQ display
			// 2 (CLEAR) becomes 3, and media display 5 becomes 6.
			reqItem.setValue(request.convertToInner());
			// 対象オブジェクトを取得
			final TRANSFER_BASE targetObj = getTargetObject(reqItem);
			// リクエストされたコマンドに対して事前処理
			if(targetObj != null) { targetObj.savePreData(reqItem.getValue()); }
			// リクエストに設定
			requestIns = setToMap(reqItem, targetObj, getState, delegate);
		} else {
			// With no request, a thread still runs, and only its delegate call and optional state
			// read happen.
			requestIns = setToMap(null, null, getState, delegate);
		}
		// スレッドでＮＷ転送実行
		final NotifyThread thread = new NotifyThread(this, parent, 0);
		thread.setUserData(requestIns);
		thread.start();
		// This id is the same one later passed to the delegate's removeRequest and endRequest.
		return requestIns.mId;
	}
	/**
	 * 音量操作専用メソッド
	 * 
	 */
	public long changeVolumeAsync(final RootActivity parent, final TRANSFER_VOLUME request, final ITransferDeviceState delegate) {
		// タイマを止める
		stopVolumeHandler();
		// 音量取得IDを待機するIDを返却
		long retId = 0;
		// 設定値と現在の値が5以上の場合に実行する
		if(Math.abs(request.getValue() - mCurrentVolume.getValue()) >= VOLUME_INTERVAL) {
			// An immediate send happens only for a jump of VOLUME_INTERVAL or more; retId stays 0
			// when nothing is sent now.
			retId = transferAsync(parent, request, false, delegate);
		}
		// 音量アイテムを作成
		VolumeRequest req = new VolumeRequest();
		req.mParent = parent;
		req.mDelegate = delegate;
		// The trailing send always reads device state once the volume is set.
		req.mGetState = true;
		req.mVolume = request;
		// 一度は送信させる
		request.mNeedSend = true;
		// 音量ハンドラ生成
		mVolumeHandler = NotifyThread.handlingOnMainThread(this, req, WHAT_VOLUME, VOLUME_TO, false);
		return retId;
	}
	/**
	 * 音量タイマを停止する
	 * 
	 */
	private void stopVolumeHandler() {
		// Cancels only a pending WHAT_VOLUME message, then drops the handler reference either way.
		if(mVolumeHandler != null && mVolumeHandler.hasMessages(WHAT_VOLUME) == true) {
			// タイマがあればキャンセル
			mVolumeHandler.removeMessages(WHAT_VOLUME);
		}
		mVolumeHandler = null;
	}
	/**
	 * サーチコマンド
	 * 長押しの角度を設定する
	 * @param parent　ｒootActivity
	 * @param angle	長押し角度
	 * @param delegate　インターフェース実装先
	 */
	public long transferSearchAsync(final RootActivity parent, final float angle, final ITransferDeviceState delegate) {
		// A gap over SEARCH_TIMEOUT since the last call starts a new gesture: timing and level
		// reset, and the current angle becomes the reference, so the first call of a gesture never
		// steps.
		long retId = 0;
		// 前回から一定時間以上経過している場合は初期化
		if(System.currentTimeMillis() - mPreSearchTime > SEARCH_TIMEOUT) {
			// 始めての場合か、一度キャンセルされた場合
			mPreSearchTime = 0;
			mPreSearchingProcTm = 0;
			mPreLevel = 0;
			mPreAngle = angle;
		}
		// The media picks the mode: DISC, SD and USB use level-based DVD search, and every other
		// media uses theater forward or back.
		if(mCurrentMedia.isTheaterMedia() == true) {
			// ＴＨＥＡＴＥＲ
			retId = transferTheaterSearch(parent, angle, delegate);
		} else {
			// ＤＶＤ
			retId = transferDvdSearch(parent, angle, delegate);
		}
		// 時刻の保存
		mPreSearchTime = System.currentTimeMillis();
		return retId;
	}
	/**
	 * サーチコマンド　ＤＶＤ
	 * 長押しの角度を設定する
	 * @param parent　ｒootActivity
	 * @param angle	長押し角度
	 * @param delegate　インターフェース実装先
	 */
	private long transferDvdSearch(final RootActivity parent, final float angle, final ITransferDeviceState delegate) {
		// 角度差が180度以上になったら操作間隔に応じてレベルを決める
		boolean need = false;
		int level = 0;
		boolean timeout = false;
		long retId = 0;
		// Each half turn of rotation from the reference gives one step of direction +1 or -1; the
		// reference moves only when a step happens.
		float diff = angle - mPreAngle;
		if(diff >= 180) {
			need = true;
			level = 1;
			mPreAngle = angle;
		} else if(diff <= -180) {
			need = true;
			level = -1;
			mPreAngle = angle;
		} else {
			// When no step is taken, two calls in a row at the same whole-number angle set
			// timeout, which leaves the pending special-play timer running instead of restarting
			// it.
			if(((int)angle) == (int)mPreTouchRelease) { timeout = true; };
			mPreTouchRelease = angle;
		}
		if(need == true) {
			// Speed comes from the time since the last step: 150 ms gives ±5 and 700 ms gives ±2,
			// while 1000 ms or more cancels the step; right after a reset the base is 0, so the
			// first step only sets the timing base.
			long prevTm = System.currentTimeMillis() - mPreSearchingProcTm;
			mPreSearchingProcTm = System.currentTimeMillis();
			if(prevTm < 200) { level = level * 5; }
			else if(prevTm < 400) { level = level * 4; }
			else if(prevTm < 600) { level = level * 3; }
			else if(prevTm < 800) { level = level * 2; }
			else if(prevTm < 1000) { level = level * 1; }
			else { need = false; }
		}
		if(need == true) {
			// Only a change of level is sent; further steps at the same speed just keep the stored
			// level.
			if(level != mPreLevel) {
				TRANSFER_SEARCH searchReq = new TRANSFER_SEARCH(level, mCurrentMedia.isTheaterMedia());
				retId = transferAsync(parent, searchReq, false, delegate);
			}
			mPreLevel = level;
		}
		// Re-arms the WHAT_DVDSEARCH timer; if SEARCH_TIMEOUT ms pass without another rearm,
		// processingOnMainThread calls Utility.specialPlayCommand with the activity, and the true
		// flag keeps the gesture state.
		if(timeout != true) {
			stopTransferHandler(true);
			// ハンドラ生成
			mTransferHandler = NotifyThread.handlingOnMainThread(this, parent, WHAT_DVDSEARCH, SEARCH_TIMEOUT, false);
		}
		return retId;
	}
	/**
	 * サーチコマンド THEATER
	 * 長押しの角度を設定する
	 * @param parent　ｒootActivity
	 * @param angle	長押し角度
	 * @param delegate　インターフェース実装先
	 */
	private long transferTheaterSearch(final RootActivity parent, final float angle, final ITransferDeviceState delegate) {
		long retId = 0;
		// 前回と同じ角度の場合は処理しない
		if(angle != mPreAngle) {
			boolean need = false;
			int level = 0;
			// A half turn forward or back picks THEATER_FORWARD or THEATER_BACKFORWARD; smaller
			// moves send nothing and leave the reference where it is.
			float diff = angle - mPreAngle;
			if(diff >= 180) {
				need = true;
				level = TRANSFER_SEARCH.THEATER_FORWARD;
				mPreAngle = angle;
			} else if(diff <= -180) {
				need = true;
				level = TRANSFER_SEARCH.THEATER_BACKFORWARD;
				mPreAngle = angle;
			}
			if(need == true) {
				// A step is sent once now, then a repeat timer resends it every
				// SEARCH_PRESS_INTVAL ms until more than SEARCH_AUTORELEASE ms have passed since
				// the step, when the key release is sent.
				TRANSFER_SEARCH searchReq = new TRANSFER_SEARCH(level, mCurrentMedia.isTheaterMedia());
				retId = transferAsync(parent, searchReq, false, delegate);
				stopTransferHandler(true);
				LongpressSearchRequest longpressSearch = new LongpressSearchRequest();
				longpressSearch.mDelegate = delegate;
				longpressSearch.mGetState = false;
				longpressSearch.mParent = parent;
				longpressSearch.mTarget = searchReq;
				longpressSearch.mTimeOut = SEARCH_AUTORELEASE;
				longpressSearch.mStartTm = System.currentTimeMillis();
				// リクエストは投げたいので
				longpressSearch.mTarget.mNeedSend = true;
				// ハンドラ生成
				mTransferHandler = NotifyThread.handlingOnMainThread(this, longpressSearch, WHAT_PRESS_SEARCH, SEARCH_PRESS_INTVAL, false);
			}
		}
		return retId;
	}
	/**
	 * ボタン長押し時の処理
	 * @param parent 親アクティビティ
	 * @param commandId コマンドID
	 * @param timeOut タイムアウト
	 * @param delegate デリゲート
	 * @return リクエストID
	 */
	public long transferLongPress(final RootActivity parent, final int commandId, final long timeOut, final ITransferDeviceState delegate) {
		// Cancels any running repeat and resets all search gesture state before the new press
		// starts.
		stopTransferHandler(false);
		TRANSFER_LONGPRESS reqItem = new TRANSFER_LONGPRESS(commandId);
		// The value is a command resource id; getTargetObject returns null for this class, so no
		// state field is touched.
		long retId = transferAsync(parent, reqItem, false, delegate);
		LongpressSearchRequest longpressSearch = new LongpressSearchRequest();
		longpressSearch.mDelegate = delegate;
		longpressSearch.mGetState = false;
		longpressSearch.mParent = parent;
		longpressSearch.mTarget = reqItem;
		// A timeOut of zero or less repeats until releaseLongPressKey is called; otherwise the key
		// is released automatically once more than timeOut ms have passed.
		longpressSearch.mTimeOut = timeOut;
		longpressSearch.mStartTm = System.currentTimeMillis();
		// リクエストは投げたいので
		longpressSearch.mTarget.mNeedSend = true;
		// ハンドラ生成
		mTransferHandler = NotifyThread.handlingOnMainThread(this, longpressSearch, WHAT_PRESS_SEARCH, SEARCH_PRESS_INTVAL, false);
		return retId;
	}
	public boolean isTransferLongPress() {
		// True only while a WHAT_PRESS_SEARCH message is pending on the current handler.
		if(mTransferHandler == null || mTransferHandler.hasMessages(WHAT_PRESS_SEARCH) != true) {
			return false;
		}
		return true;
	}
	/**
	 * サーチのキャンセル処理
	 * 
	 */
	private void stopTransferHandler(final boolean handleOnly) {

		// With handleOnly true, timers are cancelled and the gesture state is kept; with false,
		// the angle, timing and level are also cleared so the next search starts from scratch.
		if(mTransferHandler != null && mTransferHandler.hasMessages(WHAT_PRESS_SEARCH) == true) {
			// タイマがあればキャンセル
			mTransferHandler.removeMessages(WHAT_PRESS_SEARCH);
			mTransferHandler = null;
		}
		if(handleOnly == false) {
			mPreAngle = 0;
			mPreTouchRelease = 0;
			mPreSearchTime = 0;
			mPreSearchingProcTm = 0;
			mPreLevel = 0;
		} else {
			if(mTransferHandler != null && mTransferHandler.hasMessages(WHAT_DVDSEARCH) == true) {
				// タイマがあればキャンセル
				mTransferHandler.removeMessages(WHAT_DVDSEARCH);
				mTransferHandler = null;
			}
		}
	}
	/**
	 * リモートの状態をＮＷ転送で取得する（同期）
	 * @param parent　ｒootActivity
	 * @return 取得ステータス
	 */
	public boolean getDeviceStateSync(final RootActivity parent) {
		// The second reply line is a comma-separated list of at least ten fields in the fixed
		// order volume, media, surround BD, surround TV, sound TV, EQ, subwoofer, H-BASS, whisper,
		// focus; values are stored in transfer form.
		boolean retValue = true;
		try {
			// ＮＷリクエストまたは、ダミーの場合は同期待ち
			TransferMain transfer = new TransferMain();
			ArrayList<String> returnStringArray = new ArrayList<String>();
			if(transfer.transferRequestMain(parent, R.string.COMMAND_GET_SOUNDSTATUS, returnStringArray) != true) {
				retValue = false;
			} else if(returnStringArray.size() >= 2) {
				String[] status = returnStringArray.get(1).split(",");
				// Fewer than ten fields returns false and stores nothing.
				if(status.length < 10) { return false; }
				// 返却値に合わせて格納
				mCurrentVolume.setValue(Integer.parseInt(status[0]));
				mCurrentMedia.setValue(Integer.parseInt(status[1]));
				mCurrentSurroundBD.setValue(Integer.parseInt(status[2]));
				mCurrentSurrondTv.setValue(Integer.parseInt(status[3]));
				mCurrentSoundTv.setValue(Integer.parseInt(status[4]));
				mCurrentEq.setValue(Integer.parseInt(status[5]));
				mCurrentSubwoofer.setValue(Integer.parseInt(status[6]));
				mCurrentHBass.setValue(Integer.parseInt(status[7]));
				mCurrentWhisper.setValue(Integer.parseInt(status[8]));
				mCurrentFocus.setValue(Integer.parseInt(status[9]));
			}
		}catch(Exception e) {
			// A non-numeric field throws here, and the fields parsed before it have already been
			// stored.
			e.printStackTrace();
			retValue = false;
		}
		return retValue;
	}
	/* (非 Javadoc)
	 * @see com.zennolor.avc.diga.theaterremote2012.util.INotifyThread#preMethod(com.zennolor.avc.diga.theaterremote2012.util.NotifyThread, int)
	 */
	@Override
	public boolean preMethod(NotifyThread sender, int processId) {
		return true;
	}
	/* (非 Javadoc)
	 * @see com.zennolor.avc.diga.theaterremote2012.util.INotifyThread#runMethod(com.zennolor.avc.diga.theaterremote2012.util.NotifyThread, int)
	 */
	@Override
	public boolean runMethod(NotifyThread sender, int processId) {
		// Runs one TransferRequest on the thread that transferAsync started.
		TransferRequest requestItem = (TransferRequest)sender.getUserData();
		boolean result = false;
		boolean returnState = false;
		try {
			// The delay comes before the replaced-request check, which gives a newer request of
			// the same key time to take this one's place; most settings wait 700 ms, while volume,
			// search, long press and release wait 0.
			if(requestItem.mRequestPt != null && requestItem.mRequestPt.getDelay() > 0) {
				Thread.sleep(requestItem.mRequestPt.getDelay());
			}
			// リクエストの破棄処理
			if(requestItem.mKey != null) {
				// 破棄する対象の場合の実行処理
				synchronized(mRequestTable) {
					// Only the request still filed under its key may go on, and it removes itself;
					// the early return still reaches finally, so the delegate gets endRequest with
					// result false.
					TransferRequest tmpRequest = mRequestTable.get(requestItem.mKey);
					if(tmpRequest == null || tmpRequest.mId != requestItem.mId) {
						// 破棄されたリクエストなので何もしない
						return false;
					}
					// このタイミングで破棄する
					mRequestTable.remove(requestItem.mKey);
				}
			}
			// ＮＷ転送処理
			boolean needSend	= (requestItem.mRequestPt != null) ? true : false;
			// コマンド待ち
			if(needSend == true) {
				// Blocks this thread until the device answers or the call is cancelled.
				TransferMain transfer = new TransferMain();
				ArrayList<String> returnStringArray = new ArrayList<String>();
				result = transfer.transferRequestMain(sender.getParent(), requestItem.mRequestPt.getCommandId(), returnStringArray, requestItem.mRequestPt.getArgs());
			} else {
				// Nothing to send counts as success, so a state read can still follow.
				result = true;
			}
			// The full status is read only for the newest state-requesting request, so of several
			// quick changes only the last reads status; a media change reads it inside
			// getDeviceStateLoop instead.
			if(result == true && requestItem.mGetState == true) {
				// 状態取得する場合は状態取得を待機
				// メディア変更時の処理
				boolean mediaChanged = false;
				if(needSend == true) {
					// A media change waits in getDeviceStateLoop until the device reports the new
					// input, while other settings wait a fixed 1.5 s before reading.
					if(requestItem.mTargetPt.getClass() == TRANSFER_MEDIA.class) {
						mediaChanged = true;
						// Publishing this id makes any older media loop that is still polling see
						// a new id and stop.
						mNowRequestId = requestItem.mId;
						// メディアの場合は切替が完了するまで待機
						returnState = getDeviceStateLoop(sender.getParent(), requestItem.mId, requestItem.mRequestPt.getValue());
					} else {
						// 数値の場合は１，５秒待機
						Thread.sleep(1500);
					}
				}
				// 他のリクエストをキャンセルしたかどうか
				if(mediaChanged != true && mlastStateRequestId == requestItem.mId) {
					// 最後のリクエストの場合は状態読み込み
					returnState = getDeviceStateSync(sender.getParent());
				}
			}
		}catch(Exception e) {
			// An exception skips the state read; finally still reports with the result and state
			// flags as they stood.
			e.printStackTrace();
			result = false;
			return false;
		}
		finally {
			// endRequest runs for every outcome on the thread running runMethod, and the delegate
			// is then cleared.
			if(requestItem.mDelegate != null) {
				requestItem.mDelegate.endRequest(this, requestItem.mId, returnState, result);
				requestItem.mDelegate = null;
			}
		}
		return false;
	}
	/* (非 Javadoc)
	 * @see com.zennolor.avc.diga.theaterremote2012.util.INotifyThread#endMethod(com.zennolor.avc.diga.theaterremote2012.util.NotifyThread, int)
	 */
	@Override
	public void endMethod(NotifyThread sender, int processId) {
		// 何もしない
	}
	/* (非 Javadoc)
	 * @see com.zennolor.avc.diga.theaterremote2012.util.INotifyThread#exceptionMethod(com.zennolor.avc.diga.theaterremote2012.util.NotifyThread, int)
	 */
	@Override
	public void exceptionMethod(NotifyThread sender, int processId) {
		// 何もしない
	}
	/* (非 Javadoc)
	 * @see com.zennolor.avc.diga.theaterremote2012.util.INotifyThread#processingOnMainThread(java.lang.Object, int)
	 */
	@Override
	public void processingOnMainThread(final Object userData, int what) {
		// Handles the handler timers armed by the search, long-press and volume methods, telling
		// them apart by the what code.
		if(what == WHAT_PRESS_SEARCH) {
			LongpressSearchRequest longpressSearch = (LongpressSearchRequest)userData;
			if(longpressSearch != null) {
				// On timeout the key is released and the gesture state is kept; otherwise the same
				// object is resent and the next repeat armed, and a repeat still waiting is
				// replaced because it shares the same key.
				if(longpressSearch.mTimeOut > 0
					&& System.currentTimeMillis() - longpressSearch.mStartTm > longpressSearch.mTimeOut) {
					releaseLongPressKey(longpressSearch.mParent, true, null);
				} else {
					transferAsync(longpressSearch.mParent, longpressSearch.mTarget, longpressSearch.mGetState, longpressSearch.mDelegate);
					// ハンドラは再生成する
					mTransferHandler = NotifyThread.handlingOnMainThread(this, longpressSearch, WHAT_PRESS_SEARCH, SEARCH_PRESS_INTVAL, false);
				}
			}
		} else if(what == WHAT_VOLUME && userData != null) {
			// Trailing volume send, with getState true as set in changeVolumeAsync.
			VolumeRequest request = (VolumeRequest)userData;
			transferAsync(request.mParent, request.mVolume, request.mGetState, request.mDelegate);
		} else if(what == WHAT_DVDSEARCH && userData != null) {
			// userData is the RootActivity passed when the DVD timer was armed.
			Utility.specialPlayCommand((RootActivity)userData);
		}
	}
	/**
	 * ＮＷ転送クラス
	 */
	private class TransferMain implements IHttpCom {
		private ArrayList<String>	mReturn = null;
		private boolean				mResult = true;
		/**
		 * Holds one permit: transferRequestMain takes it, starts the command, then blocks on a
		 * second acquire until onResponse or onCancel releases it.
		 */
		private Semaphore			mWait	= new Semaphore(1);
		/**
		 * 同期転送を行う
		 * @param parent	親ＲｏｏｔＡｃｔｉｖｉｔｙ
		 * @param commandId	コマンド
		 * @param returnStrList	受け取り用
		 * @param args	引数
		 * @return　処理結果
		 */
		public boolean transferRequestMain(final RootActivity parent, final int commandId, final ArrayList<String> returnStrList, final Object...args) {
			boolean result = false;
			try {
				mReturn = returnStrList;
				// Taking the only permit here is what makes the second acquire wait for the
				// callback.
				mWait.acquire();
				ReturnValue ret;
				if(args != null && args.length > 0) {
					ret = Utility.sendCommandWithArgs(parent, commandId, this, args);
				} else {
					ret = Utility.sendCommand(parent, commandId, this);
				}
				// If the command could not be started, false is returned at once, and finally
				// restores the permit.
				if(ret != ReturnValue.SUCCESS) {
					return result;
				}
				mWait.acquire();
				// mResult stays true unless onCancel ran.
				result = mResult;
			} catch(Exception e) {
				e.printStackTrace();
				result = false;
			} finally {
				// Refilling the permit leaves the object with one permit whichever path was taken.
				releaseSemaphore();
			}
			return result;
		}
		/* (非 Javadoc)
		 * @see com.zennolor.avc.diga.theaterremote2012.core.IHttpCom#onCancel(com.zennolor.avc.diga.theaterremote2012.core.HttpCom)
		 */
		@Override
		public void onCancel(HttpCom sender) {
			// コマンド失敗
			mResult = false;
			// 復帰
			releaseSemaphore();
		}
		/* (非 Javadoc)
		 * @see com.zennolor.avc.diga.theaterremote2012.core.IHttpCom#onResponse(com.zennolor.avc.diga.theaterremote2012.core.HttpCom)
		 */
		@Override
		public void onResponse(HttpCom sender) {
			// コマンド成功
			if(mReturn != null && sender != null && sender.getResponseString() != null) {
				// Response lines are appended to the caller's list; callers read index 1 as the
				// status line.
				mReturn.addAll(sender.getResponseString());
			}
			// 復帰
			releaseSemaphore();
		}
		/**
		 * セマフォを復帰させる
		 */
		private void releaseSemaphore() {
			// Releases only until one permit is available, so calls from both the callback and
			// finally never raise the count above one.
			while(mWait.availablePermits() < 1) {
				mWait.release();
			}
		}
	}
	/**
	 * リクエストキュー
	 */
	private class TransferRequest {
		public String			mKey			= null;
		public long				mId				= 0;
		/**
		 * Null means there is nothing to send; the delegate call and optional state read still
		 * happen.
		 */
		public TRANSFER_BASE	mRequestPt		= null;
		/**
		 * The current-state object this request updated, or null for types without one.
		 */
		public TRANSFER_BASE	mTargetPt		= null;
		public boolean			mGetState		= false;
		public ITransferDeviceState mDelegate	= null; 
	}
	/**
	 * 音量操作専用のハンドラキュー
	 */
	private class VolumeRequest {
		public RootActivity		mParent			= null;
		public TRANSFER_VOLUME	mVolume			= null;
		public boolean			mGetState		= true;
		public ITransferDeviceState mDelegate	= null; 
	}
	/**
	 * 長押し処理用キュー
	 */
	private class LongpressSearchRequest {
		public RootActivity		mParent		= null;
		public TRANSFER_BASE	mTarget		= null;
		/**
		 * Zero or less means no auto-release; otherwise the key is released once more than this
		 * many ms have passed since mStartTm.
		 */
		public long				mTimeOut	= 0;
		public long				mStartTm	= 0;
		public boolean			mGetState	= true;
		public ITransferDeviceState mDelegate	= null; 
	}
	/**
	 * ＮＷ転送オブジェクトの基底クラス
	 */
	public abstract class TRANSFER_BASE {
		/**
		 * Read and written under the object's own lock through getValue and setValue.
		 */
		protected int		mValue			= 0;
		/**
		 * By default a request waits 700 ms before it is sent; volume, search, long press and
		 * release set 0.
		 */
		protected int		mDelay			= 700;
		/**
		 * False, together with a value equal to the current one, makes setToMap skip the send.
		 */
		protected boolean	mNeedSend		= true;
		/**
		 * 設定
		 * @param value　設定値
		 */
		public void setValue(final int value) { synchronized(this) { mValue = value; } }
		/**
		 * テンポラリの値を取得
		 * @return mValueその値
		 */
		public int getValue() { synchronized(this) { return mValue; } }
		/**
		 * Each subclass returns its own type carrying the value, delay and send flag.
		 */
		public abstract TRANSFER_BASE copy();
		/**
		 * 送信フラグを取得する
		 * @return need送信フラグ
		 */
		public boolean getNeedSend() { return mNeedSend; }
		/**
		 * getCommandId
		 * @return mValueに対応したコマンド
		 */
		protected abstract int getCommandId();
		/**
		 * getArgs
		 * @return 基本はｎｕｌｌが対象
		 */
		protected Object[] getArgs() { return null; }
		/**
		 * リクエストの遅延を設定する
		 * @param delay　遅延時間(ms)
		 */
		public void setDelay(final int delay) { mDelay = delay; }
		/**
		 * リクエストの遅延を取得する
		 */
		public int getDelay() { return mDelay; }
		/**
		 * 事前データを保存する
		 * @param changeData 変更後データ
		 */
		protected void savePreData(final int changeData) { return; }
		/**
		 * 事前の保存データを取得する
		 * @return 保存データ　-1:無し
		 */
		protected int getPreData() { return -1; }
		/**
		 * 画面表示値をＮＷ転送値に変換する
		 * @return 変換データ 無しの場合はgetValue()の値
		 */
		protected int convertToInner() { return getValue(); }
		/**
		 * ＮＷ転送値を画面表示値に変換する
		 * @return 変換データ 無しの場合はgetValue()の値
		 */
		protected int convertToOuter() { return getValue(); }
		/**
		 * オブジェクトをコピーする
		 * @param source コピー対象オブジェクト
		 */
		protected void copy(final TRANSFER_BASE source) {
			// Copies all three fields, so a copy of a queued request behaves the same when it is
			// sent.
			mDelay = source.mDelay;
			mValue = source.mValue;
			mNeedSend = source.mNeedSend;
		}
		/**
		 * リクエストのキーを取得する
		 * @return 同種のリクエストをまとめるためのキー
		 */
		protected abstract String getKey();
	}
	public class TRANSFER_MEDIA extends TRANSFER_BASE {
		// ＤＩＳＣ
		public static final int	DISC			= 0;
		/**
		 * Public constants are display values and the _IN constants are transfer values; they
		 * differ only for the external inputs: display ARC 5, DIN 6, AUX 7 against transfer AUX_IN
		 * 5, ARC_IN 6, DIN_IN 7.
		 */
		private static final int DISC_IN		= 0;
		// SD
		public static final int	SD				= 1;
		private static final int SD_IN			= 1;
		// ＵＳＢ
		public static final int	USB				= 2;
		private static final int USB_IN			= 2;
		// ＩＰＯＤ
		public static final int	IPOD			= 3;
		private static final int IPOD_IN		= 3;
		// ＦＭ／ＡＭ
		public static final int	RADIO			= 4;
		private static final int RADIO_IN		= 4;
		// 外部入力の開始値
		public static final int	START_EXTIN		= 5;
		public static final int	AUX				= 7;
		private static final int AUX_IN			= 5;
		public static final int	DIN				= 6;
		private static final int DIN_IN			= 7;
		public static final int	ARC				= 5;
		private static final int ARC_IN			= 6;
		// ＨＤＭＩ１
		public static final int	HDMI1			= 8;
		private static final int HDMI1_IN		= 8;
		// ＨＤＭＩ２
		public static final int	HDMI2			= 9;
		private static final int HDMI2_IN		= 9;
		public TRANSFER_MEDIA(final int value) {
			setValue(value);
		}
		public TRANSFER_MEDIA copy() {
			TRANSFER_MEDIA temp = new TRANSFER_MEDIA(getValue());
			temp.copy(this);
			return temp;
		}
		/**
		 * Every media request shares this key, so a newer input change replaces one that is still
		 * waiting.
		 */
		public String getKey() { return "TransferMedia"; }
		@Override
		protected void savePreData(final int changeData) {
			// Called with the new transfer value before the change; when the change crosses
			// between external and other inputs, the current transfer value is stored through
			// CentralManager and saved.
			TRANSFER_MEDIA temp = new TRANSFER_MEDIA(changeData);
			if(temp.isExtInMedia() != this.isExtInMedia()) {
				// 外部入力とそれ以外が切り替わる場合は現在のメディアを保存する
				CentralManager manager = CentralManager.getInstance();
				manager.setSaveData(DefineValues.SAVEDATA_PREMEDIA, String.valueOf(getValue()));
				manager.save(mContext);
			}
		}
		@Override
		protected int getPreData() {
			CentralManager manager = CentralManager.getInstance();
			// Defaults to 0 when nothing is saved; a stored value that is not a number throws.
			return Integer.parseInt(manager.getSaveData(mContext, DefineValues.SAVEDATA_PREMEDIA, String.valueOf(0)));
		}
		@Override
		public int getCommandId() {
			// mValue is in transfer form here; for 0 to 4, 8 and 9 both constant sets are equal,
			// and 5 to 7 are matched by the _IN constants, so 5 gives the AUX command; any other
			// value gives 0.
			return (mValue == DISC) ? R.string.COMMAND_INPUT_DISC
					: ((mValue == SD) ? R.string.COMMAND_INPUT_SD
					: ((mValue == USB) ? R.string.COMMAND_INPUT_USB
					: ((mValue == IPOD) ? R.string.COMMAND_INPUT_IPOD
					: ((mValue == RADIO) ? R.string.COMMAND_INPUT_FM
					: ((mValue == AUX_IN) ? R.string.COMMAND_INPUT_AUX
					: ((mValue == ARC_IN) ? R.string.COMMAND_INPUT_ARC
					: ((mValue == DIN_IN) ? R.string.COMMAND_INPUT_DIN
					: ((mValue == HDMI1) ? R.string.COMMAND_INPUT_HDMI1
					: ((mValue == HDMI2) ? R.string.COMMAND_INPUT_HDMI2
					: 0)))))))));
		}
		/**
		 * 【シアター】メディアを判断する
		 * @param _mediaId　設定値
		 * @return TRUE：シアター系 false その他
		 */
		public boolean isTheaterMedia(final int _mediaId) {
			// Only DISC, SD and USB count as non-theater; every other value, including unknown
			// ones, counts as theater.
			if(_mediaId == DISC || _mediaId == SD || _mediaId == USB) {
				return false;
			}
			return true;
		}
		/**
		 * 【シアター】メディアを判断する
		 * @return TRUE：シアター系 false その他
		 */
		public boolean isTheaterMedia() {
			synchronized(this) {
				return isTheaterMedia(mValue);
			}
		}
		/**
		 * 【ＡＵＸ】メディアを判断する
		 * @param _mediaId　設定値
		 * @return TRUE：ＡＵＸ系 false その他
		 */
		public boolean isExtInMedia(final int _mediaId) {
			// Values of 5 and above count as external input, which includes HDMI1 and HDMI2.
			if(_mediaId >= START_EXTIN) {
				return true;
			}
			return false;
		}
		/**
		 * 【ＡＵＸ】メディアを判断する
		 * @return TRUE：ＡＵＸ系 false その他
		 */
		public boolean isExtInMedia() {
			synchronized(this) {
				return isExtInMedia(mValue);
			}
		}
		/**
		 * 外部入力内の番号を取得する
		 * @return ＥｘｔＩｎからの差分
		 */
		public int getValueFromExtin() { return (isExtInMedia()) ? (getValue() - START_EXTIN) : getValue(); }
		// ＮＷ転送値と画面表示の開始値が異なるための特殊処理
		@Override
		protected int convertToOuter() {
			return convertToOuter(getValue());
		}
		/**
		 * ＮＷ転送値と画面表示の開始値が異なるための特殊処理 エクスポートデータを取得する
		 * @param _mediaId　設定値
		 * @return convertToExport結果
		 */
		private int convertToOuter(final int _mediaId) {
			// Rotates the external-input values: transfer 5 becomes 7, 7 becomes 6 and 6 becomes
			// 5; other values pass through unchanged.
			int value = _mediaId;
			if(value == START_EXTIN) {
				value = AUX;
			} else if(value == AUX) {
				value = DIN;
			} else if(value == DIN) {
				value = START_EXTIN;
			}
			return value;
		}
		@Override
		protected int convertToInner() {
			return convertToInner(getValue());
		}
		/**
		 * ＮＷ転送値と画面表示の開始値が異なるための特殊処理 エクスポートデータを取得する
		 * @param _mediaId　設定値
		 * @return convertToExport結果
		 */
		protected int convertToInner(final int _mediaId) {
			// Does the inverse rotation of convertToOuter: 5 becomes 6, 6 becomes 7 and 7 becomes
			// 5, so converting one way and back returns the original value.
			int value = _mediaId;
			if(value == START_EXTIN) {
				value = DIN;
			} else if(value == DIN) {
				value = AUX;
			} else if(value == AUX) {
				value = START_EXTIN;
			}
			return value;
		}
	}
	public class TRANSFER_SURROUND_BDDVD extends TRANSFER_BASE {
		// ＶＩＲＴＵＡＬ　ＳＵＲＲＯＵＮＤ（７．１）
		public static final int	VSURROUND71		= 2;
		// サラウンドは３Ｄ
		public static final int	CINEMA3D		= 1;
		// ２．０　ステレオ
		public static final int	STEREO20		= 3;
		// ２．１　ＣＩＮＥＭＡ
		public static final int	CINEMA21		= 4;
		// ＳＲ　ＯＦＦ
		public static final int	OFFSRBD			= 0;
		public TRANSFER_SURROUND_BDDVD(final int value) {
			setValue(value);
		}
		public TRANSFER_SURROUND_BDDVD copy() {
			TRANSFER_SURROUND_BDDVD temp = new TRANSFER_SURROUND_BDDVD(getValue());
			temp.copy(this);
			return temp;
		}
		protected String getKey() { return "TransferSurroundBD"; }
		@Override
		protected int getCommandId() {
			return R.string.COMMAND_SOUND_CHANGE;
		}
		protected Object[] getArgs() {
			// The COMMAND_SOUND_CHANGE settings send a fixed selector string and the value; the
			// selector is 1 here, and the other classes use 2 to 8 (TV 2, sound TV 3, EQ 4,
			// subwoofer 5, H-BASS 6, whisper 7, focus 8).
			String[] args = {"1", String.valueOf(getValue())};
			return args;
		};
	}
	public class TRANSFER_SURROUND_TV extends TRANSFER_BASE {
		// マルチチャンネル出力
		public static final int	MULTIOUT		= 1;
		// Ｓサラウンド
		public static final int	SSURROUND		= 2;
		// ＤＯＬＢＹ　ＰＲＯＬＯＧＩＣＩＩ　ＭＯＶＩＥ（ステレオ音源をサラウンド出力／映画）
		public static final int	DOLBYPROMOVIE	= 3;
		// ＤＯＬＢＹ　ＰＲＯＬＯＧＩＣＩＩ　ＭＵＳＩＣ（ステレオ音源をサラウンド出力／音楽）
		public static final int	DOLBYPROMUSIC	= 4;
		// ＳＲどちらもＯＦＦ
		public static final int	OFFSRTV			= 0;
		public TRANSFER_SURROUND_TV(final int value) {
			setValue(value);
		}
		public TRANSFER_SURROUND_TV copy() {
			TRANSFER_SURROUND_TV temp = new TRANSFER_SURROUND_TV(getValue());
			temp.copy(this);
			return temp;
		}
		protected String getKey() { return "TransferSurroundTv"; }
		@Override
		protected int getCommandId() {
			return R.string.COMMAND_SOUND_CHANGE;
		}
		protected Object[] getArgs() {
			String[] args = {"2", String.valueOf(getValue())};
			return args;
		};
	}
	/**
	 * センターフォーカス
	 */
	public class TRANSFER_CENTER_FOCUS extends TRANSFER_BASE {
		// オフ
		public static final int	OFFCF		= 0;
		// オン
		public static final int	ONCF		= 1;
		public TRANSFER_CENTER_FOCUS(final int value) {
			setValue(value);
		}
		public TRANSFER_CENTER_FOCUS copy() {
			TRANSFER_CENTER_FOCUS temp = new TRANSFER_CENTER_FOCUS(getValue());
			temp.copy(this);
			return temp;
		}
		protected String getKey() { return "TransferFocus"; }
		@Override
		protected int getCommandId() {
			return R.string.COMMAND_SOUND_CHANGE;
		}
		protected Object[] getArgs() {
			String[] args = {"8", String.valueOf(getValue())};
			return args;
		};
	}
	/**
	 * イコライザ
	 */
	public class TRANSFER_EQ extends TRANSFER_BASE {
		// フラット
		public static final int	EQFLAT		= 0;
		/**
		 * Display and transfer values swap for CLEAR and SOFT (2 and 3), while FLAT and HEAVY are
		 * the same in both.
		 */
		private static final int EQFLAT_IN	= 0;
		// ヘビー
		public static final int	EQHEAVY		= 1;
		private static final int EQHEAVY_IN	= 1;
		// クリア
		public static final int	EQCLEAR		= 2;
		private static final int EQCLEAR_IN	= 3;
		// ソフト
		public static final int	EQSOFT		= 3;
		private static final int EQSOFT_IN	= 2;
		public TRANSFER_EQ(final int value) {
			setValue(value);
		}
		public TRANSFER_EQ copy() {
			TRANSFER_EQ temp = new TRANSFER_EQ(getValue());
			temp.copy(this);
			return temp;
		}
		protected String getKey() { return "TransferEq"; }
		@Override
		protected int getCommandId() {
			return R.string.COMMAND_SOUND_CHANGE;
		}
		@Override
		protected int convertToInner() {
			return convertToInner(getValue());
		}
		protected int convertToInner(final int value) {
			// 送信用のＶＡＬＵＥに変換する
			if(value == EQCLEAR) {
				return EQCLEAR_IN;
			} else if(value == EQSOFT) {
				return EQSOFT_IN;
			}
			return value;
		}
		@Override
		protected int convertToOuter() {
			return convertToOuter(getValue());
		}
		protected int convertToOuter(final int value) {
			// 表示用のＶＡＬＵＥに変換する
			if(value == EQCLEAR_IN) {
				return EQCLEAR;
			} else if(value == EQSOFT_IN) {
				return EQSOFT;
			}
			return value;
		}
		protected Object[] getArgs() {
			// Sends mValue, which transferAsync has already converted, so display SOFT 3 goes out
			// as 2.
			String[] args = {"4", String.valueOf(getValue())};
			return args;
		}
	}
	/**
	 * H-BASS
	 */
	public class TRANSFER_HBASS extends TRANSFER_BASE {
		// オフ
		public static final int	OFFHBASS	= 0;
		// オン
		public static final int	ONHBASS		= 1;
		public TRANSFER_HBASS(final int value) {
			setValue(value);
		}
		public TRANSFER_HBASS copy() {
			TRANSFER_HBASS temp = new TRANSFER_HBASS(getValue());
			temp.copy(this);
			return temp;
		}
		protected String getKey() { return "TransferHBass"; }
		@Override
		protected int getCommandId() {
			return R.string.COMMAND_SOUND_CHANGE;
		}
		protected Object[] getArgs() {
			String[] args = {"6", String.valueOf(getValue())};
			return args;
		}
	}
	/**
	 * サブウーハー
	 */
	public class TRANSFER_SUBWOOFER extends TRANSFER_BASE {
		public static final int	SUBWOOFER01		= 0;
		public static final int	SUBWOOFER02		= 1;
		public static final int	SUBWOOFER03		= 2;
		public static final int	SUBWOOFER04		= 3;
		public TRANSFER_SUBWOOFER(final int value) {
			setValue(value);
		}
		public TRANSFER_SUBWOOFER copy() {
			TRANSFER_SUBWOOFER temp = new TRANSFER_SUBWOOFER(getValue());
			temp.copy(this);
			return temp;
		}
		protected String getKey() { return "TransferSubwoofer"; }
		@Override
		protected int getCommandId() {
			return R.string.COMMAND_SOUND_CHANGE;
		}
		protected Object[] getArgs() {
			String[] args = {"5", String.valueOf(getValue())};
			return args;
		}
	}
	/**
	 * ＳＯＵＮＤ　ＴＶ
	 */
	public class TRANSFER_SOUND_TV extends TRANSFER_BASE {
		// オフ
		public static final int	OFFSUTV				= 0;
		public static final int	DTS01				= 1;
		public static final int	DTS02				= 2;
		public static final int	DTS03				= 3;
		public static final int	DTS04				= 4;
		public static final int	DTS05				= 5;
		public static final int	DTS06				= 6;
		/**
		 * Values of 7 and above count as remaster, and getValueFromRemaster gives the offset
		 * within them, so 9 gives 2.
		 */
		public static final int	START_REMASTER		= 7;
		public static final int	REMASTER01			= 7;
		public static final int	REMASTER02			= 8;
		public static final int	REMASTER03			= 9;
		public TRANSFER_SOUND_TV(final int value) {
			setValue(value);
		}
		public TRANSFER_SOUND_TV copy() {
			TRANSFER_SOUND_TV temp = new TRANSFER_SOUND_TV(getValue());
			temp.copy(this);
			return temp;
		}
		protected String getKey() { return "TransferSoundTv"; }
		@Override
		protected int getCommandId() {
			return R.string.COMMAND_SOUND_CHANGE;
		}
		public boolean isRemaster(final int value) {
			if(value >= START_REMASTER) {
				return true;
			}
			return false;
		}
		public boolean isRemaster() {
			synchronized(this) {
				return isRemaster(mValue);
			}
		}
		/**
		 * リマスター内の番号を取得する
		 * @return Remasterから差分
		 */
		public int getValueFromRemaster() { return (isRemaster()) ? (getValue() - START_REMASTER) : getValue(); }
		protected Object[] getArgs() {
			String[] args = {"3", String.valueOf(getValue())};
			return args;
		}
	}
	/**
	 * ウィスパーリスニング
	 */
	public class TRANSFER_WHISPER extends TRANSFER_BASE {
		// オフ
		public static final int	OFFWHISPER	= 0;
		// オン
		public static final int	ONWHISPER	= 1;
		public TRANSFER_WHISPER(final int value) {
			setValue(value);
		}
		public TRANSFER_WHISPER copy() {
			TRANSFER_WHISPER temp = new TRANSFER_WHISPER(getValue());
			temp.copy(this);
			return temp;
		}
		protected String getKey() { return "TransferWhisper"; }
		@Override
		protected int getCommandId() {
			return R.string.COMMAND_SOUND_CHANGE;
		}
		protected Object[] getArgs() {
			String[] args = {"7", String.valueOf(getValue())};
			return args;
		}
	}
	/**
	 * ＶＯＬＵＭＥ
	 */
	public class TRANSFER_VOLUME extends TRANSFER_BASE {
		// 最小
		public static final int		MIN			= 0;
		// 最大
		public static final int		MAX			= 100;
		/**
		 * A zero delay sends volume without the default 700 ms wait; the MIN and MAX bounds are
		 * not enforced here.
		 */
		public TRANSFER_VOLUME(final int value) {
			setValue(value);
			setDelay(0);
		}
		public TRANSFER_VOLUME copy() {
			TRANSFER_VOLUME temp = new TRANSFER_VOLUME(getValue());
			temp.copy(this);
			temp.mNeedSend = this.mNeedSend;
			return temp;
		}
		protected String getKey() { return "TransferVolume"; }
		@Override
		protected int getCommandId() {
			return R.string.COMMAND_VOLUME_CHANGE;
		}
		protected Object[] getArgs() {
			Object[] args = {String.valueOf(getValue())};
			return args;
		}
	}
	/**
	 * サーチ
	 */
	public class TRANSFER_SEARCH extends TRANSFER_BASE {
		// ＴＨＥＡＴＥＲ　ＦＦＷ
		public static final int	THEATER_FORWARD			= 1000;
		// ＴＨＥＡＴＥＲ　ＢＦＷ
		public static final int	THEATER_BACKFORWARD		= -1000;
		/**
		 * Captured when the object is created; it picks between the theater and DVD command sets.
		 */
		public boolean			mTheaterMedia			= true;
		public TRANSFER_SEARCH(final int value, final boolean theaterPlayback) {
			setValue(value);
			setDelay(0);
			mTheaterMedia = theaterPlayback;
		}
		public TRANSFER_SEARCH copy() {
			TRANSFER_SEARCH temp = new TRANSFER_SEARCH(getValue(), mTheaterMedia);
			temp.copy(this);
			return temp;
		}
		protected String getKey() { return "TransferSearchLong"; }
		@Override
		protected int getCommandId() {
			int retValue = 0;
			if(mTheaterMedia == true) {
				// In theater mode, any value other than THEATER_FORWARD gives the back command.
				retValue = (getValue() == THEATER_FORWARD) ? R.string.COMMAND_PLAYBACK_FIRSTFW : R.string.COMMAND_PLAYBACK_BACKFW;
			} else {
				int level = getValue();
				// DVD levels from -5 to 5 (except 0) map to their own commands; 0 or any value out
				// of range gives 0.
				retValue = (level == 1) ? R.string.COMMAND_SLOP_FW_LEVEL1
						: ((level == 2) ? R.string.COMMAND_SLOP_FW_LEVEL2
						: ((level == 3) ? R.string.COMMAND_SLOP_FW_LEVEL3
						: ((level == 4) ? R.string.COMMAND_SLOP_FW_LEVEL4
						: ((level == 5) ? R.string.COMMAND_SLOP_FW_LEVEL5
						: ((level == (-1)) ? R.string.COMMAND_SLOP_BW_LEVEL1
						: ((level == (-2)) ? R.string.COMMAND_SLOP_BW_LEVEL2
						: ((level == (-3)) ? R.string.COMMAND_SLOP_BW_LEVEL3
						: ((level == (-4)) ? R.string.COMMAND_SLOP_BW_LEVEL4
						: ((level == (-5)) ? R.string.COMMAND_SLOP_BW_LEVEL5
						: 0)))))))));
			}
			return retValue;
		}
		protected Object[] getArgs() {
			return null;
		}
	}
	/**
	 * ロングプレスキー
	 */
	private class TRANSFER_LONGPRESS extends TRANSFER_BASE {
		/**
		 * The value holds a command resource id that is returned as the command, with no
		 * arguments; the shared key lets a newer press replace one that is still waiting.
		 */
		public TRANSFER_LONGPRESS(final int commandId) {
			setValue(commandId);
			mNeedSend	= true;
			mDelay		= 0;
		}
		public TRANSFER_BASE copy() {
			// Built from the value alone, so the copy always has the send flag on and a delay of
			// 0.
			return new TRANSFER_LONGPRESS(getValue());
		}
		@Override
		protected int getCommandId() {
			return getValue();
		}
		protected String getKey() {
			return "LongPress";
		}
	}
	/**
	 * キーリリース
	 */
	private class TRANSFER_RELEASEKEY extends TRANSFER_BASE {
		/**
		 * Sends COMMAND_RELEASE_KEY with no delay, under its own key.
		 */
		public TRANSFER_RELEASEKEY() {
			setValue(0);
			mNeedSend	= true;
			mDelay		= 0;
		}
		public TRANSFER_BASE copy() {
			return new TRANSFER_RELEASEKEY();
		}
		protected int getCommandId() {
			return R.string.COMMAND_RELEASE_KEY;
		}
		protected String getKey() {
			return "ReleaseKey";
		}
	}
	/**
	 * ロングプレスキーをリリースする
	 * @param parent 親アクティビティ
	 */
	public long releaseLongPressKey(final RootActivity parent, final ITransferDeviceState delegate) {
		// The public release also resets all search gesture state.
		return releaseLongPressKey(parent, false, delegate);
	}
	/**
	 * ロングプレスキーをリリースする
	 * @param parent 親アクティビティ
	 */
	private long releaseLongPressKey(final RootActivity parent, final boolean handleOnly, final ITransferDeviceState delegate) {
		// The auto-release from processingOnMainThread passes true, so the current gesture keeps
		// its angle and timing.
		stopTransferHandler(handleOnly);
		TRANSFER_RELEASEKEY releaseKey = new TRANSFER_RELEASEKEY();
		return transferAsync(parent, releaseKey, false, delegate);

	}
	/**
	 * メディア切替後の状態を取得する
	 * @param parent 親アクティビティ
	 * @param reqId  リクエストID
	 * @param fetchMedia 期待するメディア
	 * @return 戻り値
	 */
	private boolean getDeviceStateLoop(final RootActivity parent, final long reqId, final int fetchMedia) {
		// In dummy mode it returns true without using the network; a failed request or a changed
		// mNowRequestId returns false with no state read.
		boolean retValue = false;
		try {
			int preMedia	= -1;
			if(Utility.isDummy() == true) {
				return true;
			}
			// Polls up to 10 times with a 3 s sleep after each poll that does not end the loop,
			// then reads the full status once, even when the expected media never appeared.
			for(int loop = 0; loop < 10; loop++) {
				// リクエストＩＤが変化している場合は終了
				if(mNowRequestId != reqId) {
					Log.d(getClass().toString(), "Canceled -- Request ID is changed --");
					return retValue;
				}
				// ＮＷ転送リクエスト
				TransferMain transfer = new TransferMain();
				ArrayList<String> returnStringArray = new ArrayList<String>();
				if(transfer.transferRequestMain(parent,  R.string.COMMAND_GET_SOUNDSTATUS, returnStringArray) != true) {
					return retValue;
				}
				// A reply without a second line throws here; the exception is caught and the
				// method returns false.
				String[] status = returnStringArray.get(1).split(",");
				int media = Integer.parseInt(status[1]);
				// Stops when the device reports the expected transfer value, or when it reports a
				// second value different from the first one that did not match, e.g. 1 then 2
				// while expecting 8.
				if(media == fetchMedia) {
					break;
				} else {
					if(preMedia < 0) {
						preMedia = media;
					} else if(preMedia != media) {
						// 前の値と異なっていたので、期待値異なり
						break;
					}
				}
				Thread.sleep(3000);
			}
			retValue = getDeviceStateSync(parent);
		} catch(Exception e){
			e.printStackTrace();
		}
		return retValue;
	}
}
