/*
 * Builds a nas_sharing.cgi request with command 28 and a caller-given month value, then turns each
 * item's Base64 file_date from the XML reply into a year-month-day string. The constructor fills
 * the parameter map that getData returns. parseResponse gives the day strings sorted newest first,
 * or null if any step fails.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PhotoCertainMonth extends XmlCGI<PhotoCertainMonth.PhotoCertainMonthResponse> {
	private HashMap<String, String> mData = new HashMap<String, String>();
	
	public PhotoCertainMonth(String yyyymm) {
		mData.put("cmd", "28");
		mData.put("date", yyyymm);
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
	protected PhotoCertainMonthResponse parseResponse(Element root) {
		final PhotoCertainMonthResponse response;
		
		try {
			Base64 b64 = new Base64();
			response = new PhotoCertainMonthResponse();
			
			NodeList iList = root.getElementsByTagName("item");
			
			for ( int i = 0; i < iList.getLength(); i++ ) {
				Element eItem = (Element) iList.item(i);
				
				Element efile_date = (Element) eItem.getElementsByTagName("file_date").item(0);
				
				String file_date = efile_date.getTextContent();
				// The decoded text must hold the year at characters 0-3, the month at 5-6 and the
				// day at 8-9, and the characters at 4 and 7 are replaced by '-'. A value shorter
				// than 10 characters makes substring throw, and the catch then returns null for
				// the whole reply.
				file_date = b64.decode(file_date);
				
				String year = file_date.substring(0, 4);
				String month = file_date.substring(5, 7);
				String day = file_date.substring(8, 10);
				
				response.items.add(year + "-" + month + "-" + day);
			}
			
			// Zero-padded year-month-day strings sort by text in date order, so reverse order puts
			// the latest day first. Several items on the same day each keep their own entry. With
			// no item elements the list is empty, not null.
			Collections.sort(response.items, Collections.reverseOrder());
			
		} catch(Exception e) {
			return null;
		}
		
		return response;
	}
	
	public static class PhotoCertainMonthResponse {
		public ArrayList<String> items = new ArrayList<String>();
	}
}
