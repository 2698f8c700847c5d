/*
 * Requests cmd "55" from nas_sharing.cgi and returns the text of the first version element
 * unchanged.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class GetSystemStatus extends XmlCGI<GetSystemStatus.GetSystemStatusResponse> {
    private HashMap<String, String> mData = new HashMap<String, String>();

    public GetSystemStatus() {

        // Build data
        mData.put("cmd", "55");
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
    protected GetSystemStatusResponse parseResponse(Element root) {
        // If no version element exists, the lookup throws and null is returned, so a null response
        // means either that element was absent or parsing failed.
        GetSystemStatusResponse o = null;
        try {
            o = new GetSystemStatusResponse();
            Element eVersion = (Element) root.getElementsByTagName("version").item(0);
            o.version = eVersion.getTextContent();
        } catch (Exception e) {
            o = null;
            e.printStackTrace();
        }
        return o;
    }

    public static class GetSystemStatusResponse {
        public String version;
    }
}
