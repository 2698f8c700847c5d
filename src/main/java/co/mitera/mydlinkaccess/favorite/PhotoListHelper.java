/*
 * Keeps favorite photos in photo_table of the shared SQLite database. addFavorite asks NasManager
 * for the current device, checks contains by MAC and source path, and then calls add. add inserts
 * a row; for a NAS device it leaves ref_path null and queues a download into the favorites folder.
 * getAll returns only rows whose ref_path is set, mapped back to Photo objects with the stored
 * copy as their path, and remove deletes rows by title.
 */
package co.mitera.mydlinkaccess.favorite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.model.Photo;

import com.obnonor.mydlinkaccess.TransmissionService;
import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.LocalDevice;
import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PhotoListHelper {
    private static final String TAG = PhotoListHelper.class.getSimpleName();
    private final String DB_NAME = "mydlink_access.db";
    private final int DB_VERSION = 1;

    // Favorite photos of current user
    // In SQLite model
    private Context context;
    private LDBHelper dbhelper;
    private ArrayList<Photo> list = new ArrayList<Photo>();

    /**
     * Context and helper are kept as given; every query opens its database through this helper.
     */
    public PhotoListHelper(Context ctx, LDBHelper helper) {
        context = ctx;
        dbhelper = helper;
    }

    /**
     * The toast uses the context parameter, not the field. item is marked favorite whenever it was
     * not already stored, even when add reports false; when it was already stored, only a log line
     * is written.
     */
    public void addFavorite(Context context, Photo item) {
        boolean contains = contains(NasManager.getInstance().getCurrentDevice(), item);
        if (!contains) {
            boolean success = add(NasManager.getInstance().getCurrentDevice(), item);
            if (!success) {
                Log.e(TAG, "PhotoFavorite is not add");
                // A favorite with the same title already exists.
                Toast.makeText(context, R.string.already_starred, Toast.LENGTH_SHORT).show();
            }
            item.setFavorite(true);
        } else {
            Log.e(TAG, "PhotoFavorite is contained ");
        }
    }

    /**
     * True if this item contains in the favorite list, otherwise false
     */
    public boolean contains(BaseDevice nasDevice, Photo item) {
        // Matches the exact source path together with the device MAC, so the same photo stored for
        // another device counts as absent.
        boolean b = false;
        SQLiteDatabase db = dbhelper.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT 1 FROM photo_table WHERE mac_address = ? AND path = ?", new String[]{nasDevice.getMAC(), item.path});
            b = cursor.getCount() > 0;
        } catch (Exception e) {
            // treat query errors as not contained
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return b;
    }

    /**
     * Insert the item into the favorite list.
     * Returns false if a photo with the same title was already added.
     */
    private boolean add(BaseDevice nasDevice, Photo item) {
        Log.e(TAG, "add");
        long now = Calendar.getInstance().getTimeInMillis();
        boolean newAdd = true;

        // Thumbnail path and MIME type are stored as empty strings, width and height become
        // decimal strings for their TEXT columns, and the photo's id goes into object_id.
        PhotoObject photoObject = new PhotoObject(item.id, item.title.toString(), item.path.toString(), "", item.bucket_name, item.size,
                "", String.valueOf(item.width), String.valueOf(item.height), item.lat, item.lon, item.data_taken, now);

        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // When no database is returned, nothing is stored and true is still returned.
        if (db != null) {
            ContentValues values = new ContentValues();
            // Matched by device MAC plus source path, so only the same photo is reused.
            Cursor existed = db.rawQuery("SELECT ref_path FROM photo_table WHERE mac_address = ? AND path = ?", new String[]{nasDevice.getMAC(), item.path});
            values.put(PhotoDBSchema.ADD_TIMESTAMP, now);
            values.put(PhotoDBSchema.OBJECTID, photoObject.object_id);
            values.put(PhotoDBSchema.TITLE, photoObject.title);
            values.put(PhotoDBSchema.PATH, photoObject.path);
            values.put(PhotoDBSchema.THUMBNAIL_PATH, photoObject.thumbnail_path);
            values.put(PhotoDBSchema.ALBUM, photoObject.album);
            values.put(PhotoDBSchema.SIZE, photoObject.size);
            values.put(PhotoDBSchema.MIME_TYPE, photoObject.mime_type);
            values.put(PhotoDBSchema.WIDTH, photoObject.width);
            values.put(PhotoDBSchema.HEIGHT, photoObject.height);
            values.put(PhotoDBSchema.LATITUDE, photoObject.latitude);
            values.put(PhotoDBSchema.LONGITUDE, photoObject.longitude);
            values.put(PhotoDBSchema.DATE_TAKEN, photoObject.date_taken);
            values.put(PhotoDBSchema.ADD_TIMESTAMP, now);

            values.put(PhotoDBSchema.MAC_ADDRESS, nasDevice.getMAC());
            if (existed.getCount() > 0) {
                Log.e(TAG, "existed count == 0");
                newAdd = false;
                existed.moveToFirst();
                // Copies ref_path from the first row for this photo. No download is started, and
                // the function returns false.
                values.put(PhotoDBSchema.REF_PATH, existed.getString(existed.getColumnIndex(PhotoDBSchema.REF_PATH)));
            } else {
                Log.e(TAG, "existed count > 0, is local dev:" + (nasDevice instanceof LocalDevice));
                newAdd = true;

                // Local photos need no copy, so ref_path is the source path and getAll lists the
                // row at once.
                if (nasDevice instanceof LocalDevice) {
                    values.put(PhotoDBSchema.REF_PATH, photoObject.path);
                } else {
                    NasDevice currentNasDevice = (NasDevice) nasDevice;
                    values.put(PhotoDBSchema.REF_PATH, (String) null);

                    // The download target is named after the title, with the time in front when
                    // another favorite already has that title.
                    String filePath = Utils.getDownloadFolder(Utils.Type.FAVORITE) + "/" + (DatabaseUtils.queryNumEntries(db, schema.TABLE_NAME, "title = ?", new String[]{photoObject.title}) > 0 ? now + "_" : "") + photoObject.title;

                    // The size is narrowed to int for the task, so it stays exact only up to
                    // 2147483647 bytes.
                    TransmissionService.addFavoriteTask(currentNasDevice, photoObject.path, filePath, (int) photoObject.size);
                }
            }

            db.insert(schema.TABLE_NAME, null, values);
            existed.close();
        }
        return newAdd;
    }

    /**
     * Get All Photos
     */
    public ArrayList<Photo> getAll() {
        // The same list field is cleared, refilled and returned on each call, so a list returned
        // earlier changes on the next call.
        SQLiteDatabase db = dbhelper.getReadableDatabase();

        list.clear();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM photo_table WHERE ref_path notnull", null);
            if (cursor.moveToFirst()) {
                do {
                    Photo e = new Photo();
                    // Columns are read by position in PhotoDBSchema order. Column 1 (object_id)
                    // becomes id, and column 15 (ref_path) becomes both path and sm_path, so they
                    // point at the stored copy. Column 4 becomes tn_path and column 5 (album)
                    // becomes bucket_name.
                    e.id = cursor.getInt(1);
                    e.title = cursor.getString(2);
                    e.sm_path = cursor.getString(15);
                    e.path = cursor.getString(15);
                    e.tn_path = cursor.getString(4);
                    e.bucket_name = cursor.getString(5);
                    e.size = cursor.getLong(6);
                    e.mime_type = cursor.getString(7);
                    // Width and height come back as text. A value that is not a decimal integer
                    // makes Integer.valueOf throw NumberFormatException, which leaves getAll after
                    // the finally block closes the cursor.
                    e.width = Integer.valueOf(cursor.getString(8));
                    e.height = Integer.valueOf(cursor.getString(9));
                    e.lat = cursor.getDouble(10);
                    e.lon = cursor.getDouble(11);
                    e.data_taken = cursor.getLong(12);
                    list.add(e);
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
     * Returns the first row whose object_id equals the argument, or null if there is none. The int
     * is concatenated into the SQL. The PhotoObject's path is filled from ref_path (column 15),
     * and add_timestamp comes from column 13.
     */
    private PhotoObject get(int object_id) {
        SQLiteDatabase db = dbhelper.getReadableDatabase();

        Cursor cursor = null;
        PhotoObject object = null;
        try {
            cursor = db.rawQuery("SELECT * FROM photo_table WHERE " + PhotoDBSchema.OBJECTID + " = " + object_id, null);
            if (cursor.moveToFirst()) {
                object = new PhotoObject(cursor.getInt(1), cursor.getString(2), cursor.getString(15),
                        cursor.getString(4), cursor.getString(5), cursor.getLong(6),
                        cursor.getString(7), cursor.getString(8), cursor.getString(9),
                        cursor.getDouble(10), cursor.getDouble(11), cursor.getLong(12), cursor.getLong(13));

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return object;
    }

    /**
     * Remove an item from favorite list
     */
    @SuppressWarnings("resource")
    public boolean remove(String title) {
        boolean b;
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        // Deletes every row with this exact title on any device and removes no downloaded file;
        // the result is true when at least one row was removed.
        int cnt = db.delete(schema.TABLE_NAME, "title = ?", new String[]{title});
        b = cnt > 0;
        Log.e(TAG, "remove " + title + " success?" + cnt);
        return b;
    }

    /**
     * Table description given to LDBHelper; TABLE_NAME must stay equal to the photo_table name
     * hard-coded in the raw queries.
     */
    public static class schema implements LDBHelper.Table, PhotoDBSchema {
        public static final String TABLE_NAME = "photo_table";

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }

        @Override
        public List<String> getColumnNames() {
            return PhotoDBSchema.columnNames;
        }

        @Override
        public List<String> getColumnTypes() {
            return PhotoDBSchema.columnTypes;
        }

    }
}
