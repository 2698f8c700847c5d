/*
 * Asks nas_sharing.cgi, with command "86", to add the given folders to the media library and
 * parses the per-path result. The constructor encodes the paths into the f_dir parameter through
 * changeHDPathsFormat. parseResponse reads a count and a status, then one hd_path and an optional
 * invalid code for each item element.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MediaLibraryAddPath
		extends
		XmlCGI<MediaLibraryAddPath.MediaLibraryAddPathResponse> {
	private HashMap<String, String> mData = new HashMap<String, String>();

	public MediaLibraryAddPath(ArrayList<String> filePaths) {
		mData.put("cmd", "86");
		// The paths are encoded when the object is built, so changing the list afterwards does not
		// change the request.
		mData.put("f_dir", changeHDPathsFormat(filePaths));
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
	protected MediaLibraryAddPathResponse parseResponse(
			Element element) {
		MediaLibraryAddPathResponse response = null;
		try {
			Base64 b64 = new Base64();

			response = new MediaLibraryAddPathResponse();

			Element ecount = (Element) element
					.getElementsByTagName("count").item(0);
			response.count = Integer.valueOf(ecount.getTextContent());

			Element estatus = (Element) element.getElementsByTagName(
					"status").item(0);
			response.status = Integer.valueOf(estatus.getTextContent());

			NodeList iList = element.getElementsByTagName("item");

			for (int i = 0; i < iList.getLength(); i++) {
				Element eItem = (Element) iList.item(i);
				MediaLibraryAddPathsInfo item = new MediaLibraryAddPathsInfo();

				Element ehd_path = (Element) eItem
						.getElementsByTagName("hd_path").item(0);
				item.hd_path = b64.decode(ehd_path.getTextContent());

				Element einvalid = (Element) eItem
						.getElementsByTagName("invalid").item(0);
				// The invalid tag is optional: when it is absent or empty, invalid stays null,
				// which differs from a server value of 0.
				if (einvalid != null && einvalid.getTextContent().length() > 0) {
					item.invalid = Integer.valueOf(einvalid.getTextContent());
				}

				response.items.add(item);
			}

		} catch (Exception e) {
			// Non-numeric count, status or invalid text, or a missing count, status or hd_path
			// tag, lands here and yields null.
			e.printStackTrace();
			response = null;
		}

		return response;
	}

	/**
	 * Each path is Base64-encoded separately and the results are joined with "*". For example,
	 * paths a and b become "A*B", where A and B are their encodings, and an empty list gives "".
	 */
	public String changeHDPathsFormat(ArrayList<String> HDPaths) {

		ArrayList<String> ret = new ArrayList<String>();
		Base64 b64 = new Base64();

		for (int i = 0; i < HDPaths.size(); ++i) {
			ret.add(i, b64.encode(HDPaths.get(i)));
		}

		// ArrayList.toString renders "[A, B]". The substring strips the brackets and the replace
		// turns each ", " separator into "*". A null list throws at size() first.
		String pList = ret.toString();
		return pList.substring(1, pList.length() - 1).replace(", ", "*");

	}

	public static class MediaLibraryAddPathResponse {
		public int count = -1;
		public int status = -1;
		public ArrayList<MediaLibraryAddPathsInfo> items = new ArrayList<MediaLibraryAddPath.MediaLibraryAddPathsInfo>();
	}

	/**
	 * This is a non-static inner class, so instances need an enclosing MediaLibraryAddPath, and
	 * parseResponse supplies it implicitly.
	 */
	public class MediaLibraryAddPathsInfo {
		public String hd_path = null;
		public Integer invalid = null;
	}
}
