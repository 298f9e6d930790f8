/*
 * Holds only public static final values shared across the app: integer codes for states, kinds and
 * array indexes, URL format strings for the device CGI endpoints, prefixes and separators for
 * serialised strings, timeouts in milliseconds and bit masks. Nothing is created or changed at run
 * time, and the class has no methods.
 */
package com.zennolor.avc.diga.theaterremote2012.util;

/**
 * 定数などを定義したクラスです。
 */
public class DefineValues {
	/** BackPress処理用定数 */
	public static final int BACKPRESSED_NOTHING = 0;
	/**
	 * The BACKPRESSED codes run 0, 1, 2 in the order listed.
	 */
	public static final int BACKPRESSED_OK = 1;
	public static final int BACKPRESSED_RELOAD = 2;	
	
	/** 再生中の種類 */	
	public static final int PLAYNOW_MAIN = 0;
	public static final int PLAYNOW_MENU = 1;
	public static final int PLAYNOW_TRAILER = 2;

	/** コマンド関連のPrefix(CGI用) */
	public static final String CGIURL_SENDCOMMAND_CTRL = "http://%s/WAN/%s/%s_ctrl.cgi";
	public static final String CGIURL_SENDCOMMAND_VOLUME = "http://%s/WAN/%s/%s_volume_ctrl.cgi";
	public static final String CGIURL_SENDCOMMAND_PLAY = "http://%s/WAN/%s/%s_play_tmcode.cgi";
	public static final String CGIURL_SENDCOMMAND_SOUND = "http://%s/WAN/%s/%s_chg_theater_sound.cgi";
	public static final String CGIURL_SENDCOMMAND_STRING = "http://%s/WAN/%s/%s_string_send.cgi";
	/**
	 * Equals the length of every kind prefix below, for example "CTR:" has four characters, so
	 * substring(CGIURL_KIND_NUMBER) strips any one of them.
	 */
	public static final int CGIURL_KIND_NUMBER = 4;
	public static final String CGIURL_KIND_CTRL = "CTR:";
	public static final String CGIURL_KIND_CTRL_RESPONSE = "CRE:";
	public static final String CGIURL_KIND_VOLUME = "VLM:";
	public static final String CGIURL_KIND_PLAY = "PLY:";
	public static final String CGIURL_KIND_SOUND = "SND:";
	public static final String CGIURL_KIND_STRING = "STR:";
	
	/** シェイク判定の遅延時間 */
	public static final int ACTION_SHAKE_DELAY = 500;
	
	/** Actionの種類 */
	public static final int ACTION_GO = 1;		// 開始
	public static final int ACTION_STOP = 2;	// 終了
	
	/** Itemsの種類 */
	public static final int ISACTION_SHAKE = 1;
	public static final int ISACTION_TIMER = 2;
	
	/** LVの背景色 */
	public static final int EDITLIST_ITEM_BGCOLOR = 0xFFFFFFFF;
	
	/** 仕向け先を返すキー */
	public static final String SELECTED_DEST_KEY = "DEST_RETURN_KEY";
	
	/** 現在データのインデックス */
	public static final int CURDATA_DEVICE = 0;
	/**
	 * The CURDATA indexes are consecutive from 0 to 4, so an array indexed by them needs five
	 * slots.
	 */
	public static final int CURDATA_MORE_REMOCON = 1;
	public static final int CURDATA_SEL_TAB = 2;
	public static final int CURDATA_SEL_RETRO = 3;
	public static final int CURDATA_SEL_ALMIGHTYKIND = 4;
	
	/** 保存データの種類 */
	public static final int SAVEDATA_AUTOCONNECT = 0;
	public static final int SAVEDATA_DESTINATION = 1;
	public static final int SAVEDATA_SHAKE_ENABLE = 2;
	public static final int SAVEDATA_SHAKE_INFO = 3;
	public static final int SAVEDATA_TIMER_ENABLE = 4;
	public static final int SAVEDATA_TIMER_INFO = 5;
	public static final int SAVEDATA_SELECTED_IP = 6;
	/**
	 * SAVEDATA_PREMEDIA stands apart at 100, clear of the consecutive 0 to 6 codes above it.
	 */
	public static final int SAVEDATA_PREMEDIA = 100;
	
