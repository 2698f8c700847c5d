/*
 * Lists the songs in one playlist and turns each item element into a song record with artist,
 * title, path, album, duration in seconds and cover. Unlike the other music lists, this reply
 * carries no count. Its duration is plain colon-separated text that is converted to a number here
 * rather than decoded. The constructor puts the optional playlist name in the form map returned by
 * getData, and parseResponse prints the stack trace of any failure before returning null.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MusicListByPlaylist extends XmlCGI<MusicListByPlaylist.MusicListByPlayListResponse>{
	public class CGIMusicListByPlaylist{
		public String Artist							= null;
		public String Song_name						= null;
		public String Song_path						= null;
		public String Album							= null;
		public Integer Duration						= null;
		public String cover							= null;
	}
	public static class MusicListByPlayListResponse {
		public ArrayList<CGIMusicListByPlaylist> items = new ArrayList<CGIMusicListByPlaylist>();
	}
	/**
	 * Data
	 * */
	private HashMap<String, String> mData = new HashMap<String, String>();
	/**
	 * Constructors
	 * */
	public MusicListByPlaylist(String playlist) {
		mData.put("cmd", "39");
		// When playlist is null no playlist field is sent, only the command.
		if(playlist != null){
			mData.put("playlist", 	new Base64().encode(playlist));
		}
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
	protected MusicListByPlayListResponse parseResponse(Element element) {
		MusicListByPlayListResponse ret = null;
		try {
			Base64 b64 = new Base64(); 
			ret = new MusicListByPlayListResponse();
			NodeList iList			= element.getElementsByTagName("item");
			for(int i = 0; i < iList.getLength(); i++){
				Element eItem 			= (Element) iList.item(i);
				CGIMusicListByPlaylist item	= new CGIMusicListByPlaylist();			

				Element eArtist			= (Element) eItem.getElementsByTagName("artist").item(0);
				item.Artist				= b64.decode(eArtist.getTextContent());
				
				Element eSong_name		= (Element) eItem.getElementsByTagName("song_name").item(0);
				item.Song_name			= b64.decode(eSong_name.getTextContent());
				
				Element eSong_path		= (Element) eItem.getElementsByTagName("song_path").item(0);
				item.Song_path			= b64.decode(eSong_path.getTextContent());

				Element eAlbum			= (Element) eItem.getElementsByTagName("album").item(0);
				item.Album				= b64.decode(eAlbum.getTextContent());

				// plain-text duration, colon-separated segments converted to seconds
				Element eDuration		= (Element) eItem.getElementsByTagName("duration").item(0);
				String time				= eDuration.getTextContent();
				// Worked example: "1:02:03" gives t = 1, then 1*60+2 = 62, then 62*60+3 = 3723,
				// and "4:05" gives 245. A segment over 59 is not rejected, so "0:90" gives 90.
				int t					= 0;
				// An empty duration splits into one empty segment, which fails to parse and nulls
				// the whole response. t is an int, so a huge total wraps around without raising an
				// error.
				for(String seg : time.split(":")){
					t = t * 60 + Integer.valueOf(seg, 10);
				}
				item.Duration			= t;
				
				Element eCover			= (Element) eItem.getElementsByTagName("cover").item(0);
				item.cover				= b64.decode(eCover.getTextContent());
				
				ret.items.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

}
