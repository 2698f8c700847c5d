/*
 * Wraps a track cursor and builds a MusicObject for a row the first time that row is asked for.
 * Each object is cached by row position, so later lookups return the same instance and keep its
 * checked and favorite state. The order of TrackCursorCols sets the column indexes read in
 * getMusicObject, so the projection and those reads must change together.
 */
package co.mitera.mydlinkaccess.music;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.MediaStore;
import android.util.SparseArray;

import java.io.File;

import co.mitera.mydlinkaccess.favorite.MusicListHelper;
import co.mitera.mydlinkaccess.favorite.MusicObject;

import com.obnonor.mydlinkaccess.nas.NasManager;

public class MusicTrackCursor extends CursorWrapper {
	/**
	 * Indexes 0 to 10 in order: _ID, _ID aliased as object_id, title, data, data aliased as
	 * ref_path, album, artist, duration, artist id, album id and size.
	 */
	public static String TrackCursorCols[] = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media._ID + " as object_id", MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATA + " as ref_path", MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.SIZE };
	private Cursor mCursor;
	/**
	 * Cache keyed by row position; a new cursor starts with an empty cache.
	 */
	private SparseArray<MusicObject> mMusicObject = new SparseArray<MusicObject>();
	
	public MusicTrackCursor(Cursor cursor) {
		super(cursor);
		mCursor = cursor;
	}
	public MusicObject getMusicObject(int position){
		MusicObject item = mMusicObject.get(position);
		if(item == null){
			// Moves the wrapped cursor, so a caller walking rows with moveToNext sees its position
			// change after a cache miss.
			mCursor.moveToPosition(position);
			item = new MusicObject();
			item.id = mCursor.getLong(0);
			item.object_id = mCursor.getLong(1);
			item.title = mCursor.getString(2);
			item.path = mCursor.getString(3);
			item.refPath = mCursor.getString(4);
			item.album = mCursor.getString(5);
			item.artist = mCursor.getString(6);
			item.duration = mCursor.getInt(7);
			item.artist_id = mCursor.getLong(8);
			item.album_id = mCursor.getLong(9);
			item.size = mCursor.getLong(10);
			mMusicObject.put(position, item);
			// Favorites are matched on the current device by file name only, so a path
			// "/music/a.mp3" is looked up as "a.mp3".
			if(MusicListHelper.getInstance().contains(NasManager.getInstance().getCurrentDevice(), new File(item.path).getName())){
				item.setFavorite(true);
			}
		}
		return item;
	}
	
	public MusicObject getMusicObject(){
		// Uses the row the cursor is on now, which getMusicObject(int) may itself have moved.
		return getMusicObject(mCursor.getPosition());
	}
}
