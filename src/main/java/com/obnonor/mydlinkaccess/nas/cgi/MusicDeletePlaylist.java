/*
 * Sends a request to delete one playlist by name and parses the numeric status from the reply. The
 * name is encoded by the Base64 helper in the constructor and returned from getData. Any parse
 * failure becomes a null result.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class MusicDeletePlaylist extends XmlCGI<MusicDeletePlaylist.MusicDeletePlaylistResponse>{
	public static class MusicDeletePlaylistResponse {
		public Integer status					= null;
	}
	/**
	 * Data
	 * */
	private HashMap<String, String> mData = new HashMap<String, String>();
	/**
	 * Constructors
	 * */
	public MusicDeletePlaylist(String playlist){
		mData.put("cmd", "103");
		// playlist is not checked for null here, unlike the optional fields in the list requests.
		mData.put("playlist", 	new Base64().encode(playlist));
	}
	/**
	 * Implementations
	 * */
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
	protected MusicDeletePlaylistResponse parseResponse(Element element) {
		MusicDeletePlaylistResponse ret = null;
		try {
			Base64 b64 = new Base64(); 
			ret = new MusicDeletePlaylistResponse();
			Element estatus				= (Element)element.getElementsByTagName("status").item(0);
			// The status text must be a plain decimal integer; unlike the list fields, it is not
			// run through the decoder.
			ret.status					= Integer.valueOf(estatus.getTextContent());
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

}
