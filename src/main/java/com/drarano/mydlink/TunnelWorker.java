/*
 * Opens a connection path to one device by racing three strategies. A LocalThread checks the
 * device at the address from getLocalIP, a RemoteThread checks it at the address from getUpnpIP,
 * and a RelayThread builds a relay tunnel through TsaController. createTunnel queries device info,
 * sets the type to UNKNOW and starts the threads: a probe that passes claims LOCAL or REMOTE under
 * the worker's lock, while the relay joins both probes and claims RELAY only if the type is still
 * UNKNOW. mTunnelIndex is a generation counter that stopTunnel and stopRelayThreads increment, so
 * threads from an older attempt drop their results. getTunnel and getMultiTunnel then turn a
 * service bit into the port a caller should use, and every state change goes to the listener
 * through onTunnelState.
 */
package com.drarano.mydlink;

import com.drarano.mydlink.controller.TsaController;
import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.exception.DeviceNotReadyException;
import com.drarano.mydlink.exception.FailConnectRelayServerException;
import com.drarano.mydlink.exception.InvalidRelayIpException;
import com.drarano.mydlink.exception.MaxConnException;
import com.drarano.mydlink.exception.MsgNotSentException;
import com.drarano.mydlink.exception.NetAccessException;
import com.drarano.mydlink.exception.ResponseIsEmptyException;
import com.drarano.mydlink.exception.ResponseNot200Exception;
import com.drarano.mydlink.exception.ServerFullException;
import com.drarano.mydlink.exception.SocketException;
import com.drarano.mydlink.util.ConnectionMode;
import com.drarano.mydlink.util.HttpClientHelper;
import com.drarano.mydlink.util.LogUtil;
import com.drarano.mydlink.util.Logers;
import com.drarano.mydlink.util.RelayPort;
import com.drarano.mydlink.util.SignalingApiHelper;
import com.drarano.mydlink.util.SystemConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class TunnelWorker {
	/**
	 * Logged by the constructor and by both createTunnel overloads.
	 */
	public final static String TUNNEL_WORKER_VERSION              = "1.6.0";

	public final static String TAG = "TunnelWorker";
	/**
	 * Milliseconds; the local and remote probes both pass this value as the connect timeout and
	 * the read timeout.
	 */
	public final static int CONNECTION_TIMEOUT_LOCAL = 3000;
	public final static int CONNECTION_TIMEOUT_REMOTE = 3000;
	public final static int DEFAULT_DEVICE_LOCAL_HTTP_PORT = 80;
	public final static int DEFAULT_DEVICE_LOCAL_HTTPS_PORT = 443;
	/**
	 * Returned by getLocalPort for UPVIEW, and UPPLAY maps to the next constant; the remote side
	 * reads these ports from the device instead.
	 */
	public final static int DEFAULT_NVR_LOCAL_LIVEVIEW_HTTP_PORT = 5150;
	public final static int DEFAULT_NVR_LOCAL_PLAYBACK_HTTP_PORT = 5160;
	/**
	 * Ten seconds; used as both the connect timeout and the read timeout of the raw socket probe
	 * in checkUpplayOrUpviewByIp.
	 */
	public final static int DEFAULT_NVR_TIME_OUT = 10 * 1000;
	public final static String RELAY_TUNNEL_CONN_IP = "127.0.0.1";
	public final static String HTTP_INFO_CGI_STRING_FORMAT = "http://%s:%s/common/info.cgi";
	public final static String HTTPS_INFO_CGI_STRING_FORMAT = "https://%s:%s/common/info.cgi";
	/**
	 * The share-port checks only need a successful response from these URLs; no MAC is compared.
	 */
	public final static String SHAREPORT_HTTP_STRING_FORMAT = "http://%s:%s/dws/api/Login";
	public final static String SHAREPORT_HTTPS_STRING_FORMAT = "https://%s:%s/dws/api/Login";
	public final static int DEFAULT_SHAREPORT_HTTP_PORT = 8181;
	public final static int DEFAULT_SHAREPORT_HTTPS_PORT = 4433;
	public final static int DEFAULT_SHAREPORT_CHECK_HTTP_PORT = 8182;
	public final static int DEFAULT_LIVEVIEW_HTTP_PORT = 8185;
	public final static int DEFAULT_LIVEVIEW_HTTPS_PORT = 8186;
	public final static int RELAY_PROXY_PORT = 50000;
	public final static String SERVC_PROXY = "servc_proxy";

    public static class TunnelInfo {
        public String host;
        public int port;

        public TunnelInfo(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    /**
     * INIT means no attempt is active, UNKNOW means connect threads are racing, and LOCAL, REMOTE
     * or RELAY names the path that won; getTunnel returns 0 while the type is INIT or UNKNOW.
     */
    public enum ConnType {
        INIT, UNKNOW, LOCAL, REMOTE, RELAY,
    }

    /**
     * The state passed to the listener: NOT_READY when a race starts, READY when a path wins,
     * ERROR on failure and CLOSED on teardown.
     */
    public enum TunnelConnState {
        TUNNEL_CONN_STATE_ERROR,
        TUNNEL_CONN_STATE_NOT_READY,
        TUNNEL_CONN_STATE_READY,
        TUNNEL_CONN_STATE_CLOSED,
    }

    public enum TunnelConnType {
        TUNNEL_CONN_TYPE_INIT,
        TUNNEL_CONN_TYPE_UNKNOW,
        TUNNEL_CONN_TYPE_LOCAL,
        TUNNEL_CONN_TYPE_REMOTE,
        TUNNEL_CONN_TYPE_RELAY,
    }

    /**
     * RelayThread and MultiTunnelThread map each relay exception to one of these codes, and
     * anything unmapped becomes CONNECT_TIMEOUT.
     */
    public enum TunnelErrorCode {
        TUNNEL_ERROR_CODE_NO_ERROR, // 0
        TUNNEL_ERROR_CODE_INTERNAL_ERROR,
        TUNNEL_ERROR_CODE_CONNECT_TIMEOUT,
        TUNNEL_ERROR_CODE_MAX_USERS,
        TUNNEL_ERROR_CODE_RELAY_SERVER_FULL,
        TUNNEL_ERROR_CODE_DEVICE_NOT_READY,
        TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT,
        TUNNEL_ERROR_CODE_MAC_MISSMATCH,
        TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER,
        TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT,
        TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_ESTABLISH_FAIL,
        TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1,
        TUNNEL_ERROR_CODE_FOR_CLEAN,
        TUNNEL_ERROR_CODE_UNKNOWN,

    }

    /**
     * Bit flags combined in device.getServcType(); each set bit adds one check to the local and
     * remote probes, while getTunnel and getMultiTunnel expect a single bit, e.g. 0x0003 makes the
     * probes check both HTTP and HTTPS.
     */
    public class TunnelServcType {
        public static final int TUNNEL_SERVC_TYPE_HTTP = 0x0001;
        public static final int TUNNEL_SERVC_TYPE_HTTPS = 0x0002;
        public static final int TUNNEL_SERVC_TYPE_UPVIEW = 0x0004;
        public static final int TUNNEL_SERVC_TYPE_UPPLAY = 0x0008;
        public static final int TUNNEL_SERVC_TYPE_SHAREPORT_HTTP = 0x0010;
        public static final int TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS = 0x0020;
        public static final int TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP = 0x0040;
        public static final int TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS = 0x0080;
        public static final int TUNNEL_SERVC_TYPE_SHAREPORT_CHECK = 0x0100;
		public static final int TUNNEL_SERVC_TYPE_DEFAULT_1 = 0x0200;
		public static final int TUNNEL_SERVC_TYPE_DEFAULT_2 = 0x0400;
		public static final int TUNNEL_SERVC_TYPE_SHAREPORT_DEFAULT = 0x0800;
		public static final int TUNNEL_SERVC_TYPE_LIVEVIEW_DEFAULT = 0x1000;
    }

    // device capability flags
    public static final int CAP_EXT_FIELD = 0x0001;
    /**
     * When set, the DEFAULT_1, SHAREPORT_DEFAULT and LIVEVIEW_DEFAULT services use the HTTPS port
     * of each pair, and DEFAULT_2 adds an HTTPS check to its HTTP check.
     */
    public static final int CAP_SSL_ENABLED = 0x0002;
    public static final int CAP_ACCESS_KEY = 0x0004;
    public static final int CAP_SECURE_CONN = 0x0008;
    /**
     * Gates both multi-tunnel support in isSupportMultiTunnel and the HttpTunnel relay mode in
     * createRelayTunnel.
     */
    public static final int CAP_HTTP_TUNNEL = 0X0010;
    public static final int CAP_RANDOM_ID = 0x0020;
    public static final int CAP_RELAY_PORTS = 0x0040;
    public static final int CAP_UDP_TUNNEL = 0x0080;
    public static final int CAP_PROXY_V2 = 0x0100;
    /**
     * When set, relayConnectByMode copies the device interface into the access key and passes the
     * optional eighth relay parameter as the auth token.
     */
    public static final int CAP_AUTH_REQUIRED = 0x0200;
    public static final int CAP_REMOTE_LOGIN = 0x0400;

    /**
     * Threshold for the monitor thread, which tears down a tunnel when its keep-alive failure
     * count exceeds it; it stays 0 until setReplayRetryCount is called, so one failure is enough.
     */
    private int mRetryCount;
    /**
     * Threads of the latest attempt; cancelThreads interrupts them and RelayThread joins the local
     * and remote ones.
     */
    private ConnectThread mLocalConn, mRemoteConn, mRelayConn;
    private ListenTunnelStateThread mTunnelStateListenThread;
    private TsaController mController;
    private Device mDevice;
    private OnTunnelWorkerListener mListeners;
    /**
     * Generation of the current attempt, copied into each connect thread at creation and compared
     * before any result is published.
     */
    private int mTunnelIndex;
    /**
     * isSupportMultiTunnel may reset this to false when the device lacks CAP_HTTP_TUNNEL.
     */
    private boolean enableMultiTunnel = false;
    /**
     * Read and written through the synchronized connType and setConnType, except that
     * relayConnectByMode reads it directly.
     */
    private ConnType mConnType;

    public boolean isEnabledMultiTunnel() {
    	return enableMultiTunnel;
    }
    
    public void enableMultiTunnel(boolean enable) {
    	enableMultiTunnel = enable;
    }
    
    /**
     * Builds one relay tunnel for tunnel index 0 or 1 so the two tunnels can be set up in
     * parallel. It records the outcome in code for RelayThread to read after the latch opens.
     */
    private class MultiTunnelThread extends Thread {
    	private CountDownLatch latch;
    	private Device device;
    	private int index;
    	private int port = -1;
    	private TunnelErrorCode code = TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR;
    	
    	public MultiTunnelThread(Device device, int index, CountDownLatch latch) {
    		this.device = device;
    		this.index = index;
    		this.latch = latch;
    	}
    	
    	public TunnelErrorCode getCode() {
    		return code;
    	}
    	
		@Override
		public void run() {
			try {
				LogUtil.d(TAG, "multi tunnel index:" + index + " begin");
				// The index also selects which SystemConfig slot of the device the tunnel is
				// stored in.
				port = createRelayTunnel(device, index);
				if (port == -1) {
                	LogUtil.d(TAG, "multi tunnel index:" + index + " port -1");
                    code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
                }
			} catch (NetAccessException e) {
				e.printStackTrace();
				LogUtil.d(TAG, "NetAccessException");
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
			} catch (ResponseNot200Exception e) {
				e.printStackTrace();
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT;
			} catch (SocketException e) {
				e.printStackTrace();
				LogUtil.d(TAG, "SocketException");
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
			} catch (ResponseIsEmptyException e) {
				e.printStackTrace();
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_ESTABLISH_FAIL;
			} catch (MaxConnException e) {
				e.printStackTrace();
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_MAX_USERS;
			} catch (InvalidRelayIpException e) {
				e.printStackTrace();
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1;
			} catch (DeviceNotReadyException e) {
				e.printStackTrace();
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY; 
			} catch (FailConnectRelayServerException e) {
				e.printStackTrace();
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER; 
			} catch (ServerFullException e) {
				e.printStackTrace();
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_RELAY_SERVER_FULL;
			} catch (MsgNotSentException e) {
				e.printStackTrace();
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT; 
			} catch (Exception e) {
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
			}
			if (port != -1) {
				LogUtil.d(TAG, "multi tunnel index:" + index + " success");
			} else {
				LogUtil.d(TAG, "multi tunnel index:" + index + " fail");
				// Covers a failure that raised no exception, so a failed tunnel never reports
				// NO_ERROR.
				if (code == TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR) {
					code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
				}
				
				// A failed tunnel interrupts its sibling so the pair fails fast instead of waiting
				// for the other tunnel's full setup.
				if (index == 0) {
					if (multiTunnelThread1 != null) {
						multiTunnelThread1.interrupt();
					}
				} else {
					if (multiTunnelThread0 != null) {
						multiTunnelThread0.interrupt();
					}
				}
			}
			
			// Reached on every path because all exceptions are caught above, so the two-count
			// latch in RelayThread opens once both threads have finished.
			latch.countDown();
		}
    }
    
    /**
     * Held on the worker so each MultiTunnelThread can interrupt its sibling and so cancelThreads
     * and cancelAllThreads can reach both.
     */
    private MultiTunnelThread multiTunnelThread0;
    private MultiTunnelThread multiTunnelThread1;
    
    /**
     * Probes the device through its local address and claims LOCAL when every requested service
     * answers.
     */
    private class LocalThread extends ConnectThread {
    	
    	/**
    	 * False when createTunnel() races all three threads, so a failed local probe stays silent
    	 * and the relay reports; true when createTunnel(type) runs this thread alone.
    	 */
    	private boolean reportError;
    	
    	public void setReportError(boolean reportError) {
    		this.reportError = reportError;
    	}
    	
        public LocalThread(Device device,int tunnelIndex) {
            super(device,tunnelIndex);
        }

        /**
         * Runs one check per bit set in getServcType and returns false at the first check that
         * fails; with no known bit set it returns true. In getDeviceInfo, getSharePort and
         * getLiveView, index 0 holds the local HTTP port and index 1 the local HTTPS port.
         */
        private boolean checkLocalConnect() {
            if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_HTTP) > 0) {
                String url = String.format(HTTP_INFO_CGI_STRING_FORMAT,
                        mDevice.getLocalIP(),
                        Integer.parseInt(mDevice.getDeviceInfo()[0]));
                String mac = getMacAddressByIp(url,
                        CONNECTION_TIMEOUT_LOCAL);
                // The MAC from info.cgi must be present and equal device.getMac() ignoring case,
                // e.g. "001122aabbcc" matches "001122AABBCC"; a failed request yields null and
                // fails the check.
                if (mac == null || "".equals(mac) || !mac.toUpperCase().equals(device.getMac().toUpperCase())) {
                    return false;
                }
            }
            if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS) > 0) {
                String url = String.format(HTTPS_INFO_CGI_STRING_FORMAT,
                        mDevice.getLocalIP(),
                        Integer.parseInt(mDevice.getDeviceInfo()[1]));
                String mac = getMacAddressByIp(url,
                        CONNECTION_TIMEOUT_LOCAL);
                if (mac == null || "".equals(mac) || !mac.toUpperCase().equals(device.getMac().toUpperCase())) {
                    return false;
                }
            }
            if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY) > 0) {
                // Uses the fixed local playback and live-view ports with the raw socket probe
                // instead of an HTTP client.
                if (!checkUpplayOrUpviewByIp(mDevice.getLocalIP(),
                        5160, DEFAULT_NVR_TIME_OUT)) {
                    return false;
                }
            }
            if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW) > 0) {
                if (!checkUpplayOrUpviewByIp(mDevice.getLocalIP(),
                        5150, DEFAULT_NVR_TIME_OUT)) {
                    return false;
                }
            }
            if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP) > 0) {
                String url = String.format(SHAREPORT_HTTP_STRING_FORMAT,
                        mDevice.getLocalIP(), device.getSharePort()[0]);
                if (!checkShareportByIp(url)) {
                    return false;
                }
            }
            if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS) > 0) {
                String url = String.format(SHAREPORT_HTTPS_STRING_FORMAT,
                        mDevice.getLocalIP(), device.getSharePort()[1]);
                if (!checkShareportByIp(url)) {
                    return false;
                }
            }
            // Unlike the share-port login checks, this one reads info.cgi on getSpc()[0] and
            // compares the MAC.
            if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_CHECK) > 0) {
                String url = String.format(HTTP_INFO_CGI_STRING_FORMAT,
                        mDevice.getLocalIP(),
                        mDevice.getSpc()[0]);
                String mac = getMacAddressByIp(url, CONNECTION_TIMEOUT_LOCAL);
                if (mac == null || "".equals(mac)
                        || !mac.toUpperCase().equals(
                        device.getMac().toUpperCase())) {
                    return false;
                }
            }
            // Live view only needs a response to succeed; its content is not inspected.
            if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP) > 0) {
                String url = String.format(HTTP_INFO_CGI_STRING_FORMAT,
                        mDevice.getLocalIP(),
                        mDevice.getLiveView()[0]);
                if (!checkLiveViewByIp(url, CONNECTION_TIMEOUT_LOCAL)) {
                    return false;
                }
            }
            if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS) > 0) {
                String url = String.format(HTTPS_INFO_CGI_STRING_FORMAT,
                        mDevice.getLocalIP(),
                        mDevice.getLiveView()[1]);
                if (!checkLiveViewByIp(url, CONNECTION_TIMEOUT_LOCAL)) {
                    return false;
                }
            }
			// Picks a single port by CAP_SSL_ENABLED, e.g. with the SSL bit set it checks https on
			// getDeviceInfo()[1] and skips HTTP.
			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT_1) > 0) {
				String url;
				if ((device.getCap() & CAP_SSL_ENABLED) > 0) { 
					url = String.format(HTTPS_INFO_CGI_STRING_FORMAT,
							mDevice.getLocalIP(),
							Integer.parseInt(mDevice.getDeviceInfo()[1]));
				} else {
					url = String.format(HTTP_INFO_CGI_STRING_FORMAT,
							mDevice.getLocalIP(), 
							Integer.parseInt(mDevice.getDeviceInfo()[0]));
				}
				String mac = getMacAddressByIp(url, CONNECTION_TIMEOUT_LOCAL);
				if (mac == null || "".equals(mac) || !mac.toUpperCase().equals(device.getMac().toUpperCase())) {
					return false;
				}
			}
			// Always checks HTTP, and also checks HTTPS when the SSL capability is set, so both
			// must return the device MAC.
			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT_2) > 0) {
				String urlHttp = String.format(HTTP_INFO_CGI_STRING_FORMAT,
						mDevice.getLocalIP(),
						Integer.parseInt(mDevice.getDeviceInfo()[0]));
					String macHttp = getMacAddressByIp(urlHttp, CONNECTION_TIMEOUT_LOCAL);
					if (macHttp == null || "".equals(macHttp) || !macHttp.toUpperCase().equals(device.getMac().toUpperCase())) {
						return false;
					}
					
					if ((device.getCap() & CAP_SSL_ENABLED) > 0) {
						String urlHttps = String.format(HTTPS_INFO_CGI_STRING_FORMAT,
								mDevice.getLocalIP(),
								Integer.parseInt(mDevice.getDeviceInfo()[1]));
						String macHttps = getMacAddressByIp(urlHttps, CONNECTION_TIMEOUT_LOCAL);
						if (macHttps == null || "".equals(macHttps) || !macHttps.toUpperCase().equals(device.getMac().toUpperCase())) {
							return false;
						}
					}
			}
            // With SSL it checks the share-port HTTPS login on getSharePort()[1], otherwise the
            // HTTP one on getSharePort()[0].
            if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_DEFAULT) > 0) {
				String url;
				if ((device.getCap() & CAP_SSL_ENABLED) > 0) {
					url = String.format(SHAREPORT_HTTPS_STRING_FORMAT,
							mDevice.getLocalIP(), device.getSharePort()[1]);
				} else {
					url = String.format(SHAREPORT_HTTP_STRING_FORMAT, mDevice
							.getLocalIP(), device.getSharePort()[0]);
				}
				if (!checkShareportByIp(url)) {
					return false;
				}
			}
            if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_DEFAULT) > 0) {
				String url;
				if ((device.getCap() & CAP_SSL_ENABLED) > 0) { 
					url = String.format(HTTPS_INFO_CGI_STRING_FORMAT,
							mDevice.getLocalIP(),
							mDevice.getLiveView()[1]);
				} else {
					url = String.format(HTTP_INFO_CGI_STRING_FORMAT,
							mDevice.getLocalIP(), 
							mDevice.getLiveView()[0]);
				}
				if (!checkLiveViewByIp(url, CONNECTION_TIMEOUT_LOCAL)) {
					return false;
				}
			}
            
            // Every requested service answered, or none was requested.
            return true;
        }

        @Override
        public void run() {
            boolean result = checkLocalConnect();
            if (result) {
        		// The check and the claim happen under the worker's lock so that LOCAL and REMOTE
        		// cannot both win; setConnType(LOCAL) also interrupts the remote, relay and
        		// multi-tunnel threads.
        		synchronized (TunnelWorker.this) {
        			// Drop the result if a newer attempt has started or the remote probe already
        			// won.
        			if (tunnelIndex != TunnelWorker.this.mTunnelIndex ||
                            TunnelWorker.this.connType() == ConnType.REMOTE) {
                        return;
                    }
                    TunnelWorker.this.setConnType(ConnType.LOCAL);
        		}
                // Called after the lock block; onTunnelState takes the same lock itself.
                onTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_READY, TunnelConnType.TUNNEL_CONN_TYPE_LOCAL, TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
            } else {
        		// Only reports when this thread runs alone, because in the race a failed probe
        		// just leaves the type at UNKNOW for the relay to resolve.
        		if (reportError) {
        			if (tunnelIndex != TunnelWorker.this.mTunnelIndex) {
                        return;
                    }
                    TunnelWorker.this.setConnType(ConnType.INIT);
                    onTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_ERROR, TunnelConnType.TUNNEL_CONN_TYPE_LOCAL, TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT);
				}
            }
        }
    }

    /**
     * Mirror of LocalThread against the getUpnpIP address; it uses index 2 for HTTP and index 3
     * for HTTPS of the port arrays, and the device's own getUpplay and getUpview ports.
     */
    private class RemoteThread extends ConnectThread {
    	
    	private boolean reportError;
    	
    	public void setReportError(boolean reportError) {
    		this.reportError = reportError;
    	}
    	
        public RemoteThread(Device device,int tunnelIndex) {
            super(device,tunnelIndex);
        }

        /**
         * Same rules as checkLocalConnect, e.g. SHAREPORT_CHECK reads getSpc()[1] here instead of
         * getSpc()[0].
         */
        private boolean checkRemoteConnect() {
        	if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_HTTP) > 0) {
                String url = String.format(HTTP_INFO_CGI_STRING_FORMAT,
                        mDevice.getUpnpIP(),
                        Integer.parseInt(mDevice.getDeviceInfo()[2]));
                String mac = getMacAddressByIp(url,
                        CONNECTION_TIMEOUT_LOCAL);
                if (mac == null || "".equals(mac) || !mac.toUpperCase().equals(device.getMac().toUpperCase())) {
                    return false;
                }
            }
            if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS) > 0) {
                String url = String.format(HTTPS_INFO_CGI_STRING_FORMAT,
                        mDevice.getUpnpIP(),
                        Integer.parseInt(mDevice.getDeviceInfo()[3]));
                String mac = getMacAddressByIp(url,
                        CONNECTION_TIMEOUT_LOCAL);
                if (mac == null || "".equals(mac) || !mac.toUpperCase().equals(device.getMac().toUpperCase())) {
                    return false;
                }
            }
            if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY) > 0) {
                if (!checkUpplayOrUpviewByIp(mDevice.getUpnpIP(),
                        mDevice.getUpplay(), DEFAULT_NVR_TIME_OUT)) {
                    return false;
                }
            }
            if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW) > 0) {
                if (!checkUpplayOrUpviewByIp(mDevice.getUpnpIP(),
                        mDevice.getUpview(), DEFAULT_NVR_TIME_OUT)) {
                    return false;
                }
            }
            if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP) > 0) {
                String url = String.format(SHAREPORT_HTTP_STRING_FORMAT,
                        mDevice.getUpnpIP(), device.getSharePort()[2]);
                if (!checkShareportByIp(url)) {
                    return false;
                }
            }
            if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS) > 0) {
                String url = String.format(SHAREPORT_HTTPS_STRING_FORMAT,
                        mDevice.getUpnpIP(), device.getSharePort()[3]);
                if (!checkShareportByIp(url)) {
                    return false;
                }
            }
            if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_CHECK) > 0) {
                String url = String.format(HTTP_INFO_CGI_STRING_FORMAT,
                        mDevice.getUpnpIP(),
                        mDevice.getSpc()[1]);
                String mac = getMacAddressByIp(url, CONNECTION_TIMEOUT_LOCAL);
                if (mac == null || "".equals(mac)
                        || !mac.toUpperCase().equals(
                        device.getMac().toUpperCase())) {
                    return false;
                }
            }
            if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP) > 0) {
                String url = String.format(HTTP_INFO_CGI_STRING_FORMAT,
                        mDevice.getUpnpIP(),
                        mDevice.getLiveView()[2]);
                if (!checkLiveViewByIp(url, CONNECTION_TIMEOUT_LOCAL)) {
                    return false;
                }
            }
            if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS) > 0) {
                String url = String.format(HTTPS_INFO_CGI_STRING_FORMAT,
                        mDevice.getUpnpIP(),
                        mDevice.getLiveView()[3]);
                if (!checkLiveViewByIp(url, CONNECTION_TIMEOUT_LOCAL)) {
                    return false;
                }
            }
			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT_1) > 0) {
				String url;
				if ((device.getCap() & CAP_SSL_ENABLED) > 0) {
					url = String.format(HTTPS_INFO_CGI_STRING_FORMAT,
							mDevice.getUpnpIP(),
							Integer.parseInt(mDevice.getDeviceInfo()[3]));
				} else {
					url = String.format(HTTP_INFO_CGI_STRING_FORMAT, mDevice
							.getUpnpIP(), Integer.parseInt(mDevice
							.getDeviceInfo()[2]));
				}

				String mac = getMacAddressByIp(url, CONNECTION_TIMEOUT_LOCAL);
				if (mac == null || "".equals(mac) || !mac.toUpperCase().equals(device.getMac().toUpperCase())) {
					return false;
				}
			}
			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT_2) > 0) {
				String urlHttp = String.format(HTTP_INFO_CGI_STRING_FORMAT,
						mDevice.getUpnpIP(),
						Integer.parseInt(mDevice.getDeviceInfo()[2]));
				String macHttp = getMacAddressByIp(urlHttp, CONNECTION_TIMEOUT_LOCAL);
				if (macHttp == null || "".equals(macHttp) || !macHttp.toUpperCase().equals(device.getMac().toUpperCase())) {
					return false;
				}

				if ((device.getCap() & CAP_SSL_ENABLED) > 0) {
					String urlHttps = String.format(HTTPS_INFO_CGI_STRING_FORMAT,
							mDevice.getUpnpIP(), Integer.parseInt(mDevice.getDeviceInfo()[3]));
					String macHttps = getMacAddressByIp(urlHttps, CONNECTION_TIMEOUT_LOCAL);
					if (macHttps == null || "".equals(macHttps) || !macHttps.toUpperCase().equals(device.getMac().toUpperCase())) {
						return false;
					}
				}
			}
			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_DEFAULT) > 0) {
				String url;
				if ((device.getCap() & CAP_SSL_ENABLED) > 0) {
					url = String.format(SHAREPORT_HTTPS_STRING_FORMAT,
							mDevice.getUpnpIP(), device.getSharePort()[3]);
				} else {
					url = String.format(SHAREPORT_HTTP_STRING_FORMAT, mDevice
							.getUpnpIP(), device.getSharePort()[2]);
				}
				
				if (!checkShareportByIp(url)) {
					return false;
				}
			}
			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_DEFAULT) > 0) {
				String url;
				if ((device.getCap() & CAP_SSL_ENABLED) > 0) {
					url = String.format(HTTPS_INFO_CGI_STRING_FORMAT,
							mDevice.getUpnpIP(), mDevice.getLiveView()[3]);
				} else {
					url = String.format(HTTP_INFO_CGI_STRING_FORMAT, mDevice
							.getUpnpIP(), mDevice.getLiveView()[2]);
				}
				
				if (!checkLiveViewByIp(url, CONNECTION_TIMEOUT_LOCAL)) {
					return false;
				}
			}

            return true;
        }

        @Override
        public void run() {
            boolean result = checkRemoteConnect();
            if (result) {
        		// Setting REMOTE interrupts only the relay side, so a local probe still running
        		// later sees REMOTE and drops its own success.
        		synchronized (TunnelWorker.this) {
        			if (tunnelIndex != TunnelWorker.this.mTunnelIndex ||
                    		TunnelWorker.this.connType() == ConnType.LOCAL) {
                        return;
                    }
                    TunnelWorker.this.setConnType(ConnType.REMOTE);
        		}
                onTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_READY, TunnelConnType.TUNNEL_CONN_TYPE_REMOTE, TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
            } else {
        		if (reportError) {
        			if (tunnelIndex != TunnelWorker.this.mTunnelIndex) {
                        return;
                    }
                    TunnelWorker.this.setConnType(ConnType.INIT);
                    onTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_ERROR, TunnelConnType.TUNNEL_CONN_TYPE_REMOTE, TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT);
				}
            }
        }
    }

    /**
     * Builds a relay tunnel in one or two parts, then waits for both probes and claims RELAY only
     * if neither probe has won.
     */
    private class RelayThread extends ConnectThread {
        public RelayThread(Device device,int tunnelIndex) {
            super(device,tunnelIndex);
        }

        /**
         * Joining both probes gives them priority: the relay can only publish after each probe has
         * finished and failed to claim the type; a null thread is skipped.
         */
        private void waitLocalAndRemote() {
            Logers.d("wait for local");
            if (mLocalConn != null) {
                try {
                    mLocalConn.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logers.d("wait for remote");
            if (mRemoteConn != null) {
                try {
                    mRemoteConn.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
        	int port = -1;
            TunnelErrorCode code = TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR;
            
            try {
            	LogUtil.d(TAG, "create relay tunnel for camera");
            	// Two tunnels share a two-count latch, and tunnel 1 starts one second after tunnel
            	// 0.
            	if (isSupportMultiTunnel()) {
            		LogUtil.d(TAG, "create multi tunnel for camera");
            		CountDownLatch latch = new CountDownLatch(2);
            		multiTunnelThread0 = new MultiTunnelThread(mDevice, 0, latch);
            		multiTunnelThread0.start();
            		
            		try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
            		
            		multiTunnelThread1 = new MultiTunnelThread(mDevice, 1, latch);
            		multiTunnelThread1.start();
            		
            		// Blocks until both threads count down; an interrupt here falls through to the
            		// generic catch and becomes CONNECT_TIMEOUT.
            		latch.await();
            		
            		TunnelErrorCode code1 = multiTunnelThread0.getCode();
            		TunnelErrorCode code2 = multiTunnelThread1.getCode();
            		
            		// The first tunnel's error wins, e.g. code1 NO_ERROR and code2 MAX_USERS gives
            		// MAX_USERS, while both NO_ERROR leaves code at NO_ERROR.
            		if (code1 != TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR || code2 != TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR) {
            			if (code1 != TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR) {
            				code = code1;
        				} else {
        					code = code2;
        				}
            		}
            		
            	} else {
            		LogUtil.d(TAG, "create single tunnel for camera");
            		port = createRelayTunnel(device,0);
            		if (port == -1) {
                    	LogUtil.d(TAG, "single tunnel port -1");
                        code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
                    }
            	}
            } catch (NetAccessException e) {
                e.printStackTrace();
                LogUtil.d(TAG, "NetAccessException");
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
            } catch (ResponseNot200Exception e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT;
            } catch (SocketException e) {
                e.printStackTrace();
                LogUtil.d(TAG, "SocketException");
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
            } catch (ResponseIsEmptyException e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_ESTABLISH_FAIL;
            } catch (MaxConnException e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_MAX_USERS;
            } catch (InvalidRelayIpException e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1;
            } catch (DeviceNotReadyException e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY; 
            } catch (FailConnectRelayServerException e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER; 
            } catch (ServerFullException e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_RELAY_SERVER_FULL;
            } catch (MsgNotSentException e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT; 
            } catch (Exception e) {
            	code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
            }
            
            // In multi-tunnel mode port stays -1 by design, so this fallback applies to the
            // single-tunnel path only.
            if (!isSupportMultiTunnel() && port == -1 && code == TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR) {
            	LogUtil.d(TAG, "single tunnel port -1");
            	code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
            }
            
        	LogUtil.d(TAG, "The error code is " + code + "is interrupted is " +  isInterrupted());
        	/* wait until local and remote thread finished */
            waitLocalAndRemote();
            
            Logers.d("Conn type = " + connType().name());
            // interrupted() is the static Thread.interrupted(), which also clears the flag, so an
            // interrupted relay publishes nothing and the isInterrupted() test below sees only a
            // later interrupt.
            if (!interrupted() ) {
        		// Success is claimed only for the current generation and while no probe has set
        		// LOCAL or REMOTE.
        		if (TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR == code && tunnelIndex ==
                        TunnelWorker.this.mTunnelIndex && TunnelWorker.this.connType() ==
                        ConnType.UNKNOW && !Thread.currentThread().isInterrupted() ) {
                    // cancelThreads does nothing for RELAY, so any probe threads are left as they
                    // are.
                    TunnelWorker.this.setConnType(ConnType.RELAY);
                    if (isSupportMultiTunnel()) {
                    	LogUtil.d(TAG, "Success to create multi-tunnel");
                    } else {
                    	LogUtil.d(TAG, "Success to create single-tunnel");
                    }
                    onTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_READY, TunnelConnType.TUNNEL_CONN_TYPE_RELAY, code);
                    // Starts the monitor bound to this generation; it stops on its own once
                    // mTunnelIndex moves on.
                    mTunnelStateListenThread =
                            new ListenTunnelStateThread(tunnelIndex);
                    mTunnelStateListenThread.setState(true);
                    mTunnelStateListenThread.start();
                } else {
                	LogUtil.d(TAG, "tunnelindex " +
                            (tunnelIndex == TunnelWorker.this.mTunnelIndex));
                    // Increments the generation, interrupts every thread, releases keys and stops
                    // the controller for each bid, whatever the cause of the failure.
                    stopRelayThreads();
                    // Reports an error only if the type is still UNKNOW, so a READY already sent
                    // by a probe is not followed by ERROR.
                    if (TunnelWorker.this.connType() == ConnType.UNKNOW) {
                        TunnelWorker.this.setConnType(ConnType.INIT);
                        onTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_ERROR, TunnelConnType.TUNNEL_CONN_TYPE_RELAY, code);
                    }
                }
            }
        }
    }

    /**
     * Polls about once a second while mState is true. For each tunnel it tears the connection down
     * on too many keep-alive failures (reported as ERROR) or when the controller reports the
     * receive side closed (reported as CLOSED). It stops quietly once the worker's generation
     * changes.
     */
    private class ListenTunnelStateThread extends Thread {
        private volatile boolean mState = true;
        /**
         * Shadows the worker field; it holds the generation this monitor belongs to, and
         * comparisons with the live value go through TunnelWorker.this.
         */
        private int mTunnelIndex;

        public ListenTunnelStateThread(int index) {
            mTunnelIndex = index;
        }

        public void setState(boolean state) {
            mState = state;
        }
        
        public boolean getRunningState() {
        	return mState;
        }

        private void mainLoop() {
            try {
            	// Two tunnels are checked in multi-tunnel mode, otherwise only index 0.
            	int number = isSupportMultiTunnel() ? 2 : 1;
				for (int i = 0; i < number; i++) {
                	// The teardown fires when failures exceed the limit, e.g. with mRetryCount 3
                	// the fourth failure triggers it.
                	if (mDevice != null && mDevice.getSystemConfig(i) != null && mDevice.getSystemConfig(i).getFailedCount() > mRetryCount) {
                		Logers.d("The sending keep alive failed times had reached the max");
                		String port = "-1";
                		mDevice.getSystemConfig(i).getRelayPort().setRelayport(port);
                		// Passing false suppresses the CLOSED callback in stopTunnel, because the
                		// ERROR below is reported instead; stopTunnel also increments the
                		// generation and clears this thread's mState.
                		stopTunnel(false);
                		setConnType(ConnType.INIT);
                		onTunnelState(mDevice, TunnelConnState.TUNNEL_CONN_STATE_ERROR, TunnelConnType.TUNNEL_CONN_TYPE_RELAY, TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT);
                		mState = false;
                		// Reset so the next tunnel on this config starts counting from zero.
                		mDevice.getSystemConfig(i).resetFailedCount();
                	}
                	
                	if (mDevice != null && mDevice.getSystemConfig(i) != null) {
                		// A return of -1 is the only value treated as closed; any other value
                		// leaves the tunnel up.
                		int ret  = mController.isTunnelRecvClose(mDevice.getSystemConfig(i).getMyBid());
                        if (ret == -1) {
                    		String port = "-1";
                    		mDevice.getSystemConfig(i).getRelayPort().setRelayport(port);
                    		stopTunnel(false);
                    		setConnType(ConnType.INIT);
                    		onTunnelState(mDevice, TunnelConnState.TUNNEL_CONN_STATE_CLOSED, TunnelConnType.TUNNEL_CONN_TYPE_RELAY, TunnelErrorCode.TUNNEL_ERROR_CODE_UNKNOWN);
                    		mState = false;
                    		mDevice.getSystemConfig(i).resetFailedCount();
                        }
                	}
                	
                    // A newer attempt or a stop has happened, so the monitor exits without
                    // notifying the listener.
                    if (mTunnelIndex != TunnelWorker.this.mTunnelIndex) {
                    	Logers.d("ListenTunnelStateThread moniter trigered stop tunnel !");
                        setConnType(ConnType.INIT);
                        mState = false;
                    }
				}
                // Sleeps once per pass over all tunnels, not once per tunnel.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including an interrupt during the sleep, ends the loop.
                mState = false;
            }
        }

        @Override
        public void run() {
            while (mState) {
                mainLoop();
            }
        }
    }
    
    /**
     * Base for the probe and relay threads; it carries the device and the generation captured when
     * the attempt started.
     */
    private abstract class ConnectThread extends Thread {
    	protected  Device device;
        protected  int tunnelIndex;
    	
        public ConnectThread(Device device,int tunnelIndex) {
        	super();
        	this.device = device;
        	this.tunnelIndex = tunnelIndex;
        }
        
    }

    public synchronized TunnelWorker.ConnType connType() {
        return mConnType;
    }

    /**
     * Holding the lock while cancelThreads runs keeps the claim and the interrupts together. Any
     * exception from cancelThreads, such as a NullPointerException when a connect thread was never
     * created, is swallowed so the new type always stands.
     */
    private synchronized void setConnType(ConnType type) {
        mConnType = type;
        try {
        	cancelThreads();
        } catch (Exception e) {
        }
    }

    /**
     * Interrupts the threads that lost to the current type: LOCAL stops remote, relay and both
     * tunnel threads; REMOTE stops the relay side only; other types interrupt nothing.
     */
    private void cancelThreads() {
        switch (connType()) {
            case LOCAL:
            	mRemoteConn.interrupt();
            	mRelayConn.interrupt();
            	if (isSupportMultiTunnel()) {
                	if (multiTunnelThread0 != null) {
                		multiTunnelThread0.interrupt();
                	}
                	if (multiTunnelThread1 != null) {
                		multiTunnelThread1.interrupt();
                	}
            	}
                break;
            case REMOTE:
            	mRelayConn.interrupt();
            	if (isSupportMultiTunnel()) {
                	if (multiTunnelThread0 != null) {
                		multiTunnelThread0.interrupt();
                	}
                	if (multiTunnelThread1 != null) {
                		multiTunnelThread1.interrupt();
                	}
            	}
                break;
			default:
				break;
        }
    }

    /**
     * Swaps SystemConfig slots 0 and 1 so that getTunnel, which always maps through slot 0, uses
     * the other tunnel. It acts only in multi-tunnel mode with exactly two configs, and otherwise
     * just logs.
     */
    public void exchangeTunnel() {
    	if (isSupportMultiTunnel()) {
    		LogUtil.d(TAG, "support " + "multi tunnel");
    		if (mDevice.getSystemConfigSize() == 2) {
    			SystemConfig config0 = mDevice.getSystemConfig(0);
        		SystemConfig config1 = mDevice.getSystemConfig(1);
        		mDevice.setSystemConfig(config1, 0);
        		mDevice.setSystemConfig(config0, 1);
        		
        		LogUtil.d(TAG, "exchange tunnel success");
        		LogUtil.d(TAG, "exchange tunnel index:" + "0" + "(bid:" + mDevice.getSystemConfig(0).getMyBid() + ")");
        		LogUtil.d(TAG, "exchange tunnel index:" + "1" + "(bid:" + mDevice.getSystemConfig(1).getMyBid() + ")");
    		} else {
    			LogUtil.d(TAG, "can not exchange tunnel");
    		}
    	} else {
    		LogUtil.d(TAG, "Do not support multi tunnel");
    	}
    }
    
    /**
     * Used only in log lines; it returns an empty string for any unmatched value, including
     * combined bits such as 0x0003 and SHAREPORT_CHECK.
     */
    private String getTunnelServcTypeName(int code) {
    	String code_name = "";
        switch (code) {
        	case TunnelServcType.TUNNEL_SERVC_TYPE_HTTP: 
        		code_name = "TUNNEL_SERVC_TYPE_HTTP";
        		break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS: 
            	code_name = "TUNNEL_SERVC_TYPE_HTTPS";
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW: 
            	code_name = "TUNNEL_SERVC_TYPE_UPVIEW";
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY: 
            	code_name = "TUNNEL_SERVC_TYPE_UPPLAY";
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP: 
            	code_name = "TUNNEL_SERVC_TYPE_SHAREPORT_HTTP";
            	break;	
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS: 
            	code_name = "TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS";
            	break;		
            case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP:
            	code_name = "TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP";
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS:
            	code_name = "TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS";
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT_1:
            	code_name = "TUNNEL_SERVC_TYPE_DEFAULT_1";
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT_2:
            	code_name = "TUNNEL_SERVC_TYPE_DEFAULT_2";
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_DEFAULT:
            	code_name = "TUNNEL_SERVC_TYPE_LIVEVIEW_DEFAULT";
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_DEFAULT:
            	code_name = "TUNNEL_SERVC_TYPE_SHAREPORT_DEFAULT";
            	break;
        }
        
        return code_name;
    }
    
    /**
     * Maps one service bit to the device's port on the local network, using index 0 for HTTP and 1
     * for HTTPS of each pair. Unknown bits give 0, e.g. DEFAULT_1 on a device with CAP_SSL_ENABLED
     * parses getDeviceInfo()[1].
     */
    private int getLocalPort(int code) {
    	int port = 0;
        switch (code) {
            case TunnelServcType.TUNNEL_SERVC_TYPE_HTTP: 
            	// Device-info entries are strings and are parsed here, so a non-numeric entry
            	// throws NumberFormatException to the caller.
            	port = Integer.parseInt(mDevice.getDeviceInfo()[0]);
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS: 
            	port = Integer.parseInt(mDevice.getDeviceInfo()[1]);
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW: 
            	port = DEFAULT_NVR_LOCAL_LIVEVIEW_HTTP_PORT;
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY: 
            	port = DEFAULT_NVR_LOCAL_PLAYBACK_HTTP_PORT;
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP: 
            	port = mDevice.getSharePort()[0];
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS: 
            	port = mDevice.getSharePort()[1];
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP: 
            	port = mDevice.getLiveView()[0];
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS: 
            	port = mDevice.getLiveView()[1];
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_CHECK:
            	port = mDevice.getSpc()[0];
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT_1:
            case TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT_2:
				if ((mDevice.getCap() & CAP_SSL_ENABLED) > 0) {
					port = Integer.parseInt(mDevice.getDeviceInfo()[1]);
				} else {
					port = Integer.parseInt(mDevice.getDeviceInfo()[0]);
				}
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_DEFAULT:
            	if ((mDevice.getCap() & CAP_SSL_ENABLED) > 0) {
					port = mDevice.getSharePort()[1];
				} else {
					port = mDevice.getSharePort()[0];
				}
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_DEFAULT:
            	if ((mDevice.getCap() & CAP_SSL_ENABLED) > 0) {
					port = mDevice.getLiveView()[1];
				} else {
					port = mDevice.getLiveView()[0];
				}
            	break;
        }
        
        return port;
    }
    
    /**
     * Remote counterpart of getLocalPort, using index 2 for HTTP and 3 for HTTPS, and the device's
     * own UPVIEW and UPPLAY ports instead of the NVR defaults.
     */
    private int getRemotePort(int code) {
    	int port = 0;
        switch (code) {
            case TunnelServcType.TUNNEL_SERVC_TYPE_HTTP: 
            	port = Integer.parseInt(mDevice.getDeviceInfo()[2]);
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS: 
            	port = Integer.parseInt(mDevice.getDeviceInfo()[3]);
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW: 
            	port = mDevice.getUpview();
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY: 
            	port = mDevice.getUpplay();
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP: 
            	port = mDevice.getSharePort()[2];
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS: 
            	port = mDevice.getSharePort()[3];
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP: 
            	port = mDevice.getLiveView()[2];
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS: 
            	port = mDevice.getLiveView()[3];
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_CHECK:
            	port = mDevice.getSpc()[1];
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT_1:
            case TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT_2:
				if ((mDevice.getCap() & CAP_SSL_ENABLED) > 0) {
					port = Integer.parseInt(mDevice.getDeviceInfo()[3]);
				} else {
					port = Integer.parseInt(mDevice.getDeviceInfo()[2]);
				}
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_DEFAULT:
            	if ((mDevice.getCap() & CAP_SSL_ENABLED) > 0) {
					port = mDevice.getSharePort()[3];
				} else {
					port = mDevice.getSharePort()[2];
				}
            	break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_DEFAULT:
            	if ((mDevice.getCap() & CAP_SSL_ENABLED) > 0) {
					port = mDevice.getLiveView()[3];
				} else {
					port = mDevice.getLiveView()[2];
				}
            	break;
        }
        
        return port;
    }
    
    /**
     * Returns the port a client should connect to for one service bit. INIT and UNKNOW give 0 (no
     * tunnel yet), LOCAL and REMOTE give the device port directly, and RELAY registers the local
     * device port on tunnel 0 and returns the port mapped for it.
     */
    public int getTunnel(int code) {
        int port = 0;
        Logers.d("getTunnel " + getTunnelServcTypeName(code));
        
        // Reads the type once so the switch and the final log line agree even if the type changes
        // meanwhile.
        ConnType connType = connType();
        switch (connType) {
            case INIT:
            case UNKNOW:
                return 0;
            case LOCAL: {
            	port = getLocalPort(code);
                break;
            }
            case REMOTE: {
            	port = getRemotePort(code);
                break;
            }
            case RELAY:
                // register the destination port on the first tunnel and map it to a relay port
                port = getLocalPort(code);
                // Always slot 0; after exchangeTunnel this is the tunnel that used to be in slot
                // 1.
                SystemConfig sysConfig = mDevice.getSystemConfig(0);
                mController.tsa_add_dst_port(sysConfig.getMyBid(), port, code);
                // The mapped port replaces the device port as the result, e.g. device port 80
                // becomes whatever mapping the controller returns for that bid.
                int new_port = mController.tsa_get_port_mapping(sysConfig.getMyBid(), port);
                port = new_port;
                break;
            default:
                break;
        }
        
        Logers.d(connType.name() + " " + getTunnelServcTypeName(code) + " " + port);
        return port;
    }
    
    /**
     * Same as getTunnel, but in RELAY mode it registers and maps the port on the tunnel at index
     * instead of slot 0.
     */
    public int getMultiTunnel(int code, int index) {
        int port = 0;
        Logers.d("getTunnel (MultiTunnel)" + getTunnelServcTypeName(code));
        
        ConnType connType = connType();
        switch (connType) {
            case INIT:
            case UNKNOW:
                return 0;
            case LOCAL: {
            	port = getLocalPort(code);
                break;
            }
            case REMOTE: {
            	port = getRemotePort(code);
                break;
            }
            case RELAY:
                /* port at index tunnel */
                port = getLocalPort(code);
                SystemConfig sysConfig = mDevice.getSystemConfig(index);
                mController.tsa_add_dst_port(sysConfig.getMyBid(), port, code);
                
                int new_port = mController.tsa_get_port_mapping(sysConfig.getMyBid(), port);
                port = new_port;
                break;
            default:
                break;
        }
        
        Logers.d("(MultiTunnel:" + index + ")" + 
        			connType.name() + " " + getTunnelServcTypeName(code) + " " + port);
        return port;
    }
    
    /**
     * True when any bit of mask is set in servc, e.g. (0x0042, 0x0040) gives true and (0x0042,
     * 0x0001) gives false.
     */
    public boolean isSupportCapability(int servc, int mask) {
        return (servc & mask) > 0;
    }

    /**
     * Each worker owns its own TsaController; setDevice must be called before createTunnel,
     * stopTunnel or isSupportMultiTunnel with multi-tunnel enabled.
     */
    public TunnelWorker() {
        LogUtil.d(TAG, "TunnelWorker version: " + TunnelWorker.TUNNEL_WORKER_VERSION);
        mController = new TsaController();
        mListeners = null;
        mTunnelIndex = 0;
        mConnType = ConnType.INIT;
    }

    /**
     * Has a side effect: if multi-tunnel was enabled but the device lacks CAP_HTTP_TUNNEL, the
     * flag is cleared and stays false until enableMultiTunnel(true) is called again.
     */
    public boolean isSupportMultiTunnel() {
    	if (enableMultiTunnel) {
    		if ((mDevice.getCap() & CAP_HTTP_TUNNEL) > 0) {
    			return true;
    		} else {
    			enableMultiTunnel = false;
    			return false;
    		}
    	} else {
    		return false;
    	}
    }
    
    /**
     * Runs the full race. It captures the generation, blocks the calling thread on
     * queryDeviceInfo, and returns early if stopTunnel ran meanwhile; otherwise it starts all
     * three threads with silent probes so only the relay reports failure.
     */
    public void createTunnel() {
        // The reset interrupts nothing because cancelThreads ignores INIT.
        setConnType(ConnType.INIT);
        int tunnelIndex = mTunnelIndex;
        LogUtil.d(TAG, "TunnelWorker version: " + TunnelWorker.TUNNEL_WORKER_VERSION);
        LogUtil.d(TAG, "createTunnel: " + mDevice.getMydlinkno() + " tunnelIndex: " + tunnelIndex);
        SignalingApiHelper.queryDeviceInfo(mDevice);

        onDeviceInfo(mDevice);
        // A stop during the device-info query increments mTunnelIndex, which is how a cancel is
        // detected here.
        if (tunnelIndex != mTunnelIndex) {
            //user canneled
            LogUtil.d(TAG, "user canneled. tunnelIndex: " + tunnelIndex + " newIndex: " +
                    mTunnelIndex);
            return;
        }
        
        // Must precede starting the threads, since RelayThread and relayConnectByMode only proceed
        // while the type is UNKNOW.
        setConnType(ConnType.UNKNOW);
        onTunnelState(mDevice, TunnelConnState.TUNNEL_CONN_STATE_NOT_READY, TunnelConnType.TUNNEL_CONN_TYPE_UNKNOW, TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);

        mLocalConn = new LocalThread(mDevice, tunnelIndex);
        ((LocalThread)mLocalConn).setReportError(false);
        mRemoteConn = new RemoteThread(mDevice, tunnelIndex);
        ((RemoteThread)mRemoteConn).setReportError(false);
        mRelayConn = new RelayThread(mDevice, tunnelIndex);

        mLocalConn.start();
        mRemoteConn.start();
        mRelayConn.start();


    }
    
    public void setDevice(Device device) {
    	mDevice = device;
    }
    
    public Device getDevice() {
    	return mDevice;
    }
    
    /**
     * Same preamble as createTunnel(), but starts only the requested strategy. A probe started
     * this way reports its own failure; INIT or UNKNOW starts nothing and leaves the type at
     * UNKNOW.
     */
    public void createTunnel(TunnelConnType type) {
        setConnType(ConnType.INIT);
        int tunnelIndex = mTunnelIndex;
        LogUtil.d(TAG, "TunnelWorker version: " + TunnelWorker.TUNNEL_WORKER_VERSION);
        LogUtil.d(TAG, "createTunnel: " + mDevice.getMydlinkno() + " tunnelIndex: " + tunnelIndex);
        SignalingApiHelper.queryDeviceInfo(mDevice);
        
        onDeviceInfo(mDevice);
        if (tunnelIndex != mTunnelIndex) {
            //user canneled
            LogUtil.d(TAG, "user canneled. tunnelIndex: " + tunnelIndex + " newIndex: " +
                    mTunnelIndex);
            return;
        }
        
        setConnType(ConnType.UNKNOW);
        onTunnelState(mDevice, TunnelConnState.TUNNEL_CONN_STATE_NOT_READY, TunnelConnType.TUNNEL_CONN_TYPE_UNKNOW, TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);

        switch (type) {
        case TUNNEL_CONN_TYPE_LOCAL:
        	mLocalConn = new LocalThread(mDevice, tunnelIndex);
            ((LocalThread)mLocalConn).setReportError(true);
	        mLocalConn.start();
	        break;
	    case TUNNEL_CONN_TYPE_REMOTE:
		    mRemoteConn = new RemoteThread(mDevice, tunnelIndex);
		    ((RemoteThread)mRemoteConn).setReportError(true);
	        mRemoteConn.start();
	        break;
	    case TUNNEL_CONN_TYPE_RELAY:
		    // A lone relay still joins mLocalConn and mRemoteConn, skipping any that are null.
		    mRelayConn = new RelayThread(mDevice, tunnelIndex);
		    mRelayConn.start();
	        break;
	    default:
	    	break;
        }
    }
    
    /**
     * Stops and always lets the CLOSED state reach the listener.
     */
    public void stopTunnel() {
    	stopTunnel(true);
    }
    
    /**
     * Increments the generation first so that running threads drop their results. For INIT, UNKNOW
     * and RELAY it releases relay keys in the background, stops and terminates the controller for
     * each bid (index 1 first in multi-tunnel mode), resets failure counts and stops the monitor;
     * LOCAL and REMOTE only reset the type. flag controls whether CLOSED is reported.
     */
    public void stopTunnel(boolean flag) {
        mTunnelIndex ++;
        if (mDevice != null) {
            LogUtil.d(TAG, "stopTunnel: mydlinkno: " + mDevice.getMydlinkno());
            if (connType() != ConnType.LOCAL && connType() != ConnType.REMOTE) {
                setConnType(ConnType.INIT);
                closeXstuntAndRelay(mDevice);
				Logers.d("Success stop and terminate all the tunnel and set the tas state to idle");
                
                SystemConfig sc0 = mDevice.getSystemConfig(0);
            	SystemConfig sc1 = mDevice.getSystemConfig(1);
                
            	if (isSupportMultiTunnel()) {
            		if (sc1 != null) {
            			mController.tsa_stop(sc1.getMyBid());
            			mController.tsa_terminate();
            			
            			sc1.resetFailedCount();
                	}
            	}
            	
            	if (sc0 != null) {
            		mController.tsa_stop(sc0.getMyBid());
            		mController.tsa_terminate();
            		
            		sc0.resetFailedCount();
            	}
                
                // Stays true when no monitor was ever created, so a relay that was never monitored
                // still reports CLOSED when flag is set.
                boolean threadState = true;
                if (mTunnelStateListenThread != null) {
                	threadState = mTunnelStateListenThread.getRunningState();
                	Logers.d("The tunnel listen state thread running state is " + threadState);
                	
                	/* stop mListenTunnelStateThread inside TunnelWorker */
                	if (threadState) {
                		mTunnelStateListenThread.setState(false);
                	}
                }

                if (flag) {
                	// Skips CLOSED when the monitor had already stopped, as it has after reporting
                	// its own ERROR or CLOSED.
                	if (threadState) {
                		onTunnelState(mDevice, TunnelConnState.TUNNEL_CONN_STATE_CLOSED, TunnelConnType.TUNNEL_CONN_TYPE_RELAY, TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
                	}
                }
            } else if (connType() == ConnType.LOCAL) {
                setConnType(ConnType.INIT);
                if (flag) {
                	onTunnelState(mDevice, TunnelConnState.TUNNEL_CONN_STATE_CLOSED, TunnelConnType.TUNNEL_CONN_TYPE_LOCAL, TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
				}
            } else if (connType() == ConnType.REMOTE) {
                setConnType(ConnType.INIT);
            	if (flag) {
            		onTunnelState(mDevice, TunnelConnState.TUNNEL_CONN_STATE_CLOSED, TunnelConnType.TUNNEL_CONN_TYPE_REMOTE, TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
				}
            }
        }
    }

    /**
     * Interrupts every connect and tunnel thread of the worker without changing the type; any
     * exception is ignored.
     */
    public void cancelAllThreads() {
    	try {
        	if (mLocalConn != null) {
        		mLocalConn.interrupt();
        	}
        	if (mRemoteConn != null) {
        		mRemoteConn.interrupt();
        	}
        	if (isSupportMultiTunnel()) {
        		if (multiTunnelThread0 != null) {
        			multiTunnelThread0.interrupt();
        		}
        		if (multiTunnelThread1 != null) {
        			multiTunnelThread1.interrupt();
        		}
        	}
        	if (mRelayConn != null) {
        		mRelayConn.interrupt();
        	}
		} catch (Exception e) {
		}
    }

    /**
     * Interrupts all connect threads and shuts down the relay tunnels.
     */
    private void stopRelayThreads() {
        // Invalidates the current generation before interrupting, so interrupted threads that
        // still reach a check find a stale index. Unlike stopTunnel it neither changes the type
        // nor notifies the listener, leaving that to RelayThread.
        mTunnelIndex++;
        cancelAllThreads();
        
        if (mDevice != null) {
            LogUtil.d(TAG, "stopTunnel: mydlinkno: " + mDevice.getMydlinkno());
            closeXstuntAndRelay(mDevice);
			Logers.d("Success stop and terminate all the tunnel and set the tas state to idle");
            
            SystemConfig sc0 = mDevice.getSystemConfig(0);
        	SystemConfig sc1 = mDevice.getSystemConfig(1);
        	
        	if (isSupportMultiTunnel()) {
        		if (sc1 != null) {
        			mController.tsa_stop(sc1.getMyBid());
            		mController.tsa_terminate();
            			
            		sc1.resetFailedCount();
            	}
        	}

        	if (sc0 != null) {
        		mController.tsa_stop(sc0.getMyBid());
        		mController.tsa_terminate();
        			
        		sc0.resetFailedCount();
        	}
        	
            if (mTunnelStateListenThread != null) {
            	boolean threadState = mTunnelStateListenThread.getRunningState();
            	Logers.d("The tunnel listen state thread running state is " + threadState);
            	if (threadState) {
            		mTunnelStateListenThread.setState(false);
            	}
            }
        }
    }
    
    /**
     * Sends a GET to the device site's tssmc.php with the bid and peer id of the config at the
     * given index, with five-second connect and read timeouts. It returns the body on status 200,
     * or null on any other status, an I/O error or a missing config; the client is shut down in
     * every case.
     */
    private String release_key(Device camera, int signalingServ) {
		String key_string = null;
		LogUtil.d(TAG, "release key");
		SystemConfig sysConfig = camera.getSystemConfig(signalingServ);
		if (sysConfig != null) {
			String mURL = "http://" + camera.getSite() + "/tssmc.php?bid="
					+ sysConfig.getMyBid() + "&did=" + sysConfig.getPeerId();
			DefaultHttpClient client = HttpClientHelper.getClient(mURL);
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
			LogUtil.d(TAG, "releaseKey_url = " + mURL);

			HttpGet get = new HttpGet(mURL);
			try {
				HttpResponse response = client.execute(get);
				int statusCode = response.getStatusLine().getStatusCode();
				LogUtil.d(TAG, "statusCode = " + statusCode);
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						key_string = EntityUtils.toString(entity);
						return key_string;
					}
				}
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
		return key_string;
	}
    
    /**
     * Runs the release on a new thread so callers are not blocked by up to five attempts per
     * tunnel. For each tunnel (two in multi-tunnel mode) it retries release_key until a body
     * starting with "SUCCESS" arrives or five tries are used.
     */
    private synchronized void closeXstuntAndRelay(final Device camera) {
		Thread thread = new Thread() {
			@Override

			public void run() {
				try {
					String result = "";
					int number = -1;
					if (isSupportMultiTunnel()) {
						LogUtil.d(TAG, "begin to release key(multi tunnel)");
						number = 2;
					} else {
						LogUtil.d(TAG, "begin to release key(single tunnel)");
						number = 1;
					}
					
					for (int i = 0; i < number; i++) {
						// Each attempt can take up to ten seconds under release_key's timeouts, so
						// one tunnel can take close to a minute.
						for (int j = 0; j < 5; j++) {
							result = release_key(camera, i);
							if (result != null && result.startsWith("SUCCESS")) {
								LogUtil.d(TAG, "tunnel:" + i + " release key successfully");
								break;
							} else {
								LogUtil.d(TAG, "tunnel:" + i + " cuntinue release key()");
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
		thread.start();
	}

	/**
	 * Finds "macaddr", or "Macaddr" if absent, and reads the 17 characters after the key and one
	 * separator, then strips colons, e.g. "macaddr=00:11:22:AA:BB:CC" gives "001122AABBCC".
	 */
	private String getMacAddress(String json) {
		int index = json.indexOf("macaddr");
		if (index == -1) {
			index = json.indexOf("Macaddr");
		}
		String mac = json.substring(index + 8, index + 25);
		mac = mac.replaceAll(":", "");
		return mac;
	}

	/**
	 * Fetches the info page and returns the MAC parsed from it; it returns null when the request
	 * throws, and the client is shut down either way.
	 */
	protected String getMacAddressByIp(String url, int time) {
		String mac = null;
		HttpGet method = new HttpGet(url);
		DefaultHttpClient client = HttpClientHelper.getClient(url);
		HttpConnectionParams.setConnectionTimeout(client.getParams(), time);
		HttpConnectionParams.setSoTimeout(client.getParams(), time);
		HttpConnectionParams.setStaleCheckingEnabled(client.getParams(), true);
		try {
			// holds the raw response until the MAC has been parsed out of it
			mac = HttpClientHelper.getString(client, method);
			LogUtil.d(TAG, mac + "");
			mac = getMacAddress(mac);
			LogUtil.d(TAG, "MAC = " + mac);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return mac;
	}

	/**
	 * True when HttpClientHelper.getString completes without throwing, false on any exception; the
	 * body is only logged.
	 */
	protected boolean checkLiveViewByIp(String url, int time) {
		boolean flag = true;
		HttpGet method = new HttpGet(url);
		DefaultHttpClient client = HttpClientHelper.getClient(url);
		HttpConnectionParams.setConnectionTimeout(client.getParams(), time);
		HttpConnectionParams.setSoTimeout(client.getParams(), time);
		HttpConnectionParams.setStaleCheckingEnabled(client.getParams(), true);
		try {
			String str = HttpClientHelper.getString(client, method);
			LogUtil.d(TAG, str + "");
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		} finally {
			client.getConnectionManager().shutdown();
		}
		return flag;
	}

    /**
     * Opens a raw socket, writes an HTTP/1.1 GET for /common/info.cgi encoded as GBK, and returns
     * true as soon as a reply line contains either marker string. A timeout, end of stream or any
     * error gives false.
     */
    protected boolean checkUpplayOrUpviewByIp(String ip, int port, int time) {
    	boolean result = false;
    	Socket socket = new Socket();
    	BufferedWriter wr = null;
    	BufferedReader rd = null;
    	try
        {
  
            // Set before connect so that the blocking reads below are bounded by the same time
            // limit as the connect.
            socket.setSoTimeout(time);
            socket.connect(new InetSocketAddress(ip,port),time);
            wr = new BufferedWriter(
                   new OutputStreamWriter(socket.getOutputStream(),"GBK"));
            StringBuffer httpSubmitPath = new StringBuffer("/common/info.cgi");
            wr.write( "GET "+httpSubmitPath.toString()+" HTTP/1.1"+"\r\n" ); 
            wr.write( "Host: "+ip+":"+port+"\r\n" );
            wr.write( "UserAgent: IE8.0"+"\r\n" );  
            wr.write( "Connection: Keep-Alive"+"\r\n" );
            wr.write("\r\n");
            wr.flush();
            rd = new BufferedReader(
                new InputStreamReader(socket.getInputStream(),"GBK"));
            String strCurrentLine;
            // With Connection: Keep-Alive the peer can hold the socket open, so a reply without
            // either marker usually ends this loop through the read timeout rather than end of
            // stream.
            while ((strCurrentLine = rd.readLine()) != null) {
                if (strCurrentLine.contains("NUSP") || strCurrentLine.contains("NUPP")) {
                    result = true;
                    break;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    	finally{
    		// Closes the writer, the reader and then the socket; a failing close is only printed.
    		try {
				if(wr != null){
					wr.close();  
				}
				if(rd != null){
					rd.close();  
				}
				if(socket != null){
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}  
    	}

        return result;
      }

    /**
     * True when the GET returns a response without one of the four helper exceptions; no timeouts
     * are set here, so the helper client's defaults apply.
     */
    public boolean checkShareportByIp(String url) {
        LogUtil.d(TAG, "shareport: " + url);
        DefaultHttpClient client = HttpClientHelper.getClient(url);
        HttpGet httpGet = new HttpGet(url);
        try {
            String str = HttpClientHelper.getString(client, httpGet);
            LogUtil.d(TAG, str);
            return true;
        } catch (NetAccessException e) {
            e.printStackTrace();
        } catch (ResponseNot200Exception e) {
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (ResponseIsEmptyException e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        return false;
    }

    /**
     * Tries relay modes in an order based on the last mode that worked for this device number,
     * then pauses up to a second and reads the controller's result for the bid in params[4]. A
     * negative second field throws NetAccessException; otherwise that field is stored as the relay
     * port of the config at signalingServ and returned.
     */
    private int createRelayTunnel(Device device, int signalingServ)
            throws NetAccessException,
            ResponseNot200Exception,
            SocketException,
            ResponseIsEmptyException,
            MaxConnException,
            InvalidRelayIpException,
            DeviceNotReadyException, 
            FailConnectRelayServerException, 
            ServerFullException, MsgNotSentException{
        String[] params = SignalingApiHelper.getRelayParams(device);

        // connect mode that succeeded last time for this device
        ConnectionMode lastConnectMode = null;
        // The map is static and shared by every worker, so each access locks the map itself.
        if (device != null && m_lastConnMap != null) {
        	int mydlinkno = device.getMydlinkno();
        	synchronized (m_lastConnMap) {
        		lastConnectMode = m_lastConnMap.get(mydlinkno);
        	}
        }
        
        LogUtil.d(TAG,  "The last connect mode is -------------" + lastConnectMode + "-----------------");
        
        int result;
        
        // With no history the order is 2047/2048, then HTTP tunnel if the device has
        // CAP_HTTP_TUNNEL, then 443/80, each attempted only while the previous one returned
        // nonzero.
        if (lastConnectMode == null) {
        	//Try 2047/2048 firstly
            result = relayConnectByMode(ConnectionMode.Legacy20472048, params, device, signalingServ);
            if (result == 0) {
                Logers.d("---------------------Use 2047/2048 connect successfully-------------------------");
            }

            //If it failed to connect through 2047/2048, and then try to connect through http tunnel
            if (result != 0 && (device.getCap() & CAP_HTTP_TUNNEL) != 0) {
                result = relayConnectByMode(ConnectionMode.HttpTunnel, params, device, signalingServ);
                if (result == 0) {
                    Logers.d("---------------------Use http tunnel connect successfully-------------------------");
                }
            }

            //If it failed to connect through both 2047/2048 and http tunnel, and then try to connect through 443/80
            if (result != 0) {
                result = relayConnectByMode(ConnectionMode.Legacy44380, params, device, signalingServ);
                if (result == 0) {
                    Logers.d("---------------------Use 443/80 connect successfully-------------------------");
                }
            }
            
		} else {
			// With history the remembered mode goes first, e.g. HttpTunnel gives HTTP tunnel, then
			// 2047/2048, then 443/80; the last try's return value is not checked, because the
			// controller result read below decides success.
			switch (lastConnectMode) {
			case Legacy20472048:
	            result = relayConnectByMode(lastConnectMode, params, device, signalingServ);

	            //If it failed to connect through 2047/2048, and then try to connect through http tunnel
	            if (result != 0 && (device.getCap() & CAP_HTTP_TUNNEL) != 0) {
	                result = relayConnectByMode(ConnectionMode.HttpTunnel, params, device, signalingServ);
	            }

	            //If it failed to connect through both 2047/2048 and http tunnel, and then try to connect through 443/80
	            if (result != 0) {
	                relayConnectByMode(ConnectionMode.Legacy44380, params, device, signalingServ);
	            }
				break;
			case HttpTunnel:
	            result = relayConnectByMode(lastConnectMode, params, device, signalingServ);

	            //If it failed to connect through http tunnel, and then try to connect through 2047/2048
	            if (result != 0) {
	                result = relayConnectByMode(ConnectionMode.Legacy20472048, params, device, signalingServ);
	            }

	            //If it failed to connect through both http tunnel and 2047/2048, and then try to connect through 443/80
	            if (result != 0) {
	                relayConnectByMode(ConnectionMode.Legacy44380, params, device, signalingServ);
	            }
				break;
			case Legacy44380:
	            result = relayConnectByMode(lastConnectMode, params, device, signalingServ);

	            //If it failed to connect through 443/80, and then try to connect through 2047/2048
	            if (result != 0) {
	                result = relayConnectByMode(ConnectionMode.Legacy20472048, params, device, signalingServ);
	            }

	            //If it failed to connect through both 443/80 and 2047/2048, and then try to connect through http tunnel
	            if (result != 0 && (device.getCap() & CAP_HTTP_TUNNEL) != 0) {
	                relayConnectByMode(ConnectionMode.HttpTunnel, params, device, signalingServ);
	            }
				break;
			default:
				break;
			}
		}
        
        // wait needs the array's monitor, so the lock is taken first; the call returns after about
        // a second unless it is notified or interrupted, and an interrupt is only printed.
        synchronized (params) {
            try {
                params.wait(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        String strResults = mController.tsa_get_result(params[4], device.getDeviceInfo());
        Logers.d("== Setup XStunt Result == " + strResults);
        // The second comma-separated field is the port, e.g. a result ending ",52000" stores
        // "52000" and returns 52000, and one ending ",-3" throws.
        String[] tsa_ret = strResults.split(",");
        if (Integer.valueOf(tsa_ret[1]) < 0) {
        	throw new NetAccessException("127.0.0.1" + ":" + tsa_ret[1]);
        }
        RelayPort port = device.getSystemConfig(signalingServ).getRelayPort();
        port.setRelayport(tsa_ret[1]);
        return Integer.parseInt(tsa_ret[1]);
    }
    
    /**
     * Returns 0 on success, -1 when the parameters are missing or fewer than five or the race is
     * no longer UNKNOW, or the controller's nonzero code on failure. It stores a fresh
     * SystemConfig on the device at signalingServ before connecting, so that slot always holds the
     * latest attempt, failed or not.
     */
    private int relayConnectByMode(ConnectionMode connMode, String[] xStuntParams, Device device, int signalingServ) {
    	long startTime = System.currentTimeMillis();
    	
    	int returnValue = 0;
    	SystemConfig systemConfig = new SystemConfig();
    	
    	if (xStuntParams == null || device == null) {
    		return -1;
    	}
    	
    	if (xStuntParams.length < 5) {
    		return -1;
    	}
    	
    	String xstunt_server_host1 = xStuntParams[0];
        String xstunt_server_host2 = xStuntParams[1];
        String relay_server_host = xStuntParams[2];
        String peer_id = xStuntParams[3] ;
        String bid = xStuntParams[4];
        String auth_token = null;
        
        // An eighth element, if present, is the auth token; with five to seven elements the token
        // stays null.
        if (xStuntParams.length == 8) {
        	auth_token = xStuntParams[7];
        }
        
        systemConfig.setXStuntServerIp1(xstunt_server_host1);
        systemConfig.setXStuntServerIp2(xstunt_server_host2);
        systemConfig.setRelayServerIp(relay_server_host);
        systemConfig.setPeerId(peer_id);
        systemConfig.setMyBid(bid);
        systemConfig.setRelayPort(null);
        systemConfig.setDevice(device);
        
        if ((device.getCap() & CAP_AUTH_REQUIRED) != 0) {
	        /* camera interface is used as the access key */
	        systemConfig.setAccessKey(device.getInterface());
	        systemConfig.setAuthToken(auth_token);
		}

        
        device.setSystemConfig(systemConfig, signalingServ);
        
        // Checked after the config is installed but before any controller call, so a winning local
        // or remote probe stops further relay attempts.
        if (connType() != ConnType.UNKNOW) {
        	return -1;
        }
        
        switch (connMode) {
	        case Legacy20472048: {
	            systemConfig.setUseHttpTunnel(false);
	            
	            RelayPort relayPort;
	            // Custom control and data ports come from elements 5 and 6 whenever more than five
	            // parameters are present, otherwise 2047 and 2048.
	            if (xStuntParams.length > 5) {
	            	int controllport;
		            int dataport;
		            controllport = Integer.parseInt(xStuntParams[5]);
			        dataport = Integer.parseInt(xStuntParams[6]);
			        relayPort = new RelayPort(controllport, dataport);
	            } else {
	            	relayPort = new RelayPort(2047, 2048);
	            }
	            
	            systemConfig.setRelayPort(relayPort);
	            LogUtil.d(TAG,  "try legacy relay (2047/2048)");
	            
	            // The bid is stopped before each attempt to clear earlier state and again after a
	            // failure, so a failed mode leaves nothing running for the next mode.
	            mController.tsa_stop(bid);
	            returnValue = mController.tsa_input(xstunt_server_host1, xstunt_server_host2, relay_server_host, relayPort);
	            if (returnValue == 0) {
	            	returnValue = mController.tsa_client_connect(systemConfig, device.getCap(), device);
	                if (returnValue != 0) {
	                	mController.tsa_stop(bid);
	                }
				} else {
					mController.tsa_stop(bid);
				}
	            LogUtil.d(TAG,  "try legacy relay (2047/2048) ret = " + returnValue);

	            LogUtil.d(TAG,  "[timer]2047/2048 consume time is : " + (System.currentTimeMillis() - startTime));
	            break;
	        }
	        case Legacy44380: {
	            LogUtil.d(TAG,  "try legacy relay (443/80)");
	            
	            systemConfig.setUseHttpTunnel(false);
	            RelayPort relayPort = new RelayPort(443, 80);
	            systemConfig.setRelayPort(relayPort);
	            mController.tsa_stop(bid);
	            returnValue = mController.tsa_input(xstunt_server_host1, xstunt_server_host2, relay_server_host, relayPort);
	            if (returnValue == 0) {
	            	returnValue = mController.tsa_client_connect(systemConfig, device.getCap(), device);
	                if (returnValue != 0) {
	                	mController.tsa_stop(bid);
	                }
				} else {
					mController.tsa_stop(bid);
				}
	            
	            LogUtil.d(TAG,  "try legacy relay (443/80) ret = " + returnValue);

	            LogUtil.d(TAG,  "[timer]443/80 consume time is : " + (System.currentTimeMillis() - startTime));
	            break;
	        }
	        // Unlike the legacy modes it skips tsa_input and connects directly with the
	        // HTTP-tunnel flag and port 80 for both ports.
	        case HttpTunnel: {
	            LogUtil.d(TAG,  "try http tunnel");
	            
	            RelayPort relayPort = new RelayPort(80, 80);
	            systemConfig.setRelayPort(relayPort);
	            systemConfig.setUseHttpTunnel(true);
	            mController.tsa_stop(bid);
	            returnValue = mController.tsa_client_connect(systemConfig, device.getCap(), device);
	            if (returnValue != 0) {
	            	mController.tsa_stop(bid);
	            }
	            LogUtil.d(TAG, "http tunnel ret = " + returnValue);
	            
	            LogUtil.d(TAG,  "[timer]httptunnel consume time is : " + (System.currentTimeMillis() - startTime));
	            break;
	        }
	        default:
	        	break;
        }

        // A successful mode is remembered for this device number unless a probe has already
        // claimed LOCAL or REMOTE.
        if (returnValue == 0) {
        	int mydlinkNo = device.getMydlinkno();
        	if (m_lastConnMap != null  && this.mConnType != ConnType.LOCAL && this.mConnType != ConnType.REMOTE) {
        		synchronized (m_lastConnMap) {
        			m_lastConnMap.put(mydlinkNo, connMode); //Save the connection mode
        		}
        	}
        }
        
        
        return returnValue;
    }
    
    // last successful connection mode per mydlink number
    private static HashMap<Integer, ConnectionMode> m_lastConnMap = new HashMap<Integer, ConnectionMode>();
    
    /**
     * Both callbacks run while holding the worker's monitor, on whichever thread reached the
     * state: the caller of createTunnel, a probe, the relay thread or the monitor thread.
     */
    public interface OnTunnelWorkerListener {
        void onDeviceInfo(Device device);
        void onTunnelState(Device device, TunnelConnState connState,TunnelConnType connType, TunnelErrorCode code);
    }

    /**
     * Only one listener is held; setting another replaces it.
     */
    public synchronized void setTunnelWorkerListener(OnTunnelWorkerListener listener) {
        mListeners = listener;
    }

    /**
     * Clears the single listener slot.
     */
    public synchronized void removeTunnelWorkerListener(OnTunnelWorkerListener listener) {
        mListeners = null;
    }

    private synchronized void onDeviceInfo(Device device) {
        if (this.mListeners != null) {
            this.mListeners.onDeviceInfo(device);
        }

    }

    /**
     * Synchronized on the worker, so callbacks from the racing threads are delivered one at a
     * time.
     */
    private synchronized void onTunnelState(Device device, TunnelConnState connState, TunnelConnType connType, TunnelErrorCode code) {
        if (this.mListeners != null) {
            this.mListeners.onTunnelState(device, connState, connType, code);
        }
    }

    /**
     * Sets the keep-alive failure limit read by the monitor thread on each pass; it takes effect
     * on the next poll.
     */
    public void setReplayRetryCount(int replayRetry) {
        this.mRetryCount = replayRetry;
    }
}
