/*
 * Defines the base for XML CGI requests to a NAS device, where subclasses supply the HTTP method,
 * the parameter map, the script path and a parser for the root element. send asks the device for a
 * tunnel endpoint, posts a Volley StringRequest with the subclass parameters plus user and base64
 * password, parses the XML reply, and publishes the result through a hand-built Future whose
 * monitor guards mDone. getResponse waits on that Future on a background thread and hands the
 * result to a Callback on the main looper. getGetUrl builds the matching GET query URL, blocking
 * its caller until the tunnel is ready. setDevice has to be called first, because send and
 * getGetUrl both dereference mDevice.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import co.mitera.mydlinkaccess.MyApplication;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

abstract public class XmlCGI<T> {
    /**
     * Written by every onTunnelReady callback and read by getUrl, so a URL always uses the
     * endpoint from the latest tunnel callback.
     */
    String mIP = null;
    int mPort = 0;

    private NasDevice mDevice;

    public XmlCGI<T> setDevice(NasDevice device) {
        mDevice = device;
        return this;
    }

    protected abstract int getMethod();

    protected abstract Map<String, String> getData();

    protected abstract T parseResponse(Element eXml);

    /**
     * RETRY_TIMEOUT bounds the whole retry loop in send in milliseconds; TIMEOUT is the
     * per-request Volley timeout and also the base of each attempt's wait.
     */
    final static long RETRY_TIMEOUT = 35000;
    final static int TIMEOUT = 15000;

    /**
     * A 15 s timeout, zero Volley retries and a backoff multiplier of 1; repeated attempts come
     * from send's own loop instead of from Volley.
     */
    protected RetryPolicy getRetryPolicy() {
        return new DefaultRetryPolicy(TIMEOUT, 0, 1);
    }

    protected abstract String getScript();

    protected String getUrl(String p) {
        return mDevice.getProtocol() + "://" + mIP + ":" + mPort + p;
    }

    public String getGetUrl() {
        // The one-element array is both the mutable holder captured by the inner classes and the
        // monitor that the caller waits on.
        final String[] url = { null };
        new Thread() {
            public void run() {
                mDevice.getTunnel(new NasDevice.onTunnelReadyHandler() {
                    @Override
                    public void onTunnelReady(String ip, int port) {
                        mIP = ip;
                        mPort = port;
                        StringBuilder tmp_url = new StringBuilder();
                        tmp_url.append(getUrl(getScript()));
                        // The query starts with the fixed user, then passwd as the URL-encoded
                        // base64 of the device password, then every getData entry.
                        tmp_url.append("?user=admin");
                        try {
                            Base64 b = new Base64();
                            tmp_url.append("&passwd=" + URLEncoder.encode(b.encode(mDevice.getPassword()), "UTF-8"));
                        } catch (UnsupportedEncodingException e1) {
                        }
                        // Each key and value is URL-encoded as UTF-8; an exception during encoding
                        // is swallowed and the loop moves on to the next entry.
                        for (Entry<String, String> d : getData().entrySet()) {
                            tmp_url.append("&");
                            try {
                                tmp_url.append(URLEncoder.encode(d.getKey(), "UTF-8"));
                                tmp_url.append("=");
                                tmp_url.append(URLEncoder.encode(d.getValue(), "UTF-8"));
                            } catch (Exception e) {
                            }
                        }
                        // The URL is published under the lock, and notifyAll wakes the caller that
                        // is blocked below.
                        synchronized (url) {
                            url[0] = tmp_url.toString();
                            url.notifyAll();
                        }
                    }
                });
            }
        }.start();
        // url[0] is checked under the same lock, so a URL published before the wait begins is
        // still seen and the caller does not sleep.
        synchronized (url) {
            if (url[0] == null) {
                try {
                    url.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        return url[0];
    }

    public interface Callback<T> {
        void onResponse(T object);
    }

    /**
     * Stays null until send runs, and getResponse uses that null to detect an unsent request; its
     * monitor also guards mDone.
     */
    Future<T> mFutureResponse = null;

    /**
     * Returns at once; the tunnel lookup, the request and the retries all run on a new thread, and
     * the result comes through mFutureResponse.
     */
    public XmlCGI<T> send(Context context) {
        final long startTime = System.currentTimeMillis();
        // Cancellation is not supported, and get blocks on this object's own monitor until mDone
        // is true. mDone is set after a successful parse or when the retry loop gives up, in which
        // case mResponse may stay null.
        mFutureResponse = new Future<T>() {

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public T get() throws InterruptedException, ExecutionException {
                synchronized (this) {
                    while (!mDone) {
                        wait();
                    }
                }
                return mResponse;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return mDone;
            }

            @Override
            public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
                    TimeoutException {
                synchronized (this) {
                    // The remaining time is recomputed from a fixed deadline after each wake; for
                    // example, with a 5 s timeout and a wake after 2 s, the next wait lasts about
                    // 3 s.
                    long left = unit.toMillis(timeout);
                    long deadline = System.currentTimeMillis() + left;
                    while (!mDone && left > 0) {
                        wait(left);
                        left = deadline - System.currentTimeMillis();
                    }
                    if (!mDone) {
                        throw new TimeoutException();
                    }
                }
                return mResponse;
            }

        };
        // Each pass requests a tunnel, queues one request and then waits up to TIMEOUT+1000 = 16 s
        // for cond. Passes repeat while nothing is done and no more than 35 s have passed since
        // send, so attempts that each time out give roughly three passes, at about 0, 16 and 32 s.
        new Thread() {
            @SuppressWarnings("unused")
            public void run() {
                do {
                    // A fresh flag for each pass means a late callback from an earlier attempt
                    // only touches its own array.
                    final boolean cond[] = { false };
                    mDevice.getTunnel(new NasDevice.onTunnelReadyHandler() {
                        @Override
                        public void onTunnelReady(String ip, int port) {
                            mIP = ip;
                            mPort = port;
                            // user and passwd go into the same map that getParams returns, so
                            // Volley sends them with the other form parameters on methods that
                            // carry a body.
                            getData().put("user", "admin");
                            getData().put("passwd", (new Base64()).encode(mDevice.getPassword()));
                            String url = getUrl(getScript()) + "?";
                            for (Entry<String, String> d : getData().entrySet()) {
                                url += d.getKey() + "=" + d.getValue() + "&";
                            }
                            StringRequest r = new StringRequest(getMethod(), getUrl(getScript()),
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            Log.e("XmlCGI", XmlCGI.this.getClass().getSimpleName() + ":\n" + response);
                                            try {
                                                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                                // Do not resolve external entities in device responses
                                                try {
                                                    factory.setFeature(
                                                            "http://xml.org/sax/features/external-general-entities",
                                                            false);
                                                    factory.setFeature(
                                                            "http://xml.org/sax/features/external-parameter-entities",
                                                            false);
                                                } catch (ParserConfigurationException ignored) {
                                                }
                                                DocumentBuilder builder = factory.newDocumentBuilder();
                                                // Text before the XML declaration is dropped; if
                                                // "<?xml" is missing, indexOf gives -1 and substring
                                                // throws, which the catch below turns into another
                                                // pass.
                                                String ignoreErrorMsg = response.substring(response.indexOf("<?xml"));
                                                Document doc = builder.parse(IOUtils.toInputStream(ignoreErrorMsg));
                                                Element eRoot = doc.getDocumentElement();
                                                // A reply with no auth_state element, or one with
                                                // text "1", is parsed; any other value sets a null
                                                // response but still marks the request done, so
                                                // there is no retry.
                                                Element eAuthState = (Element) eRoot.getElementsByTagName("auth_state")
                                                        .item(0);
                                                if (eAuthState == null || eAuthState.getTextContent().equals("1")) {
                                                    mResponse = parseResponse(eRoot);
                                                } else {
                                                    mResponse = null;
                                                }
                                                // mDone is set under the Future's monitor to wake
                                                // threads in get; the cond signal after it then ends
                                                // the loop, because mDone is now true.
                                                synchronized (mFutureResponse) {
                                                    mDone = true;
                                                    mFutureResponse.notifyAll();
                                                }

                                                synchronized (cond) {
                                                    cond[0] = true;
                                                    cond.notifyAll();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                synchronized (cond) {
                                                    cond[0] = true;
                                                    cond.notifyAll();
                                                }
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            error.printStackTrace();
                                            synchronized (cond) {
                                                cond[0] = true;
                                                cond.notifyAll();
                                            }
                                        }
                                    }) {

                                @Override
                                protected Map<String, String> getParams() throws AuthFailureError {
                                    return getData();
                                }
                            };
                            r.setRetryPolicy(getRetryPolicy());
                            MyApplication.getCommandQueue().add(r);

                        }
                    });
                    synchronized (cond) {
                        if (!cond[0]) {
                            try {
                                cond.wait(TIMEOUT + 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } while (!mDone && System.currentTimeMillis() - startTime <= RETRY_TIMEOUT);
                // Forces done after the loop so that waiters in get always wake, even after every
                // attempt has failed, in which case mResponse may be null.
                synchronized (mFutureResponse) {
                    mDone = true;
                    mFutureResponse.notifyAll();
                }
            }
        }.start();
        return this;
    }

    private T mResponse = null;
    private boolean mDone = false;

    /**
     * A background thread blocks on the Future, then posts the result to the main looper; an
     * exception posts null instead. If send was never called, only a stack trace is printed and
     * the callback is never run.
     */
    public void getResponse(final Callback<T> callback) {
        if (mFutureResponse == null) {
            (new Exception("Request is not send")).printStackTrace();
        } else {
            new Thread() {

                @Override
                public void run() {
                    try {
                        mResponse = mFutureResponse.get();
                        if (callback != null) {
                            Handler mainHandler = new Handler(MyApplication.getContext().getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResponse(mResponse);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            Handler mainHandler = new Handler(MyApplication.getContext().getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResponse(null);
                                }
                            });
                        }
                    }
                }

            }.start();
        }
    }

    /**
     * Does not block: it returns mResponse as it is now, which is null until the request finishes
     * or when it failed.
     */
    public T getResponse() {
        if (mFutureResponse == null) {
            (new Exception("Request is not send")).printStackTrace();
            return null;
        } else {
            return mResponse;
        }
    }
}
