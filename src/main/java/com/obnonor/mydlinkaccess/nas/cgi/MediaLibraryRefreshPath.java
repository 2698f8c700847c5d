/*
 * Asks nas_sharing.cgi, with command "88", to rescan one media library folder, sending the path
 * Base64-encoded.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class MediaLibraryRefreshPath extends
		XmlCGI<Boolean> {
	private HashMap<String, String> mData = new HashMap<String, String>();

	public MediaLibraryRefreshPath(String path) {
		Base64 b64 = new Base64();
		mData.put("cmd", "88");
		// The path is encoded once at construction, and later changes to the caller's string
		// variable do not affect the request.
		mData.put("path", b64.encode(path));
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
	protected Boolean parseResponse(Element element) {

		// Returns true for any reply element, whatever its content, so the reply's contents do not
		// affect the result.
		return true;
	}

}
