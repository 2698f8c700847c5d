/*
 * Keeps one password per MAC address inside a single JSON object, stored as text under one
 * shared-preferences key. Every get and set first reloads that object from preferences, and every
 * change writes the whole object back asynchronously.
 */
package com.obnonor.mydlinkaccess.util;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyStore {
	
	private static final String PREFS_KEY = "DEVICE_KEYSTORE";
	
	private JSONObject mKeyStore;
	private SharedPreferences mPrefs;
	
	public KeyStore(SharedPreferences prefs) {
		mPrefs = prefs;
		checkout();
	}
	
	public void set(String mac, String password) {
		// Other writers of the key (NasDevice.setPersistent, SyncService.disable) go to the
		// preferences directly, so their entries are read in first.
		checkout();
		try {
			mKeyStore.put(mac, password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		commit();
	}
	
	public String get(String mac) {
		checkout();
		// Returns null when no entry exists for this MAC.
		return mKeyStore.optString(mac, null);
	}
	
	public void clear() {
		// Drops every entry without reading the stored ones first, then overwrites the stored
		// text.
		mKeyStore = new JSONObject();
		commit();
	}

	private void checkout() {
		try {
			// A missing key yields an empty object. Unparsable stored text also becomes an empty
			// object, which the next commit writes over the stored text.
			mKeyStore = new JSONObject(mPrefs.getString(PREFS_KEY, "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
			mKeyStore = new JSONObject();
		}		
	}
	
	private void commit() {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(PREFS_KEY, mKeyStore.toString());
		editor.apply();
	}
}
