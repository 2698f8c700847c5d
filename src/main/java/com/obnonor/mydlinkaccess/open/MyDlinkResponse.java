/*
 * Wraps a parsed JSON reply and turns any top-level "error" object into a MyDlinkException
 * carrying its message, type and code, so a returned instance never has that field. Callers then
 * read the top-level "data" member as an array or an object, or any top-level string, with JSON
 * errors rethrown as MyDlinkException.
 */
package com.obnonor.mydlinkaccess.open;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDlinkResponse {
	private static final boolean VERBOSE = true;
	private static final String TAG = "MyDlinkResponse";
	private final JSONObject mJson;
	
	private MyDlinkResponse(final JSONObject json) {
		mJson = json;
	}
		
	/**
	 * Missing error fields fall back to empty strings and code 0. A body that is not a JSON
	 * object, such as an HTML page, fails in the JSONObject constructor and is rethrown as a
	 * MyDlinkException built from the JSONException.
	 */
	public static MyDlinkResponse parse(final String response) throws MyDlinkException {
		// The body is not logged since it may carry access tokens
		if(VERBOSE) Log.d(TAG, "Parsing response");
		JSONObject json = null;
		try {
			json = new JSONObject(response);
			
			final JSONObject error = json.optJSONObject("error");
			if(error != null) {
				final String type = error.optString("type", "");
				final int code = error.optInt("code", 0);
				final String msg = error.optString("message", "");
				throw new MyDlinkException(msg, type, code);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Failed to parse JSON response: " + e.getMessage());
			throw new MyDlinkException(e);
		}
		
		return new MyDlinkResponse(json); 
	}
	
	/**
	 * Unlike the data getters, this rethrows with only the JSON error's message rather than the
	 * exception itself.
	 */
	public String getString(final String string) throws MyDlinkException {
		try {
			return mJson.getString(string);
		} catch(JSONException e) {
			Log.e(TAG, e.getMessage());
			throw new MyDlinkException(e.getMessage());
		}
	}
	
	public JSONArray getDataArray() throws MyDlinkException {
		try {
			return mJson.getJSONArray("data");
		} catch(JSONException e) {
			Log.e(TAG, e.getMessage());
			throw new MyDlinkException(e);
		}
	}
	
	public JSONObject getDataObject() throws MyDlinkException {
		try {
			return mJson.getJSONObject("data");
		} catch(JSONException e) {
			Log.e(TAG, e.getMessage());
			throw new MyDlinkException(e);
		}
	}
}
