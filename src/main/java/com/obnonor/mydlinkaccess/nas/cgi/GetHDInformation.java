/*
 * Requests cmd "73" and parses the reply into a disk count, a formatting flag, an optional
 * maxraidsize and one HDInfo per item element. The four text fields of each item are
 * Base64-decoded. Numeric fields are optional and keep -1 when absent or empty. Any parse failure
 * discards everything and returns null.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetHDInformation extends XmlCGI<GetHDInformation.GetHDInformationResponse> {
    private static final String TAG = GetHDInformation.class.getSimpleName();
    private HashMap<String, String> mData = new HashMap<String, String>();
    public GetHDInformation() {

        // Build data
        mData.put("cmd", "73");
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
    protected GetHDInformationResponse parseResponse(Element root) {
        GetHDInformationResponse o = null;
        try {
            Base64 b64 = new Base64();
            o = new GetHDInformationResponse();
            // count and formatting are required: a missing element throws and the result becomes
            // null. The count text must be a decimal integer.
            Element eCount = (Element) root.getElementsByTagName("count").item(0);
            o.total_count = Integer.valueOf(eCount.getTextContent());
            Element eformatting = (Element) root.getElementsByTagName("formatting").item(0);
            o.formatting = eformatting.getTextContent().equals("1");
            Element emaxraidsize = (Element) root.getElementsByTagName("maxraidsize").item(0);
            // maxraidsize is optional, so a missing or empty element leaves the -1 default.
            // Non-numeric text still throws NumberFormatException and nulls the whole result.
            if (emaxraidsize != null && emaxraidsize.getTextContent().length() > 0) {
                o.maxraidsize = Integer.valueOf(emaxraidsize.getTextContent());
            }

            // getElementsByTagName searches all descendants, so every element named item anywhere
            // under root becomes an entry, in document order.
            NodeList iList = root.getElementsByTagName("item");
            for (int i = 0; i < iList.getLength(); i++) {
                Element eItem = (Element) iList.item(i);
                HDInfo item = new HDInfo();
                // name, vendor, model and serial are required in each item. If one is missing, the
                // cast element is null, the call throws, and the whole response is discarded.
                item.name = b64.decode(((Element) eItem.getElementsByTagName("name").item(0)).getTextContent());
                item.vendor = b64.decode(((Element) eItem.getElementsByTagName("vendor").item(0)).getTextContent());
                item.model = b64.decode(((Element) eItem.getElementsByTagName("model").item(0)).getTextContent());
                item.serial = b64.decode(((Element) eItem.getElementsByTagName("serial").item(0)).getTextContent());
                // Every numeric field follows the same rule: absent or empty text keeps -1, and
                // otherwise Integer.valueOf must succeed. A value above 2147483647 throws and
                // nulls the response.
                Element escsi = (Element) eItem.getElementsByTagName("scsi").item(0);
                if (escsi != null && escsi.getTextContent().length() > 0) {
                    item.scsi = Integer.valueOf(escsi.getTextContent());
                }
                Element esize = (Element) eItem.getElementsByTagName("size").item(0);
                if (esize != null && esize.getTextContent().length() > 0) {
                    item.size = Integer.valueOf(esize.getTextContent());
                }
                Element eblock_all = (Element) eItem.getElementsByTagName("block_all").item(0);
                if (eblock_all != null && eblock_all.getTextContent().length() > 0) {
                    item.block_all = Integer.valueOf(eblock_all.getTextContent());
                }
                Element eblock_free = (Element) eItem.getElementsByTagName("block_free").item(0);
                if (eblock_free != null && eblock_free.getTextContent().length() > 0) {
                    item.block_free = Integer.valueOf(eblock_free.getTextContent());
                }
                Element eblock_p1 = (Element) eItem.getElementsByTagName("block_p1").item(0);
                if (eblock_p1 != null && eblock_p1.getTextContent().length() > 0) {
                    item.block_p1 = Integer.valueOf(eblock_p1.getTextContent());
                }
                Element eblock_p2 = (Element) eItem.getElementsByTagName("block_p2").item(0);
                if (eblock_p2 != null && eblock_p2.getTextContent().length() > 0) {
                    item.block_p2 = Integer.valueOf(eblock_p2.getTextContent());
                }
                Element eblock_p3 = (Element) eItem.getElementsByTagName("block_p3").item(0);
                if (eblock_p3 != null && eblock_p3.getTextContent().length() > 0) {
                    item.block_p3 = Integer.valueOf(eblock_p3.getTextContent());
                }
                Element eblock_p4 = (Element) eItem.getElementsByTagName("block_p4").item(0);
                if (eblock_p4 != null && eblock_p4.getTextContent().length() > 0) {
                    item.block_p4 = Integer.valueOf(eblock_p4.getTextContent());
                }
                o.items.add(item);
            }
        } catch (Exception e) {
            o = null;
            e.printStackTrace();
        }
        return o;
    }



    public static class GetHDInformationResponse {
        /**
         * -1 in total_count and maxraidsize marks a value that was not reported. total_count comes
         * from the count element and is not compared with items.size().
         */
        public int total_count = -1;
        public Boolean formatting = null;
        public int maxraidsize = -1;
        public ArrayList<HDInfo> items = new ArrayList<HDInfo>();
    }

    /**
     * This is an inner, non-static class, so each instance is tied to an enclosing
     * GetHDInformation, as in parseResponse.
     */
    public class HDInfo {
        public String name = null;
        public String vendor = null;
        public String model = null;
        public String serial = null;
        public int scsi = -1;
        public int size = -1;
        public int block_all = -1;
        public int block_free = -1;
        public int block_p1 = -1;
        public int block_p2 = -1;
        public int block_p3 = -1;
        public int block_p4 = -1;
    }
}
