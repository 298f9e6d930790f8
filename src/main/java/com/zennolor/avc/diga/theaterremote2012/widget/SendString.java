/*
 * Queues text messages and sends them to the device from a background NotifyThread, handling one
 * queued message per runMethod call. Callers get the shared instance and call inputData, which
 * enqueues and starts a worker if none is running; stop ends the worker and empties the queue. For
 * each message the worker first asks the device for its keyboard mode. Mode 3 sends one command
 * per character, mode 2 sends one command with as many leading characters as fit in 139 bytes, and
 * any other mode sends nothing. mMessage is both the queue and the lock used around it.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;
import com.zennolor.avc.diga.theaterremote2012.util.CommandParameter;
import com.zennolor.avc.diga.theaterremote2012.util.DefineValues;
import com.zennolor.avc.diga.theaterremote2012.util.HttpCom;
import com.zennolor.avc.diga.theaterremote2012.util.INotifyThread;
import com.zennolor.avc.diga.theaterremote2012.util.NotifyThread;
import com.zennolor.avc.diga.theaterremote2012.util.Utility;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 文字列を機器に送信する処理
 * <br> ASCIIの場合：1文字ずつ送信/ひらがなの場合：139バイトまでを送信
 */
class SendString implements INotifyThread {
	/**
	 * インスタンス
	 */
	private static SendString sModule = null;
	/**
	 * 送信メッセージ配列
	 */
	private ArrayList<String>	mMessage = new ArrayList<String>();
	/**
	 * 通知スレッド
	 */
	private NotifyThread mThread = null;
	/**
	 * 終了フラグ
	 */
	private boolean mEndThread = true;
	/**
	 * インスタンス
	 * @return モジュールオブジェクト
	 */
	public static SendString getInstance() {
		// Created lazily on the first call and shared after that.
		if (sModule == null) {
			sModule = new SendString();
		}
		return sModule;
	}
	/**
	 * スレッドとメッセージ配列のクリア
	 */
	public void stop() {
		// Setting the flag first makes a running worker stop after its current character in mode
		// 3, or after its current message otherwise. Dropping mThread lets the next inputData
		// start a fresh worker.
		mEndThread = true;
		if ((mThread != null) && mThread.isAlive()) {
			mThread.end();
		}
		mThread = null;
		synchronized (mMessage) {
			mMessage.clear();
		}
	}
	/**
	 * データを入力する
	 * @param parent アクティビティー
	 * @param message 送信メッセージ
	 * @return 送信したらtrue
	 */
	public boolean inputData(RootActivity parent, String message) {
		try {
			synchronized (mMessage) {
				mMessage.add(message);
				// A new worker starts when there is none, the last one has died, or the flag says
				// it was told to end; otherwise the running worker takes the message from the
				// queue.
				if ((mThread == null) || (!mThread.isAlive()) || mEndThread) {
					mEndThread = false;
					mThread = new NotifyThread(this, parent, 0);
					mThread.start();
				}
			}
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			// On failure the message is taken back out so it is not sent later.
			mMessage.remove(message);
		}
		return false;
	}
	/**
	 * スレッドを走らせる前に処理をするメソッド。
	 * <br>SendStringではなにもしない。
	 * @param sender スレッドを走らせるクラス
	 * @param procId その他の処理のためのId
	 * @return 実行可能ならtrue
	 */
	@Override
	public boolean preMethod(NotifyThread sender, int procId) {
		return true;
	}

