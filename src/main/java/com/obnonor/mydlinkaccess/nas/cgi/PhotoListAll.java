/*
 * Requests a page of all photos from nas_sharing.cgi with command 23 and a start/count window. It
 * turns each item element of the reply into a Photo from the Base64-encoded path, name, date, size
 * and two preview paths. The reply's plain-text count is kept next to the list. A missing element
 * or an unparsable number anywhere makes parseResponse return null for the whole page.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import co.mitera.mydlinkaccess.model.Photo;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PhotoListAll extends XmlCGI<PhotoListAll.PhotoListAllResponse> {
	private HashMap<String, String> mData = new HashMap<String, String>();
	
	public PhotoListAll(int start, int count) {
		mData.put("cmd", "23");
		mData.put("start", String.valueOf(start));
		mData.put("count", String.valueOf(count));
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
	protected PhotoListAllResponse parseResponse(Element root) {

		final PhotoListAllResponse response;
		
		try {
			Base64 b64 = new Base64();
			response = new PhotoListAllResponse();
			

			Element eCount = (Element) root.getElementsByTagName("count").item(0);
			response.count = Integer.valueOf(eCount.getTextContent());
			
			NodeList iList = root.getElementsByTagName("item");
			
			for ( int i = 0; i < iList.getLength(); i++ ) {
				Element eItem = (Element) iList.item(i);
				
				Photo item = new Photo();
				
				Element ePath = (Element) eItem.getElementsByTagName("file_path").item(0);
				item.path = b64.decode(ePath.getTextContent());				
				
				Element eName = (Element) eItem.getElementsByTagName("file_name").item(0);
				item.title = b64.decode(eName.getTextContent());
				
				Element eDate = (Element) eItem.getElementsByTagName("file_date").item(0);
				item.date_string = b64.decode(eDate.getTextContent());
				
				Element eSize = (Element) eItem.getElementsByTagName("file_size").item(0);
				// Long.valueOf accepts sizes beyond the int range, for example 3000000000 bytes,
				// which Integer.valueOf would reject.
				item.size = Long.valueOf(b64.decode(eSize.getTextContent()));
				
				Element eTn = (Element) eItem.getElementsByTagName("tn").item(0);
				item.tn_path = b64.decode(eTn.getTextContent());
				
				Element eSm = (Element) eItem.getElementsByTagName("sm").item(0);
				item.sm_path = b64.decode(eSm.getTextContent());

				// Items whose decoded path is empty are dropped. As a result, items.size() can be
				// smaller than the number of item elements and need not equal count.
				if(item.path.length()!=0){
					response.items.add(item);
				}
				
			}
			
			
			
		} catch(Exception e) {
			return null;
		}
		
		return response;
	}
	
	public static class PhotoListAllResponse {
		public int count;
		public ArrayList<Photo> items = new ArrayList<Photo>();
	}
}
