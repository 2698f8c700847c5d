/*
 * A Serializable video record with public fields set either by the full constructor or directly
 * after the empty one, plus getters and checked and favorite flags for list views.
 */
package co.mitera.mydlinkaccess.model;

import java.io.Serializable;

public class Video implements Serializable {

    public int id;
    public String title;
    public String path;
    public String thumbnail;
    public long size;
    public String mime_type;
    public long duration_ms;
    public long date_taken;
    public long add_timestamp;

    private boolean checked;
    private boolean favorite;

    /**
     * Leaves every field at its Java default, null or zero, for the caller to fill.
     */
    public Video() {
    }

    /**
     * durationMs arrives as an int and is widened to long.
     */
    public Video(int objectId, String title, String path, String thumbnailPath, long size, String mimeType,
                 int durationMs, long dateTaken, long addTimestamp) {
        this.id = objectId;
        this.title = title;
        this.path = path;
        this.thumbnail = thumbnailPath;
        this.size = size;
        this.mime_type = mimeType;
        this.duration_ms = durationMs;
        this.date_taken = dateTaken;
        this.add_timestamp = addTimestamp;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public long getSize() {
        return size;
    }

    public String getMimeType() {
        return mime_type;
    }

    public long getDurationMS() {
        return duration_ms;
    }

    /**
     * Returns date_taken; add_timestamp has no getter.
     */
    public long getDate() {
        return date_taken;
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
