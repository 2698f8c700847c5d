/*
 * Sends command 97 to nas_sharing.cgi naming one or more albums, which changeAlbumPathsFormat
 * packs into a single Base64 value. The reply's auth_state is read into Success. parseResponse
 * returns null when auth_state is absent or reading it throws.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import android.text.TextUtils;
import android.util.Log;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class PhotoDeleteAlbum extends XmlCGI<PhotoDeleteAlbum.PhotoDeleteAlbumResponse> {
	private HashMap<String, String> mData = new HashMap<String, String>();
	
	public PhotoDeleteAlbum(ArrayList<String> album_names) {
		mData.put("cmd", "97");
		mData.put("album", changeAlbumPathsFormat(album_names));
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
	protected PhotoDeleteAlbumResponse parseResponse(Element root) {
		final PhotoDeleteAlbumResponse response;
		
		try {
			Log.e("PhotoDeleteResponse", "parseResponse ");
			Base64 b64 = new Base64();
			response = new PhotoDeleteAlbumResponse();
		
			Element esucc= (Element) root.getElementsByTagName("auth_state").item(0);
			
			
			response.Success = esucc.getTextContent().equals("1");
		} catch(Exception e) {
			return null;
		}
		
		return response;
	}
	
	public static class PhotoDeleteAlbumResponse {
		public Boolean Success = null;
	}
	/**
	 * Joins the names with '*' and then Base64-encodes the joined text once, so the separators are
	 * encoded too; for example [a, b] becomes the encoding of "a*b". The copy loop keeps the list
	 * order. An empty list joins to an empty string before encoding.
	 */
	public String changeAlbumPathsFormat(ArrayList<String> Paths){
		String ret;
		ArrayList<String> new_list = new ArrayList<String>();
		Base64 b64 = new Base64();
		for(int i =0 ; i<Paths.size(); i++){
			new_list.add(i, Paths.get(i));
		}
		ret = TextUtils.join("*", new_list);
		ret = b64.encode(ret);
		
		return ret;
		
	}
}
