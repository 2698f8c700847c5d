/*
 * Sends command 98 to nas_sharing.cgi to act on listed images within one album. The album name is
 * Base64-encoded as a whole, while changeImageNameFormat encodes each image name separately.
 * parseResponse maps auth_state "1" to Success, and returns null if that element is missing or
 * reading it fails.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import android.util.Log;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class PhotoDeleteAlbumImage extends XmlCGI<PhotoDeleteAlbumImage.PhotoDeleteAlbumImageResponse> {
		private HashMap<String, String> mData = new HashMap<String, String>();
		
		public PhotoDeleteAlbumImage(String album_name, ArrayList<String> imageNames) {
			mData.put("cmd", "98");
			mData.put("album", new Base64().encode(album_name));

			mData.put("img", changeImageNameFormat(imageNames));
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
		protected PhotoDeleteAlbumImageResponse parseResponse(Element root) {
			final PhotoDeleteAlbumImageResponse response;
			
			try {
				Log.e("PhotoAddNasImageToAlbumResponse", "parseResponse ");
				Base64 b64 = new Base64();
				response = new PhotoDeleteAlbumImageResponse();
				
				
				
				Element esucc= (Element) root.getElementsByTagName("auth_state").item(0);
				
				response.Success = esucc.getTextContent().equals("1");
				
			} catch(Exception e) {
				return null;
			}
			
			return response;
		}
		
		public static class PhotoDeleteAlbumImageResponse {
			public Boolean Success = null;
		}
		
		/**
		 * Encodes each name first and then joins the encodings with '*', so the separators stay
		 * unencoded: [a, b] becomes enc(a)*enc(b). The join uses ArrayList.toString, cutting off
		 * the surrounding brackets and turning each ", " into '*'. An empty list prints as "[]"
		 * and trims to an empty string.
		 */
		public String changeImageNameFormat(ArrayList<String> Paths){
			String ret;
			ArrayList<String> new_list = new ArrayList<String>();
			Base64 b64 = new Base64();
			for(int i =0 ; i<Paths.size(); i++){
				new_list.add(i, b64.encode(Paths.get(i)));
			}
			String pList = new_list.toString();
			ret = pList.substring( 1, pList.length() - 1 ).replace(", ", "*");
			
			return ret;
			
		}

	}
