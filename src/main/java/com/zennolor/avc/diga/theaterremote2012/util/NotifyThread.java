/*
 * Runs a worker thread whose behaviour comes from an INotifyThread callback. start sets the
 * volatile active flag and launches run, which calls preMethod once and then repeats runMethod
 * until it returns false, the flag is cleared or the parent activity is finishing. An exception
 * goes to exceptionMethod, endMethod runs in the finally block, and the callback and parent
 * references are then dropped. end and endNoWait clear the flag from another thread. onPause can
 * also cut the thread short once the parent is finishing. A static helper posts a callback onto
 * the main looper.
 */
package com.zennolor.avc.diga.theaterremote2012.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zennolor.avc.diga.theaterremote2012.ui.IRootActivityNotify;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;

/**
 *<p>別スレッドを生成する為のクラスです。
 *<p>本クラスは、インターフェイスで提供されるコールバックメソッドにて、スレッド処理を実装できることを主な特徴とします。
 *<p>スレッド処理の流れに応じたメソッドが提供され、例外時や終了時等のAPI側での対応を考える必要がないような実装を心がけています。
 *<p>スレッド生成時には以下の例のように、引数にインターフェイスクラスと任意の識別子を指定することで、指定の識別子によるメソッドで開始されるようになっています。<br>
 *{@code <example>
 *new MyNotifyThread(this,DMC_NOTIFY).start();<br>
 *或いは、<br>
 *NotifyThread thread = new MyNotifyThread(this,DMC_NOTIFY);<br>
 *thread.start();<br>
 *</example>}
 *<p>コンストラクタでNotifyインターフェイスクラスと識別子をわたすことで、別スレッドを生成することができます。<br>
 *<p>スレッドの停止に伴い、スレッドの処理を開始/停止する場合の対応が可能です。<br>
 *<p>スレッド起動時の初期化処理は preMethod にて実装してください。<br>
 *<p>スレッド処理は、runMethod にて実装してください。本メソッドは、true が戻る限りループします。API側で他のスレッド処理の完了を待つ等の実装の場合、見かけ上のスレッド処理が停止していても処理を停止せず継続処理する実装とすると、スリープ処理等のループ処理とする必要があります。
 *<p>スレッドの終了時、endMethod が呼び出されます。
 *<p>スレッド処理でのExceptionは、原則としてスレッド終了になります。
 *<p>スレッドの停止は、本クラスのendメソッド、endNoWaitメソッドを提供しています。runMethodの処理が別スレッドの完了待ち等の処理となる場合、これを待ち合わせせずすぐにスレッド終了とする endNoWait メソッド、/ スレッドの完了（endMethod 終了時）を待ち合わせる end メソッドがあります。
 */
public class NotifyThread extends Thread implements IRootActivityNotify{
	/**
	 * Written by start, end and endNoWait on other threads and read by the worker before each
	 * runMethod, hence volatile.
	 */
	private volatile boolean mActive 		= false;
	private INotifyThread  mNotify 		= null;
	private int 		   mProcId 		= 0;
	private RootActivity      mParent		= null;
	/**
	 * Default true; onPause acts on the thread only while this is set.
	 */
	private boolean        mForceStop   = true;
	private Object          mUserData       = null;
	
	/**
	 * 別スレッド起動用のクラス.
	 * <p>本クラスは、起動用Activityとスレッド処理部分のメソッド実装を行うコールバッククラスとの、２つのオブジェクトを利用して作成します。<br>
	 * @param notify スレッド処理を行うコールバッククラスのオブジェクト
	 * @param parent 起動用のActivityクラス
	 * @param id スレッドの識別用ID
	 */
	public NotifyThread(INotifyThread notify,RootActivity parent,int id) {
		super();
		mNotify = notify;
		mParent = parent;
		mProcId = id;
		if (mParent != null) {
			mParent.setInterface(this);
		}
	}
	protected NotifyThread(Runnable runnable) {
		super(runnable);
	}
	protected NotifyThread(Runnable runnable, String name) {
		super(runnable, name);
	}
	protected NotifyThread(String name) {
		super(name);
	}
	protected NotifyThread(ThreadGroup group, Runnable runnable) {
		super(group, runnable);
	}
	protected NotifyThread(ThreadGroup group, Runnable runnable, String name) {
		super(group, runnable, name);
	}
	protected NotifyThread(ThreadGroup group, Runnable runnable, String name,
			long stackSize) {
		super(group, runnable, name, stackSize);
	}
	protected NotifyThread(ThreadGroup group, String name) {
		super(group, name);
	}
	/**
	 * スレッドを開始します
	 */
	@Override
	public synchronized void start() {
		// A start call while the thread is running is ignored. mActive is set before super.start
		// so the worker sees true on its first loop check. After the thread has ended, super.start
		// throws IllegalThreadStateException, since a Thread cannot be restarted.
		if (!this.isAlive()) {
			mActive = true;
			super.start();
		}
	}
	/**
	 * ActivityのonPause処理にて停止処理を行うかを設定します
	 * <p>デフォルトはtrueです。
	 * @param stop 停止処理を行う場合は、trueを設定し、行わない場合は、falseを設定します
	 */
	public void setForceStop(boolean stop){
		mForceStop = stop;
	}
	/**
	 * スレッドの停止処理を行います.ブロックします。
	 */
	public void end() {
	    if (this.isAlive()) {
	        mActive = false;
	        // From the worker itself only the flag is cleared, since joining its own thread would
	        // just sit out both timeouts.
	        if (Thread.currentThread().getId() != this.getId()) {
	            try {
	            	// Waits up to 1000 ms, then interrupts to break a sleep or blocking wait and
	            	// waits 500 ms more; end returns even if the thread is still alive.
	            	join(1000);
					if (this.isAlive()) {
						interrupt();
						join(500);
					}
	            } catch (InterruptedException e) {
					e.printStackTrace();
				}
	        }
	    }
	}
	
