/*
 * Mutable holder for one favorite photo's stored values. PhotoListHelper uses it to stage a row
 * before insert and to return a row from a lookup. It also carries checked and is_favorite UI
 * flags, each with a getter, a setter and a toggle.
 */
package co.mitera.mydlinkaccess.favorite;

// Favorite Photos Element
public class PhotoObject {
    public int object_id;
    public String title;
    public String path;
    public String thumbnail_path;
    public String album;
    public String mime_type;

    public long size;
    /**
     * Kept as strings to match the TEXT width and height columns.
     */
    public String width;
    public String height;

    /**
     * Time the favorite was added, in milliseconds from Calendar, as passed in by
     * PhotoListHelper.add.
     */
    public long add_timestamp;

    public double latitude;
    public double longitude;
    public long date_taken;


    public boolean checked = false;
    public boolean is_favorite;


    /**
     * Sets every stored field; checked and is_favorite keep their default of false.
     */
    public PhotoObject(int object_id, String title, String path, String thumbnail_path, String album, long size, String mime_type, String width, String height, double latitude, double longitude, long date_taken, long add_timestamp) {
        this.object_id = object_id;
        this.title = title;
        this.path = path;
        this.thumbnail_path = thumbnail_path;
        this.album = album;
        this.size = size;
        this.mime_type = mime_type;
        this.width = width;
        this.height = height;
        this.latitude = latitude;
        this.longitude = longitude;
        this.date_taken = date_taken;
        this.add_timestamp = add_timestamp;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void toggleChecked() {
        this.checked = !this.checked;
    }

    public boolean isFavorite() {
        return is_favorite;
    }

    public void setFavorite(boolean value) {
        this.is_favorite = value;
    }

    public void toggleFavorite() {
        this.is_favorite = !this.is_favorite;
    }


}
