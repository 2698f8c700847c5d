/*
 * Sends command 79 to nas_sharing.cgi with no other parameters and reports whether the reply's
 * auth_state reads "1". parseResponse returns a GetRemountsetResponse holding that result. If
 * auth_state is missing or unreadable, it prints the stack trace and returns null.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class SetRemount extends XmlCGI<SetRemount.GetRemountsetResponse>{
	private HashMap<String, String> mData = new HashMap<String, String>();
	
	public SetRemount() {
		mData.put("cmd", "79");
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
	protected SetRemount.GetRemountsetResponse parseResponse(Element root) {
		
		final SetRemount.GetRemountsetResponse response;
		
		try {
			response = new SetRemount.GetRemountsetResponse();

			Element eauth_state= (Element) root.getElementsByTagName("auth_state").item(0);			
			response.auth_state =(eauth_state.getTextContent().equals("1"));
			
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return response;
	}
	public static class GetRemountsetResponse {
		/**
		 * Null until parseResponse assigns it; a returned response always holds true or false.
		 */
		public Boolean auth_state = null;
	}
}
