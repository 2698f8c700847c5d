/*
 * Holds static HTTPS helpers for the mydlink cloud API. They build the OAuth authorize URL, fetch
 * an app access token with an MD5-signed request, and send GET or POST user requests that carry
 * access_token. Each response body is parsed by MyDlinkResponse.
 */
package com.obnonor.mydlinkaccess.open;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

public class MyDlinkApi {

	static final String APP_URI_AUTHORIZED = "http://localhost:8888";
    public static final String URI_LIST = "localhost";
    public static final String API_ME_DEVICE_LIST = "/me/device/list";
	public static final String API_ME_DEVICE_INFO = "/me/device/info";
	public static final String API_ME_USER_ADD = "/me/user/add";
	public static final String API_ME_DEVICE_ADD = "/me/device/add";

	public static final String CLIENT_ID = "YOUR_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

	public static final String SERVER_URL = "https://api.mydlink.com";
	public static final String PROTOCOL = "https";
	public static final String HOST = "api.mydlink.com";

	private static final boolean VERBOSE = true;

	private static final String PATH_OAUTH_AUTHORIZE = "/oauth/authorize";
	private static final String PATH_OAUTH_ACCESS_TOKEN = "/oauth/access_token";
    private static final String TAG = "MyDlinkApi";

    public static final String getAccessToken(String site) throws IOException,
			MyDlinkException {
		// The timestamp is in whole seconds. The signature covers this path exactly as built so
		// far, so sig has to be appended after it is computed and must stay the last parameter.
		String path = PATH_OAUTH_ACCESS_TOKEN + "?client_id=" + CLIENT_ID
				+ "&grant_type=app_credential&timestamp=" + currentUnixTimeSec();
		final String sig = getSignature(path, CLIENT_SECRET);
		path += "&sig=" + sig;
		String back = httpGet("https://" + site + path);

		MyDlinkResponse res = MyDlinkResponse.parse(back);
		return res.getString("access_token");
	}

	/**
	 * If encoding fails, appUri is used unencoded. lang is added only when it is non-null.
	 */
	public static final String getAuthenticationUrl(String appUri, String lang) {
		try {
			appUri = URLEncoder.encode(appUri, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String path = PATH_OAUTH_AUTHORIZE + "?client_id=" + CLIENT_ID
				+ "&redirect_uri=" + appUri
				+ "&response_type=token&scope=basic";
		if (lang != null) {
			path += "&lang=" + lang;
		}

		if (VERBOSE)
			Log.v(TAG, "Authentication path: " + path);
		return SERVER_URL + path;
	}

	public static MyDlinkResponse userRequest(String token, String host,
			String url, String... args) throws IOException, MyDlinkException {
		// Puts access_token first and then copies the caller's name-value pairs. For example, args
		// ("id", "5") become "?access_token=TOKEN&id=5".
		String[] nargs = new String[args.length + 2];
		nargs[0] = "access_token";
		nargs[1] = token;
		System.arraycopy(args, 0, nargs, 2, args.length);

		String str = httpGet(PROTOCOL + "://" + host
                + url, nargs);
		if (VERBOSE)
			Log.v(TAG, "Response: " + str);
		MyDlinkResponse mr = MyDlinkResponse.parse(str);

		return mr;
	}

	public static MyDlinkResponse userPostRequest(String token, String host,
			String url, String content) throws IOException, MyDlinkException {
		final String serverUrl = PROTOCOL + "://" + host + url;

		String str = null;
		try {
			// The token goes in the query string and content becomes the request body.
			str = httpPost(serverUrl + "?access_token=" + token, content);
		} catch (Exception e) {
			throw e;
		}

		Log.e(TAG, "post res = " + str);

		MyDlinkResponse res = MyDlinkResponse.parse(str);

		return res;
	}

	private static String getSignature(String str, String encKey) {
		// MD5 digest of the request path followed by the secret, as hex
		try {
			byte[] text = (str + encKey).getBytes();
			java.security.MessageDigest d;
			d = java.security.MessageDigest.getInstance("MD5");
			String temp = byteArrayToHex(d.digest((text)));
			return temp;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The mask stops sign extension, so each byte gives two lowercase hex digits: -1 becomes "ff"
	 * and 10 becomes "0a". A 16-byte MD5 digest gives 32 characters.
	 */
	public static String byteArrayToHex(byte[] a) {
		StringBuilder sb = new StringBuilder(a.length * 2);
		for (byte b : a)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	private static final long currentUnixTimeSec() {
		// Integer division drops the milliseconds.
		return System.currentTimeMillis() / 1000;
	}

	static String httpGet(String argUrl, String... args) throws IOException {
		// Reads args as name, value pairs, with "?" before the first and "&" before the rest. With
		// an odd count the last element is skipped; for example, three args add only one pair.
		// Values are appended without URL encoding.
		for (int i = 1; i < args.length; i += 2) {
            if (i == 1) {
                argUrl += "?";
            } else {
                argUrl += "&";
            }
            argUrl += args[i - 1];
            argUrl += "=";
            argUrl += args[i];
        }

		URL url = new URL(argUrl);

        InputStream resStream = null;
        FileOutputStream fos = null;
        boolean dump = false;
        try {
            // The cast requires an https URL.
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setUseCaches(true);
            conn.connect();

            resStream = conn.getInputStream();
            return IOUtils.toString(resStream);
        } finally {
            try {
                if (resStream != null) {
                    resStream.close();
                }
                if (dump) {
                    fos.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

	private static String httpPost(String argUrl, String content) throws IOException {
        URL url = new URL(argUrl);

		InputStream resStream = null;
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setUseCaches(true);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			OutputStream dos = conn.getOutputStream();
			IOUtils.write(content, dos);
			
			resStream = conn.getInputStream();
			return IOUtils.toString(resStream);
		} catch (Exception e) {
			resStream = conn.getErrorStream();
			if (resStream == null) {
				throw e;
			}
			return IOUtils.toString(resStream);
		} finally {
			try {
				if (resStream != null) {
					resStream.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
