package com.zennolor.avc.diga.theaterremote2012.util;

/**
 * コマンドパラメータ用のクラスです。	
 */
public class CommandParameter {
	/** コマンド */
	public String mCommand;
	/** 返信待ちをするかどうか */
	public boolean mNoResponse;
	
	/** コンストラクタ */
	public CommandParameter(){
	}
	/**
	 * コンストラクタ
	 * @param command
	 * コマンド
	 */
	public CommandParameter(String command){
		// mNoResponse keeps its default false, so a reply is awaited unless the caller sets it.
		mCommand = command;
	}
	
}
