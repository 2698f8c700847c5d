/*
 * Presents the favorites list as a device. Almost every photo, video, file and directory call is
 * passed straight to the local device that NasManager returns, so those calls behave exactly as
 * they do locally. Music works differently. Track cursors come from the favorites list helper.
 * Per-id and playlist lookups query music_table in the application's local database, where each
 * row holds a path and a ref_path that points at the local copy. deleteMusic connects these
 * pieces: it turns ids into rows, removes the favorites, deletes the matching local tracks, and
 * then refreshes through flushData.
 */
package com.obnonor.mydlinkaccess.nas;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;

import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.favorite.MusicListHelper;
import co.mitera.mydlinkaccess.favorite.MusicObject;
import co.mitera.mydlinkaccess.model.Photo;
import co.mitera.mydlinkaccess.model.Video;
import co.mitera.mydlinkaccess.music.MusicTrackCursor;
import co.mitera.mydlinkaccess.music.MusicUtils;

import info.androidhive.imageslider.model.ImageGridItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FavoriteDevice extends BaseDevice {

	@Override
	public void flushData(boolean user_trigger, Runnable postHandler) {
		// deleteMusic calls this with user_trigger set to true, so its postHandler is handed on to
		// the local device's refresh.
		NasManager.getInstance().getLocalDevice().flushData(user_trigger, postHandler);
	}

	@Override
	public void _loadMoreImages(LoadingHandler handler) {
		NasManager.getInstance().getLocalDevice()._loadMoreImages(handler);
	}

	/**
	 * Favorites keep no per-photo cache of their own, so this does nothing.
	 */
	@Override
	public void clearPhotoCache(Photo p) {
	}

	@Override
	public ArrayList<Photo> _getAllImages() {
		return NasManager.getInstance().getLocalDevice()._getAllImages();
	}

	@Override
	public void loadPhotoImage(ImageView v, Photo p, Activity act, boolean low_res_first, Runnable notHandler) {
		NasManager.getInstance().getLocalDevice().loadPhotoImage(v, p, act, low_res_first, notHandler);
	}

	@Override
	public void _loadMoreImagesByDate(LoadingHandler handler) {
		NasManager.getInstance().getLocalDevice()._loadMoreImagesByDate(handler);
	}

	@Override
	public ArrayList<ImageGridItem> _getAllImagesByDate() {
		return NasManager.getInstance().getLocalDevice()._getAllImagesByDate();
	}

	@Override
	public void _getPhotoMap(PhotoMapHandler handler) {
		NasManager.getInstance().getLocalDevice()._getPhotoMap(handler);
	}

	@Override
	public ArrayList<Video> _getAllVideos() {
		return NasManager.getInstance().getLocalDevice()._getAllVideos();
	}

	@Override
	public void _loadMoreVideos(LoadingHandler handler) {
		NasManager.getInstance().getLocalDevice()._loadMoreVideos(handler);
	}

	@Override
	public void loadVideo(ImageView v, Video video, Context ctx, boolean getThumb) {
		NasManager.getInstance().getLocalDevice().loadVideo(v, video, ctx, getThumb);
	}
	

	
	@Override
	public MusicTrackCursor _getTrackCursor(Context ctx) {
		// The cursor wraps the helper singleton's favorites cursor, so ctx is not used here.
		return new MusicTrackCursor(MusicListHelper.getInstance().getFavoriteCursor());
	}

	/**
	 * All favorites sit in one local cursor, so there is nothing more to page in. The handler is
	 * told at once that loading finished with true, and a null handler is allowed.
	 */
	@Override
	public void _loadMoreTrackCursor(LoadingHandler handler) {
		//no need for local cursor
		if (handler != null) handler.onLoadDone(true);
	}

	@Override
	public void _getArtistCursor(CursorUpdateHandler handler) {
		NasManager.getInstance().getLocalDevice()._getArtistCursor(handler);
	}
	
	@Override
	public void _getAlbumCursor(CursorUpdateHandler handler) {
		NasManager.getInstance().getLocalDevice()._getAlbumCursor(handler);
	}

	@Override
	public void getArtistTrackCursor(Context ctx, long artist_id, CursorUpdateHandler handler) {
		NasManager.getInstance().getLocalDevice().getArtistTrackCursor(ctx, artist_id, handler);
	}

	@Override
	public void getAlbumTrackCursor(Context ctx, long album_id, CursorUpdateHandler handler) {
		NasManager.getInstance().getLocalDevice().getAlbumTrackCursor(ctx, album_id, handler);
	}

	@Override
	public void loadAlbumArt(Activity act, ImageView v, long track_id, int scale_w, int scale_h) {
		NasManager.getInstance().getLocalDevice().loadAlbumArt(act, v, track_id, scale_w, scale_h);
	}

	@Override
	public void loadMusicAlbumThumbnail(ImageView v, Activity act, String path) {
		NasManager.getInstance().getLocalDevice().loadMusicAlbumThumbnail(v, act, path);
	}


	
	
	@Override
	public String getInitialDir() {
		return NasManager.getInstance().getLocalDevice().getInitialDir();
	}

	@Override
	public String getFullPath(String path) {
		return NasManager.getInstance().getLocalDevice().getFullPath(path);
	}

	@Override
	public String getPath(String path) {
		// Paths are returned unchanged, while getFullPath still resolves them through the local
		// device.
		return path;

	}
	
	@Override
	public boolean validatePathName(String pathname) {
		// Every name is accepted here.
		return true;
	}

	@Override
	public void listDir(String path, ListDirHandler handler) {
		NasManager.getInstance().getLocalDevice().listDir(path, handler);
	}

	@Override
	public boolean isPathFrozen(String path) {
		return NasManager.getInstance().getLocalDevice().isPathFrozen(path);
	}
	
	@Override
	public void delete(List<String> paths, Runnable postHandler) {
		NasManager.getInstance().getLocalDevice().delete(paths, postHandler);
	}

	@Override
	public void deletePhoto(Context ctx, List<String> paths, Runnable postHandler) {
		NasManager.getInstance().getLocalDevice().deletePhoto(ctx, paths, postHandler);
	}
	
	@Override
	public void deleteVideo(Context ctx, List<String> paths, Runnable postHandler) {
		NasManager.getInstance().getLocalDevice().deleteVideo(ctx, paths, postHandler);
	}

	@Override
	public void deleteMusic(Context ctx, List<Long> id_list, MusicListHelper helper, Runnable postHandler) {
		// The ids are music_table ids: each favorite goes with its downloaded copy, and the local
		// track at its ref_path is deleted by its media-store id.
		long[] list = new long[id_list.size()];
		for (int i = 0; i < list.length; i++) {
			// The ids come from music_table, so each row is read through this class's own lookup
			// and the cursor is closed once its MusicObject has been taken.
			MusicTrackCursor m = getMusicCursorForId(id_list.get(i));
			MusicObject item = m.getMusicObject();
			m.close();
			// The favorite is removed by the bare file name of its stored path; for example,
			// /music/song.mp3 removes "song.mp3".
			helper.remove(new File(item.path).getName());
			MusicTrackCursor c = NasManager.getInstance().getLocalDevice().getMusicCursorForPath(item.refPath);
			// Column 0 of the local cursor is taken as the track id. If no local track matches
			// ref_path, that slot gets -1, which keeps one entry per input id.
			list[i] = c.moveToFirst() ? c.getLong(0) : -1;
			c.close();
		}
		// All collected ids are deleted in a single call, and only then is the data refreshed and
		// postHandler passed along.
		MusicUtils.deleteTracks(ctx, list);
		flushData(true, postHandler);
	}

	@Override
	public void rename(String root_path, String old_name, String new_name, Runnable postHandler) {
		NasManager.getInstance().getLocalDevice().rename(root_path, old_name, new_name, postHandler);
	}	
	
	

	@Override
	public String getMAC() {
		// A fixed identifier stands in for a hardware address, because this view is local.
		return "LOCAL";
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	@Override
	public MusicTrackCursor getMusicCursorForId(long id) {
		SQLiteDatabase db = MyApplication.getLDBHelper().getReadableDatabase();
		try {
			// The numeric id is appended directly to the query. The cursor is moved to its first
			// row so callers can read columns right away, and any exception gives null.
			Cursor c = db.rawQuery("SELECT * FROM music_table WHERE _id = "+id, null);
			c.moveToFirst();
			return new MusicTrackCursor(c);
		} 
		catch (Exception e) {
			return null;
		}
	}
	
	@Override
	public MusicTrackCursor getMusicCursorForPath(String path) {
		// Favorites have no path lookup of their own; deleteMusic asks the local device instead.
		return null;
	}

	@Override
	public MusicTrackCursor getMusicCursorForPlaylist(long[] tracks) {
		// For tracks {3,7,9} this builds "_id IN (3,7,9)", and an empty array gives "_id IN ()".
		// The query has no ORDER BY, so rows are not sorted to match the array.
		StringBuilder where = new StringBuilder();
		where.append("_id IN (");
		for (int i = 0; i < tracks.length; i++) {
			where.append(tracks[i]);
			if (i < tracks.length - 1) {
				where.append(",");
			}
		}
		where.append(")");
		SQLiteDatabase db = MyApplication.getLDBHelper().getReadableDatabase();
		try {
			Cursor c = db.rawQuery("SELECT * FROM music_table WHERE " + where, null);
			c.moveToFirst();
			return new MusicTrackCursor(c);
		} 
		catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getMusicPathForId(long id) {
		MusicTrackCursor cursor = getMusicCursorForId(id);
		
		if (cursor != null) {
			try {
				// This reads ref_path, the local-copy path, rather than path. The finally block
				// closes the cursor whether the read returns a value or throws.
				return cursor.getString(cursor.getColumnIndexOrThrow("ref_path"));
			} finally {
				cursor.close();
			}
		}
		else {
			// A null comes back when the id query failed.
			return null;
		}
	}
}
