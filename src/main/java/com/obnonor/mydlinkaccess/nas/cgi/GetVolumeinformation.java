/*
 * Queries volume details from nas_sharing.cgi with command "75" and parses the reply into a count
 * plus one VolumeInfo per item element. parseResponse reads numeric fields with Integer.valueOf or
 * Long.valueOf, Base64-decodes the device fields and maps the file type code to a name through
 * FileTypeDecode. Any failure while parsing, in any item, turns the whole result into null.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetVolumeinformation extends XmlCGI<GetVolumeinformation.GetVolumeinformationResponse> {
	/**
	 * getData returns this same map, not a copy, so a caller that changes it changes what this
	 * instance sends afterwards.
	 */
	private HashMap<String, String> mData = new HashMap<String, String>();

	public GetVolumeinformation() {
		mData.put("cmd", "75");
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
	protected GetVolumeinformationResponse parseResponse(Element element) {
		GetVolumeinformationResponse response = null;

		try {
			Base64 b64 = new Base64();

			response = new GetVolumeinformationResponse();

			Element eCount = (Element) element.getElementsByTagName("count")
					.item(0);
			// The count is stored exactly as the server reports it and is never compared with the
			// number of parsed items.
			response.count = Integer.valueOf(eCount.getTextContent());

			// getElementsByTagName searches all descendants in document order, and each later
			// lookup on eItem searches only inside that one item.
			NodeList iList = element.getElementsByTagName("item");

			for (int i = 0; i < iList.getLength(); i++) {
				Element eItem = (Element) iList.item(i);

				VolumeInfo item = new VolumeInfo();

				item.VolumeNumber = Integer.valueOf(((Element) eItem
						.getElementsByTagName("volume").item(0))
						.getTextContent());
				item.RaidMode = Integer.valueOf(((Element) eItem
						.getElementsByTagName("raid_mode").item(0))
						.getTextContent());
				item.RaidStatus = Integer.valueOf(((Element) eItem
						.getElementsByTagName("raid_status").item(0))
						.getTextContent());
				item.FileType = FileTypeDecode(Integer.valueOf(((Element) eItem
						.getElementsByTagName("file_type").item(0))
						.getTextContent()));
				// Sizes use Long because volume byte counts can exceed the int range. Text such as
				// "5000000000" would overflow Integer.valueOf.
				item.TotalSize = Long.valueOf(((Element) eItem
						.getElementsByTagName("total_size").item(0))
						.getTextContent());
				item.FreeSize = Long.valueOf(((Element) eItem
						.getElementsByTagName("free_size").item(0))
						.getTextContent());
				item.DevUsed = b64
						.decode(((Element) eItem.getElementsByTagName(
								"dev_used").item(0)).getTextContent());
				item.DevSpare = b64
						.decode(((Element) eItem.getElementsByTagName(
								"dev_spare").item(0)).getTextContent());
				item.DevCount = Integer.valueOf(((Element) eItem
						.getElementsByTagName("dev_count").item(0))
						.getTextContent());

				Element etodo = (Element) eItem
						.getElementsByTagName("todo").item(0);
				if (etodo.getTextContent().length() > 0) {
					item.todo = Integer.valueOf(etodo.getTextContent());
				}

				item.Encrypt = Integer.valueOf(((Element) eItem
						.getElementsByTagName("encrypt").item(0))
						.getTextContent());
				item.MountStatus = Integer.valueOf(((Element) eItem
						.getElementsByTagName("mount_status").item(0))
						.getTextContent());

				response.items.add(item);

			}

		} catch (Exception e) {
			// A single malformed item discards every item already added, because response is
			// replaced with null.
			e.printStackTrace();
			response = null;
		}

		return response;

	}

	/**
	 * Maps the server's numeric file type to a name, for example 3 gives "ext4", while 0, 4 or any
	 * other value gives "undefined".
	 */
	String FileTypeDecode(int result) {
		String ret = "undefined";

		switch (result) {
		case 1:
			ret = "ext2";
			break;
		case 2:
			ret = "ext3";
			break;
		case 3:
			ret = "ext4";
			break;
		}

		return ret;
	}

	public static class GetVolumeinformationResponse {
		public int count = -1;
		public ArrayList<VolumeInfo> items = new ArrayList<GetVolumeinformation.VolumeInfo>();
	}

	/**
	 * This is a non-static inner class, so each instance needs an enclosing GetVolumeinformation.
	 * parseResponse supplies it implicitly through this.
	 */
	public class VolumeInfo {
		public int VolumeNumber = -1;
		public int RaidMode = -1;
		public int RaidStatus = -1;
		public String FileType = null;
		public long TotalSize = -1;
		public long FreeSize = -1;
		public String DevUsed = null;
		public String DevSpare = null;
		public int DevCount = -1;
		public int todo = -1;
		public int Encrypt = -1;
		public int MountStatus = -1;
	}
}
