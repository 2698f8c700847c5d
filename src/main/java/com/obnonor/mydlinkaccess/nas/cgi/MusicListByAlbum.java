/*
 * Fetches the songs that match an album and/or an artist and maps each item element to a song
 * record carrying both a small and a thumbnail cover value. The constructor encodes the filters
 * with the Base64 helper and stores them in the form map that getData returns. parseResponse reads
 * the count, then decodes every field of every item with one helper. A failure on any field of any
 * item returns null for the whole reply.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MusicListByAlbum extends XmlCGI<MusicListByAlbum.MusicListByAlbumResponse>{
	public class CGIMusicListByAlbum{
		public String Artist							= null;
		public String Song_name						= null;
		public String Song_path						= null;
		public String Album							= null;
		public Integer Duration						= null;
		public String cover_sm						= null;
		public String cover_tn						= null;
	}
	public static class MusicListByAlbumResponse {
		public int count;
		public ArrayList<CGIMusicListByAlbum> items = new ArrayList<CGIMusicListByAlbum>();
	}
	/**
	 * Data
	 * */
	private HashMap<String, String> mData = new HashMap<String, String>();
	/**
	 * Constructors
	 * */
	public MusicListByAlbum(String album, String artist) {
		mData.put("cmd", "35");
		// Each filter is optional and independent: with both null only the command field is sent,
		// and with one null just that field is left out.
		if(album != null){
			mData.put("album", 	new Base64().encode(album));
		}
		if(artist != null){
			mData.put("artist", 	new Base64().encode(artist));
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
	protected MusicListByAlbumResponse parseResponse(Element element) {
		MusicListByAlbumResponse ret = null;
		try {
			Base64 b64 = new Base64(); 
			ret = new MusicListByAlbumResponse();
			
			Element eCount = (Element)element.getElementsByTagName("count").item(0);
			// count is parsed from plain text without decoding, while every item field below is
			// decoded first.
			ret.count				= Integer.valueOf(eCount.getTextContent());
			NodeList iList 			= element.getElementsByTagName("item");
			for(int i = 0; i < iList.getLength(); i++){
				Element eItem 			= (Element) iList.item(i);
				CGIMusicListByAlbum item	= new CGIMusicListByAlbum();			

				Element eArtist			= (Element) eItem.getElementsByTagName("artist").item(0);
				item.Artist				= b64.decode(eArtist.getTextContent());
				
				Element eSong_name		= (Element) eItem.getElementsByTagName("song_name").item(0);
				item.Song_name			= b64.decode(eSong_name.getTextContent());
				
				Element eSong_path		= (Element) eItem.getElementsByTagName("song_path").item(0);
				item.Song_path			= b64.decode(eSong_path.getTextContent());

				Element eAlbum			= (Element) eItem.getElementsByTagName("album").item(0);
				item.Album				= b64.decode(eAlbum.getTextContent());

				Element eDuration		= (Element) eItem.getElementsByTagName("duration").item(0);
				// Duration is decoded and then parsed as an integer, so a fractional or empty
				// value throws and the whole result becomes null.
				item.Duration			= Integer.valueOf(b64.decode(eDuration.getTextContent()));
				
				// cover_sm and cover_tn must both be present in every item, because a missing tag
				// gives a null element and aborts parsing.
				Element eCover_sm		= (Element) eItem.getElementsByTagName("cover_sm").item(0);
				item.cover_sm			= b64.decode(eCover_sm.getTextContent());
				
				Element eCover_tn		= (Element) eItem.getElementsByTagName("cover_tn").item(0);
				item.cover_tn			= b64.decode(eCover_tn.getTextContent());
				
				ret.items.add(item);
			}
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

}
