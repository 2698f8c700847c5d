/*
 * Sends command 90 to nas_sharing.cgi with a Base64-encoded album name and reports whether the
 * reply's auth_state text equals "1". If the auth_state element is missing, or reading it fails,
 * parseResponse returns null instead of a response.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import android.util.Log;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class PhotoCreateAlbum extends XmlCGI<PhotoCreateAlbum.PhotoCreateAlbumResponse> {
	private HashMap<String, String> mData = new HashMap<String, String>();
	
	public PhotoCreateAlbum(String album_name) {
		mData.put("cmd", "90");
		mData.put("album", new Base64().encode(album_name));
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
	protected PhotoCreateAlbumResponse parseResponse(Element root) {
		final PhotoCreateAlbumResponse response;
		
		try {
			Log.e("PhotoCreateAlbumResponse", "parseResponse ");
			Base64 b64 = new Base64();
			response = new PhotoCreateAlbumResponse();
			
			Element esucc= (Element) root.getElementsByTagName("auth_state").item(0);
			
			response.Success = esucc.getTextContent().equals("1");
			
		} catch(Exception e) {
			return null;
		}
		
		return response;
	}
	
	public static class PhotoCreateAlbumResponse {
		/**
		 * Null only on a freshly built instance; parseResponse sets it to true or false before
		 * returning the response.
		 */
		public Boolean Success = null;

	}
}
