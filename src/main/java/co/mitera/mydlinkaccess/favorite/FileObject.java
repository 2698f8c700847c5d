/*
 * Plain data holder for one stored file entry (id, title, path, byte size, MIME type, time taken
 * and time added), all set by the constructor and publicly mutable.
 */
package co.mitera.mydlinkaccess.favorite;

public class FileObject {

    public int object_id;
    public String title;
    public String path;
    public long size;
    public String mime_type;
    public long date_taken;
    public long add_timestamp;

    public FileObject(int object_id, String title, String path, long size, String mime_type, long date_taken, long add_timestamp) {
        this.object_id = object_id;
        this.title = title;
        this.path = path;
        this.size = size;
        this.mime_type = mime_type;
        this.date_taken = date_taken;
        this.add_timestamp = add_timestamp;
    }
}
