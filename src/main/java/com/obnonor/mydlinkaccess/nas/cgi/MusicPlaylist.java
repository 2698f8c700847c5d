/*
 * Asks the NAS sharing script for the names of all music playlists and returns them as a list of
 * decoded names, with no count. The form map holds only the command field, set in the constructor
 * and returned by getData. parseResponse builds one record per item element found anywhere under
 * the reply root.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MusicPlaylist extends XmlCGI<MusicPlaylist.MusicPlaylistResponse>{
	/**
	 * Non-static inner class holding one decoded playlist name; it needs an enclosing
	 * MusicPlaylist instance.
	 */
	public class CGIMusicPlayList{
		public String playlist				= null;
	}
	public static class MusicPlaylistResponse {
		public ArrayList<CGIMusicPlayList> items = new ArrayList<CGIMusicPlayList>();
	}
	/**
	 * Data
	 * */
	private HashMap<String, String> mData = new HashMap<String, String>();
	/**
	 * Constructors
	 * */
	public MusicPlaylist() {
		mData.put("cmd", "38");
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
	protected MusicPlaylistResponse parseResponse(Element element) {
		MusicPlaylistResponse ret = null;
		try {
			Base64 b64 = new Base64(); 
			ret = new MusicPlaylistResponse();
			NodeList iList			= element.getElementsByTagName("item");
			for(int i = 0; i < iList.getLength(); i++){
				Element eItem 				= (Element) iList.item(i);
				CGIMusicPlayList item	= new CGIMusicPlayList();			

				Element eplaylist			= (Element) eItem.getElementsByTagName("playlist").item(0);
				// One item without a playlist tag aborts parsing, and the method returns null,
				// losing the names already read.
				item.playlist				= b64.decode(eplaylist.getTextContent());
				
				ret.items.add(item);
			}
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

}