	/**
	 * スレッドを走らせるためのメソッド
	 * @param sender スレッドを走らせるクラス
	 * @param procId その他の処理のためのId
	 * @return trueなら次の処理を呼び出す
	 */
	@Override
	public boolean runMethod(NotifyThread sender, int procId) {
		String sMessage;
		
		try {
			synchronized (mMessage) {
				// An empty queue marks the worker finished, and returning false ends its loop,
				// which lets inputData start a new one.
				if (mMessage.isEmpty()) {
					mEndThread = true;
					return false;
				}
				sMessage = mMessage.get(0);
				mMessage.remove(0);
			}
			// A null entry is skipped; the next call takes the next message.
			if (sMessage == null) {
				return true;
			}
			 // 現在の設定モードを取得
			RootActivity parent = sender.getParent();
			// The keyboard mode is queried again for every message. The second response line is
			// split on commas, and its first field is the mode.
			String strcommand = parent.getResources().getString(R.string.COMMAND_GET_KEYBORD);
			CommandParameter param = new CommandParameter(strcommand);
			HttpCom csp = Utility.createCommandObject(parent, param);
			// コマンドオブジェクトの生成に失敗
			if (csp == null) {
				synchronized (mMessage) {
					mMessage.clear();
					mEndThread = true;
				}
				return false;
			}
			csp.send(param.mCommand, DefineValues.COMMAND_TIMEOUT, null, param.mNoResponse, true, 0, Utility.isDummy());
			// 結果確認
			ArrayList<String> result = csp.getResponseString();
			String KeybordMode[];
			// A response with fewer than two lines also drops the whole queue.
			if (result.size() >= 2) {
				KeybordMode = result.get(1).split(",");
			}
			else {
				synchronized (mMessage) {
					mMessage.clear();
					mEndThread = true;
				}
				return false;
			}
			// モードの分岐
			int iMode = Integer.parseInt(KeybordMode[0]);
			
			String SendCommand = parent.getString(R.string.COMMAND_STRING_SET);
			if (iMode == 3) {
				// ASCIIの場合
				for (int i = 0; i < sMessage.length(); i++) {
					// １文字ずつ送信
					CommandParameter pa = new CommandParameter(new String(SendCommand));
					csp = Utility.createCommandObject(parent, pa);
					// コマンドオブジェクトが作成できたなら送信
					if (csp != null) {
						if (pa.mCommand != null) {
							// Each character's byte length in the default charset goes into the
							// command together with its URL-encoded form.
							int size = String.valueOf(sMessage.charAt(i)).getBytes().length;
							pa.mCommand = String.format(pa.mCommand, size, URLEncoder.encode(String.valueOf(sMessage.charAt(i))));
							csp.send(pa.mCommand, DefineValues.COMMAND_TIMEOUT, null, pa.mNoResponse, true, 0, Utility.isDummy());
						}
					}
					// A worker that stop() ended leaves the queue and the flag to the one started
					// after it.
					if (sender.isEnding()) {
						return false;
					}
					// 途中でキャンセルのチェック※現行は送信し終わったあとをチェック
					if (mEndThread) {
						synchronized (mMessage) {
							mMessage.clear();
							mEndThread = true;
						}
						return false;
					}
				}
			}
			else if (iMode == 2){
				// HIRAGANAの場合
				CommandParameter pa = new CommandParameter(SendCommand);
				csp = Utility.createCommandObject(parent, pa);
				if (csp != null) {
					if (pa.mCommand != null) {
						// 139バイトを超えない範囲で文字を詰める
						String buf = "";
						int result1;
						int result2 = 0;
						// Characters are added while the running total stays within 139 bytes, and
						// the first one that would overflow stops the scan. For example, at 3
						// bytes per character, 46 characters make 138 bytes and the rest of the
						// message is not sent.
						for (int i = 0; i < sMessage.length(); i++) {
							result1 = String.valueOf(sMessage.charAt(i)).getBytes().length;
							if (result2 + result1 > 139) {
								break;
							}
							result2 = result2 + result1;
							buf = buf + sMessage.charAt(i);
						}
						pa.mCommand = String.format(pa.mCommand, String.valueOf(result2), URLEncoder.encode(buf));
						csp.send(pa.mCommand, DefineValues.COMMAND_TIMEOUT, null, pa.mNoResponse, true, 0, Utility.isDummy());
					}
				}
			}
			// The worker continues, returning true, only if it was not told to end and more
			// messages remain.
			synchronized (mMessage) {
				if (!mEndThread && !sender.isEnding()) {
					if (mMessage.isEmpty()) {
						mEndThread = true;
					}
				}
				return !mEndThread;
			}
		}
		catch(Exception e) {
			// Any exception, including a mode field that is not a number, clears the queue and
			// ends the worker.
			e.printStackTrace();
			synchronized (mMessage) {
				mMessage.clear();
				mEndThread = true;
			}
		}
		return false;
	}

	/**
	 * スレッドを終了する処理
	 * @param sender スレッドを走らせるクラス
	 * @param procId その他の処理のためのId
	 */
	@Override
	public void endMethod(NotifyThread sender, int procId) {
	}

	/**
	 * 例外が発生した場合の処理
	 * <br>SendStringではなにもしない。
	 * @param sender スレッドを走らせるクラス
	 * @param procId その他の処理のためのId
	 */
	@Override
	public void exceptionMethod(NotifyThread sender, int procId) {
	}

	/**
	 * UIスレッドへの接続時
	 * @param obj 裏からのインターフェース
	 * @param procId その他の処理のためのId
	 */
	@Override
	public void processingOnMainThread(Object obj, int procId) {
		
	}

}
