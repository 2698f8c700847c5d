package info.androidhive.imageslider.model;

import co.mitera.mydlinkaccess.model.Photo;

public class ImageGridItem {
    private Photo photo;
    private String title;
    private String path;
    private String time;
    private int headerId;

    /**
     * time is the day the photo was taken, as "yyyy/MM/dd".
     */
    public ImageGridItem(Photo photo, String title, String path, String time) {
        this.photo = photo;
        this.title = title;
        this.path = path;
        this.time = time;
    }

    public Photo getPhoto() {
        return photo;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public String getTime() {
        return time;
    }

    public int getHeaderId() {
        return headerId;
    }

    public void setHeaderId(int headerId) {
        this.headerId = headerId;
    }
}
