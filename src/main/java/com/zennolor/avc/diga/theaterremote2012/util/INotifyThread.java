/*
 * Callback contract that NotifyThread drives: preMethod gates the loop, runMethod repeats while it
 * returns true, exceptionMethod follows a thrown exception, and endMethod runs last in every case.
 */
package com.zennolor.avc.diga.theaterremote2012.util;

/**
 *<p>スレッド処理の実行メソッドを規定するインターフェース
 *<p>インターフェースを利用してスレッド処理を実装する場合、本インターフェースを利用します。
 *<p>スレッド処理をメソッド単位で実装でき、スレッド生成は、NotifyThreadクラスのみで可能です。
 *@see NotifyThread
 */
public interface INotifyThread {
    
    public boolean preMethod(NotifyThread sender,int procId);
    public boolean runMethod(NotifyThread sender,int procId);
    public void endMethod(NotifyThread sender,int procId);
    public void exceptionMethod(NotifyThread sender,int procId);
    public void processingOnMainThread(Object obj,int what);
}
