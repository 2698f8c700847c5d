/*
 * Sends command "1" to nas_sharing.cgi and parses the reply into an authentication flag, a version
 * string and the list of shared folders. The constructor fills the request map, and the overridden
 * hooks expose it with the script path and method code to the XmlCGI base. parseResponse walks
 * every item element and Base64-decodes each share name and folder path.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoginCheck extends XmlCGI<LoginCheck.LoginCheckResponse> {
	private HashMap<String, String> mData = new HashMap<String, String>();

	public LoginCheck() {
		mData.put("cmd", "1");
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
	protected LoginCheckResponse parseResponse(Element element) {
		LoginCheckResponse response = null;

		try {
			Base64 b64 = new Base64();

			response = new LoginCheckResponse();

			Element eAuthState = (Element) element
					.getElementsByTagName("auth_state").item(0);
			// Only the exact text "1" marks the session as authenticated, and anything else,
			// including a padded " 1", reads as false.
			response.auth_state = eAuthState.getTextContent().equals("1");

			Element eVersion = (Element) element.getElementsByTagName("version")
					.item(0);
			response.version = eVersion.getTextContent();

			// Every item element under the reply becomes one share folder, in document order, and
			// an empty list means the server listed no shares.
			NodeList nList = element.getElementsByTagName("item");

			for (int i = 0; i < nList.getLength(); i++) {
				Element eItem = (Element) nList.item(i);

				LoginCheckResponse.Volume folder = new LoginCheckResponse.Volume();

				Element eShareName = (Element) eItem
						.getElementsByTagName("share_name").item(0);
				folder.share_name = b64.decode(eShareName.getTextContent());

				Element eFolderPath = (Element) eItem
						.getElementsByTagName("folder_path").item(0);
				folder.folder_path = b64.decode(eFolderPath.getTextContent());

				Element eReadWrite = (Element) eItem
						.getElementsByTagName("read_write").item(0);
				// Like auth_state, only "1" means writable, and any other text gives read-only.
				folder.read_write = eReadWrite.getTextContent().equals("1");

				response.share_folders.add(folder);
			}
		} catch (Exception e) {
			// A missing share_name, folder_path or read_write tag throws when its text is read, so
			// null is returned rather than a shorter folder list.
			e.printStackTrace();
			response = null;
		}

		return response;
	}

	public static class LoginCheckResponse {
		public boolean auth_state;
		public String version;
		public ArrayList<Volume> share_folders = new ArrayList<Volume>();

		/**
		 * Volume is a static nested class, so callers can create it without an enclosing
		 * LoginCheckResponse.
		 */
		public static class Volume {
			public String share_name;
			public String folder_path;
			public boolean read_write;
		}
	}
}
