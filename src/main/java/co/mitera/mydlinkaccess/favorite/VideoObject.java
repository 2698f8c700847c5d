/*
 * Holds one video's fields as set by the constructor, plus an is_favorite flag that starts false
 * and can be set or flipped through its accessors.
 */
package co.mitera.mydlinkaccess.favorite;

public class VideoObject {
	public int 			object_id;
    public String 		title;
	public String 		thumbnail_path;
	public String 		path;
	public long 		size;
	public String 		mime_type;
	public int 			duration;
	public long 		date_taken;
	public long   add_timestamp;

	public boolean	is_favorite;


	/**
	 * The refPath argument is stored in path, and durationMS goes into duration unchanged.
	 */
	public VideoObject(int oid , String title , String refPath , String thumbPath , long size ,  String  mimeType , int durationMS , long taken, long timestamp) {
		this.object_id = oid;
		this.title = title;
		this.path = refPath;
		this.thumbnail_path = thumbPath;
		this.size = size;
		this.mime_type = mimeType;
		this.duration = durationMS;
		this.date_taken = taken ;
		this.add_timestamp = timestamp;
	}

	public boolean isFavorite() {
		return is_favorite;
	}

	public void setFavorite(boolean b) {
		is_favorite = b;
	}

	public void toggleFavorite() {
		is_favorite = !is_favorite;
	}

}
