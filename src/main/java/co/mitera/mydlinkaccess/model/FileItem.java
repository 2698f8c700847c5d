/*
 * Holds one file or folder row with its metadata and two view flags, checked and favorite, that no
 * constructor sets. Sorting puts folders before files and then orders by title, ignoring case.
 */
package co.mitera.mydlinkaccess.model;

import java.io.Serializable;

public class FileItem implements Comparable<FileItem>, Serializable {

    private int id;
    private String title;
    private String path;
    private long size;
    private String mimeType;
    private long date;
    private String iconName;
    private long addTimestamp;
    private boolean checked;
    private boolean favorite;

    /**
     * Leaves id at 0, mimeType null and addTimestamp at 0.
     */
    public FileItem(String title, long size, long date, String path, String iconName) {
        this.title = title;
        this.size = size;
        this.date = date;
        this.path = path;
        this.iconName = iconName;
    }

    /**
     * Fills the full record after the shorter constructor has set the shared fields.
     */
    public FileItem(int objectId, String title, String path, long size, String mimeType, long date,
                    String iconName, long addTimestamp) {
        this(title, size, date, path, iconName);
        this.id = objectId;
        this.mimeType = mimeType;
        this.addTimestamp = addTimestamp;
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

    public long getSize() {
        return size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getDate() {
        return date;
    }

    public String getIconName() {
        return iconName;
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

    /**
     * A folder is recognised only by the icon name "fm_folder".
     */
    private boolean isFolder() {
        return "fm_folder".equals(iconName);
    }

    /**
     * Folders come first whatever their titles, so a folder "zeta" sorts before a file "Alpha".
     * Within one group "apple" precedes "Banana", and a null title counts as "" and so comes
     * first.
     */
    @Override
    public int compareTo(FileItem other) {
        if (isFolder() != other.isFolder()) {
            return isFolder() ? -1 : 1;
        }
        return String.CASE_INSENSITIVE_ORDER.compare(title == null ? "" : title,
                other.title == null ? "" : other.title);
    }
}
