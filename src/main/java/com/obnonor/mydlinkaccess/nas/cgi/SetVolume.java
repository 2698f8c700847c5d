/*
 * Builds a POST to /cgi-bin/nas_sharing.cgi with cmd 77 from a VolumeSettingParams, then reads
 * back only the auth_state flag. The constructor copies each set parameter into the form map,
 * turning list parameters into comma-separated strings through toCSV and its three helpers. The
 * helpers Base64-encode passwords and per-volume disk name strings, and map encryption flags to 1
 * or 0. getData hands that same map to the XmlCGI base, so the request body is fixed once the
 * object is built.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.obnonor.mydlinkaccess.nas.setupwizard.VolumeSettingParams;
import com.obnonor.mydlinkaccess.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class SetVolume extends XmlCGI<SetVolume.GetVolumeSetResponse> {

    /**
     * Form fields sent as the request body; a key is added only when its parameter is set, so
     * unset options are left out of the POST rather than sent empty.
     */
    private HashMap<String, String> mData = new HashMap<String, String>();

    public SetVolume (VolumeSettingParams pVolumeParams) {
        mData.put("cmd", "77");
        // Integer parameters use -1 to mean "not set" and list parameters use null; in both cases
        // the key is left out of the map.
        if (pVolumeParams.volumecnt != -1) {
            mData.put("volumecnt", String.valueOf(pVolumeParams.volumecnt));
        }
        if (pVolumeParams.volumenums != null) {
            mData.put("volumenums", toCSV(pVolumeParams.volumenums));
        }
        if (pVolumeParams.raidmodes != null) {
            mData.put("raidmodes", toCSV(pVolumeParams.raidmodes));
        }
        if (pVolumeParams.sizes != null) {
            mData.put("sizes", toCSV(pVolumeParams.sizes));
        }
        if (pVolumeParams.devs != null) {
            mData.put("devs", devsCSV(pVolumeParams.devs));
        }
        if (pVolumeParams.encrypts != null) {
            mData.put("encrypts", encryptCSV(pVolumeParams.encrypts));
        }
        if (pVolumeParams.passwds != null) {
            mData.put("passwds", passwdCSV(pVolumeParams.passwds));
        }
        if (pVolumeParams.mountautos != -1) {
            mData.put("mountautos", String.valueOf(pVolumeParams.mountautos));
        }
        if (pVolumeParams.rebuildautos != -1) {
            mData.put("rebuildautos", String.valueOf(pVolumeParams.rebuildautos));
        }
        if (pVolumeParams.volumeremain != -1) {
            mData.put("volumeremain", String.valueOf(pVolumeParams.volumeremain));
        }
    }

    /**
     * Joins elements with commas but writes an empty slot for any element whose string form is
     * "-1", so positions stay aligned across the parallel lists: [1, -1, 3] gives "1,,3", and an
     * empty list gives "".
     */
    private String toCSV (ArrayList<?> list) {
        StringBuilder s = new StringBuilder();

        boolean first = true;
        for (Object o : list)
        {
            if (first) first = false;
            else s.append(",");
            String os = o.toString();
            if(!os.equals("-1"))
                s.append(os);
        }

        return s.toString();
    }
    private String encryptCSV (ArrayList<Boolean> list) {
        ArrayList<String> slist = new ArrayList<String>();

        for (Object o : list)
        {
            // true becomes "1" and false becomes "0", so [true, false] is sent as "1,0".
            slist.add(((Boolean)o == true) ? "1" : "0");
        }

        return toCSV(slist);
    }
    private String passwdCSV (ArrayList<String> list) {
        Base64 b64 = new Base64();
        ArrayList<String> slist = new ArrayList<String>();

        for (Object o : list)
        {
            slist.add(b64.encode((String)o));
        }

        return toCSV(slist);
    }
    /**
     * Produces one entry per volume: that volume's disk names are concatenated, Base64-encoded and
     * joined by commas, so volumes with disks named "a","b" and "c" give encode("ab"), a comma,
     * then encode("c").
     */
    private String devsCSV (ArrayList<ArrayList<GetHDInformation.HDInfo>> list) {
        Base64 b64 = new Base64();
        ArrayList<String> slist = new ArrayList<String>();

        for (Object o : list)
        {
            GetHDInformation.HDInfo d;
            StringBuilder s = new StringBuilder();
            // disk names of one volume are concatenated without separator
            for (Object oo : (ArrayList<GetHDInformation.HDInfo>)o) {
                d = (GetHDInformation.HDInfo)oo;
                s.append(d.name);
            }
            slist.add(b64.encode(s.toString()));
        }

        return toCSV(slist);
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
    protected RetryPolicy getRetryPolicy() {
        // Volley policy with a 20000 ms timeout, zero retries and a backoff multiplier of 1.0, so
        // the volume request gets 20 s and is never resent.
        return new DefaultRetryPolicy(20000, 0, 1.0F);
    }

    @Override
    protected GetVolumeSetResponse parseResponse(Element e) {
        // Any failure makes the method return null rather than a partial response, including a
        // missing auth_state element, where item(0) is null and getTextContent throws.
        GetVolumeSetResponse res = null;
        try {
            res = new GetVolumeSetResponse();
            Element element;
            element = (Element) e.getElementsByTagName("auth_state").item(0);
            // auth_state is true only when the element text is exactly "1"; any other text gives
            // false.
            res.auth_state = element.getTextContent().equals("1");

        } catch(Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return res;
    }

    /**
     * auth_state stays null until parseResponse fills it.
     */
    public static class GetVolumeSetResponse {
        public Boolean auth_state = null;
    }
}
