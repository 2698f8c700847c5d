/*
 * Immutable record of a signed-in session: the account name, the access token and the API host
 * that token belongs to. It is built either from the sign-in redirect's query values or from
 * explicit parts. It can be written to a JSON file with the keys account, token and host, and read
 * back from one.
 */
package com.obnonor.mydlinkaccess.open;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionToken {
	private final static String TAG = "SessionToken";
	public final String mAccount;
	public final String mToken;
	public final String mHost;
	
	/**
	 * Falls back to a fixed default host when the values carry no api_site.
	 */
	public SessionToken(final String account, final String token, final Map<String, String> values) {
		mAccount = account;
		mToken = token;
		
		String host = values.get("api_site");
		if(host == null) host = "api.mydlink.com";
		mHost = host;
	}

	public SessionToken(final String account, final String token, final String host) {
		mAccount = account;
		mToken = token;
		mHost = host;
	}
	
	/**
	 * All three keys are required; a missing one throws JSONException.
	 */
	public static SessionToken load(final File fileToken) throws IOException, JSONException {
		final String content = FileUtils.readFileToString(fileToken);
    	final JSONObject json = new JSONObject(content); 
    	return new SessionToken(json.getString("account"), json.getString("token"), json.getString("host"));
	}
	
	/**
	 * A JSON error while building is only printed, and the file is still written with whatever
	 * keys were set.
	 */
	public void save(final File fileToken) throws IOException {
    	final JSONObject json = new JSONObject();
    	try {
			json.put("account", mAccount);
	    	json.put("token", mToken);
	    	json.put("host", mHost);
		} catch (JSONException e) {
			e.printStackTrace();
		}        	
    	FileUtils.writeStringToFile(fileToken, json.toString());
     	Log.v(TAG, "Token saved");
	}
}
