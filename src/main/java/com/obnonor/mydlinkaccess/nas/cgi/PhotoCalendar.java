/*
 * Collects the year-month values for which the NAS reports photos, newest first. parseResponse
 * decodes each item's file_date, keeps characters 0-3 as the year and 5-6 as the month, and joins
 * them with a dash. It then sorts the list in reverse string order. The constructor only sets the
 * command field that getData returns.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PhotoCalendar extends XmlCGI<PhotoCalendar.PhotoCalendarResponse>{
	public static class PhotoCalendarResponse {
		// yyyy-mm
		public ArrayList<String> items = new ArrayList<String>();
	}
	/**
	 * Data
	 * */
	private HashMap<String, String> mData = new HashMap<String, String>();
	/**
	 * Constructors
	 * */
	public PhotoCalendar(){
		mData.put("cmd", "27");
	}
	/**
	 * Implementations
	 * */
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
	protected PhotoCalendarResponse parseResponse(Element element) {
		PhotoCalendarResponse ret = null;
		try {
			Base64 b64 = new Base64(); 
			ret = new PhotoCalendarResponse();
			NodeList iList = element.getElementsByTagName("item");
			for(int i = 0; i< iList.getLength(); i++){
				Element eItem 			= (Element)iList.item(i);
				Element eFileDate 		= (Element)eItem.getElementsByTagName("file_date").item(0);
				String file_date	= eFileDate.getTextContent();
				file_date		= b64.decode(file_date);
				// A decoded date shorter than seven characters throws and nulls the whole
				// response; the character at index 4 is skipped, whatever it is.
				String year		= file_date.substring(0, 4);
				String month	= file_date.substring(5, 7);
				// There is no de-duplication: several items in the same month each add an entry.
				ret.items.add(year + "-" + month);
			}
			// Reverse string order puts later months first as long as year and month are
			// fixed-width digits.
			Collections.sort(ret.items, Collections.reverseOrder());
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

}
