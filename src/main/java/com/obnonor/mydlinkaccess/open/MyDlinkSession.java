/*
 * Holds process-wide login state for the cloud account: initialize must run once before
 * getInstance, and the instance keeps the username, the password and the current SessionToken.
 * login runs a web sign-in flow on a background thread. It fetches the sign-in page address, posts
 * the credentials, follows the returned redirects and pulls access_token from the final URL's
 * query. createAccount registers a user over the API and stores the returned token the same way.
 * setToken and logout notify the registered listeners, and the token's value and host are then
 * used by listDevices, addDevice and getDevicesInfo.
 */
package com.obnonor.mydlinkaccess.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import co.mitera.mydlinkaccess.MyApplication;

import com.drarano.nas.R;
import com.obnonor.mydlinkaccess.nas.NasManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDlinkSession {
	/**
	 * In login and createAccount a null argument reports success, an empty string reports failure
	 * with nothing to show, and other text is a message for the user.
	 */
	public interface Callback {
		void onResult(String errorMessage);
	}
	
	/**
	 * Upper bound on the number of ids in one getDevicesInfo call; more throws
	 * IllegalArgumentException.
	 */
	public static final int MAX_QUERIED_DEVICES = 3;
	private static final String TAG = "MyDlinkSession";
	private static final String SP_USERNAME = "username";
	private static final String SP_PASSWORD = "password";
	private static MyDlinkSession sInstance = null;
	
	/**
	 * A second call throws, so the single instance is created once per process.
	 */
	public static final void initialize(final Context context) {
		if(sInstance != null) {
			throw new IllegalStateException("Already initialized");
		}
		sInstance = new MyDlinkSession(context.getApplicationContext());
	}
	
	public static final MyDlinkSession getInstance() {
		if(sInstance == null) {
			throw new IllegalStateException("Not initialied yet");
		}
		return sInstance;
	}
	
	public static interface OnSessionStateChangedListener {
		void onStateChanged(MyDlinkSession sess, boolean isLogin);
	}
	
	private String mUsername = null;
	private String mPassword = null;
	
	private final List<OnSessionStateChangedListener> mCallback = new ArrayList<OnSessionStateChangedListener>();
	private SessionToken mSessionToken = null;

	/**
	 * Restores the credentials saved by rememberMe; both stay null if they were never saved or
	 * were removed by logout. No token is restored, so a new instance starts logged out.
	 */
	public MyDlinkSession(final Context context) {
		mUsername = MyApplication.sPrefs.getString(SP_USERNAME, null);
		mPassword = MyApplication.sPrefs.getString(SP_PASSWORD, null);
	}
	
	/**
	 * Replaces the token and takes the account name from it, leaving the password as it was.
	 * Listeners hear isLogin true on the caller's thread, which for login and createAccount is the
	 * worker thread.
	 */
	public void setToken(final Context context, final SessionToken sessionToken) {
		mSessionToken = sessionToken;
		mUsername = sessionToken.mAccount;
		notifyStateChanged(true);
	}
	
	/**
	 * Copies the list under the lock and calls the listeners outside it, so a listener may add or
	 * remove listeners without a ConcurrentModificationException.
	 */
	private void notifyStateChanged(final boolean isLogin) {
		final List<OnSessionStateChangedListener> listeners;
		synchronized (mCallback) {
			listeners = new ArrayList<OnSessionStateChangedListener>(mCallback);
		}
		for (OnSessionStateChangedListener listener : listeners) {
			listener.onStateChanged(this, isLogin);
		}
	}
	
	public void reload(final Context context) {
		// A session handed over by the companion has no password to sign in again with.
		if (mPassword != null) mSessionToken = null;
		// The NAS refresh runs whatever the result, including when login answers at once because a
		// token is still held.
		login(context, new Callback() {
			@Override
			public void onResult(String errorMessage) {
				NasManager.getInstance().refreshNasDevices(null, true);
			}
		});
	}
	
	public SessionToken getToken() {
		return mSessionToken;
	}
	/**
	 * Passing false writes null for both keys, which SharedPreferences treats as removing them.
	 */
	private void rememberMe(final boolean remember) {
		SharedPreferences.Editor e = MyApplication.sPrefs.edit();
		e.putString(SP_USERNAME, remember?mUsername:null);
		e.putString(SP_PASSWORD, remember?mPassword:null);
		e.apply();
	}
	
	/**
	 * Only the saved username is checked; a stored password is not required.
	 */
	public boolean stayLogin() {
		final String acc = MyApplication.sPrefs.getString(SP_USERNAME, null);
		return (acc != null);
	}
	
	/**
	 * Runs on a new thread and returns at once. It posts {"data": {email, password, first_name,
	 * last_name, language}} to /me/user/add on the chosen site with an access token for that site,
	 * then reads data.access_token from the reply. The text of a MyDlinkException goes to the
	 * callback as is; any other failure reports the generic failed string.
	 */
	public void createAccount(final Context context, String lang, String site, String email, String password, String first_name, String last_name, final Callback callback) {

		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject data = new JSONObject();
					data.put("email", email);
					data.put("password", password);
					data.put("first_name", first_name);
					data.put("last_name", last_name);
					data.put("language", lang);
					
					JSONObject params = new JSONObject();
					params.put("data", data);
					
					String payload=params.toString();	
					MyDlinkResponse res = MyDlinkApi.userPostRequest(MyDlinkApi.getAccessToken(site), site, "/me/user/add", payload);
					String token=res.getDataObject().getString("access_token");
					setToken(context, new SessionToken(email, token, site));
					callback.onResult(null);
				} catch (MyDlinkException e) {
					callback.onResult(e.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
					callback.onResult(MyApplication.getContext().getString(R.string.failed));
				}
			}
		}.start();
	}
	
	/**
	 * Builds a form body: names and values are URL-encoded as UTF-8 and joined with '&'. For
	 * example, username a@b and password x y become username=a%40b&password=x+y.
	 */
	private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
	{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;

	    for (NameValuePair pair : params)
	    {
	        if (first)
	            first = false;
	        else
	            result.append("&");

	        result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
	    }

	    return result.toString();
	}	

	// Returns the body, or the redirect location; a redirect is followed once when allowed and not to localhost
	private String getResponse(String url, boolean post, List<NameValuePair> data, boolean followRedirect){
		try {
		    URL urlObj = new URL(url);
		    HttpsURLConnection conn = (HttpsURLConnection) urlObj.openConnection();
		    try {
		    // Redirects are handled by hand below, so the Location can be returned to the caller
		    // or checked before it is followed.
		    conn.setInstanceFollowRedirects(false);
		    // Only the read timeout is set; the connect timeout is left unset.
		    conn.setReadTimeout(5000);
		    if (post) {
		    	conn.setRequestMethod("POST");
			    conn.setDoOutput(true);
			    OutputStream os = conn.getOutputStream();
			    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			    try {
			    writer.write(getQuery(data));
			    writer.flush();
			    } finally {
			    writer.close();
			    os.close();
			    }
		    } else {
		    	conn.setRequestMethod("GET");
		    }
		    // Statuses 302, 301 and 303 count as redirects. Any other status reads the body, and
		    // getInputStream throws for error statuses, which the outer catch turns into null.
		    int status = conn.getResponseCode();
		    String response;
		    if (status != HttpURLConnection.HTTP_MOVED_TEMP
		    	&& status != HttpURLConnection.HTTP_MOVED_PERM
		        && status != HttpURLConnection.HTTP_SEE_OTHER) {
		    	InputStream in = conn.getInputStream();
		    	try {
		    		response = IOUtils.toString(in, "UTF-8");
		    	} finally {
		    		in.close();
		    	}
		    } else {
		    	response = conn.getHeaderField("Location");
		    	if (response.startsWith("/")) {
		    		response = urlObj.getProtocol() + "://" + urlObj.getHost() + response;
		    	}
		    	URL redirectUrl = new URL(response);
		    	// A redirect to localhost is returned as text rather than fetched, which is how
		    	// login gets the token-bearing URL. Following uses GET with followRedirect false,
		    	// so at most one extra hop is taken.
		    	if (!redirectUrl.getHost().equals("localhost") && followRedirect) {
		    		response = getResponse(response, false, null, false);
		    	}
		    }
		    return response;
		    } finally {
		    	conn.disconnect();
		    }
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}		
	
	/**
	 * Clears the in-memory state, the key store, the NAS list and the saved credentials before
	 * telling listeners isLogin false, so listeners see the state already cleared.
	 */
	public void logout() {
		mSessionToken = null;
		mUsername = null;
		mPassword = null;
		
		MyApplication.sKeyStore.clear();
		NasManager.getInstance().reset();
		
		SharedPreferences.Editor e = MyApplication.sPrefs.edit();
		e.remove(SP_USERNAME);
		e.remove(SP_PASSWORD);
		e.apply();
		notifyStateChanged(false);
	}
	
	/**
	 * Succeeds at once when a token is held. With no stored username or password it fails with an
	 * empty message and starts no request.
	 */
	public void login(final Context context, final Callback callback) {
		if(mSessionToken != null) {
			callback.onResult(null);
			return;
		}
		if(mUsername == null || mPassword == null) {
			callback.onResult("");
			return;
		}
		login(context, null, mUsername, mPassword, null, callback);
	}

	/**
	 * Skips the request when a token exists for the same username and password. Otherwise the new
	 * credentials are stored before the request, and persisted when asked, so they stay in place
	 * even if sign-in fails. A null rememberMe leaves the saved preferences untouched.
	 */
	public void login(final Context context, String lang, String username, String password, final Boolean rememberMe, final Callback callback) {
		if(mSessionToken != null && mUsername != null && mUsername.equals(username) && (mPassword != null ? mPassword.equals(password) : password == null)) {
			callback.onResult(null);
			return;
		}
		
		mUsername = username;
		mPassword = password;
		if (rememberMe != null) rememberMe(rememberMe);
		
		new Thread() {
			@Override
			public void run() {
				try {
					// Step one asks for the authentication address without following redirects, so
					// the reply is the sign-in page location. Its scheme and host become the
					// prefix for relative paths later.
					String mUrl = MyDlinkApi.getAuthenticationUrl("http://localhost:8888",lang);
					String url_s = getResponse(mUrl, false, null, false);	
					URL url=new URL(url_s);
					String prefix=url.getProtocol()+"://"+url.getHost();
					
					List<NameValuePair> params = new ArrayList<NameValuePair>(2);
				    params.add(new BasicNameValuePair("username", username));
				    params.add(new BasicNameValuePair("password", password));					
					
					// Step two posts the credentials, following one redirect, and reads the result
					// as "<code>,<rest>". A reply starting with "302," carries the next path or
					// URL. For any other reply the text after the first comma is the error, so
					// "<code>,Wrong password" gives "Wrong password".
					String ack = getResponse(url_s, true, params, true);
					String message = null;
					if (ack.startsWith("302,")) {
						ack = ack.substring(4);
						if (ack.startsWith("/")) {
							ack = prefix + ack; 
						}
						// Step three follows that address; the last redirect, to localhost, comes
						// back unfetched, so res is a URL whose query holds access_token and
						// possibly api_site. Each pair is split at its first '=' and kept without
						// URL-decoding, and pairs with no '=' are skipped.
						String res = getResponse(ack, false, null, true);
						Uri data = Uri.parse(res);
						if (data == null) {
							callback.onResult(MyApplication.getContext().getString(R.string.failed));
							return;
						}
						Map<String, String> values = new HashMap<String, String>();
						String query = data.getQuery();
						String[] pairs = query.split("&");
						for(String str : pairs) {
							final int idx = str.indexOf("=");
							if(idx < 0) continue;
							values.put(str.substring(0, idx), str.substring(idx+1));
						}
						
						final String token = values.get("access_token");
						// A query with no access_token counts as a failure with an empty message.
						if(token == null) {
							message = "";
						}
						else {
							setToken(context, new SessionToken(username, token, values));
						}
					} else {
						String [] msgs=ack.split(",",2);
						message = msgs[1];
					}
					
					// Null maps to success, an empty string to a failure with no text, and
					// anything else to the server's message.
					if(message == null) {
						callback.onResult(null);
					}
					else if(message.equals("")) {
						callback.onResult("");					
					}
					else {
						callback.onResult(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					callback.onResult(MyApplication.getContext().getString(R.string.failed));
				}
			}
		}.start();
	}
	
	/**
	 * Returns null when no token is held rather than throwing. Otherwise it requests
	 * /me/device/list on the token's host and copies each element of data into the list in server
	 * order.
	 */
	public List<JSONObject> listDevices(final Context context) throws IOException, MyDlinkException {
		if(mSessionToken == null) return null;
		
		final MyDlinkResponse response = MyDlinkApi.userRequest(mSessionToken.mToken, mSessionToken.mHost, "/me/device/list");
		try {	
			final JSONArray array = response.getDataArray();
			final int count = array.length();
			final List<JSONObject> devices = new ArrayList<JSONObject>();
			for(int i=0; i<count; ++i) {
				final JSONObject obj = array.getJSONObject(i);				
				devices.add(obj);
			}
			return devices;
		} catch(final JSONException e) {
			throw new MyDlinkException(e);
		}
	}

	/**
	 * Posts only when a token is held and the device's API site equals the token's host.
	 * Otherwise, or when the request throws, it returns null without saying why.
	 */
	public MyDlinkResponse addDevice(final Context context, final String deviceApiSite, final String mac, String mydlink_id, String session_id) {
		MyDlinkResponse response = null;
		if(mSessionToken != null && mSessionToken.mHost.equals(deviceApiSite)) {
			JSONObject content = new JSONObject();
			try {				
				JSONObject data = new JSONObject();
				data.put("mac", mac);
				data.put("mydlink_id", mydlink_id);
				data.put("session_id", session_id);
				content.put("data", data);				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				response = MyDlinkApi.userPostRequest(mSessionToken.mToken, mSessionToken.mHost, "/me/device/add", content.toString());
			} catch (Exception e) {
			}
		}
		return response;
	}

	/**
	 * Sends {"data": [{"mydlink_id": id}, ...]} to /me/device/info for at most three ids. A token
	 * must be held, since its fields are read directly.
	 */
	public MyDlinkResponse getDevicesInfo(final Context context, String [] mydlinkIds) throws IOException, MyDlinkException {
		if(mydlinkIds.length > MAX_QUERIED_DEVICES) throw new IllegalArgumentException("the number of queried devices shouldn\u2019t be over " + MAX_QUERIED_DEVICES);
		
		JSONObject content = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			for (int i=0; i<mydlinkIds.length; i++) {
				JSONObject obj = new JSONObject();
				obj.put("mydlink_id", mydlinkIds[i]);
				array.put(obj);
			}
			content.put("data", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		MyDlinkResponse res=MyDlinkApi.userPostRequest(mSessionToken.mToken, mSessionToken.mHost, "/me/device/info", content.toString());
		return res;
	}
	
	public String getUsername() {
		return mUsername;
	}
	
	public String getPassword() {
		return mPassword;
	}
	
	/**
	 * When notify is true, the new listener is called at once, inside the lock, with whether a
	 * token is currently held.
	 */
	public void addStateChangedListener(
			OnSessionStateChangedListener listener, boolean notify) {
		synchronized (mCallback) {
			mCallback.add(listener);
			if (notify) {
				listener.onStateChanged(this, mSessionToken != null);
			}
		}
	}

	public void removeStateChangedListener(
			OnSessionStateChangedListener listener) {
		synchronized (mCallback) {
			mCallback.remove(listener);
		}
	}
}
