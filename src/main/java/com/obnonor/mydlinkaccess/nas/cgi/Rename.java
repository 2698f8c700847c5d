/*
 * Renames an entry through nas_sharing.cgi command 6, Base64-encoding the folder path, old name
 * and new name separately into their own parameters. parseResponse turns auth_state "1" into true
 * and any other text into false. If the element is missing, it prints the stack trace and returns
 * null.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class Rename extends XmlCGI<Rename.RenameResponse> {
	private HashMap<String, String> mData = new HashMap<String, String>();
	
	public Rename(String path, String oldName, String newName) {
		Base64 b64 = new Base64();
		
		mData.put("cmd", "6");
		mData.put("path", b64.encode(path));
		mData.put("oldname", b64.encode(oldName));
		mData.put("newname", b64.encode(newName));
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
	protected RenameResponse parseResponse(Element root) {
		final RenameResponse response;
		
		try {
			response = new RenameResponse();
		
			Element eAuthState = (Element) root.getElementsByTagName("auth_state").item(0);
			response.auth_state = eAuthState.getTextContent().equals("1");
			
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return response;
	}
	
	public static class RenameResponse {
		/**
		 * A primitive boolean, so unlike the Boolean Success fields of the photo responses it
		 * defaults to false rather than null.
		 */
		public boolean auth_state;
	}
}
