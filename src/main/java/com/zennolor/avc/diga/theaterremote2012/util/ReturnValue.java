package com.zennolor.avc.diga.theaterremote2012.util;

/**
 * 戻り値を表す列挙型.
 * <p>列挙型の内容を以下に表します。
 * <ul>
 * <li>ReturnValue.INVALIDARGUMENT - 無効引数</li>
 * <li>ReturnValue.ALREADYDOING - 既にコマンド処理中</li>
 * <li>ReturnValue.NOSUPPORT - 未対応</li>
 * <li>ReturnValue.NOSUPPORTARG - 未対応引数</li>
 * <li>ReturnValue.ERROR - 内部エラー</li>
 * </ul>
 */
public enum ReturnValue{
    /**
     * SUCCESS is the only value not listed in the class description.
     */
    INVALIDARGUMENT,
    ALREADYDOING,
    NOSUPPORT,
    NOSUPPORTARG,
    ERROR,
    SUCCESS;
}
