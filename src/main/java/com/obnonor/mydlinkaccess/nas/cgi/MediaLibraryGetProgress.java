/*
 * Polls the media library scan through nas_sharing.cgi with command "89". parseResponse turns the
 * reply into a numeric db_state and a Base64-decoded db_file name. Any missing tag or non-numeric
 * state makes the whole result null.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class MediaLibraryGetProgress
		extends
		XmlCGI<MediaLibraryGetProgress.MediaLibraryGetProgressResponse> {
	private HashMap<String, String> mData = new HashMap<String, String>();

	public MediaLibraryGetProgress() {
		mData.put("cmd", "89");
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
	protected MediaLibraryGetProgressResponse parseResponse(
			Element element) {
		MediaLibraryGetProgressResponse response = null;
		try {
			Base64 b64 = new Base64();

			response = new MediaLibraryGetProgressResponse();

			Element edb_state = (Element) element
					.getElementsByTagName("db_state").item(0);
			// Integer.valueOf rejects surrounding whitespace, so text such as " 2" throws and
			// nulls the response.
			response.db_state = Integer.valueOf(edb_state.getTextContent()
					.toString());

			Element edb_file = (Element) element.getElementsByTagName("db_file")
					.item(0);
			// Both tags come from the first match anywhere under the reply element, in document
			// order.
			response.db_file = b64.decode(edb_file.getTextContent());

		} catch (Exception e) {
			// The -1 and null defaults never reach a caller through this method, because a failed
			// parse discards the object.
			e.printStackTrace();
			response = null;
		}

		return response;
	}

	public static class MediaLibraryGetProgressResponse {
		public int db_state = -1;
		public String db_file = null;
	}
}
