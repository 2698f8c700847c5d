/*
 * Runs a subclass's runOnUiThread on the main thread. run executes it inline when called on that
 * thread and otherwise posts it to the main handler. setContext must be called first, because both
 * run and post use the handler it creates.
 */
package com.obnonor.mydlinkaccess.util;

import android.content.Context;
import android.os.Handler;

public abstract class UiRunnable implements Runnable {
	
	private Object cond = new Object();
	
	private static Thread mUIThread;
	private static Handler mMainHandler;
	
	public static void setContext(Context context) {
		
		mMainHandler = new Handler(context.getMainLooper());
		mMainHandler.post(new Runnable() {	
			@Override
			public void run() {
				// The main thread is known only after this posted task has run, so until then run
				// always posts, even when it is called on the main thread.
				mUIThread = Thread.currentThread();
			}
		});
	}
	
	@Override
	public void run() {
		
		if (Thread.currentThread() == mUIThread) {
			runOnUiThread();
		} else {
			mMainHandler.post(new Runnable() {	
				@Override
				public void run() {
					runOnUiThread();
				}
			});
		}
	}
	
	public void post() {
		// Unlike run, this always queues, so the body runs on a later pass of the main looper.
		mMainHandler.post(this);
	}
	
	public abstract void runOnUiThread(); 
}
