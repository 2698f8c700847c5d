/*
 * Holds a cancellation flag that one thread sets and other threads poll; volatile makes the set
 * visible to them.
 */
package com.obnonor.mydlinkaccess.util;

public class AsyncRequest {
    private volatile boolean mCancel = false;
	
	public void cancel() {
	    mCancel = true;
	}
	
	public boolean isCanceled() {
        return mCancel;
    }
}
