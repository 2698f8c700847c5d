/*
 * Stores favorite files in a SQLite table keyed by device MAC and full path. addFavorite checks
 * for an existing row, then add inserts one. Its copy path either comes from a row with the same
 * title, is the path of a local file, or is left empty while a download of the NAS file is
 * scheduled. getAll returns only rows whose ref_path is set and uses that path as the item path;
 * remove deletes by title.
 */
package co.mitera.mydlinkaccess.favorite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.model.FileItem;

import com.obnonor.mydlinkaccess.TransmissionService;
import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.LocalDevice;
import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FileListHelper {

    private static final String TAG = FileListHelper.class.getSimpleName();
	Context context;
	LDBHelper dbhelper;
	/**
	 * Reused by every getAll call, which clears and refills it, so every caller gets the same
	 * instance.
	 */
	private ArrayList<FileItem> list = new ArrayList<FileItem>();
		
	
	public static class schema implements LDBHelper.Table, FileDBSchema {
    	public static final String TABLE_NAME = "file_table";
    	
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
	};
	// ==========================
	// constructor
	public FileListHelper(Context ctx, LDBHelper helper) {
		context = ctx;
		dbhelper = helper;
	}
	
	public void addFavorite(Context context, final FileItem file) {
    	// The duplicate check uses the current device's MAC and full path, the same values that
    	// add stores.
    	if (!contains(NasManager.getInstance().getCurrentDevice(), NasManager.getInstance().getCurrentDevice().getFullPath(file.getPath()))) {
            // add returns false when an existing row with the same title supplied the copy path,
            // and that case is reported with the already-starred toast. The row is still inserted
            // and the file is still marked favorite.
            if(!add(NasManager.getInstance().getCurrentDevice(), file)) {
                Log.e(TAG, "PhotoFavorite is not add");
                Toast.makeText(context, R.string.already_starred, Toast.LENGTH_SHORT).show();
            }
        	file.setFavorite(true);
        	
        } else {
            Log.e(TAG, "PhotoFavorite is contained ");
        }
	}

	public boolean contains(BaseDevice device, String path) {
		boolean ret = false;
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		// A null path skips the query and counts as not present.
		if (path != null) {
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("SELECT 1 FROM " + schema.TABLE_NAME + " WHERE " + FileDBSchema.MAC_ADDRESS + " = ? AND " + FileDBSchema.PATH + " = ?", new String[] {device.getMAC(), path});
				// SELECT 1 only tests for existence; any matching row makes the count positive.
				ret = cursor.getCount() > 0;
			} finally {
				if (cursor != null) cursor.close();
			}
		}
		return ret;
	}
	
	private boolean add(BaseDevice device, FileItem item) {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		long now = Calendar.getInstance().getTimeInMillis();
        boolean needDownload = true;
		if (db != null) {
			ContentValues values = new ContentValues();
            // A row with the same title on any device means a copy already exists, so its ref_path
            // is reused and no download is started.
            Cursor cursor = db.rawQuery("SELECT ref_path FROM " + schema.TABLE_NAME + " WHERE " + FileDBSchema.TITLE + " = ?", new String[] {item.getTitle()});
			values.put(FileDBSchema.ADD_TIMESTAMP, now);
			values.put(FileDBSchema.OBJECTID, item.getId());
			values.put(FileDBSchema.TITLE, item.getTitle());
			String fullPath = device.getFullPath(item.getPath());
			values.put(FileDBSchema.PATH, fullPath);
			values.put(FileDBSchema.SIZE, item.getSize());
			values.put(FileDBSchema.MIME_TYPE, item.getMimeType());
			values.put(FileDBSchema.DATE_TAKEN, item.getDate());
			values.put(FileDBSchema.ICON_NAME, item.getIconName());
			values.put(FileDBSchema.ADD_TIMESTAMP, now);
			values.put(FileDBSchema.MAC_ADDRESS, device.getMAC());
            if (cursor.getCount() > 0) {
                needDownload = false;
                cursor.moveToFirst();
                values.put(FileDBSchema.REF_PATH, cursor.getString(cursor.getColumnIndex(FileDBSchema.REF_PATH)));
            } else {
                needDownload = true;
                // A local file is its own copy, so its path becomes ref_path at once, while
                // needDownload stays true.
                if (device instanceof LocalDevice) {
                    values.put(FileDBSchema.REF_PATH, item.getPath());
                } else {
                    NasDevice d = (NasDevice) device;
                    // ref_path stays null for a NAS file, which keeps the row out of getAll; the
                    // download goes to the favorite folder as folder/title.
                    values.put(FileDBSchema.REF_PATH, (String) null);
                    String f = String.format
                            ("%s/%s", Utils.getDownloadFolder(Utils.Type.FAVORITE),item.getTitle());
                    TransmissionService.addFavoriteTask(d, d.getFullPath(item.getPath()), f , (int) item.getSize());
                }
            }
			db.insert(schema.TABLE_NAME, null, values);
			cursor.close();
		}
		// True whenever no row with the same title existed, and also when the database handle is
		// null.
		return needDownload;
	}
	
	private FileItem get(String path) {
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = null;
		FileItem object = null;
		try {
			cursor = db.rawQuery("SELECT * FROM " + schema.TABLE_NAME + " WHERE " + FileDBSchema.PATH + " = ?", new String[] {String.valueOf(path)});
			if (cursor.moveToFirst()) {
				// Reads columns by position, so index 3 here is the stored full path, while getAll
				// passes index 10, the ref_path.
				object = new FileItem(cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4), cursor.getString(5), cursor.getLong(6), cursor.getString(7), cursor.getLong(8));
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return object;
	}

	public ArrayList<FileItem> getAll() {
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		list.clear();
		Cursor cursor = null;
		FileItem object = null;
		try {
			// notnull leaves out NAS rows whose copy path has not yet been set.
			cursor = db.rawQuery("SELECT * FROM " + schema.TABLE_NAME + " WHERE " + FileDBSchema.REF_PATH + " notnull", null);
			if (cursor.moveToFirst()) {
				do {
					object = new FileItem(cursor.getInt(1), cursor.getString(2), cursor.getString(10), cursor.getLong(4), cursor.getString(5), cursor.getLong(6), cursor.getString(7), cursor.getLong(8));
					list.add(object);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return list;
	}
	
	public boolean remove(String title) {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		// Every row with this title is deleted, on all devices.
		int cnt = db.delete(schema.TABLE_NAME, FileDBSchema.TITLE + " = ?", new String[] {title});
		return cnt > 0;
	}
}
