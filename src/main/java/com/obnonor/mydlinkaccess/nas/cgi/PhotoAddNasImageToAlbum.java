/*
 * Adds images already stored on the NAS to a photo album, telling the server whether to overwrite
 * or skip, and reports success from the reply. The constructor encodes the album name and packs
 * all image paths into one encoded field through changeImagePathsFormat. It also maps the
 * overwrite flag to a word. getData then hands this map to the XmlCGI base.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import android.text.TextUtils;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class PhotoAddNasImageToAlbum extends XmlCGI<PhotoAddNasImageToAlbum.PhotoAddNasImageToAlbumResponse>{
	public static class PhotoAddNasImageToAlbumResponse {
		public Boolean Success					= null;
	}
	/**
	 * Data
	 * */
	private HashMap<String, String> mData = new HashMap<String, String>();
	/**
	 * Constructors
	 * */
	public PhotoAddNasImageToAlbum(String album_name, ArrayList<String> imagePaths, Boolean overWrite){
		mData.put("cmd", "92");
		mData.put("album", 		new Base64().encode(album_name));
		mData.put("path", 		changeImagePathsFormat(imagePaths));
		// overWrite is unboxed here, so a null Boolean throws before the request is built; true
		// sends "overwrite" and false sends "skip".
		mData.put("overwrite", 	overWrite ? "overwrite" : "skip");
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
	protected PhotoAddNasImageToAlbumResponse parseResponse(Element element) {
		PhotoAddNasImageToAlbumResponse ret = null;
		try {
			ret = new PhotoAddNasImageToAlbumResponse();
			Element eSuccess = (Element)element.getElementsByTagName("auth_state").item(0);
			// Success is true only when the auth_state text is exactly "1". Any other text, such
			// as "0" or " 1", gives false, and a missing tag gives a null result.
			ret.Success			= (eSuccess.getTextContent().equals("1"));
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}
	// Joins the paths with "*" and Base64-encodes the result
	public String changeImagePathsFormat(ArrayList<String> Paths){
		ArrayList<String> ret	= new ArrayList<String>();
		Base64 b64 = new Base64();
		for(int i = 0;i < Paths.size();i++){
			ret.add(i, Paths.get(i));
		}
		return b64.encode(TextUtils.join("*", ret));
	}
}
