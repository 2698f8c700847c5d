/*
 * Requests one page of the NAS video list (cmd 51 with start and count) by POST to
 * /cgi-bin/nas_sharing.cgi and turns the XML reply into Video objects. parseResponse reads the
 * count element, then each item element, whose fields are Base64-encoded and decoded before use.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import co.mitera.mydlinkaccess.model.Video;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VideoListAll extends XmlCGI<VideoListAll.VideoListAllResponse> {

    private HashMap<String, String> mData = new HashMap<String, String>();

    public VideoListAll(int start, int count) {
        // start and count are sent as given, with no range check here.
        mData.put("cmd", "51");
        mData.put("start", String.valueOf(start));
        mData.put("count", String.valueOf(count));
    }

    @Override
    protected int getMethod() {
        return com.android.volley.Request.Method.POST;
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
    protected VideoListAllResponse parseResponse(Element e) {
        VideoListAllResponse res = null;
        try {
            final Base64 b64 = new Base64();
            res = new VideoListAllResponse();
            Element element;
            element = (Element) e.getElementsByTagName("count").item(0);
            // A missing or non-numeric count makes the whole parse fail and return null.
            res.count = Integer.valueOf(element.getTextContent());
            NodeList iList = e.getElementsByTagName("item");
            for(int i=0 ; i<iList.getLength() ; i++) {
                try {
                final Element eItem = (Element)iList.item(i);
                final Video item = new Video();
                element = (Element) eItem.getElementsByTagName("file_path").item(0);
                item.path = b64.decode(element.getTextContent());
                element = (Element) eItem.getElementsByTagName("file_name").item(0);
                item.title = b64.decode(element.getTextContent());
                element = (Element) eItem.getElementsByTagName("file_size").item(0);
                // Size and duration are Base64 text that must decode to a plain integer, so
                // "1048576" gives 1048576; anything else throws and drops only this item.
                item.size = Long.valueOf(b64.decode(element.getTextContent()));
                element = (Element) eItem.getElementsByTagName("duration").item(0);
                item.duration_ms = Long.valueOf(b64.decode(element.getTextContent()));
                res.items.add(item);
                } catch(Exception itemEx) {
                    // skip a malformed item and keep the rest of the list
                }
            }
        } catch(Exception ex) {
            return null;
        }
        return res;
    }

    public static class VideoListAllResponse {
        /**
         * Read from the count element and not recomputed from items, so it can differ from
         * items.size() when malformed items are skipped.
         */
        public int count;
        public ArrayList<Video> items = new ArrayList<Video>();
    }
}
