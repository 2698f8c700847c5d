/*
 * Downloads a remote file from the NAS to a local path by POSTing cmd "7", the encoded remote path
 * and credentials to nas_sharing.cgi through a tunnel that NasDevice supplies. Call setDevice,
 * then send, which starts a worker thread and creates the Future object whose monitor every thread
 * uses for wait and notify. getResponse(Callback) reports progress and the final result on the
 * main looper, and getResponse() returns the current result without blocking. The volatile fields
 * carry cancel, retry, result, progress and size between the caller, the worker and the reporter
 * threads. getGetUrl builds an equivalent GET URL without downloading.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import co.mitera.mydlinkaccess.MyApplication;

import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.Utils;
import com.obnonor.mydlinkaccess.util.Base64;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Download {
    private HashMap<String, String> mParams = new HashMap<String, String>();
    private NasDevice mDevice;
    private String mLocalPath;
    /**
     * Set by cancel(). The worker checks it before each attempt and after each chunk it reads.
     */
    private volatile boolean mCancel = false;
    /**
     * While true, the worker repeats the download after a failed attempt as long as the device
     * stays online. It is cleared on success, on a non-200 status and when the worker finishes.
     */
    private volatile boolean mRetry = false;

    /**
     * Its monitor is the lock shared by the worker, the blocking get calls and the getResponse
     * reporter thread. Progress and completion are both signalled with notifyAll on it.
     */
    Future<Boolean> mFutureResponse = null;
    /**
     * Null means there is no result yet. It is reset to null at the start of every attempt, so
     * getResponse keeps waiting through retries.
     */
    private volatile Boolean mResponse = null;
    /**
     * Counts the bytes written during the current attempt and is reset to 0 when an attempt
     * begins.
     */
    private volatile int mProgress = 0;
    /**
     * The expected size, or -1 when it is unknown. It is replaced by the Content-Length header
     * whenever the server sends one.
     */
    private volatile long mFileSize;

    public interface Callback {
        void onProgress(int progress, long fileSize);
        void onResponse(boolean b);
    }

    /**
     * Passing -1 as filesize means the length is unknown, so reading continues until the end of
     * the stream unless the server reports a length.
     */
    public Download(String remotePath, String localPath, long filesize) {
        Base64 b64 = new Base64();
        mParams.put("cmd", "7");
        mParams.put("path", b64.encode(remotePath));
        mLocalPath = localPath;
        mFileSize = filesize;
    }

    public Download setDevice(NasDevice device) {
        mDevice = device;
        return this;
    }

    public void setRetry(boolean retry) {this.mRetry = retry;}

    private String getUrl(String host, int port) {
        return mDevice.getProtocol() + "://" + host + ":" + port + "/cgi-bin/nas_sharing.cgi";
    }

    /**
     * Blocks the caller until the tunnel callback, started on a new thread, fills ret[0]. Checking
     * for null under the lock avoids waiting after the callback has already notified. If the wait
     * is interrupted, whatever ret[0] holds is returned, possibly null.
     */
    public String getGetUrl() {
        final String[] ret = {null};
        new Thread() {
            public void run() {
                mDevice.getTunnel(new NasDevice.onTunnelReadyHandler() {
                    @Override
                    public void onTunnelReady(String host, int port) {
                        StringBuilder url = new StringBuilder();
                        url.append(getUrl(host, port));
                        url.append("?user=admin");
                        try {
                            url.append("&passwd=" + URLEncoder.encode(new Base64().encode(mDevice.getPassword()), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                        }
                        // The query order follows HashMap iteration, so it is unspecified. Each
                        // key and value is URL-encoded as UTF-8.
                        for(Map.Entry<String, String> param : mParams.entrySet()) {
                            url.append("&");
                            try {
                                url.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                                url.append("=");
                                url.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                            } catch (Exception ex) {
                            }
                        }
                        synchronized (ret) {
                            ret[0] = url.toString();
                            ret.notifyAll();
                        }
                    }
                });
            }
        }.start();

        synchronized (ret) {
            if (ret[0] == null) {
                try {
                    ret.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        Log.e("Download", "getGetUrl");
        return ret[0];
    }

    public void cancel() {
        mCancel = true;
    }

    public Download send(final Context context) {
        // Both get methods loop on mResponse because the monitor is also notified for every chunk
        // read. cancel always returns false, so stopping a download goes through
        // Download.cancel().
        mFutureResponse = new Future<Boolean>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return (mResponse != null);
            }

            @Override
            public Boolean get() throws InterruptedException, ExecutionException {
                // get() waits on this object, which is the same object the worker notifies through
                // mFutureResponse, so each completion or progress signal wakes it.
                while (mResponse == null) {
                    synchronized (this) {
                        wait();
                    }
                }
                return mResponse;
            }

            @Override
            public Boolean get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                // The deadline is fixed once. For a 2-second timeout, each progress wakeup
                // recomputes the remaining time from that deadline, so wakeups never extend the
                // total wait.
                long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
                while (mResponse == null) {
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0)
                        throw new TimeoutException();
                    synchronized (this) {
                        wait(remaining);
                    }
                }
                return mResponse;
            }
        };
        new Thread() {
            public void run() {
                // Each pass is one attempt. The loop ends when the download is cancelled, when the
                // device goes offline, or when mRetry is false after an attempt.
                while (!mCancel && mDevice.isOnline()) {
                    // The tunnel callback may run on another thread, so it sets this flag and the
                    // loop below waits for it before deciding whether to retry.
                    final boolean[] done = {false};
                    mDevice.getTunnel(new NasDevice.onTunnelReadyHandler() {
                        @Override
                        public void onTunnelReady(String host, int port) {
                            mProgress = 0;
                            mResponse = null;
                            // Credentials are written into the map on every attempt, so the
                            // password the device holds at that moment is the one sent.
                            mParams.put("user", "admin");
                            mParams.put("passwd", new Base64().encode(mDevice.getPassword()));
                            StringBuilder bData = new StringBuilder();
                            boolean bFirst = true;
                            for(Map.Entry<String, String> param : mParams.entrySet()) {
                                if (bFirst)
                                    bFirst = false;
                                else
                                    bData.append("&");
                                try {
                                    bData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                                    bData.append("=");
                                    bData.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                                } catch (Exception ex) {
                                }
                            }

                            // The local file is created and truncated before the request. If it
                            // cannot be opened, of stays null, the first write throws, and the
                            // outer catch deletes the file.
                            boolean bSuccess = false;
                            FileOutputStream of = null;
                            File f = null;
                            try {
                                f = new File(mLocalPath);
                                f.getParentFile().mkdirs();
                                f.createNewFile();
                                of = new FileOutputStream(f, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            HttpURLConnection conn = null;
                            try {
                                URL url = new URL(getUrl(host, port));
                                conn = (HttpURLConnection) url.openConnection();
                                conn.setReadTimeout(15000);
                                conn.setConnectTimeout(15000);
                                conn.setRequestMethod("POST");
                                conn.setDoInput(true);
                                conn.setDoOutput(true);
                                OutputStream os = conn.getOutputStream();
                                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                                writer.write(bData.toString());
                                writer.flush();
                                writer.close();
                                os.close();
                                // Reading the response header performs the request. A
                                // Content-Length value overrides the constructor's size; for
                                // example, 1048576 replaces -1 so the loop stops once that many
                                // bytes have arrived.
                                String sContentLength = conn.getHeaderField("Content-Length");
                                if (sContentLength != null) {
                                    Long lContentLength = Long.valueOf(sContentLength);
                                    if (lContentLength != null)
                                        mFileSize = lContentLength;
                                }

                                int responseCode = conn.getResponseCode();
                                if (responseCode == HttpURLConnection.HTTP_OK) {
                                    byte[] buf = new byte[1024];
                                    long received = 0;
                                    InputStream is = conn.getInputStream();
                                    // Each chunk of up to 1024 bytes notifies the monitor so the
                                    // reporter can post progress. Reading stops at the end of the
                                    // stream, on cancel, or when the known size is reached.
                                    while(true) {
                                        int len = is.read(buf);
                                        if (len == -1) {
                                            break;
                                        }
                                        of.write(buf, 0, len);
                                        mProgress += len;
                                        received += len;
                                        synchronized (mFutureResponse) {
                                            mFutureResponse.notifyAll();
                                        }
                                        if (mCancel)
                                            break;
                                        if (mFileSize != -1 && received == mFileSize)
                                            break;
                                    }
                                    of.flush();
                                    of.close();
                                    // A cancelled, short or empty download deletes the local file.
                                    // Success requires a nonzero byte count that equals the
                                    // expected size, or any nonzero count when the size is -1. For
                                    // example, with mFileSize 5000 and a stream that ends at 4096,
                                    // the file is deleted and the attempt may be retried.
                                    if (mCancel) {
                                        Utils.safeDelete(f);
                                    } else if (mFileSize == -1 || received == mFileSize) {
                                        if (received == 0)
                                            Utils.safeDelete(f);
                                        else
                                            bSuccess = true;
                                    } else {
                                        Utils.safeDelete(f);
                                    }
                                } else {
                                    // A non-200 status is treated as final: the file is removed
                                    // and mRetry is cleared, so no further attempt follows.
                                    Utils.safeDelete(f);
                                    mRetry = false;
                                }
                            } catch (Exception e) {
                                // Exceptions here leave mRetry unchanged, so network and I/O
                                // failures are the ones that can be retried.
                                Utils.safeDelete(f);
                                e.printStackTrace();
                            } finally {
                                if (of != null) {
                                    try {
                                        of.close();
                                    } catch (Exception e) {
                                    }
                                }
                                if (conn != null)
                                    conn.disconnect();
                            }
                            // The result is published before done is set, so both the retry check
                            // and getResponse see it once notifyAll wakes them.
                            mResponse = bSuccess;
                            if (bSuccess)
                                mRetry = false;
                            synchronized (mFutureResponse) {
                                mFutureResponse.notifyAll();
                                done[0] = true;
                            }
                        }
                    });
                    // The loop rechecks done because the same monitor also wakes for progress
                    // notifications.
                    synchronized (mFutureResponse) {
                        while (!done[0]) {
                            try {
                                mFutureResponse.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    if (!mRetry)
                        break;
                }
                // If no attempt ever ran, for example because the download was cancelled or the
                // device was offline, the result becomes false. Clearing mRetry lets the
                // getResponse thread leave its wait loop.
                synchronized (mFutureResponse) {
                    if (mResponse == null)
                        mResponse = false;
                    mRetry = false;
                    mFutureResponse.notifyAll();
                }
            }
        }.start();
        return this;
    }

    /**
     * send must be called first; otherwise this only logs a stack trace. A new thread waits on the
     * monitor and posts onProgress after each wakeup, then posts a final onProgress and onResponse
     * once a result exists and no retry is pending. All callbacks run on the application context's
     * main looper.
     */
    public void getResponse(final Callback callback){
        if (mFutureResponse == null) {
            new Exception("Request is not send").printStackTrace();
        } else {
            new Thread() {
                public void run() {
                    try {
                        // The condition is checked again under the lock, so a notify that happens
                        // between the outer check and the wait does not leave the thread blocked.
                        while(mResponse == null || mRetry) {
                            synchronized (mFutureResponse) {
                                if (mResponse == null || mRetry)
                                    mFutureResponse.wait();
                            }
                            if (callback != null) {
                                new Handler(MyApplication.getContext().getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        callback.onProgress(mProgress, mFileSize);
                                    }
                                });
                            }
                        }
                        if (callback != null) {
                            new Handler(MyApplication.getContext().getMainLooper()).post(new Runnable() {
                                public void run() {
                                    callback.onProgress(mProgress, mFileSize);
                                }
                            });
                            new Handler(MyApplication.getContext().getMainLooper()).post(new Runnable() {
                                public void run() {
                                    callback.onResponse(mResponse);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // An exception here, such as an interrupt while waiting, reports false to
                        // the callback.
                        e.printStackTrace();
                        if (callback != null) {
                            new Handler(MyApplication.getContext().getMainLooper()).post(new Runnable() {
                                public void run() {
                                    callback.onResponse(false);
                                }
                            });
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Does not block: it returns null while an attempt is running or between retries.
     */
    public Boolean getResponse() {
        if (mFutureResponse == null) {
            new Exception("Request is not send").printStackTrace();
            return null;
        } else {
            return mResponse;
        }
    }
}