	/**
	 * スレッドを停止処理
	 * <p>スレッドに停止を指示して割り込みをかけ、終了を待ち合わせずに戻ります。
	 */
	public void endNoWait() {
	    if (this.isAlive()) {
	        mActive = false;
            // A runMethod that sleeps inside its own try, as SearchDeviceOnUPnP does, swallows
            // this interrupt; the loop then stops on the cleared flag.
            interrupt();
	    }
	}
	/**
	 * スレッドの処理を実装します（本メソッドを直接呼ばないでください）
	 */
	@Override
	public void run() {
	    try {
            if (mNotify == null || mNotify.preMethod(this,mProcId)) {
            	do {
    	            // Checked before each pass, so a cleared flag or a finishing parent takes
    	            // effect only after the current runMethod returns.
    	            if (!mActive || mNotify == null ||
    	            		(mParent !=null && mParent.isFinishing()) ||
    	            		!mNotify.runMethod(this,mProcId)) {
    	                break;
    	            }
                } while (true);
            }
	    } catch (Exception e) {
            e.printStackTrace();
            if (mNotify != null) {
                mNotify.exceptionMethod(this,mProcId);
            }
	    } finally {
	        if (mNotify != null) {
	            mNotify.endMethod(this,mProcId);
	        }
	        // Cleared after endMethod, so getParent returns null once the worker has finished.
	        mNotify = null;
	        mParent = null;
	    }
	}
	/**
	 * Activityのライフサイクルメソッドの onPause が呼ばれたときにスレッド停止を行います
	 */
	@Override
	public void onPause() {
		// Acts only when forced stopping is enabled and the parent is finishing, not on an
		// ordinary pause.
		// The worker clears mParent when it ends, so it is read once.
		RootActivity parent = mParent;
		if (this.isAlive() && mForceStop) {
			if (parent != null) {
				if (parent.isFinishing()) {
					if (Thread.currentThread().getId() != this.getId()) {
			            try {
		                	interrupt();
		                	join(500);
	    					if (this.isAlive()) {
	    						stop();
	    					}
			            } catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

    //	メインスレッドでの処理
    public static Handler handlingOnMainThread(final INotifyThread notify,final Object objTemp,final int whatTemp, long delay,boolean isSync){
		// Each call makes a fresh Handler, so hasMessages below sees only this call's message. The
		// message carries only whatTemp, and objTemp reaches the callback through the closure.
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (notify != null) {
					notify.processingOnMainThread(objTemp,whatTemp);
				}
			}
		};
		if (delay == 0) {
			h.sendEmptyMessage(whatTemp);
		} else {
			h.sendEmptyMessageDelayed(whatTemp, delay);
		}
		// Polls every 100 ms until the message leaves the queue, which happens when delivery
		// starts, not when processingOnMainThread finishes. Called with isSync true on the main
		// thread, this loop would keep the looper from ever delivering the message.
		if (isSync) {
			while (h.hasMessages(whatTemp)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		} else {
			return h;
		}
	}

	/**
	 * True only between a stop request and the worker's exit; false before start and after the
	 * thread ends.
	 */
	public boolean isEnding(){
		return (!mActive && this.isAlive());
	}

	public RootActivity getParent(){
		return mParent;
	}
	public void setUserData(Object object){
		mUserData = object;
	}
	public Object getUserData(){
		return mUserData;
	}
}
