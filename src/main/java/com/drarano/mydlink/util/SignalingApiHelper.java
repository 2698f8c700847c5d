/*
 * Calls the device's signalling host with HTTP GET through get, which sets per-call timeouts and
 * always shuts its client down. queryDeviceInfo and connectKey are best effort: failures are
 * logged and nothing is thrown. getRelayParams is strict: it returns the relay fields or throws
 * one exception per error code. Values taken from Device.getInterface and SystemConfig are
 * URL-encoded by enc, while the mydlink number is appended as it is.
 */
package com.drarano.mydlink.util;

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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

// client of the signalling host (Device.getSite()), plain HTTP
public class SignalingApiHelper {
    private static final String TAG = "SignalingApiHelper";
    /**
     * Timeouts are in milliseconds and are applied both to connecting and to socket reads.
     */
    private static final int INFO_TIMEOUT = 3000;
    private static final int RELAY_TIMEOUT = 10000;
    private static final int KEY_TIMEOUT = 5000;

    // GET /devinfo?no=N -> cap=<int>&ports=<lhttp>,<lhttps>,<ehttp>,<ehttps>
    public static void queryDeviceInfo(Device device) {
        if (device == null || isEmpty(device.getSite())) {
            return;
        }
        try {
            String body = get(device.getSite(), "/devinfo?no=" + device.getMydlinkno(), INFO_TIMEOUT);
            LogUtil.d(TAG, "devinfo: " + body);
            // For example, "cap=3&ports=80,443,,8443" sets cap to 3 and ports 0, 1 and 3 to "80",
            // "443" and "8443", keeping port 2. Pairs without '=' and unknown keys are skipped.
            for (String pair : body.trim().split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = pair.substring(0, eq).trim();
                String value = pair.substring(eq + 1).trim();
                if (key.equals("cap")) {
                    device.setCap(Integer.parseInt(value));
                } else if (key.equals("ports")) {
                    // Works on a copy, so a bad port number throws before setDeviceInfo and the
                    // old ports stay, though a cap parsed earlier is kept.
                    String[] info = device.getDeviceInfo().clone();
                    String[] ports = value.split(",");
                    for (int i = 0; i < ports.length && i < 4; i++) {
                        if (ports[i].trim().length() > 0) {
                            info[i] = String.valueOf(Integer.parseInt(ports[i].trim()));
                        }
                    }
                    device.setDeviceInfo(info);
                }
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "devinfo failed, keeping device values: " + e);
        }
    }

    // GET /relay?no=N&key=K -> OK x1,x2,relayHost,did,bid[,ctrlPort,dataPort[,token]] or ERR <code>
    public static String[] getRelayParams(Device device) throws NetAccessException,
            ResponseNot200Exception, SocketException, ResponseIsEmptyException, MaxConnException,
            InvalidRelayIpException, DeviceNotReadyException, FailConnectRelayServerException,
            ServerFullException, MsgNotSentException {
        if (device == null || isEmpty(device.getSite())) {
            throw new NetAccessException("no signalling host");
        }
        // The mydlink number is appended without encoding; the key is encoded.
        String body = get(device.getSite(), "/relay?no=" + device.getMydlinkno()
                + "&key=" + enc(device.getInterface()), RELAY_TIMEOUT);
        LogUtil.d(TAG, "relay: " + body);
        body = body.trim();
        if (body.length() == 0) {
            throw new ResponseIsEmptyException();
        }
        if (body.startsWith("OK ")) {
            // For example, "OK a, b ,host,d,e" gives ["a","b","host","d","e"]; fewer than five
            // fields counts as a bad response.
            String[] params = body.substring(3).trim().split(",");
            for (int i = 0; i < params.length; i++) {
                params[i] = params[i].trim();
            }
            if (params.length < 5) {
                throw new ResponseNot200Exception(body);
            }
            return params;
        }
        if (body.startsWith("ERR")) {
            // Each known code maps to its own exception. An unknown code, or a body that starts
            // with neither prefix, ends in ResponseNot200Exception carrying the body.
            String code = body.substring(3).trim();
            switch (code) {
                case "MAXCONN":
                    throw new MaxConnException(code);
                case "FULL":
                    throw new ServerFullException(code);
                case "NOTREADY":
                    throw new DeviceNotReadyException(code);
                case "NOTSENT":
                    throw new MsgNotSentException(code);
                case "BADRELAY":
                    throw new InvalidRelayIpException(code);
                case "FAIL":
                    throw new FailConnectRelayServerException(code);
                default:
                    break;
            }
        }
        throw new ResponseNot200Exception(body);
    }

    // GET /keepkey?bid=B&did=D -> SUCCESS
    public static void connectKey(SystemConfig config) {
        // Returns silently without a device or a site; errors are only logged.
        if (config == null || config.getDevice() == null || isEmpty(config.getDevice().getSite())) {
            return;
        }
        try {
            String body = get(config.getDevice().getSite(), "/keepkey?bid=" + enc(config.getMyBid())
                    + "&did=" + enc(config.getPeerId()), KEY_TIMEOUT);
            // A body starting with SUCCESS is logged as "ok"; any other body is logged as it is.
            LogUtil.d(TAG, "keepkey: " + (body.startsWith("SUCCESS") ? "ok" : body));
        } catch (Exception e) {
            LogUtil.d(TAG, "keepkey failed: " + e);
        }
    }

    private static String get(String site, String path, int timeout) throws NetAccessException,
            ResponseNot200Exception, SocketException, ResponseIsEmptyException {
        // Always plain HTTP to the given site.
        String url = "http://" + site + path;
        DefaultHttpClient client = HttpClientHelper.getClient(url);
        HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(client.getParams(), timeout);
        try {
            return HttpClientHelper.getString(client, new HttpGet(url), "UTF-8");
        } catch (IllegalArgumentException e) {
            throw new NetAccessException(url);
        } finally {
            // Runs on every path, so no connection stays open.
            client.getConnectionManager().shutdown();
        }
    }

    private static String enc(String s) {
        try {
            // Null encodes as an empty string, so the parameter is sent with no value.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