	public static final int STRINGSTATUS_NOTHING = 0;
	public static final int STRINGSTATUS_MULTIPLE = 2;
	public static final int STRINGSTATUS_SINGLE = 3;
	
	/** ******************** 画面寸法 ******************** */
	/** タブUIのサイズ数 */
	public static final int TAB_MAX_SIZE = 5;
	
	/** Tabletの画面codeは3 */
	public static final int TABLET_SCREEN_CODE= 3;
	
	/** イベント処理結果 */
	public static final int RESULT_CODE_CANCEL = 0;
	public static final int RESULT_CODE_SUCCESS = 1;
	/**
	 * The error code is negative, which keeps it distinct from cancel (0) and success (1).
	 */
	public static final int RESULT_CODE_ERROR = -1;
	
	/** 再生状態 */
	public static final int PLAYSTATUS_STOP = 0; 
	/**
	 * The play states run consecutively from 0 to 7.
	 */
	public static final int PLAYSTATUS_PLAY = 1;
	public static final int PLAYSTATUS_PAUSE = 2;
	public static final int PLAYSTATUS_PLAYFORTALK = 3;
	public static final int PLAYSTATUS_CUE = 4;
	public static final int PLAYSTATUS_REV = 5;
	public static final int PLAYSTATUS_SLOWPLAY = 6;
	public static final int PLAYSTATUS_SLOWBACK = 7;	
	
	/** NoSelectedItem */
	public static final int SELECTEDITEM_NOTHING = 0;
	public static final int SELECTEDITEM_RELOAD = 1;
	
	// DeviceInfo列挙
	/** Version */
	public static final String DEVICE_GENERATION = "12SP";
	public static final String DEVICE_GENERATION13 = "13SP";
	
	/**
	 * Kept as a String so the leading zeros of the four-digit code survive; an int would drop
	 * them.
	 */
	public static final String DEVICE_ID_EXCODE = "0040";	// Device ID指定
	public static final String DESTINATION_DEFAULT = "dest_na";
	
	/** デバイスの種類 (UPNP) */
	public static final int DEVICE_KIND_BBR = 0;
	public static final int DEVICE_KIND_UART = 1;
	public static final int DEVICE_KIND_CAMERA = 2;

	/** UPnPのヘッダー名称 */
	public static final String UPNP_DEVICE_FIRST_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:";
	
	/** デバイスのCGIで取得するバージョン */
	public static final int DEVICE_FOR_VERSION = 1;
	
	/** マックス表示デバイス数 */
	public static final int MAX_SUPPOERT_DEVICE = 20;
		
	/** dummy用IP */
	public static final String DUMMY_IP1 = "0.0.0.0";
	
	/** タブ情報の区切り・識別子 */
	public static final String TABINDEX_ITEMSPLIT = "!";
	/**
	 * Each field tag is one letter followed by a colon, so every tag is two characters long.
	 */
	public static final String TABINDEX_DEST = "D:"; 
	public static final String TABINDEX_DESTINATION = "L:"; 
	public static final String TABINDEX_TITLE = "T:";
	public static final String TABINDEX_COMMAND = "C:";
	public static final String TABINDEX_VIEW = "V:";
	public static final String TABINDEX_MSEC = "M:";
	public static final String TABINDEX_INFOS = "A:";
	public static final String TABINDEX_ICON = "I:";	
	/**
	 * The two separators are "!" and ",", neither of which is a regex metacharacter, so
	 * String.split on them splits literally.
	 */
	public static final String TABINDEX_SPLIT = ",";

	/**
	 * The model and capability queries send an empty body, and their URLs take only the host
	 * through a single %s.
	 */
	public static final String CGIBODY_GETMODEL = "";
	public static final String CGIURL_GETMODEL = "http://%s/WAN/getdevicemodel.cgi";
	public static final String CGIBODY_GETFACULTY = "";
	public static final String CGIURL_GETFACULTY = "http://%s/WAN/getallowedvalue_player.cgi";
	
