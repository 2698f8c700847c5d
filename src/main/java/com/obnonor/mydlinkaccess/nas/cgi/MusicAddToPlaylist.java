/*
 * Adds tracks to a named playlist through nas_sharing.cgi with command "101". The constructor
 * Base64-encodes the playlist name and, when paths are given, joins and encodes them into one path
 * parameter. parseResponse reads only the status code, and parse errors yield null without
 * printing a stack trace.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import android.text.TextUtils;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class MusicAddToPlaylist extends XmlCGI<MusicAddToPlaylist.MusicAddToPlaylistResponse> {
	private HashMap<String, String> mData = new HashMap<String, String>();

	public MusicAddToPlaylist(String playlist, ArrayList<String> updatedMusicPaths) {
		mData.put("cmd", "101");
		mData.put("playlist", new Base64().encode(playlist));
		// A null or empty path list leaves the path parameter out of the request entirely, instead
		// of sending an empty value.
		if (updatedMusicPaths != null && updatedMusicPaths.size() > 0) {
			mData.put("path", changePathsFormat(updatedMusicPaths));
		}
	}

	@Override
	protected int getMethod() {
		return 1;
	}

	@Override
	protected String getScript() {
		return "/cgi-bin/nas_sharing.cgi";
	}

	@Override
	protected Map<String, String> getData() {
		return mData;
	}

	@Override
	protected MusicAddToPlaylistResponse parseResponse(Element element) {
		MusicAddToPlaylistResponse response = null;
		try {
			response = new MusicAddToPlaylistResponse();

			Element estatus = (Element) element.getElementsByTagName("status").item(0);
			response.status = Integer.valueOf(estatus.getTextContent());
		} catch (Exception e) {
			// Unlike the other requests here, the exception is swallowed silently, so a missing or
			// non-numeric status leaves no log trace.
			response = null;
		}
		return response;
	}

	public static class MusicAddToPlaylistResponse {
		/**
		 * status is an Integer object, but a successful parse always sets it, so callers see
		 * either a filled response or null.
		 */
		public Integer status = null;
	}

	/**
	 * The raw paths are joined with "*" first, and the joined string is encoded once. "a" and "b"
	 * become "a*b" and are then encoded. A path that itself contains ", " is kept as it is.
	 */
	public String changePathsFormat(ArrayList<String> Paths) {

		ArrayList<String> ret = new ArrayList<String>();
		Base64 b64 = new Base64();

		for (int i = 0; i < Paths.size(); ++i) {
			ret.add(i, Paths.get(i));
		}

		return b64.encode(TextUtils.join("*", ret));

	}
}
