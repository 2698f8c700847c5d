/*
 * Pages through the whole music library, optionally filtered by a search term, and turns each
 * returned item into a song record. Each record holds artist, title, path, album, duration and a
 * thumbnail cover. The constructor fixes the paging window and search term into the form map, and
 * getData exposes that map to the XmlCGI base. parseResponse walks every item element and decodes
 * each text field with one shared Base64 helper; one malformed item turns the whole reply into
 * null.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MusicListAll extends XmlCGI<MusicListAll.MusicListAllResponse> {
	/**
	 * Non-static inner class: it can only be created through a MusicListAll instance.
	 */
	public class MusicListAllResponseItem{
		public String Artist						= null;
		public String Song_name						= null;
		public String Song_path						= null;
		public String Album							= null;
		public Integer Duration						= null;
		public String cover_tn						= null;
	}
	public static class MusicListAllResponse {
		public int count;
		public ArrayList<MusicListAllResponseItem> items = new ArrayList<MusicListAllResponseItem>();
	}
	/**
	 * Data
	 * */
	private HashMap<String, String> mData = new HashMap<String, String>();
	/**
	 * Constructors
	 * */
	public MusicListAll(int start, int count, String search) {
		mData.put("cmd", "31");
		// start and count are sent as decimal strings, so start 40 and count 20 become "40" and
		// "20"; no range check is made.
		mData.put("start", 	String.valueOf(start));
		mData.put("count", 	String.valueOf(count));
		// When search is null the search field is left out entirely rather than sent empty.
		if(search != null){
			mData.put("search", 	new Base64().encode(search));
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
	protected MusicListAllResponse parseResponse(Element element) {
		MusicListAllResponse ret = null;
		try {
			Base64 b64 = new Base64(); 
			ret = new MusicListAllResponse();
			
			Element eCount = (Element)element.getElementsByTagName("count").item(0);
			ret.count				= Integer.valueOf(eCount.getTextContent());
			// getElementsByTagName searches all descendants, so item elements at any depth are
			// collected in document order.
			NodeList iList 			= element.getElementsByTagName("item");
			for(int i = 0; i < iList.getLength(); i++){
				Element eItem 			= (Element) iList.item(i);
				MusicListAllResponseItem item	= new MusicListAllResponseItem();			

				Element eArtist			= (Element) eItem.getElementsByTagName("artist").item(0);
				item.Artist				= b64.decode(eArtist.getTextContent());
				
				Element eSong_name		= (Element) eItem.getElementsByTagName("song_name").item(0);
				item.Song_name			= b64.decode(eSong_name.getTextContent());
				
				Element eSong_path		= (Element) eItem.getElementsByTagName("song_path").item(0);
				item.Song_path			= b64.decode(eSong_path.getTextContent());

				Element eAlbum			= (Element) eItem.getElementsByTagName("album").item(0);
				item.Album				= b64.decode(eAlbum.getTextContent());

				Element eDuration		= (Element) eItem.getElementsByTagName("duration").item(0);
				// Duration arrives encoded. It is decoded first and must then parse as a whole
				// number, or the whole response becomes null.
				item.Duration			= Integer.valueOf(b64.decode(eDuration.getTextContent()));
				
				Element eCoverTn		= (Element) eItem.getElementsByTagName("cover_tn").item(0);
				item.cover_tn			= b64.decode(eCoverTn.getTextContent());
				
				ret.items.add(item);
			}
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

}
