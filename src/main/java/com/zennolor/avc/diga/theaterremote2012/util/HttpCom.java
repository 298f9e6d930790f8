/*
 * Sends one command string as an HTTP POST to a device address and reports the result to an
 * IHttpCom delegate, either on a NotifyThread or inline on the caller's thread. Each send runs
 * preMethod, then runMethod, then endMethod. preMethod and endMethod keep a class-wide count of
 * requests in flight, showing the shared indicator when the count leaves zero and hiding it when
 * the count returns there. In dummy mode nothing is sent, and onResponse is called at once. After
 * certain commands succeed, runMethod rewrites the instance so that it sends a release key next.
 */
package com.zennolor.avc.diga.theaterremote2012.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;

import java.net.URL;
import java.util.ArrayList;

/**
 * HTTP でコマンドを送信します
 *
 */
public class HttpCom implements INotifyThread {
	/** TAG */
	private static String TAG = "HttpCom";

	/** 通信中のリクエスト数 */
	private static Integer sReqCount = new Integer(0);
	/** インディケータ */
	private static ProgressBar sIndicator = null;
	/** インディケータを使用しない */
	private static boolean mNoIndicator = false;

	/** 送信後にリリースキーを送るコマンド */
	private static String[] mNeedRls = null;	
	/** リリースキーを送らないコマンド */
	private static String[] mExceptRls = null;	
	/**
	 * The release command and both pattern lists are static, so the first constructor call fills
	 * them from string resources with the leading "KEY:" cut off, and every later instance shares
	 * them.
	 */
	private static String mRelease = null;
	private RootActivity mParent = null;
	private String mAddress = null;
	private ArrayList<String> mResponse = null;
	private int mTimeout = 0;
	private String mCommand = null;
	private NotifyThread mThread = null;
	private IHttpCom mDelegate = null;
	/** 関数ごとに使えるユーザーデータ(スレッドごとにつかうので注意) */
	private Object mUserData = null;
	private boolean mNoResponse = false;
	private int mDelay = 0;

	public HttpCom(String address, RootActivity p) {
		mAddress = address;
		mParent = p;
		
		if (mRelease == null) {
			mRelease = p.getResources().getString(R.string.COMMAND_RELEASE_KEY).substring("KEY:".length());
		}
		
		// isInList matches an entry ending in * as a substring rather than a prefix, so any
		// command containing "cCMD_RC_" qualifies for a release key.
		if (mNeedRls == null) {
			mNeedRls = new String[]{
				"cCMD_RC_*",
			};
		}

		if (mExceptRls == null) {
			mExceptRls = new String[]{
				mRelease,
				p.getResources().getString(R.string.COMMAND_CURSOR_OK).substring("KEY:".length()),
				p.getResources().getString(R.string.COMMAND_STATUS).substring("KEY:".length()),
				p.getResources().getString(R.string.COMMAND_VOLUME_UP).substring("KEY:".length()),
				p.getResources().getString(R.string.COMMAND_VOLUME_DOWN).substring("KEY:".length()),
				p.getResources().getString(R.string.COMMAND_SURROUND).substring("KEY:".length()),
				p.getResources().getString(R.string.COMMAND_SOUND).substring("KEY:".length()),
				p.getResources().getString(R.string.COMMAND_CHSEL).substring("KEY:".length()),
				p.getResources().getString(R.string.COMMAND_IPODRDOEXT).substring("KEY:".length()),
				p.getResources().getString(R.string.COMMAND_PLAYBACK_FIRSTFW).substring("KEY:".length()),
				p.getResources().getString(R.string.COMMAND_PLAYBACK_BACKFW).substring("KEY:".length()),
			};
		}
	}

	/**
	 * ユーザーデータを設定します
	 * 
	 * @param aData
	 *            ユーザーデータ
	 */
	public void setUserData(Object aData) {
		mUserData = aData;
	}

	/**
	 * ユーザーデータを取得します
	 * 
	 * @return ユーザーデータ
	 */
	public Object getUserData() {
		return mUserData;
	}

	/**
	 * 現在の接続状態がWi-Fiかどうかを取得します。
	 * 
	 * @param cx
	 *            コンテキスト
	 * @return
	 *         <b>true</b> Wi-Fi有効<br>
	 *         <b>false</b> 他
	 */
	public static boolean isWifiNetwork(Context cx) {
		// WIFI_STATE_ENABLED only means the radio is on, so this returns true even when no network
		// has been joined.
		WifiManager wMgr = (WifiManager) cx.getSystemService(Context.WIFI_SERVICE);
		if ((wMgr != null) && (wMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED)) {
			return true;
		}
		return false;
	}

