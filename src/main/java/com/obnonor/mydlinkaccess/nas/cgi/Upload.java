/*
 * Uploads one local file to the NAS as a multipart/form-data POST through a device tunnel, and
 * reports progress and completion to waiting threads. send builds the form parts into the shared
 * output list on a background thread. It then asks the device for a tunnel and runs finish on
 * another thread, which computes the exact body length, streams every part and returns the
 * response text. All of these threads wait and notify on the mFutureResponse object, and the
 * mDone, mResponse and mProgress fields carry state between them. Callers must call setDevice
 * before send, and send before either getResponse method.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import android.content.Context;
import android.os.Handler;

import co.mitera.mydlinkaccess.MyApplication;

import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.util.Base64;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Upload {

    /**
     * getResponse(Callback) invokes both methods on the main thread; onProgress receives the
     * number of file bytes written so far, not a percentage.
     */
    public interface Callback {
        void onProgress(int progress);
        void onResponse(String result);
    }

    private HttpURLConnection conn;
    private NasDevice mDevice;

    private String mLocalPath;
    private String mRemotePath;
    /**
     * cancel sets this from any thread; finish polls it after each chunk and each part, and send's
     * loop checks it before each attempt.
     */
    private boolean mCancel = false;
    /**
     * When true, send keeps opening new tunnels and calling finish until a non-empty response
     * arrives, the upload is cancelled or the device goes offline; the first non-empty response
     * clears it.
     */
    private boolean mRetry = false;

    /**
     * Multipart separator, regenerated on each send from the current time in milliseconds wrapped
     * in "===".
     */
    private String boundary;
    private static final String LINE_FEED = "\r\n";
    /**
     * Lock and wait point shared by all threads of one upload; send sets it, so both getResponse
     * methods treat null as "not sent yet".
     */
    Future<String> mFutureResponse = null;
    /**
     * Set only when send's loop ends for good; finish resets it to false at the start of each
     * attempt.
     */
    private boolean mDone = false;
    private String mResponse = null;
    /**
     * Bytes of file content written in the current attempt; finish resets it to 0.
     */
    private int mProgress = 0;
    private String charset = "UTF-8";

    public Upload(String localPath, String remotePath) {
        mLocalPath = localPath;
        mRemotePath = remotePath;
    }

    public Upload setDevice(NasDevice device) {
        mDevice = device;
        return this;
    }

    public void setRetry(boolean retry) {
        mRetry = retry;
    }

    private String getUrl(String ip, int port) {
        // The host and port are the tunnel endpoint passed to onTunnelReady, and the scheme comes
        // from the device.
        return mDevice.getProtocol() + "://" + ip + ":" + port + "/web/jquery/uploader/uploadify.php";
    }

    /**
     * Ordered body parts: byte arrays are written as they are and File entries are streamed from
     * disk. finish counts and writes them in the same order, so every entry must be one of these
     * two types.
     */
    private ArrayList<Object> output = new ArrayList<Object>();
    public Upload send(final Context context) {

        // Minimal Future over the shared fields: cancel does nothing and returns false, and isDone
        // and both get methods depend only on mResponse becoming non-null. The object itself is
        // the monitor that send and finish notify.
        mFutureResponse = new Future<String>() {
            @Override
            public boolean cancel(boolean b) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return mResponse != null;
            }

            @Override
            public String get() throws InterruptedException, ExecutionException {
                while (mResponse == null) {
                    synchronized (this) {
                        wait();
                    }
                }
                return mResponse;
            }

            @Override
            public String get(long l, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
                // After each wakeup the timed get recomputes the remaining time, so progress
                // notifications do not stretch the total wait; with a 5 s limit and a wakeup after
                // 2 s, the next wait is about 3 s.
                final long deadline = System.currentTimeMillis() + timeUnit.toMillis(l);
                while (mResponse == null) {
                    final long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) throw new TimeoutException();
                    synchronized (this) {
                        wait(remaining);
                    }
                }
                return mResponse;
            }
        };
        new Thread() {
            public void run() {
                // The parts are built here, off the caller's thread. A failure while adding them
                // is only printed, and the upload still runs with whatever parts were added.
                boundary = "===" + System.currentTimeMillis() + "===";
                output.clear();
                try {
                    addFormField("user", "admin");
                    addFormField("passwd", new Base64().encode(mDevice.getPassword()));
                    addFormField("folder", mRemotePath);
                    addFilePart("Filedata", new File(mLocalPath));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                do {
                    // This check runs before each attempt, so a cancel or a device going offline
                    // between retries ends the loop with mDone set and wakes getResponse waiters
                    // with no response.
                    if (mCancel || !mDevice.isOnline()) {
                        mDone = true;
                        synchronized (mFutureResponse) {
                            mFutureResponse.notifyAll();
                        }
                        return;
                    }

                    // A one-element array lets the tunnel thread set a flag this captured final
                    // local can see; a fresh one is made for each attempt.
                    final boolean[] done = {false};
                    mDevice.getTunnel(new NasDevice.onTunnelReadyHandler() {
                        @Override
                        public void onTunnelReady(final String ip, final int port) {
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // finish runs on its own thread so the tunnel callback
                                        // returns at once. Exceptions such as a non-200 status
                                        // leave mResponse null and are only printed.
                                        mResponse = finish(ip, port);
                                        if (mResponse != null && mResponse.length()>0) {
                                            mRetry = false;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    synchronized (mFutureResponse) {
                                        // The flag is set inside the monitor before notifyAll,
                                        // which pairs with the check-then-wait below so the
                                        // notification cannot be missed.
                                        done[0] = true;
                                        mFutureResponse.notifyAll();
                                    }
                                }
                            }.start();
                        }
                    });
                    // Blocks the send thread until this attempt ends. The flag is re-checked under
                    // the lock and interrupts are ignored, so only done[0] ends the wait.
                    while (!done[0]) {
                        synchronized (mFutureResponse) {
                            try {
                                if (!done[0]) mFutureResponse.wait();
                            } catch (InterruptedException ex) {
                            }
                        }
                    }

                    // mRetry is still true only if retries were requested and this attempt gave no
                    // non-empty response.
                    if (mRetry) continue;

                    mDone = true;
                    synchronized (mFutureResponse) {
                        mFutureResponse.notifyAll();
                    }
                    break;
                } while(true);
            }
        }.start();

        return this;
    }

    /**
     * Returns at once while a helper thread waits on the monitor and posts onProgress to the main
     * looper after every wakeup. It then delivers the last progress and mResponse, which is null
     * after a cancel, an offline device or a failure. If send was never called, it only prints a
     * stack trace and never invokes the callback.
     */
    public void getResponse(final Callback callback) {
        if (mFutureResponse == null) {
            new Exception("Request is not send").printStackTrace();
        } else {
            new Thread() {
                public void run() {
                    try {
                        while (!mDone) {
                            synchronized (mFutureResponse) {
                                // The !mDone check under the lock avoids waiting after the final
                                // notify has already happened.
                                if (!mDone) mFutureResponse.wait();
                            }
                            if(callback != null) {
                                new Handler(MyApplication.getContext().getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onProgress(mProgress);
                                    }
                                });
                            }
                        }
                        if(callback != null) {
                            new UiRunnable(){
                                public void runOnUiThread() {
                                    callback.onProgress(mProgress);
                                    callback.onResponse(mResponse);
                                }
                            }.run();
                        }
                    } catch (Exception e) {
                        // An interrupt or other exception while waiting reports a null response
                        // with no final progress call.
                        if(callback != null) {
                            new UiRunnable(){
                                public void runOnUiThread() {
                                    callback.onResponse(null);
                                }
                            }.run();
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Non-blocking: returns whatever mResponse holds now, which is null while the upload runs,
     * after a failure, or if send was never called.
     */
    public String getResponse() {
        String res = null;

        if (mFutureResponse == null) {
            new Exception("Request is not send").printStackTrace();
            res = null;
        } else {
            res = mResponse;
        }

        return res;
    }

    /**
     * Adds a form field to the request
     *
     * @param name  field name
     * @param value field value
     */
    private void addFormField(String name, String value) {
        final StringBuilder field = new StringBuilder();
        // Each field becomes a complete part: boundary line, disposition and type headers, a blank
        // line, then the value and a CRLF.
        field.append("--" + boundary).append(LINE_FEED);
        field.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
        field.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
        field.append(LINE_FEED);
        field.append(value).append(LINE_FEED);
        synchronized(output) {
            output.add(field.toString().getBytes());
        }
    }

    /**
     * Adds a upload file section to the request
     *
     * @param fieldName  name attribute in <input type="file" name="..." />
     * @param uploadFile a File to be uploaded
     * @throws IOException
     */
    private void addFilePart(String fieldName, File uploadFile)
            throws IOException {
        final StringBuilder prefix = new StringBuilder();
        String fileName = uploadFile.getName();
        prefix.append("--" + boundary).append(LINE_FEED);
        prefix.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
                .append(LINE_FEED);
        prefix.append("Content-Type: "
                + URLConnection.guessContentTypeFromName(fileName))
                .append(LINE_FEED);
        prefix.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        prefix.append(LINE_FEED);
        synchronized(output) {
            output.add(prefix.toString().getBytes());
            // The file is kept as a File rather than read into memory. finish reads its length for
            // the body size and streams it later, so the file must not change size between the
            // two.
            output.add(uploadFile);
            output.add(LINE_FEED.getBytes());
        }
    }

    /**
     * Adds a header field to the request.
     *
     * @param name  - name of the header field
     * @param value - value of the header field
     */
    private void addHeaderField(String name, String value) {
        final StringBuilder header = new StringBuilder();
        header.append(name + ": " + value).append(LINE_FEED);
        synchronized (output) {
            output.add(header.toString().getBytes());
        }
    }

    /**
     * Completes the request and receives response from the server.
     *
     * @return the response body in case the server returned
     * status OK, null if cancelled, otherwise an exception is thrown.
     * @throws IOException
     */
    public String finish(String ip, int port) throws IOException {
        // Resets per-attempt state so waiters see progress from zero and no stale response while
        // this attempt runs.
        mResponse = null;
        mProgress = 0;
        mDone = false;
        final StringBuilder end = new StringBuilder();
        end.append("--" + boundary + "--").append(LINE_FEED);
        // Sum of all part sizes, used for setFixedLengthStreamingMode so the body streams without
        // buffering and must match the bytes written exactly; parts of 120, 5000 and 2 bytes plus
        // a 40-byte closing line give 5162.
        int length = 0;
        synchronized (output) {
            // The closing boundary is added to output itself, so the length loop and the write
            // loop both include it.
            output.add(end.toString().getBytes());
            for (Object obj : output) {
                if (obj instanceof byte[]) {
                    length += ((byte[])obj).length;
                } else if (obj instanceof File) {
                    length += ((File)obj).length();
                } else throw new IOException("Unhandled object type");
            }
        }

        conn = (HttpURLConnection) new URL(getUrl(ip, port)).openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setFixedLengthStreamingMode(length);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        final OutputStream outputStream = conn.getOutputStream();
        synchronized(output) {
            for (Object obj : output) {
                if (obj instanceof byte[]) {
                    outputStream.write((byte[])obj, 0, ((byte[])obj).length);
                    outputStream.flush();
                } else if (obj instanceof File) {
                    final FileInputStream inputStream = new FileInputStream((File) obj);
                    try {
                    byte[] buffer = new byte[1024];
                    int bytesRead = -1;
                    // File content is copied in 1024-byte chunks. After each chunk, progress grows
                    // and waiters are notified, which drives the onProgress calls.
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        outputStream.flush();
                        mProgress += bytesRead;
                        synchronized (mFutureResponse) {
                            mFutureResponse.notifyAll();
                        }
                        // Cancel is honoured mid-file and between parts: the stream is closed and
                        // null returned without reading any response.
                        if (mCancel) {
                            outputStream.close();
                            return null;
                        }
                    }
                    } finally {
                        inputStream.close();
                    }
                }
                if (mCancel) {
                    outputStream.close();
                    return null;
                }
            }
        }

        // getResponseCode sends the request and waits for the server; only 200 is accepted, and
        // any other status throws.
        final int status = conn.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String response = "";
            // Lines are joined without separators, so a body with the lines "ok" and "1" comes
            // back as "ok1".
            while (true) {
                String line = reader.readLine();
                if (line == null) break;
                response += line;
            }
            reader.close();
            conn.disconnect();
            return response;
        } else {
            throw new IOException("Server returned non-OK status: " + status);
        }
    }

    /**
     * Only sets the flag: the running attempt stops at its next chunk or part boundary, and send's
     * loop ends before any new attempt.
     */
    public void cancel() {
        mCancel = true;
    }
}
