/*
 * Builds device CGI URLs and sends commands through HttpCom, reads flags from the current
 * DeviceInfo held by CentralManager, registers and removes accelerometer listeners, and compares
 * dates at whole-minute precision. A command resource string flows sendCommand →
 * sendCommandWithArgs → createCommandObject → getCgiUrlForCommand, where its prefix picks the CGI
 * path and whether a reply is expected; the remaining text is then formatted with arguments and
 * sent. Several methods change what they are given: getCgiUrlForCommand rewrites the
 * CommandParameter, and both date checks clear the seconds of the Dates passed in.
 */
package com.zennolor.avc.diga.theaterremote2012.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zennolor.avc.diga.theaterremote2012.core.CentralManager;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;

import java.util.Date;
import java.util.List;

/**
 * 共通関数ファイル
 * 
 */
public class Utility {
	
	/**
	 * モデルファイル取得のためのURL作成
	 * @param ip IPアドレス
	 * @return		URL
	 */
	public static String getCgiUrlForModel(String ip) {
		return String.format("http://%s/WAN/getdevicemodel.cgi", ip);
	}
	
	/**
	 * TVサウンドモード設定可能一覧の取得のためのURL作成
	 * @param ip IPアドレス
	 * @return		URL
	 */
	public static String getCgiUrlForFaculty(String ip) {
		return String.format("http://%s/WAN/getallowedvalue_player.cgi", ip);
	}

	/**
	 * コマンドごとのURL作成
	 * @param inOutParam コマンドに関するパラメタ 冒頭4バイトでコマンドの種類を指定
	 * @return		URL
	 */
	public static String getCgiUrlForCommand(CommandParameter inOutParam) {
		// Stays null when inOutParam is null, the command is shorter than the prefix, or the
		// prefix is not one of the six known ones.
		String ret = null;
		DeviceInfo di = (DeviceInfo) CentralManager.getInstance().getCurrentObject(DefineValues.CURDATA_DEVICE);
		if (inOutParam != null) {
			if ((inOutParam.mCommand != null) && (inOutParam.mCommand.length() >= DefineValues.CGIURL_KIND_NUMBER)) {
				String preFix = inOutParam.mCommand.substring(0, DefineValues.CGIURL_KIND_NUMBER);
				// The prefix is stripped from the caller's object in place, so call this once per
				// parameter; each call removes another prefix-length of text.
				inOutParam.mCommand = inOutParam.mCommand.substring(DefineValues.CGIURL_KIND_NUMBER);
				// CTR, PLY, SND and VLM set mNoResponse to true (no reply awaited), while CRE and
				// STR set it to false; an unknown prefix leaves the flag as it was.
				if (preFix.equals("CTR:")) {
					ret = "http://%s/WAN/%s/%s_ctrl.cgi";
					inOutParam.mNoResponse = true;
				} else if (preFix.equals("CRE:")) {
					ret = "http://%s/WAN/%s/%s_ctrl.cgi";
					inOutParam.mNoResponse = false;
				} else if (preFix.equals("STR:")) {
					ret = "http://%s/WAN/%s/%s_string_send.cgi";
					inOutParam.mNoResponse = false;
				} else if (preFix.equals("PLY:")) {
					ret = "http://%s/WAN/%s/%s_play_tmcode.cgi";
					inOutParam.mNoResponse = true;
				} else if (preFix.equals("SND:")) {
					ret = "http://%s/WAN/%s/%s_chg_theater_sound.cgi";
					inOutParam.mNoResponse = true;
				} else if (preFix.equals("VLM:")) {
					ret = "http://%s/WAN/%s/%s_volume_ctrl.cgi";
					inOutParam.mNoResponse = true;
				}
				// Example: "CTR:xyz" with mSimpleName "abc" yields the path WAN/abc/abc_ctrl.cgi
				// on mIPAddress and leaves mCommand as "xyz"; without device info the template is
				// returned with its %s placeholders unfilled.
				if ((ret != null) && (di != null) && (di.mIPAddress != null) && (di.mSimpleName != null)) {
					ret = String.format(ret, di.mIPAddress, di.mSimpleName, di.mSimpleName);
				}
			}
		}
		return ret;
	}
	
