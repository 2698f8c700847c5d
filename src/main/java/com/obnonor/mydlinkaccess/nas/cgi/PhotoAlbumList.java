/*
 * Retrieves the list of photo albums from the NAS sharing script, each with a name, an album path
 * and a cover path. The constructor stores only the command field in the map that getData returns.
 * parseResponse reads the total count, then decodes three fields from every item element with one
 * shared Base64 helper, and it discards everything on the first error.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PhotoAlbumList extends XmlCGI<PhotoAlbumList.PhotoAlbumListResponse> {
	/**
	 * Non-static inner class, so only code that holds a PhotoAlbumList instance can create it.
	 */
	public class CGIPhotoAlbumList{
		public String file_name				= null;
		public String album_path			= null;
		public String cover_path			= null;
	}
	public static class PhotoAlbumListResponse {
		public int count;
		public ArrayList<CGIPhotoAlbumList> items = new ArrayList<CGIPhotoAlbumList>();
	}
	/**
	 * Data
	 * */
	private HashMap<String, String> mData = new HashMap<String, String>();
	/**
	 * Constructors
	 * */
	public PhotoAlbumList(){
		mData.put("cmd", "21");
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
	protected PhotoAlbumListResponse parseResponse(Element element) {
		PhotoAlbumListResponse ret = null;
		try {
			Base64 b64 = new Base64(); 
			ret = new PhotoAlbumListResponse();
			Element eCount = (Element)element.getElementsByTagName("count").item(0);
			// count is plain text, not decoded, and it is kept exactly as reported.
			ret.count = Integer.valueOf(eCount.getTextContent());
			
			NodeList iList = element.getElementsByTagName("item");
			for(int i = 0; i< iList.getLength(); i++){
				Element eItem 				= (Element)iList.item(i);
				CGIPhotoAlbumList item		= new CGIPhotoAlbumList();
				Element ealbum_path				= (Element)eItem.getElementsByTagName("album_path").item(0);
				item.album_path				= b64.decode(ealbum_path.getTextContent());
				Element efile_name				= (Element)eItem.getElementsByTagName("file_name").item(0);
				item.file_name				= b64.decode(efile_name.getTextContent());
				// The reply tag is named cover, but its decoded value is stored in cover_path.
				Element ecover					= (Element)eItem.getElementsByTagName("cover").item(0);
				item.cover_path				= b64.decode(ecover.getTextContent());
				ret.items.add(item);
			}
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

}
