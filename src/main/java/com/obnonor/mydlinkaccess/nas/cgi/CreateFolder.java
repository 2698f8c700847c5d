/*
 * Builds a create-folder request for the NAS. The constructor stores a fixed cmd of "4" plus the
 * parent path and the folder name, both encoded by the Base64 helper. The overridden hooks hand
 * the XmlCGI base the script, the method code and that map. parseResponse reads back only the
 * first auth_state element.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.obnonor.mydlinkaccess.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class CreateFolder extends XmlCGI<CreateFolder.CreateFolderResponse> {
    private HashMap<String, String> mData = new HashMap<String, String>();

    public CreateFolder(String path, String folderName) {

        Base64 b64 = new Base64();

        // Build data
        mData.put("cmd", "4");
        mData.put("path", b64.encode(path));
        mData.put("foldername", b64.encode(folderName));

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
    protected CreateFolderResponse parseResponse(Element root) {
        // A missing auth_state element or any other exception makes this return null instead of a
        // response, so callers must check for null.
        CreateFolderResponse o = null;
        try {
            o = new CreateFolderResponse();
            Element eAuthState = (Element) root.getElementsByTagName("auth_state").item(0);
            o.auth_state = eAuthState.getTextContent().equals("1");
        } catch (Exception e) {
            o = null;
            e.printStackTrace();
        }
        return o;
    }

    public static class CreateFolderResponse {
        public boolean auth_state;
    }
}