	/**
	 * コマンドの送受信
	 * @param parent 親となる画面
	 * @param resId コマンドのリソースID
	 * @param notify 受信結果通知用のコールバック
	 * @return 処理結果ステータス
	 */
	public static ReturnValue sendCommand(RootActivity parent, int resId, IHttpCom notify) {
		// The Object[] becomes args itself, so args[0] is null, the cast in sendCommandWithArgs
		// yields a null array, and the command is formatted with no arguments.
		return sendCommandWithArgs(parent, resId, notify, new Object[] {null});
	}
	
	/**
	 * ダミーデータ利用の設定状況を返す
	 * @return ダミーデータ利用あり：true;利用なし：false
	 */
	public static boolean isDummy() {
		// With no current device, demo mode is assumed.
		boolean ret = true;
		DeviceInfo di = (DeviceInfo) CentralManager.getInstance().getCurrentObject(DefineValues.CURDATA_DEVICE);
		if (di != null) {
			ret = di.mDemo;
		}
		return ret;
	}
	
	/**
	 * IPOD対応機の判定
	 * @return IPOD対応機：true；非対応機：false
	 */
	public static boolean isIPOD() {
		// With no current device, iPod support is assumed.
		boolean ret = true;
		DeviceInfo di = (DeviceInfo) CentralManager.getInstance().getCurrentObject(DefineValues.CURDATA_DEVICE);
		if (di != null) {
			ret = di.mIPod;
		}
		return ret;
	}
	
