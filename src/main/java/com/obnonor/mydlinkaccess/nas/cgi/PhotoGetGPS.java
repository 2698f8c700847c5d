/*
 * Asks nas_sharing.cgi (command 100) for the GPS position of one image, sending its path
 * Base64-encoded, and decodes the reply's gpslat and gpslon elements into floats. If an element is
 * missing or its text can't be parsed by Float.valueOf, parseResponse prints the stack trace and
 * returns null. A returned response therefore always carries both values from the reply.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class PhotoGetGPS extends XmlCGI<PhotoGetGPS.PhotoGetGPSResponse> {
	private HashMap<String, String> mData = new HashMap<String, String>();
	
	public PhotoGetGPS(String path) {
		Base64 b64 = new Base64();
		mData.put("cmd", "100");
		mData.put("img", b64.encode(path));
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
	protected PhotoGetGPSResponse parseResponse(Element root) {
		final PhotoGetGPSResponse response;
		
		try {
			Base64 b64 = new Base64();
			response = new PhotoGetGPSResponse();
			

			Element egpslat= (Element) root.getElementsByTagName("gpslat").item(0);
			response.gpslat = Float.valueOf(b64.decode(egpslat.getTextContent()));
			Element egpslon = (Element) root.getElementsByTagName("gpslon").item(0);
			response.gpslon = Float.valueOf(b64.decode(egpslon.getTextContent()));

			
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return response;
	}
	
	public static class PhotoGetGPSResponse {
		/**
		 * Stored as float, so a coordinate keeps only about seven significant digits of the
		 * decoded text.
		 */
		public float gpslon = 0;
		public float gpslat = 0;
	}
}
