/*
 * Lists a folder's entries through nas_sharing.cgi command 2 and turns each item element of the
 * reply into a FileItem. Each FileItem holds the name, size, time in milliseconds, path and a
 * display type. Path and name arrive Base64-encoded, while type, date and size are read as plain
 * text. The display type comes from file_type and, for files, from FileFragment.ImageFileFilter
 * checks on the path. Any failure other than an unparsable date drops the whole listing and
 * returns null.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import co.mitera.mydlinkaccess.file.FileFragment;
import co.mitera.mydlinkaccess.model.FileItem;

import com.obnonor.mydlinkaccess.util.Base64;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ScanFolder extends XmlCGI<ScanFolder.ScanFolderResponse> {
	private HashMap<String, String> mData = new HashMap<String, String>();
	
	public ScanFolder(String path) {
		mData.put("cmd", "2");
		mData.put("path", new Base64().encode(path));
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
	protected ScanFolderResponse parseResponse(Element root) {
		final ScanFolderResponse ret;
		
		try {
			Base64 b64 = new Base64();
			ret = new ScanFolderResponse();
			
			NodeList iList = root.getElementsByTagName("item");
			
			for ( int i = 0; i < iList.getLength(); i++ ) {
				Element eItem = (Element) iList.item(i);
				
				Element ePath = (Element) eItem.getElementsByTagName("file_path").item(0);
				String path = b64.decode(ePath.getTextContent());
				
				Element eName = (Element) eItem.getElementsByTagName("file_name").item(0);
				String file_name = b64.decode(eName.getTextContent());
				
				Element eType = (Element) eItem.getElementsByTagName("file_type").item(0);
				String file_type = eType.getTextContent();
				
				Element eDate = (Element) eItem.getElementsByTagName("file_date").item(0);
				String dateString = eDate.getTextContent();

				// A new formatter is built for each item and reads the text in the device's
				// default time zone. Text that doesn't fit the year/month/day hour:minute:second
				// pattern falls to the catch, which uses the epoch, time 0.
				DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				Date date = null;
				try {
					date = dateFormat.parse(dateString);
				} catch (ParseException e) {
					e.printStackTrace();
					date = new Date(0);
				}

				// An entry whose date cannot be parsed gets the time 0 above, so date is set here.
				long time = date.getTime();
				
				Element eSize = (Element) eItem.getElementsByTagName("file_size").item(0);
				// Size is plain decimal text read with Long.valueOf; a non-numeric value throws,
				// and the outer catch returns null for the whole folder.
				long size = Long.valueOf(eSize.getTextContent());
				
				// file_type "2" is a file; anything else is treated as a folder
				String type = "fm_folder";
				if( file_type.equals("2")) {
					// Only the decoded path goes to the filter. The checks run in the order image,
					// video, audio, so a path matching several takes the first match, and one
					// matching none becomes fm_file.
					FileFragment.ImageFileFilter imgfilter = new FileFragment.ImageFileFilter(new File(path));
					
					if( imgfilter.isImage() ) {
						type = "fm_photo";
					} else if ( imgfilter.isVideo() ) {
						type = "fm_video";
					} else if ( imgfilter.isAudio() ) {
						type = "fm_music";
					} else {
						type = "fm_file";
					}
				}
				
				FileItem item = new FileItem(file_name, size, time, path, type);
				
				ret.items.add(item);
			}
			
			
			
		} catch(Exception e) {
			return null;
		}
		
		return ret;
	}
	
	public static class ScanFolderResponse {
		public ArrayList<FileItem> items = new ArrayList<FileItem>();
	}
}
