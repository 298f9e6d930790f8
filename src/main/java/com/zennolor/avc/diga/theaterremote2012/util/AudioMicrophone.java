package com.zennolor.avc.diga.theaterremote2012.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;

/**
 * マイクから音声を取得します。
 */
public class AudioMicrophone implements INotifyThread{

	/** 変換する最大値 */
	public static final int MAX_INVALUE = 0x7FFF;
	
	/** サンプルレート */
	private static final int SAMPLE_FREQ = 8000;
	/** バッファ */
	private static final int BUFF_SIZE = AudioRecord.getMinBufferSize(SAMPLE_FREQ, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
	
	/** レコーダー */
	private AudioRecord mRecord = null;
	
	/** 間隔 */
	private int mInterval = 100;
	/** スレッド */
	private NotifyThread mMicThread = null;
	/** コールバック */
	private IAudioMicrophone mDelegate = null;

	/** それまでの平均 */
	private float mPreAve = 0;
	/** バッファ */
	private short[] mBuffer = new short[BUFF_SIZE];

	/** AudioRecorderを廃棄 */
	private void releaseAudio() {
		// Stop is called before release so the recorder leaves the recording state first; a
		// recorder that never initialised throws on stop and is still released, and the reference
		// is dropped so a later start creates a fresh recorder.
		try {
			if (mRecord != null) {
				mRecord.stop();
				mRecord.release();

				mRecord = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			mRecord.release();
			mRecord = null;
		}
	}

	/**
	 * マイクの入力を開始します。
	 * 開始前に最大値の取得は行いません。
	 * @param parent
	 *		呼び出し元
	 * @param interval
	 *		取得間隔
	 * @param delegate
	 *		コールバックインスタンス
	 * @return
	 *		正常に開始されたか
	 */
	public boolean start(RootActivity parent, int interval, IAudioMicrophone delegate) {
		boolean ret = true;
		// A second start while a thread exists does nothing and still returns true; interval and
		// delegate are not replaced.
		if (mMicThread == null) {
			try {
				releaseAudio();

				mInterval = interval;
				mDelegate = delegate;
				
				// The recorder itself is created in preMethod on the new thread, so start returns
				// true even if the microphone later fails to open.
				mMicThread = new NotifyThread(this, parent, 0);
				mMicThread.start();

			} catch (Exception ex) {
				ex.printStackTrace();
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * マイクの入力を終了します。
	 * @param bWaitUntilEnd
	 *		終了まで待つかどうか
	 * @return
	 *		正常に停止されたか
	 */
	public boolean stop(boolean bWaitUntilEnd) {
		boolean ret = false;
		try {
			if (mMicThread != null) {
				if (bWaitUntilEnd) {
					mMicThread.end();
					mMicThread = null;
				} else {
					mMicThread.endNoWait();
					mMicThread = null;
				}
				
				mDelegate = null;
				ret = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}
	
	@Override
	public boolean preMethod(NotifyThread thread, int procNum) {
		// Threadの優先順位をオーディオ用の高い優先度にする
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		//録音開始
		mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_FREQ, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFF_SIZE);
		mRecord.startRecording();
		
		return true;
	}

	@Override
	public void processingOnMainThread(Object target, int procNum) {
	}

	@Override
	public boolean runMethod(NotifyThread thread, int procNum) {
		boolean ret = false;
		try {
			if (mRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {// 録音中.
				int iMaxValue = 0;
				// Reads at most BUFF_SIZE samples, which is twice the platform minimum buffer
				// size; len may be zero or negative on error, leaving the peak at 0.
				int len = mRecord.read(mBuffer, 0, BUFF_SIZE);
				if (len > 0) {// 録音成功.
					// 最大値を取得
					for (int index = 0; index < len; ++index) {
						// The cast back to short matters only for -32768, whose absolute value
						// wraps to -32768 and so never becomes the peak.
						short iValue = (short) Math.abs(mBuffer[index]);
						if (iMaxValue < iValue) {
							iMaxValue = iValue;
						}
					}
				}
				// 前回の平均との平均を取る
				mPreAve = (mPreAve + iMaxValue) / 2;

				// コールバック
				if (mDelegate != null) {
					mDelegate.intervalInputInMic(mPreAve, iMaxValue);
				}
			}

			// Intervalミリ秒待つ.
			Thread.sleep(mInterval);
			ret = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}
	
	@Override
	public void exceptionMethod(NotifyThread thread, int procNum) {
	}

	@Override
	public void endMethod(NotifyThread thread, int procNum) {
		// A thread stopped without waiting and already replaced by a new start leaves the new
		// recorder, thread and delegate alone.
		if (mMicThread != null && mMicThread != thread) {
			return;
		}
		try {
			// Releases the recorder on the worker thread when it ends, then clears the thread and
			// delegate so start can run again.
			releaseAudio();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		mMicThread = null;
		mDelegate = null;
	}
}
