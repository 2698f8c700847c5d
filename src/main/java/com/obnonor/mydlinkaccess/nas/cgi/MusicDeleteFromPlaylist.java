/*
 * Builds a request that removes songs from a named playlist on the NAS sharing script and reads
 * back a numeric status. The playlist name and the path string are both encoded with the Base64
 * helper before they go into the form fields. The reply parser keeps only the first status
 * element.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class MusicDeleteFromPlaylist extends XmlCGI<MusicDeleteFromPlaylist.MusicDeleteFromPlaylistResponse>{
	public static class MusicDeleteFromPlaylistResponse {
		public Integer status					= null;
	}
	/**
	 * Data
	 * */
	private HashMap<String, String> mData = new HashMap<String, String>();
	/**
	 * Constructors
	 * */
	public MusicDeleteFromPlaylist(String playlist, String deleteMusicPaths){
		mData.put("cmd", "102");
		mData.put("playlist", 	new Base64().encode(playlist));
		// deleteMusicPaths is encoded whole, as one field value; this constructor does no
		// splitting or joining of paths.
		mData.put("path", 		new Base64().encode(deleteMusicPaths));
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
	protected MusicDeleteFromPlaylistResponse parseResponse(Element element) {
		MusicDeleteFromPlaylistResponse ret = null;
		try {
			ret = new MusicDeleteFromPlaylistResponse();
			Element estatus				= (Element)element.getElementsByTagName("status").item(0);
			// A missing or non-numeric status makes the method return null instead of a response
			// with a null status.
			ret.status					= Integer.valueOf(estatus.getTextContent());
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

}
