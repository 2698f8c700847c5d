/*
 * Sends command 94 with a Base64-encoded album name to nas_sharing.cgi. It reports success when
 * the reply's first auth_state element reads exactly "1"; any other text gives false. A reply
 * without auth_state throws inside the try, and parseResponse returns null.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class PhotoReloadAlbumDatabase extends XmlCGI<PhotoReloadAlbumDatabase.PhotoReloadAlbumDatabaseResponse> {
	private HashMap<String, String> mData = new HashMap<String, String>();
	
	public PhotoReloadAlbumDatabase(String album_name) {
		mData.put("cmd", "94");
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
	protected PhotoReloadAlbumDatabaseResponse parseResponse(Element root) {
		
		final PhotoReloadAlbumDatabaseResponse response;
		
		try {
			response = new PhotoReloadAlbumDatabaseResponse();
		
			Element esucc= (Element) root.getElementsByTagName("auth_state").item(0);
			
			response.Success = esucc.getTextContent().equals("1");			
			
		} catch(Exception e) {
			return null;
		}
		
		return response;
	}
	
	public static class PhotoReloadAlbumDatabaseResponse {
		/**
		 * Stays null on any response not filled in by parseResponse.
		 */
		public Boolean Success = null;
	}
}
