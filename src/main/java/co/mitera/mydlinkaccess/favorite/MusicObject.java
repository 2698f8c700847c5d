/*
 * Mutable in-memory form of one favorite track. It holds the track's metadata plus two independent
 * UI flags, checked and is_favorite, each with a getter, a setter and a toggle.
 */
package co.mitera.mydlinkaccess.favorite;

// Favorite Tracks Element
public class MusicObject {
    /**
     * Row id; the constructor leaves it 0, so it must be assigned separately.
     */
    public long id;
    public long object_id;
    public String title;
    public String path;
    public String refPath;
    public String album;
    public String album_art;
    public String genre;
    public String artist;
    public String mime_type;
    public int duration;

    public long artist_id;
    public long album_id;
    public long add_timestamp;
    public long size;
    public boolean checked = false;
    public boolean is_favorite;


    public MusicObject() {
    }

    /**
     * Fills every field except id, checked and is_favorite, which keep their defaults of 0, false
     * and false.
     */
    public MusicObject(long object_id, String title, String path, String refpath, String album, String artist, String album_art, String genre, long size, String mime_type, int duration, long add_timestamp, long artist_id, long album_id) {
        this.object_id = object_id;
        this.title = title;
        this.path = path;
        this.refPath = refpath;
        this.album = album;
        this.artist = artist;
        this.album_art = album_art;
        this.genre = genre;
        this.size = size;
        this.mime_type = mime_type;
        this.duration = duration;
        this.add_timestamp = add_timestamp;
        this.artist_id = artist_id;
        this.album_id = album_id;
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

    /**
     * Returns eleven values in the same order as the first eleven MusicDBSchema.columnNames, _id
     * through _size. Timestamp, MAC address, file name, album art, genre and MIME type are left
     * out. Reordering either side breaks the pairing.
     */
    public Object[] toRow() {
        return new Object[]{
                this.id,
                this.object_id,
                this.title,
                this.path,
                this.refPath,
                this.album,
                this.artist,
                this.duration,
                this.artist_id,
                this.album_id,
                this.size
        };
    }
}
