/*
 * A Serializable photo record whose public fields are set by whoever builds it, plus checked and
 * favorite flags for list views.
 */
package co.mitera.mydlinkaccess.model;

import java.io.Serializable;

public class Photo implements Serializable {

    /** lat/lon above 1000 mean "no GPS known yet". */
    public static final double NO_GPS = 9999;

    public int id;
    /**
     * Starts as "" rather than null.
     */
    public String title = "";
    public String path;
    public String tn_path;
    public String sm_path;
    public String bucket_name;
    public String mime_type;
    public String date_string;
    public long size;
    public int width;
    public int height;
    /**
     * Both start at NO_GPS, so a photo that is never given a location reads as having none.
     */
    public double lat = NO_GPS;
    public double lon = NO_GPS;
    public long data_taken;

    private boolean checked;
    private boolean favorite;

    public Photo() {
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void toggleChecked() {
        checked = !checked;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
