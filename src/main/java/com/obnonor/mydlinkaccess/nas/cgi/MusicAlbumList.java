/*
 * Lists every music album from nas_sharing.cgi with command "32". parseResponse reads the reported
 * count, then one CGIMusicAlbumList per item element with album, artist and both cover paths
 * Base64-decoded. Any missing tag or bad count discards the whole list and returns null.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MusicAlbumList extends XmlCGI<MusicAlbumList.MusicAlbumListResponse> {
	private HashMap<String, String> mData = new HashMap<String, String>();

	public MusicAlbumList() {
		mData.put("cmd", "32");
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
	protected MusicAlbumListResponse parseResponse(Element element) {
		MusicAlbumListResponse response = null;
		try {
			Base64 b64 = new Base64();

			response = new MusicAlbumListResponse();

			Element eCount = (Element) element.getElementsByTagName("count").item(0);
			response.count = Integer.valueOf(eCount.getTextContent());

			// Item lookups walk all descendants in document order, so the albums keep the server's
			// order.
			NodeList iList = element.getElementsByTagName("item");

			for (int i = 0; i < iList.getLength(); i++) {
				Element eItem = (Element) iList.item(i);
				CGIMusicAlbumList item = new CGIMusicAlbumList();

				Element eAlbum = (Element) eItem.getElementsByTagName("album").item(0);
				// Each of the four tags is required. If any is absent, item(0) is null, the text
				// lookup throws and the catch below runs.
				item.Album = b64.decode(eAlbum.getTextContent());

				Element eArtist = (Element) eItem.getElementsByTagName("artist").item(0);
				item.Artist = b64.decode(eArtist.getTextContent());

				Element ecover_sm = (Element) eItem.getElementsByTagName("cover_sm").item(0);
				item.cover_sm_path = b64.decode(ecover_sm.getTextContent());

				Element ecover_tn = (Element) eItem.getElementsByTagName("cover_tn").item(0);
				item.cover_tn_path = b64.decode(ecover_tn.getTextContent());

				response.items.add(item);
			}

		} catch (Exception e) {
			// Exceptions are dropped without logging, so a null result gives no hint of which tag
			// failed.
			response = null;
		}
		return response;
	}

	public static class MusicAlbumListResponse {
		/**
		 * count has no initializer, so it defaults to 0 rather than the -1 used elsewhere. After a
		 * successful parse, it holds the server's value, unchecked against items.size().
		 */
		public int count;
		public ArrayList<CGIMusicAlbumList> items = new ArrayList<CGIMusicAlbumList>();

	}

	/**
	 * This is a non-static inner class tied to a MusicAlbumList instance, and it shares only its
	 * name with the one in MusicAlbumListByArtist.
	 */
	public class CGIMusicAlbumList {
		public String Album = null;
		public String Artist = null;
		public String cover_sm_path = null;
		public String cover_tn_path = null;
	}
}
