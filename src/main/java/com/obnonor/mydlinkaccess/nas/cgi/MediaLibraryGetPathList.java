/*
 * Fetches the media library's folder list from nas_sharing.cgi with command "85". The constructor
 * sets only the command. parseResponse reads the reported count and then builds one
 * MediaLibraryPath per item element with Base64-decoded paths and optional id and state values.
 * Any failure while parsing returns null instead of a partial list.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MediaLibraryGetPathList
		extends
		XmlCGI<MediaLibraryGetPathList.MediaLibraryGetPathListResponse> {
	private HashMap<String, String> mData = new HashMap<String, String>();

	public MediaLibraryGetPathList() {
		mData.put("cmd", "85");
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
	protected MediaLibraryGetPathListResponse parseResponse(
			Element element) {
		MediaLibraryGetPathListResponse response = null;
		try {
			Base64 b64 = new Base64();

			response = new MediaLibraryGetPathListResponse();

			Element ecount = (Element) element
					.getElementsByTagName("count").item(0);
			// The server's count lands in counter unchecked, so it can differ from
			// MediaLibraryPaths.size().
			response.counter = Integer.valueOf(ecount.getTextContent());

			NodeList iList = element.getElementsByTagName("item");

			for (int i = 0; i < iList.getLength(); i++) {
				Element eItem = (Element) iList.item(i);
				MediaLibraryPath item = new MediaLibraryPath();

				Element ehd_path = (Element) eItem
						.getElementsByTagName("hd_path").item(0);
				item.hd_path = b64.decode(ehd_path.getTextContent());

				Element evolume_path = (Element) eItem
						.getElementsByTagName("volume_path").item(0);
				item.volume_path = b64.decode(evolume_path.getTextContent());

				Element eid = (Element) eItem.getElementsByTagName("id")
						.item(0);
				// An absent or empty id keeps -1, while non-numeric text throws and discards the
				// whole response.
				if (eid != null && eid.getTextContent().length() > 0) {
					item.id = Integer.valueOf(eid.getTextContent());
				}

				Element epath_state = (Element) eItem
						.getElementsByTagName("path_state").item(0);
				if (epath_state != null
						&& epath_state.getTextContent().length() > 0) {
					// Boolean.valueOf returns true only for "true" in any letter case, so a
					// path_state of "1" gives false, not true. An absent or empty tag leaves state
					// null.
					item.state = Boolean.valueOf(epath_state.getTextContent());
				}

				response.MediaLibraryPaths.add(item);
			}

		} catch (Exception e) {
			// Both hd_path and volume_path are required, and a missing one throws on
			// getTextContent and ends here with null.
			e.printStackTrace();
			response = null;
		}

		return response;
	}

	public static class MediaLibraryGetPathListResponse {
		public int counter = -1;
		public ArrayList<MediaLibraryPath> MediaLibraryPaths = new ArrayList<MediaLibraryGetPathList.MediaLibraryPath>();
	}

	/**
	 * state is a Boolean object so that null can mean the server sent no path_state, which is
	 * distinct from false.
	 */
	public class MediaLibraryPath {
		public int id = -1;
		public String hd_path = null;
		public String volume_path = null;
		public Boolean state = null;
	}
}