	/**
	 * Same comma as TABINDEX_SPLIT, but kept as a separate constant for CGI results.
	 */
	public static final String CGIRESULT_SPLIT = ",";
	
	/** OFF/ONの文字 */
	public static final String STR_OFF = "0";
	/**
	 * OFF and ON are the strings "0" and "1", not booleans.
	 */
	public static final String STR_ON = "1";
	
	/** デモ用HDMI入力先 */
	public static final int DEMO_HDMI = 2;
	/** デモ用Speaker接続 */
	public static final int DEMO_SPEAKER = 6;
	/** デモ対象地域 */
	public static final String DEMO_DESTINAION = "EB";
	
	/** デバイスチェック */
	public static final Boolean DEVICE_CHECK = true;
	
	/** 地域の設定 */
	public static final String DESTINATION_DEVICE_JPN = "S";
	public static final String DESTINATION_DEVICE_NAM = "P";
	public static final String DESTINATION_DEVICE_LAM = "PU";
	public static final String DESTINATION_DEVICE_CND = "PC";
	public static final String DESTINATION_DEVICE_EEU = "EP";
	public static final String DESTINATION_DEVICE_CIS = "EE";
	public static final String DESTINATION_DEVICE_EEG = "EG";
	public static final String DESTINATION_DEVICE_DTV = "PX";
	public static final String DESTINATION_DEVICE_GRM = "DE";
	public static final String DESTINATION_DEVICE_SAM = "PH";
	public static final String DESTINATION_DEVICE_SAG = "GA";
	public static final String DESTINATION_DEVICE_UK1 = "GB";
	/**
	 * UK2 has the same value, "EB", as DEMO_DESTINAION.
	 */
	public static final String DESTINATION_DEVICE_UK2 = "EB";
	public static final String DESTINATION_DEVICE_BRG = "LB";
	public static final String DESTINATION_DEVICE_OCA = "GN";
	public static final String DESTINATION_DEVICE_CHN = "GK";
	public static final String DESTINATION_DEVICE_TAG = "GS";
	public static final String DESTINATION_DEVICE_TWN = "GT";
	
	/** スピーカー構成 */
	public static final int DEVICE_SPEAKER_NOTHING = 0;
	/**
	 * Speaker codes are not consecutive: 0, then 3, 6, 7 and 8. DEMO_SPEAKER (6) equals
	 * DEVICE_SPEAKER_51, and DEMO_HDMI (2) equals DEVICE_HDMI_2.
	 */
	public static final int DEVICE_SPEAKER_21 = 3;
	public static final int DEVICE_SPEAKER_51 = 6;
	public static final int DEVICE_SPEAKER_61 = 7;
	public static final int DEVICE_SPEAKER_71 = 8;
	
	/** HDMI構成 */
	public static final int DEVICE_HDMI_NOTHING = 0;
	public static final int DEVICE_HDMI_1 = 1;
	public static final int DEVICE_HDMI_2 = 2;
	
	
	/** TimeoutのMSEC */
	public static final int SEARCH_TIMEOUT = 70000;
	/**
	 * 70000 ms is 70 s for a search and 10000 ms is 10 s per command. CheckPlayMode passes the
	 * command timeout to HttpCom.send.
	 */
	public static final int COMMAND_TIMEOUT = 10000;
	/** slopの値の設定  */
	public static final int SLOP_MAX = 30;
	public static final int SLOP_MAXVALUE = 10;	
	/**
	 * SLOP_BASE is a float, so any expression combining it with the int SLOP values is computed in
	 * floating point.
	 */
	public static final float SLOP_BASE = 15.0f;
	
	/** 再生制限のマスク */
	public static final long PLAY_MASK_UNTIMESEARCH = 1152921504606846976L;
	/**
	 * Each mask is a single power of two (2^59, 2^60, 2^61), so each takes a separate bit of a
	 * long and they can be combined with | and tested with &. The L suffix is required because
	 * these literals exceed the int range.
	 */
	public static final long PLAY_MASK_UNSKIPNEXT = 576460752303423488L;
	public static final long PLAY_MASK_UNCHAPTERSEARCH = 2305843009213693952L;
}
