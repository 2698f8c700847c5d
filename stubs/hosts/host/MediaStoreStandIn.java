/*
 * Stands in for the phone's media store (Android's media provider, authority "media"), which
 * Robolectric lacks. Like the media scanner it reads the images, videos and songs of a real folder
 * (EXIF dates and GPS, ID3 tags, MP4 duration) into an in-memory SQLite database, again before each
 * query, so that files added, rewritten or removed show. Queries and deletes run on that database;
 * a delete removes the files too. Tests and the start register it with register(folder).
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreStandIn extends ContentProvider {
    private static final String[] MIME_TYPES = {"jpg image/jpeg", "jpeg image/jpeg", "png image/png",
            "gif image/gif", "bmp image/bmp", "webp image/webp", "mp4 video/mp4", "3gp video/3gpp",
            "webm video/webm", "mkv video/x-matroska", "ts video/mp2t", "mp3 audio/mpeg", "ogg audio/ogg",
            "aac audio/aac", "wav audio/x-wav", "mid audio/midi"};
    private static final Charset[] ID3_CHARSETS = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
            StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
    private static final String COMMON = "_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT,"
            + " title TEXT, _size INTEGER, mime_type TEXT, date_added INTEGER, date_modified INTEGER,"
            + " bucket_display_name TEXT, ";

    private File folder;
    private SQLiteDatabase db;

    /** Registers a media store over the files of folder (and its sub-folders). */
    public static MediaStoreStandIn register(File folder) {
        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        store.folder = folder;
        return store;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (" + COMMON + "datetaken INTEGER, width INTEGER, height INTEGER,"
                + " latitude REAL, longitude REAL)");
        db.execSQL("CREATE TABLE video (" + COMMON + "datetaken INTEGER, duration INTEGER)");
        db.execSQL("CREATE TABLE audio (" + COMMON + "title_key TEXT, duration INTEGER, artist TEXT,"
                + " artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER, album_key TEXT,"
                + " is_music INTEGER)");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                + " FROM audio GROUP BY artist_id");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist,"
                + " NULL AS album_art, COUNT(*) AS numsongs FROM audio GROUP BY album_id");
        return true;
    }

    /** The table of content://media/<volume>/<images|video|audio>/<media|artists|albums>[/<id>]. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 3) {
            return null;
        }
        String kind = path.get(1) + "/" + path.get(2);
        switch (kind) {
            case "images/media": return "images";
            case "video/media": return "video";
            case "audio/media": return "audio";
            case "audio/artists": return "artists";
            case "audio/albums": return "albums";
            default: return null;
        }
    }

    /** The selection arguments, with an item URI's id last (where() adds its "_id=?"). */
    private static String[] withId(Uri uri, String[] selectionArgs) {
        String[] args = selectionArgs == null ? new String[0] : selectionArgs;
        if (uri.getPathSegments().size() < 4) {
            return args;
        }
        args = Arrays.copyOf(args, args.length + 1);
        args[args.length - 1] = uri.getPathSegments().get(3);
        return args;
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 4) {
            return selection;
        }
        return selection == null ? "_id=?" : "(" + selection + ") AND _id=?";
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        String table = table(uri);
        if (table == null) {
            return null;
        }
        scan();
        Cursor c = db.query(table, projection, where(uri, selection), withId(uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        scan();
        Cursor c = db.query(table, new String[]{"_data"}, where(uri, selection), withId(uri, selectionArgs),
                null, null, null);
        while (c.moveToNext()) {
            new File(c.getString(0)).delete();
        }
        c.close();
        int count = db.delete(table, where(uri, selection), withId(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /** Brings the tables in line with the folder: rows of gone files go, every file is read anew. */
    private void scan() {
        for (String table : new String[]{"images", "video", "audio"}) {
            Cursor c = db.query(table, new String[]{"_data"}, null, null, null, null, null);
            while (c.moveToNext()) {
                if (!new File(c.getString(0)).isFile()) {
                    db.delete(table, "_data=?", new String[]{c.getString(0)});
                }
            }
            c.close();
        }
        scan(folder);
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
            } else {
                try {
                    read(file);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private void read(File file) throws IOException {
        String name = file.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String mime = null;
        for (String type : MIME_TYPES) {
            if (type.startsWith(ext + " ")) {
                mime = type.substring(ext.length() + 1);
            }
        }
        if (mime == null) {
            return;
        }
        String table = mime.startsWith("image/") ? "images" : mime.startsWith("video/") ? "video" : "audio";
        ContentValues v = new ContentValues();
        v.put("date_added", System.currentTimeMillis() / 1000);
        Cursor c = db.query(table, new String[]{"_id", "date_added"}, "_data=?", new String[]{file.getPath()},
                null, null, null);
        if (c.moveToFirst()) {
            v.put("_id", c.getLong(0));
            v.put("date_added", c.getLong(1));
        }
        c.close();
        String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        v.put("_data", file.getPath());
        v.put("_display_name", name);
        v.put("title", title);
        v.put("_size", file.length());
        v.put("mime_type", mime);
        v.put("date_modified", file.lastModified() / 1000);
        v.put("bucket_display_name", file.getParentFile().getName());
        if (table.equals("images")) {
            ExifInterface exif = new ExifInterface(file.getPath());
            long taken = file.lastModified();
            String original = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (original != null) {
                try {
                    taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(original).getTime();
                } catch (ParseException e) {
                }
            }
            v.put("datetaken", taken);
            v.put("width", exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
            v.put("height", exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                v.put("latitude", latLong[0]);
                v.put("longitude", latLong[1]);
            }
        } else if (table.equals("video")) {
            v.put("datetaken", file.lastModified());
            v.put("duration", mp4Duration(Files.readAllBytes(file.toPath())));
        } else {
            Map<String, String> tags = id3(Files.readAllBytes(file.toPath()));
            String artist = tags.containsKey("TPE1") ? tags.get("TPE1") : MediaStore.UNKNOWN_STRING;
            String album = tags.containsKey("TALB") ? tags.get("TALB") : MediaStore.UNKNOWN_STRING;
            if (tags.containsKey("TIT2")) {
                title = tags.get("TIT2");
            }
            v.put("title", title);
            v.put("title_key", title.toLowerCase());
            v.put("duration", tags.containsKey("TLEN") ? Long.parseLong(tags.get("TLEN")) : 0);
            v.put("artist", artist);
            v.put("artist_id", artist.toLowerCase().hashCode() & Integer.MAX_VALUE);
            v.put("artist_key", artist.toLowerCase());
            v.put("album", album);
            v.put("album_id", album.toLowerCase().hashCode() & Integer.MAX_VALUE);
            v.put("album_key", album.toLowerCase());
            v.put("is_music", 1);
        }
        db.insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The text frames (TIT2 title, TPE1 artist, TALB album, TLEN length in ms ...) of an ID3v2 tag. */
    static Map<String, String> id3(byte[] b) {
        Map<String, String> tags = new HashMap<>();
        if (b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3') {
            return tags;
        }
        int end = 10 + syncsafe(b, 6);
        for (int i = 10; i + 10 <= end && b[i] != 0; ) {
            String id = new String(b, i, 4, StandardCharsets.ISO_8859_1);
            int size = b[3] == 4 ? syncsafe(b, i + 4) : ByteBuffer.wrap(b).getInt(i + 4);
            if (id.charAt(0) == 'T' && size > 1) {
                tags.put(id, new String(b, i + 11, size - 1, ID3_CHARSETS[b[i + 10]]).split("\u0000")[0]);
            }
            i += 10 + size;
        }
        return tags;
    }

    private static int syncsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    /** The duration in ms from an MP4's movie header (mvhd), 0 when it has none. */
    static long mp4Duration(byte[] b) {
        int at = new String(b, StandardCharsets.ISO_8859_1).indexOf("mvhd");
        if (at < 0) {
            return 0;
        }
        ByteBuffer buffer = ByteBuffer.wrap(b);
        boolean v1 = b[at + 4] == 1;
        long scale = buffer.getInt(at + (v1 ? 24 : 16)) & 0xffffffffL;
        long duration = v1 ? buffer.getLong(at + 28) : buffer.getInt(at + 20) & 0xffffffffL;
        return duration * 1000 / scale;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
