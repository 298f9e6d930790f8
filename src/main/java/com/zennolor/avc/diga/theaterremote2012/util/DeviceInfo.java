/*
 * Plain holder for one device's data: public mutable fields with defaults and no methods. Speaker
 * and HDMI start at the NOTHING codes from DefineValues.
 */
package com.zennolor.avc.diga.theaterremote2012.util;

/**
 * デバイス情報を保持するクラス
 */
public class DeviceInfo {
	
	/** ******************** 基本情報 ******************** */
	/** チェック段階 */
	public int mCheckPhase = 0;
	/** デバイス名 */
	public String mDeviceName = "";
	/** IPアドレス */
	public String mIPAddress = "";
	/** デバイスの種類 */
	public int mDeviceKind = -1;
	
	/** ******************** 詳細情報(固有) ******************** */
	/** DEVICECODE (機種型番) */
	public String mCode = "";
	/** 拡張コード */
	public String mExCode = "";
	
	/** デバイスのバージョン */
	public int mVersionCode = 0;
	/** 世代 */
	public String mGeneration = "";
	
	/** 簡略名称 */
	public String mSimpleName = "";
	/** 接続名称 */
	public String mConnectName = "";
	
	
	/** デバイスの担当地域 */
	public String mDestinationOrg = "";	
	/**
	 * Holds a separate string from mDestinationOrg; both start empty.
	 */
	public String mDestination = "";
	
	/** ******************** 詳細情報(機種固有) ******************** */
	/** スピーカー構成 */
	public int mSpeaker = DefineValues.DEVICE_SPEAKER_NOTHING;
	/** HDMI構成 */
	public int  mHdmi = DefineValues.DEVICE_HDMI_NOTHING;
		
	/**
	 * Boxed Booleans, initialised by autoboxing so they are non-null by default. mDemo starts
	 * false and mIPod starts true.
	 */
	public Boolean mDemo = false;
	public Boolean mIPod = true;
}
