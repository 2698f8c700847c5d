/*
 * Requests the list of music artists from the NAS sharing script and turns the XML reply into a
 * count plus decoded artist names. The class supplies the four hooks that the XmlCGI base calls:
 * request method, script path, form fields and a parser for the reply element. The field map is
 * filled once in the constructor and handed back unchanged by getData.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MusicArtistList extends XmlCGI<MusicArtistList.MusicArtistListResponse>{
	/**
	 * Non-static inner class, so an instance can only be made through an enclosing
	 * MusicArtistList, as parseResponse does.
	 */
	public class CGIMusicArtistList{
		public String Artist					= null;
	}
	public static class MusicArtistListResponse {
		public int count;
		public ArrayList<CGIMusicArtistList> items = new ArrayList<CGIMusicArtistList>();
	}
	/**
	 * Data
	 * */
	private HashMap<String, String> mData = new HashMap<String, String>();
	/**
	 * Constructors
	 * */
	public MusicArtistList(){
		mData.put("cmd", "33");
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
	protected MusicArtistListResponse parseResponse(Element element) {
		MusicArtistListResponse ret = null;
		try {
			Base64 b64 = new Base64(); 
			ret = new MusicArtistListResponse();
			Element eCount = (Element)element.getElementsByTagName("count").item(0);
			// count is read as plain text from the first count element anywhere under the root,
			// and it is not decoded.
			ret.count = Integer.valueOf(eCount.getTextContent());
			
			NodeList iList = element.getElementsByTagName("item");
			for(int i = 0; i< iList.getLength(); i++){
				Element eItem 			= (Element)iList.item(i);
				CGIMusicArtistList item	= new CGIMusicArtistList();
				Element eArtist			= (Element)eItem.getElementsByTagName("artist").item(0);
				// A missing artist tag makes item(0) null, and the resulting exception discards
				// the whole response, so the caller gets null rather than a partial list.
				item.Artist				= b64.decode(eArtist.getTextContent());
				ret.items.add(item);
			}
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

}
