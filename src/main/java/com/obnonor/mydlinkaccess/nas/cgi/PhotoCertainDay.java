/*
 * Pages through the photos taken on one day and turns each item element into a Photo model with
 * path, title, date text, size and two preview paths. The constructor stores the day, start and
 * count in the form map that getData returns. Unlike most text fields in these requests, the day
 * is sent as given, without the Base64 helper. parseResponse reads the reported count, then
 * decodes six fields per item and returns null on the first error.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import co.mitera.mydlinkaccess.model.Photo;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PhotoCertainDay extends XmlCGI<PhotoCertainDay.PhotoCertainDayResponse>{
	public static class PhotoCertainDayResponse {
		public int count;
		public ArrayList<Photo> items = new ArrayList<Photo>();
	}
	/**
	 * Data
	 * */
	private HashMap<String, String> mData = new HashMap<String, String>();
	/**
	 * Constructors
	 * */
	public PhotoCertainDay(String yyyymmdd, int start, int count) {
		mData.put("cmd", "29");
		// yyyymmdd is put in unencoded and unchecked, so the server receives whatever format the
		// caller passes.
		mData.put("date", yyyymmdd);
		// start and count become decimal strings, so 0 and 50 give "0" and "50".
		mData.put("start", String.valueOf(start));
		mData.put("count", String.valueOf(count));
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
	protected PhotoCertainDayResponse parseResponse(Element element) {
		PhotoCertainDayResponse ret = null;
		try {
			Base64 b64 = new Base64(); 
			ret = new PhotoCertainDayResponse();
			
			Element eCount = (Element)element.getElementsByTagName("count").item(0);
			// count is plain text, while the per-item fields below are decoded first.
			ret.count		= Integer.valueOf(eCount.getTextContent());
			
			NodeList iList	= element.getElementsByTagName("item");
			for(int i = 0; i < iList.getLength(); i++){
				Element eItem = (Element)iList.item(i);
				Photo item		= new Photo();
				
				Element ePath	= (Element)eItem.getElementsByTagName("file_path").item(0);
				item.path		= b64.decode(ePath.getTextContent());
				
				Element eName	= (Element)eItem.getElementsByTagName("file_name").item(0);
				item.title		= b64.decode(eName.getTextContent());
				
				Element eDate	= (Element)eItem.getElementsByTagName("file_date").item(0);
				item.date_string		= b64.decode(eDate.getTextContent());
				
				Element eSize	= (Element)eItem.getElementsByTagName("file_size").item(0);
				// Size is decoded and then parsed as an int, so a value of 2147483648 or more
				// throws NumberFormatException and the whole response is null.
				item.size		= Integer.valueOf(b64.decode(eSize.getTextContent()));
				
				Element eTn		= (Element)eItem.getElementsByTagName("tn").item(0);
				// tn and sm are separate tags, stored in tn_path and sm_path, and each must exist
				// in every item.
				item.tn_path	= b64.decode(eTn.getTextContent());
				
				Element eSm		= (Element)eItem.getElementsByTagName("sm").item(0);
				item.sm_path	= b64.decode(eSm.getTextContent());
				ret.items.add(item);
			}
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

}
