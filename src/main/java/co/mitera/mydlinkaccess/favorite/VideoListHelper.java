/*
 * Stores favorite videos in the SQLite table video_table through an LDBHelper, keyed per device by
 * MAC address and path. addFavorite asks contains first, and add then inserts the row. When no
 * earlier row shares the title, a local item uses its own path as ref_path, while a NAS item gets
 * a null ref_path and a favorite download task is queued. getAll returns only rows whose ref_path
 * is not null, so NAS rows stay out of the list while their ref_path is null. remove deletes by
 * title.
 */
package co.mitera.mydlinkaccess.favorite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.model.Video;

import com.obnonor.mydlinkaccess.TransmissionService;
import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.LocalDevice;
import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VideoListHelper {
	private static final String TAG = VideoListHelper.class.getSimpleName();
	Context context;
	LDBHelper dbhelper;

	private ArrayList<Video> list = new ArrayList<Video>();

	public VideoListHelper(Context ctx, LDBHelper helper) {
		this.context = ctx;
		this.dbhelper = helper;
	}

	/**
	 * When add reports that a row with the same title already existed, the already_starred toast
	 * is shown. The row is still inserted and the item is still flagged as favorite.
	 */
	public void addFavorite(Context context, Video item) {
		BaseDevice currentDevice = NasManager.getInstance().getCurrentDevice();
		if ( contains(currentDevice, item) == false ) {
			if ( add(currentDevice, item) == false ) {
				Log.e(TAG , "PhotoFavorite is not add");
				Toast.makeText(context, R.string.already_starred, Toast.LENGTH_SHORT).show();
			}

			item.setFavorite(true);
		}
		else {
			Log.e(TAG, "PhotoFavorite is contained ");
		}
	}

	/**
	 * Returns true when at least one row matches both the device's MAC and the item's path. The
	 * cursor is closed in finally even if the query throws.
	 */
	public boolean contains(BaseDevice device , Video item) {
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT 1 FROM " + schema.TABLE_NAME  + " WHERE mac_address = ? AND path = ?",
					new String[] {device.getMAC(), item.path} );

			int count = cursor.getCount();
			return (count > 0) ? true : false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns true when no row with the same title existed before this insert. Every row for one
	 * title takes ref_path from the first row found, so all of those rows share it.
	 */
	private boolean add(BaseDevice device , Video e) {
		boolean isNew = true;
		SQLiteDatabase db = dbhelper.getWritableDatabase();

		Calendar calendar = Calendar.getInstance();

		long now  = calendar.getTimeInMillis() ;

		// If no writable database is returned, nothing is inserted and true is still returned.
		if (db != null) {
			ContentValues cv = new ContentValues();

			// The query runs before the insert, so the new row never matches itself.
			Cursor cursor = db.rawQuery("SELECT ref_path FROM " + schema.TABLE_NAME  + " WHERE title = ?", new String[] { e.title });

			cv.put("add_timestamp", now);
			cv.put("object_id", e.getId());
			cv.put("title", e.getTitle());
			cv.put("path", e.path);
			cv.put("thumbnail_path", e.getThumbnail());
			cv.put("size", e.getSize());
			cv.put("mime_type", e.getMimeType());
			cv.put("duration", e.getDurationMS());
			cv.put("date_taken", e.getDate());
			cv.put("add_timestamp", now);
			cv.put("mac_address", device.getMAC() );

			if(cursor.getCount() > 0) {
				isNew = false;
				cursor.moveToFirst();
				cv.put("ref_path" , cursor.getString(cursor.getColumnIndex("ref_path")) );
			}
			else {
				isNew = true;
				if(device instanceof LocalDevice) {
					cv.put("ref_path", e.path);
				}
				else {
					NasDevice nasDevice = (NasDevice) device;
					cv.put("ref_path",(String)null);
					// The download target is the FAVORITE download folder plus the title, e.g.
					// title clip.mp4 gives that folder + "/clip.mp4". The size is cast to int for
					// the task.
					String localPath = Utils.getDownloadFolder(Utils.Type.FAVORITE) + "/" + e.title;
					TransmissionService.addFavoriteTask(nasDevice, e.path ,localPath , (int)e.size);
				}
			}
			db.insert(schema.TABLE_NAME, null, cv);
			cursor.close();
		}

		return isNew;
	}

	/**
	 * Reads columns by index in the same order as getAll, so changing the schema's column order
	 * would shift every field. Returns null when no row has that object id.
	 */
	private Video get(int object_id) {
		SQLiteDatabase db = dbhelper.getReadableDatabase();

		Cursor cursor = null;
		Video object = null;

		try {
			cursor = db.rawQuery("SELECT * FROM " + schema.TABLE_NAME  + " WHERE object_id = " + object_id, null);

			if (cursor.moveToFirst()) {
				object = new Video(cursor.getInt(1), cursor.getString(2), cursor.getString(11), cursor.getString(4),
						cursor.getLong(5), cursor.getString(6), cursor.getInt(7), cursor.getLong(8), cursor.getLong(9));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return object;
	}

	/**
	 * Clears and refills the one shared list field, so a list returned earlier changes on the next
	 * call.
	 */
	public ArrayList<Video> getAll(){
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		list.clear();

		Cursor cursor = null;

		try {
			cursor = db.rawQuery("SELECT * FROM " + schema.TABLE_NAME + " WHERE ref_path notnull", null);

			if (cursor.moveToFirst()) {
				do {
					Video object = new Video(cursor.getInt(1), cursor.getString(2), cursor.getString(11), cursor.getString(4),
							cursor.getLong(5), cursor.getString(6), cursor.getInt(7), cursor.getLong(8), cursor.getLong(9));

					list.add(object);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Deletes every row with that title on all devices, and returns true when at least one row was
	 * removed.
	 */
	public boolean remove(String title) {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		int cnt = db.delete(schema.TABLE_NAME, "title = ?", new String[] { title });

		Log.e(TAG , "remove " + title + " success?" + cnt);
		if(cnt > 0) {
			return true;
		}

		return false;
	}


	/**
	 * Describes video_table to LDBHelper; the column names and types come from VideoDBSchema.
	 */
	public static class schema implements LDBHelper.Table , VideoDBSchema{
		public static final String TABLE_NAME = "video_table";

		@Override
		public String getTableName() {
			return TABLE_NAME;
		}

		@Override
		public List<String> getColumnNames() {
			return columnNames;
		}

		@Override
		public List<String> getColumnTypes() {
			return columnTypes;
		}
	}

}
