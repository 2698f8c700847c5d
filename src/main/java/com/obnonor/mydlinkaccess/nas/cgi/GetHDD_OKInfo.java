/*
 * Requests cmd "74" from nas_sharing.cgi and turns its hddok, Hddok_a and Hddok_b elements into
 * three flags. Each flag is true only when the element's text is exactly "1".
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class GetHDD_OKInfo extends XmlCGI<GetHDD_OKInfo.GetHDD_OKInfoResponse> {
    private HashMap<String, String> mData = new HashMap<String, String>();

    public GetHDD_OKInfo() {

        // Build data
        mData.put("cmd", "74");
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
    protected GetHDD_OKInfoResponse parseResponse(Element root) {
        // If any of the three elements is missing, the exception is caught and the whole result is
        // null, not a partly filled response.
        GetHDD_OKInfoResponse o = null;
        try {
            o = new GetHDD_OKInfoResponse();
            Element ehddok = (Element) root.getElementsByTagName("hddok").item(0);
            o.hddok = ehddok.getTextContent().equals("1");
            Element eHddok_a = (Element) root.getElementsByTagName("Hddok_a").item(0);
            o.Hddok_a = eHddok_a.getTextContent().equals("1");
            Element eHddok_b = (Element) root.getElementsByTagName("Hddok_b").item(0);
            o.Hddok_b = eHddok_b.getTextContent().equals("1");
        } catch (Exception e) {
            o = null;
            e.printStackTrace();
        }
        return o;
    }

    public static class GetHDD_OKInfoResponse {
        /**
         * A successful parse sets all three fields, so null here appears only on an instance that
         * was never filled by parseResponse.
         */
        public Boolean hddok = null;
        public Boolean Hddok_a = null;
        public Boolean Hddok_b = null;
    }
}