	/**
	 * アプリ強制終了要求
	 */
	public static void forceExit(RootActivity activity) {
		if (activity != null) {
			ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
			if (am != null) {
				// restartPackage only kills background processes now, so the app's own process is
				// ended instead.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}
	
	/**
	 * 加速度センサーが搭載されているか
	 * @return true:搭載されている; false:搭載されていない
	 */
	public static boolean isOrientationSensor(Activity activity) {
		boolean ret = false;
		if (activity != null) {
			SensorManager sm = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
			if (sm != null) {
				// True as soon as the device reports at least one accelerometer.
				List<Sensor> sensor = sm.getSensorList(Sensor.TYPE_ACCELEROMETER);
				if ((sensor != null) && (sensor.size() > 0)) {
					ret = true;
				}
			}
		}
		return ret;
	}
	
	/**
	 * 加速度センサーセット
	 * @param activity
	 * @param listener
	 * @return
	 */
	public static boolean setOrientationSensor(Activity activity, SensorEventListener listener) {
		if ((activity != null) && (listener != null)) {
			SensorManager sm = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
			if (sm != null) {
				List<Sensor> sensor = sm.getSensorList(Sensor.TYPE_ACCELEROMETER);
				if ((sensor != null) && (sensor.size() > 0)) {
					// Only the first accelerometer is registered, at UI rate;
					// removeOrientationSensor must later get the same listener to stop delivery.
					sm.registerListener(listener, sensor.get(0), SensorManager.SENSOR_DELAY_UI);
				}
			}
		}
		// The result is false whether or not registration happened.
		return false;
	}
	
	/**
	 * センサー解除
	 * @param activity
	 * @param listener
	 */
	public static void removeOrientationSensor(Activity activity, SensorEventListener listener) {
		if ((activity != null) && (listener != null)) {
			SensorManager sm = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
			if (sm != null) {
				// Unregisters the listener from every sensor it was registered for.
				sm.unregisterListener(listener);
			}
		}
	}
	
	/**
	 * 長押し時の各搭載情報個数取得
	 * @param context コンテキスト;
	 * @param offset 搭載情報のID
	 * @return 個数
	 */
	public static int getInforsCount(Context context, int offset) {
		int ret = 0;
		
		CentralManager cm = CentralManager.getInstance();
		String save = cm.getSaveData(context, offset, null);
		if (save != null) {
			// The -1 limit keeps trailing empty entries: "a!b!" gives 3, "a" gives 1, and ""
			// splits to one empty entry and so gives 0.
			String[] infor = save.split("!", -1);
			if ((infor.length > 0) && (infor[0].length() > 0)) {
				ret = infor.length;
			}
		}

		return ret;
		
	}
	
	/**
	 * 条件判定関数：引数で指定した日時(分単位)が現在時間より未来である
	 * @param src 設定された日時
	 * @return true:条件を満たしている;false:条件を満たしていない
	 */
	public static boolean isDatetimeInCurrentAndJust(Date src) {
		boolean ret = false;
		if (src != null) {
			Date current = new Date();
			// Both dates are compared at whole minutes.
			current.setSeconds(0);
			// src is changed in place. Example: now 10:05:40 and src 10:06:00 gives true; src
			// 10:05:59 is in the same minute and gives false.
			src.setSeconds(0);
			if (current.getTime() / 60000 < src.getTime() / 60000) {
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * 日時が同じかどうかの判断
	 * @param src 検査対象日時1
	 * @param dest 検査対象日時2
	 * @return		true:同じ;false:異なる
	 */
	public static boolean sameDateAndJust(Date src, Date dest) {
		boolean ret = false;
		if ((src != null) && (dest != null)) {
			// Both caller Dates are changed in place, and the two are compared at whole minutes.
			src.setSeconds(0);
			dest.setSeconds(0);
			if (src.getTime() / 60000 == dest.getTime() / 60000) {
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * @param parent 親画面
	 * @param inOutParam コマンドの種類と内容を格納した構造体
	 * @return 生成したコマンドクラスのインスタンス
	 */
	public static HttpCom createCommandObject(RootActivity parent, CommandParameter inOutParam) {
		HttpCom ret = null;
		if (parent != null) {
			// getCgiUrlForCommand runs here, so inOutParam is stripped of its prefix and has
			// mNoResponse set by the time this returns.
			ret = new HttpCom(getCgiUrlForCommand(inOutParam), parent);
		}
		return ret;
	}
	
	/**
	 * 再生モード判定スレッドを起動する
	 * @param activity RootActivity を継承しているクラスのインスタンス
	 */
	public static void specialPlayCommand(RootActivity activity) {
		new CheckPlayMode().start(activity);
	}
	
	/**
	 * @param parent 親となる画面
	 * @param resId コマンドのリソースID
	 * @param notify 受信結果通知用のコールバック
	 * @param args コマンドに埋め込む値の引数リスト
	 * @return 処理の実行結果
	 */
	public static ReturnValue sendCommandWithArgs(RootActivity parent, int resId, IHttpCom notify, Object... args) {
		ReturnValue ret = ReturnValue.INVALIDARGUMENT;
		if (parent != null) {
			CommandParameter param = new CommandParameter();
			param.mCommand = parent.getResources().getString(resId);
			// The URL is built before formatting, so the prefix is read from the raw resource
			// string and the arguments fill only the command body.
			HttpCom com = Utility.createCommandObject(parent, param);
			if (args != null) {
				try {
					// If args[0] is itself an Object[], its elements are the format arguments;
					// otherwise the cast fails and args is used as given, e.g. a single int 5
					// formats as format(cmd, 5).
					Object[] array = (Object[])args[0];
					param.mCommand = String.format(param.mCommand, array);
				} catch (Exception e) {
					param.mCommand = String.format(param.mCommand, args);
				}
			}
			if (param.mCommand != null) {
				// The reply mode comes from the prefix chosen in getCgiUrlForCommand, and
				// isDummy() is re-read for each send.
				ret = com.send(param.mCommand, DefineValues.COMMAND_TIMEOUT, notify, param.mNoResponse, false, 0, isDummy());
			}
		}
		return ret;
	}
	
	/**
	 * 横向き・縦向きを取得する
	 * @param activity 画面
	 */
	public static int getOrientation(Activity activity) {
		// Returns one of the Configuration.ORIENTATION_* constants for the activity's current
		// configuration.
		return activity.getResources().getConfiguration().orientation;
	}
	
	/**
	 * Maps a destination code to a resource-name string; destination must be non-null because
	 * equals is called on it, and any unlisted code gives null.
	 */
	public static String changeFromDestinationToResName(String destination) {
		String ret = null;
		if (destination.equals("P") || destination.equals("PC") || destination.equals("S") || destination.equals("PX") ||
				destination.equals("PH") || destination.equals("PU") || destination.equals("LB")) {
			ret = "dest_na";
		} else if (destination.equals("GB") || destination.equals("EB")) {
			ret = "dest_uk";
		} else if (destination.equals("DE") || destination.equals("EP") || destination.equals("EE") ||
					destination.equals("GN") || destination.equals("GS") || destination.equals("GA") ||
					destination.equals("GT") || destination.equals("EG")) {
			ret = "dest_eu";
		} else if (destination.equals("GK")) {
			ret = "dest_ch";
		}
		return ret;
	}

}