	/**
	 * 通信中のインディケータを表示します
	 */
	public static void setIndicator(ProgressBar anIndicator) {
		// The old indicator is stopped and hidden before it is replaced, so it cannot keep
		// spinning after the swap.
		if (sIndicator != null) {
			sIndicator.setIndeterminate(false);
			sIndicator.setVisibility(View.INVISIBLE);
		}
		sIndicator = anIndicator;
	}

	/**
	 * 通信中のインディケータを取得します
	 */
	public static ProgressBar getIndicator() {
		return sIndicator;
	}

	/**
	 * インディケータを表示しないように設定します。
	 * @param aNoNeed
	 */
	public static void setNoIndicator(boolean aNoNeed) {
		mNoIndicator = aNoNeed;
	}
	
	/**
	 * URLからIPAddressを分離します。
	 * @param url
	 * @return
	 *			分離したIPAddress
	 */
	public static String splitIPAddrFromUrl(String url) {
		String ipAddress = "";
		try {
			int beginIndex = url.indexOf("://");
			int endIndex = url.indexOf("/", beginIndex + 3);
			if (beginIndex >= 0) {
				if (endIndex < 0) {
					endIndex = url.length();
				}

				ipAddress = url.substring(beginIndex + 3, endIndex);
				int index = ipAddress.indexOf(":");
				if (index > 0) {
					ipAddress = ipAddress.substring(0, index);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ipAddress;
	}

	/**
	 * コマンドを送信します。
	 * @param aCommand
	 *			コマンド
	 * @param timeout
	 *			指定時間（msec）受信しなければタイムアウトします。
	 * @param aDelegate
	 *			受信完了時に呼び出されるデリゲート
	 * @param aNoResponse
	 *			レスポンスを待たずに発行だけする場合は true 
	 * @param sameThread
	 *			同じスレッドで処理する場合は true
	 * @param delay
	 * 			スリープ時間(ms)
	 * @param dummy
	 *			Dummyかどうか
	 * @return
	 *			成否を返します。
	 */
	public synchronized ReturnValue send(final String aCommand, final int timeout,
					IHttpCom aDelegate, boolean aNoResponse, boolean sameThread,
					int delay, boolean dummy) {
		ReturnValue ret;
		
		try {
			// A threaded send on this instance that is still running is refused, instead of having
			// its command and delegate overwritten.
			if ((mThread != null) && mThread.isAlive()) {
				ret = ReturnValue.ALREADYDOING;
			} else {
				mTimeout = timeout;
				mDelegate = aDelegate;
				mCommand = aCommand;
				mNoResponse = aNoResponse;
				mDelay = delay;

				// A null command becomes "", so runMethod can read its length for Content-Length.
				if (mCommand == null) {
					mCommand = "";
				}

				if (sameThread == false) {
					int procNum = 0;
					// procNum 0 marks dummy mode and 1 marks a real request. The same value
					// reaches preMethod, runMethod and endMethod.
					if (dummy == false) {
						procNum = 1;
					}

					mThread = new NotifyThread(this, mParent, procNum);
					mThread.start();
				} else {
					// On the inline path the three steps run in order on the caller's thread with
					// a null thread, so the delegate has already been called when send returns. A
					// true result from runMethod, which requests the release key, is ignored here.
					try {
						int procNum1 = 0;
						if (dummy == false) {
							procNum1 = 1;
						}
						
						if (preMethod(null, procNum1) == false) {
							return ReturnValue.NOSUPPORT;
						}
						runMethod(null, procNum1);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					int procNum = 0;
					if (dummy == false) {
						procNum = 1;
					}
					
					// endMethod still runs when runMethod throws, so the count raised in preMethod
					// is lowered again.
					endMethod(null, procNum);
				}
				// SUCCESS means only that the request was started or run; a network failure
				// reaches the delegate through onCancel.
				ret = ReturnValue.SUCCESS;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			ret = ReturnValue.NOSUPPORTARG;
		}
		
		return ret;
	}

	/**
	 * コマンドのレスポンスを取得します
	 */
	public ArrayList<String> getResponseString() {
		return mResponse;
	}

	@Override
	public boolean runMethod(NotifyThread thread, int procNum) {
		try {
			// The delay applies to both branches, dummy included, and is 50 ms for a queued
			// release key.
			if (mDelay > 0) {
				Thread.sleep(mDelay);
			}

			// ダミー時は送信せずに応答を通知
			if (procNum == 0) {
				Log.d(TAG, "Dummy : " + mAddress + " Command : " + mCommand);
				if (mDelegate != null) {
					mDelegate.onResponse(HttpCom.this);
				}
			} else {
				try {
					Log.d(TAG, "Start : " + mAddress + "/" + mCommand);

					TheaterHttpClient client = new TheaterHttpClient();
					ArrayList<String> heads = new ArrayList<String>();

					heads.add("HOST: *insRefA*");
					heads.add("User-Agent: MEI-LAN-REMOTE-CALL");
					heads.add("Content-Length: " + mCommand.length());

					int result = client.send(new URL(mAddress), "POST", heads, mCommand, !mNoResponse, mTimeout);
					// A non-zero status from the client is turned into an exception, so the inner
					// catch reports it through onCancel.
					if (result != 0) {
						throw new Exception("Socket Error : " + String.valueOf(result));
					}

					mResponse = client.getResponse();
					if (mDelegate != null) {
						mDelegate.onResponse(HttpCom.this);
					}

					Log.d(TAG, "End : " + mAddress + "/" + mCommand);

					// 次回コマンドをRLSにつける
					if (isInList(mExceptRls, mCommand) == false) {
						// RLSコマンドの送信
						if (isInList(mNeedRls, mCommand)) {
							mCommand = mRelease;
							mDelay = 50;
							mDelegate = null;
							mNoResponse = true;
							return true;
						}
					}

				} catch (Exception ex) {
					ex.printStackTrace();
					if (mDelegate != null) {
						mDelegate.onCancel(this);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}
	
	@Override
	public boolean preMethod(NotifyThread thread, int procNum) {
		synchronized (HttpCom.class) {
			// Only a real request that raises the count from zero shows the indicator. The value 1
			// passed here and 0 in endMethod select the show and hide branches of
			// processingOnMainThread.
			if ((sReqCount == 0) && (procNum != 0)) {
				NotifyThread.handlingOnMainThread(this, null, 1, 0, false);
			}
			// Integer is immutable, so this assigns a new object to sReqCount; the lock is the
			// class, which stays the same.
			sReqCount = sReqCount + 1;
		}
		return true;
	}

	@Override
	public void processingOnMainThread(Object target, int procNum) {
		// mNoIndicator blocks only the show branch, so an indicator that is already visible is
		// still hidden.
		if (procNum == 1) {
			if (sIndicator != null) {
				if (mNoIndicator == false) {
					sIndicator.setVisibility(View.VISIBLE);
					sIndicator.setIndeterminate(true);
				}
			}
		} else if (procNum == 0) {
			if (sIndicator != null) {
				sIndicator.setVisibility(View.INVISIBLE);
				sIndicator.setIndeterminate(false);
			}
		}
	}

	@Override
	public void exceptionMethod(NotifyThread thread, int procNum) {
		if (mDelegate != null) {
			mDelegate.onCancel(this);
		}
	}

	@Override
	public void endMethod(NotifyThread thread, int procNum) {
		synchronized(HttpCom.class) {
			sReqCount = sReqCount - 1;
			// Clamping to zero stops an extra endMethod call from driving the count negative,
			// which would hold back the next show.
			if (sReqCount <= 0) {
				sReqCount = 0;
				if (procNum != 0) {
					NotifyThread.handlingOnMainThread(this, null, 0, 0, false);
				}
			}
		}
		// The delegate and parent are dropped after each request, so no further callback can reach
		// them.
		mDelegate = null;
		mParent = null;
	}

	/**
	 * 処理を中断します。
	 */
	public synchronized void abort() {
		// Only a running threaded send is interrupted. Clearing mThread lets the next send start
		// instead of returning ALREADYDOING.
		if ((mThread != null) && mThread.isAlive()) {
			mThread.interrupt();
			mThread = null;
		}
	}

	
	private boolean isInList(String[] aArray, String aCommand) {
		for (int index = 0; index < aArray.length; index++) {
			String comp = aArray[index];
			int compLen = comp.length();
			if (compLen <= 0) {
				continue;
			}
			
			// A lone "*" has length 1 and is compared literally. A longer pattern ending in *
			// matches any command that contains the text before the star anywhere in it.
			if (compLen > 1 && comp.charAt(compLen - 1) == '*') {
				// 最後が*の場合は、前方の部分だけをチェック
				if (aCommand.indexOf(comp.substring(0, compLen - 1)) >= 0) {
					return true;
				}
			} else if (aCommand.equals(comp)) {
				return true;
			}
		}
		
		return false;
	}
}
