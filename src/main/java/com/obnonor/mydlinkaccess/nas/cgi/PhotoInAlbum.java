/*
 * Requests one page of an album's photos from nas_sharing.cgi with command 22. It passes the
 * Base64-encoded album name, plus start and count as decimal strings. parseResponse reads the
 * reply's count, then builds a Photo for every item element from six Base64-encoded child
 * elements. Any missing child, bad number or failed decode discards the whole page and returns
 * null, not a partial list.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import co.mitera.mydlinkaccess.model.Photo;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PhotoInAlbum extends XmlCGI<PhotoInAlbum.PhotoInAlbumResponse> {
	private HashMap<String, String> mData = new HashMap<String, String>();
	
	/**
	 * start and count are sent exactly as String.valueOf renders them, with no range check, so a
	 * negative start goes out as "-1".
	 */
	public PhotoInAlbum(String album_name, int start, int count) {
		mData.put("cmd", "22");
		mData.put("album", new Base64().encode(album_name));
		mData.put("start", String.valueOf(start));
		mData.put("count", String.valueOf(count));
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
	protected PhotoInAlbumResponse parseResponse(Element root) {
		final PhotoInAlbumResponse response;
		
		try {
			Base64 b64 = new Base64();
			response = new PhotoInAlbumResponse();
			

			// The first count element in document order supplies this value as plain text, not
			// Base64 like the item fields. It is stored apart from items, and nothing checks it
			// against the list size.
			Element eCount = (Element) root.getElementsByTagName("count").item(0);
			response.count = Integer.valueOf(eCount.getTextContent());
			
			NodeList iList = root.getElementsByTagName("item");
			
			for ( int i = 0; i < iList.getLength(); i++ ) {
				Element eItem = (Element) iList.item(i);
				
				Photo item = new Photo();
			
				Element efile_name = (Element) eItem.getElementsByTagName("file_name").item(0);
				item.title = b64.decode(efile_name.getTextContent());
				
				Element efile_path = (Element) eItem.getElementsByTagName("file_path").item(0);
				item.path = b64.decode(efile_path.getTextContent());
				
			
				Element efile_date = (Element) eItem.getElementsByTagName("file_date").item(0);
				item.date_string = b64.decode(efile_date.getTextContent());
				
				Element efile_size = (Element) eItem.getElementsByTagName("file_size").item(0);
				// Parsed with Integer.valueOf, so a decoded size above 2147483647 throws and the
				// whole page comes back null.
				item.size = Integer.valueOf(b64.decode(efile_size.getTextContent()));
				
			
				Element etn_path = (Element) eItem.getElementsByTagName("tn").item(0);
				item.tn_path = b64.decode(etn_path.getTextContent());
				
				Element esm_path = (Element) eItem.getElementsByTagName("sm").item(0);
				item.sm_path = b64.decode(esm_path.getTextContent());
				
				
				response.items.add(item);
			}
			
			
			
		} catch(Exception e) {
			return null;
		}
		
		return response;
	}
	
	public static class PhotoInAlbumResponse {
		public int count;
		public ArrayList<Photo> items = new ArrayList<Photo>();
	}
}
