/*
 * Requests cmd "76" and collects each item element's partition text and integer size into a list,
 * logging progress at error level. A reply with no item elements gives an empty list rather than
 * null.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetUnusedVolumeInfo extends XmlCGI<GetUnusedVolumeInfo.GetUnusedVolumeInfoResponse> {
    private static final String TAG = GetUnusedVolumeInfo.class.getSimpleName();
    private HashMap<String, String> mData = new HashMap<String, String>();

    public GetUnusedVolumeInfo() {

        // Build data
        mData.put("cmd", "76");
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
    protected GetUnusedVolumeInfoResponse parseResponse(Element root) {
        Log.e(TAG, "parse");
        GetUnusedVolumeInfoResponse o = null;
        try {
            o = new GetUnusedVolumeInfoResponse();
            // Matches item elements at any depth under root, in document order.
            NodeList iList = root.getElementsByTagName("item");
            for (int i = 0; i < iList.getLength(); i++) {
                Element eItem = (Element) iList.item(i);
                UnusedVolumeInfo item = new UnusedVolumeInfo();

                // Both partition and size are required in every item. One missing element or a
                // non-integer size throws, and the catch returns null for the whole response,
                // dropping the items already parsed.
                Element epartition = (Element) eItem.getElementsByTagName("partition").item(0);
                item.partition = epartition.getTextContent();
                Element esize = (Element) eItem.getElementsByTagName("size").item(0);
                item.size = Integer.valueOf(esize.getTextContent());
                Log.e("gg", "??");
                o.items.add(item);
            }
            Log.e(TAG, "successful");
        } catch (Exception e) {
            o = null;
            e.printStackTrace();
        }
        return o;
    }

    public static class GetUnusedVolumeInfoResponse {
        public ArrayList<UnusedVolumeInfo> items = new ArrayList<UnusedVolumeInfo>();
    }

    /**
     * This is an inner, non-static class, so each instance belongs to an enclosing
     * GetUnusedVolumeInfo. size keeps -1 only if it is never assigned.
     */
    public class UnusedVolumeInfo {
        public String partition = null;
        public int size = -1;
    }
}
