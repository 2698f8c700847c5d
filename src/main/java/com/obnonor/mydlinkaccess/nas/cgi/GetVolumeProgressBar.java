/*
 * Asks the nas_sharing.cgi script for a progress report using command "78" and turns the XML reply
 * into a GetVolumeProgressBarResponse. The constructor fills the request map. The overridden hooks
 * supply the script path, the method code and that map to the XmlCGI base, and parseResponse reads
 * the finished, descrip, err_code and percent tags.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class GetVolumeProgressBar extends XmlCGI<GetVolumeProgressBar.GetVolumeProgressBarResponse> {
	private HashMap<String, String> mData = new HashMap<String, String>();

	public GetVolumeProgressBar() {
		mData.put("cmd", "78");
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
	protected GetVolumeProgressBarResponse parseResponse(Element element) {
		GetVolumeProgressBarResponse response = null;
		try {
			response = new GetVolumeProgressBarResponse();

			Element efinished = (Element) element.getElementsByTagName("finished").item(0);
			// Only the exact text "1" gives true, so "0", "true" or padded text such as " 1" all
			// give false.
			response.finished = efinished.getTextContent().equals("1");

			Element edescrip = (Element) element.getElementsByTagName("descrip").item(0);
			response.descrip = Integer.valueOf(edescrip.getTextContent());

			Element eerr_code = (Element) element.getElementsByTagName("err_code").item(0);
			response.err_code = Integer.valueOf(eerr_code.getTextContent());

			Element epercent = (Element) element.getElementsByTagName("percent").item(0);
			response.percent = Integer.valueOf(epercent.getTextContent());
		} catch (Exception e) {
			// A missing tag makes item(0) null, so getTextContent throws, and non-numeric text
			// makes Integer.valueOf throw. Either way the caller gets null, never a partly filled
			// response.
			e.printStackTrace();
			response = null;
		}

		return response;
	}

	public static class GetVolumeProgressBarResponse {
		public boolean finished = false;
		/**
		 * The -1 defaults are only seen on an object built outside parseResponse, because a
		 * successful parse overwrites all three ints.
		 */
		public int descrip = -1;
		public int err_code = -1;
		public int percent = -1;
	}

}
