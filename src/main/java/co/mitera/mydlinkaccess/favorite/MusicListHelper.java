/*
 * Keeps favorite music tracks in music_table of the shared SQLite database. add stores one row per
 * call, tagged with device MAC and file name. For a NAS track, add leaves ref_path null and queues
 * a download into the favorites folder; for a local track, ref_path is the track's own path.
 * getFavoriteCursor returns only rows whose ref_path is set. remove deletes downloaded copies
 * inside the favorites folder, then deletes the rows by file name.
 */
package co.mitera.mydlinkaccess.favorite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import co.mitera.mydlinkaccess.MyApplication;

import com.obnonor.mydlinkaccess.TransmissionService;
import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.LocalDevice;
import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MusicListHelper {
    // Favorite tracks of current user
    // In SQLite model
    Context context;
    LDBHelper dbhelper;
    private static MusicListHelper sInstance;

    private ArrayList<MusicObject> list = new ArrayList<MusicObject>();

    public MusicListHelper() {
        context = MyApplication.getContext();
        dbhelper = MyApplication.getLDBHelper();
    }

    /**
     * Lazily created shared instance; synchronized so concurrent first calls through here build
     * only one. Context and database helper come from MyApplication at construction.
     */
    public static synchronized MusicListHelper getInstance() {
        if (sInstance == null) {
            sInstance = new MusicListHelper();
        }
        return sInstance;
    }

    /**
     * True if this item contains in the favorite list, otherwise false
	 *
	 * */
    public boolean contains(BaseDevice device, String name) {
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        boolean b;
        // Matches the device MAC and the given name against the filename column; any matching row
        // makes the result true.
        Cursor cursor = db.rawQuery("SELECT 1 FROM music_table WHERE mac_address = ? AND filename = ?", new String[]{device.getMAC(), name});
        b = cursor.getCount() > 0;
        cursor.close();
        return b;
    }

    /**
     * Insert the item into the favorite list.
     * Returns false if a file with the same name was already added.
     *
     */
    public boolean add(BaseDevice device, MusicObject item) {
        long now = Calendar.getInstance().getTimeInMillis();
        boolean isNew = true;

        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // When no database is returned, nothing is stored and true is still returned.
        if (db != null) {
            ContentValues values = new ContentValues();
            // Looks up earlier rows by file name only, whatever device they belong to; a track at
            // /music/a.mp3 matches a row stored for /other/a.mp3.
            Cursor existed = db.rawQuery("SELECT ref_path FROM music_table WHERE filename = ?", new String[]{(new File(item.path)).getName()});
            values.put(MusicDBSchema.TITLE, item.title);
            values.put(MusicDBSchema.PATH, item.path);
            // A row with this file name exists, so its ref_path is reused (possibly still null),
            // no download starts and false is returned. A new row is still inserted.
            if (existed.getCount() > 0) {
                isNew = false;
                existed.moveToFirst();
                values.put(MusicDBSchema.REF_PATH, existed.getString(existed.getColumnIndex(MusicDBSchema.REF_PATH)));
            } else {
                isNew = true;
                // Local tracks need no copy, so ref_path points at the source file and
                // getFavoriteCursor lists the row at once.
                if (device instanceof LocalDevice) {
                    values.put(MusicDBSchema.REF_PATH, item.path);
                } else {
                    NasDevice nas = (NasDevice) device;
                    // A null ref_path keeps the row out of getFavoriteCursor. The download target
                    // is the favorites folder plus the track title, and the size is narrowed to
                    // int for the task.
                    values.put(MusicDBSchema.REF_PATH, (String) null);

                    String filePath = Utils.getDownloadFolder(Utils.Type.FAVORITE) + "/" + item.title;
                    TransmissionService.addFavoriteTask(nas, item.path, filePath, (int) item.size);
                }
            }

            values.put(MusicDBSchema.ALBUM, item.album);
            values.put(MusicDBSchema.ARTIST, item.artist);
            values.put(MusicDBSchema.DURATION, item.duration);
            values.put(MusicDBSchema.ARTIST_ID, item.artist_id);
            values.put(MusicDBSchema.ALBUM_ID, item.album_id);
            values.put(MusicDBSchema.SIZE, item.size);


            values.put(MusicDBSchema.ADD_TIMESTAMP, now);
            values.put(MusicDBSchema.MAC_ADDRESS, device.getMAC());
            values.put(MusicDBSchema.FILENAME, new File(item.path).getName());

            db.insert(schema.TABLE_NAME, null, values);
            existed.close();
        }

        return isNew;
    }

    /**
     * @return cursor or null, favorite data in SQLite db,
     */
    public Cursor getFavoriteCursor() {
        // The caller owns the returned cursor, already moved to its first row, and must close it.
        // It is null when the query itself throws, since the exception is swallowed.
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM music_table WHERE ref_path notnull", null);
            cursor.moveToFirst();
        } catch (Exception e) {

        }
        return cursor;
    }

    /**
     * Remove an item from favorite list
     */
    @SuppressWarnings("resource")
    public boolean remove(String fileName) {
        boolean b;
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        String downloadPath = Utils.getDownloadFolder(Utils.Type.FAVORITE);

        // Rows come in _id order, one per stored entry with this file name across all devices.
        Cursor cursor = db.query(schema.TABLE_NAME, new String[]{"ref_path"}, "filename = ?", new String[]{fileName}, null, null, "_id");
        while (cursor.moveToNext()) {
            String refPath = cursor.getString(0);
            // ref_path stays null until the favorite download has finished
            if (refPath == null) {
                continue;
            }
            File temp = new File(refPath);
            try {
                // A file is deleted only when its parent directory is the favorites download
                // folder, compared by canonical path, so a local favorite whose ref_path is the
                // original track keeps its file.
                if (temp.getParentFile().getCanonicalPath().equals((new File(downloadPath).getCanonicalPath()))) {
                    Log.e("MusicListHelper", "delete: " + temp.getCanonicalPath());
                    Utils.safeDelete(temp);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        cursor.close();

        // Deletes every row with this file name on any device; the result is true when at least
        // one row was removed.
        int cnt = db.delete(schema.TABLE_NAME, "filename = ?", new String[]{fileName});
        b = cnt > 0;
        return b;
    }

    /**
     * Table description given to LDBHelper; TABLE_NAME must stay equal to the music_table name
     * written into the raw queries above.
     */
    public static class schema implements LDBHelper.Table, MusicDBSchema {
        public static final String TABLE_NAME = "music_table";

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }

        @Override
        public List<String> getColumnNames() {
            return MusicDBSchema.columnNames;
        }

        @Override
        public List<String> getColumnTypes() {
            return MusicDBSchema.columnTypes;
        }
    }
}
