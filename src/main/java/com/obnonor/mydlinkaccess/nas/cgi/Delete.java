/*
 * Builds one delete request that can cover several remote paths. The paths are joined with '*' and
 * sent Base64-encoded as a single path parameter under cmd "5". The reply is read for auth_state.
 * The constructor consumes the caller's list, so any paths still in it afterwards were not sent
 * and need another Delete.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class Delete extends XmlCGI<Delete.DeleteResponse> {
    private HashMap<String, String> mData = new HashMap<String, String>();

    public Delete(List<String> path) {

        Base64 b64 = new Base64();

        // Join as many paths as fit into 32768 characters, separated by '*'
        StringBuilder s = new StringBuilder();
        // The first path is always taken, even when it is longer than the limit. An empty list
        // throws here.
        s.append(path.remove(0));
        while (path.size() > 0) {
            String nextpath = path.get(0);
            // The limit applies to the joined string before Base64 encoding. For example, at 32760
            // characters an 8-character path would need 32769, so the loop stops and leaves that
            // path in the list.
            if (s.length() + 1 + nextpath.length() <= 32768) {
                s.append("*");
                s.append(nextpath);
                path.remove(0);
            } else {
                break;
            }
        }
        String sPath = b64.encode(s.toString());

        // Build data
        mData.put("cmd", "5");
        mData.put("path", sPath);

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
    protected DeleteResponse parseResponse(Element root) {
        DeleteResponse o = null;
        try {
            o = new DeleteResponse();
            Element eAuthState = (Element) root.getElementsByTagName("auth_state").item(0);
            o.auth_state = eAuthState.getTextContent().equals("1");
        } catch (Exception e) {
            o = null;
            e.printStackTrace();
        }
        return o;
    }

    public static class DeleteResponse {
        public boolean auth_state;
    }
}
