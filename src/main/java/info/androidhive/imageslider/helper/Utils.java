package info.androidhive.imageslider.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import co.mitera.mydlinkaccess.model.Photo;
import co.mitera.mydlinkaccess.model.Video;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class Utils {

    private Context mContext;

    public Utils(Context context) {
        mContext = context;
    }

    public boolean isLandscape() {
        return mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public int getScreenWidth() {
        return mContext.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * All MediaStore images, newest first. Columns the provider lacks leave the Photo defaults.
     */
    public ArrayList<Photo> getAllImages() {
        ArrayList<Photo> photos = new ArrayList<Photo>();
        Cursor c = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null);
        if (c == null) {
            return photos;
        }
        try {
            while (c.moveToNext()) {
                Photo p = new Photo();
                p.path = getString(c, MediaStore.Images.Media.DATA);
                if (p.path == null) {
                    continue;
                }
                p.id = (int) getLong(c, MediaStore.Images.Media._ID, 0);
                p.title = getString(c, MediaStore.Images.Media.DISPLAY_NAME);
                if (p.title == null) {
                    p.title = new File(p.path).getName();
                }
                p.tn_path = p.path;
                p.sm_path = p.path;
                p.size = getLong(c, MediaStore.Images.Media.SIZE, new File(p.path).length());
                p.width = (int) getLong(c, MediaStore.Images.Media.WIDTH, 0);
                p.height = (int) getLong(c, MediaStore.Images.Media.HEIGHT, 0);
                p.mime_type = getString(c, MediaStore.Images.Media.MIME_TYPE);
                p.bucket_name = getString(c, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                p.data_taken = getLong(c, MediaStore.Images.Media.DATE_TAKEN,
                        getLong(c, MediaStore.Images.Media.DATE_MODIFIED, 0) * 1000);
                p.date_string = getDateString(p.data_taken, "yyyy/MM/dd HH:mm:ss");
                int latIdx = c.getColumnIndex(MediaStore.Images.Media.LATITUDE);
                int lonIdx = c.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
                if (latIdx >= 0 && lonIdx >= 0 && !c.isNull(latIdx) && !c.isNull(lonIdx)) {
                    p.lat = c.getDouble(latIdx);
                    p.lon = c.getDouble(lonIdx);
                }
                photos.add(p);
            }
        } finally {
            c.close();
        }
        Collections.sort(photos, new Comparator<Photo>() {
            @Override
            public int compare(Photo a, Photo b) {
                return a.data_taken == b.data_taken ? 0 : (a.data_taken < b.data_taken ? 1 : -1);
            }
        });
        return photos;
    }

    /**
     * All MediaStore videos, newest first. The thumbnail is the video file itself (Glide decodes a frame).
     */
    public ArrayList<Video> getAllVideo(Context context) {
        ArrayList<Video> videos = new ArrayList<Video>();
        Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null);
        if (c == null) {
            return videos;
        }
        try {
            while (c.moveToNext()) {
                Video v = new Video();
                v.path = getString(c, MediaStore.Video.Media.DATA);
                if (v.path == null) {
                    continue;
                }
                v.id = (int) getLong(c, MediaStore.Video.Media._ID, 0);
                v.title = getString(c, MediaStore.Video.Media.DISPLAY_NAME);
                if (v.title == null) {
                    v.title = new File(v.path).getName();
                }
                v.thumbnail = v.path;
                v.size = getLong(c, MediaStore.Video.Media.SIZE, new File(v.path).length());
                v.mime_type = getString(c, MediaStore.Video.Media.MIME_TYPE);
                v.duration_ms = getLong(c, MediaStore.Video.Media.DURATION, 0);
                v.date_taken = getLong(c, MediaStore.Video.Media.DATE_TAKEN,
                        getLong(c, MediaStore.Video.Media.DATE_MODIFIED, 0) * 1000);
                videos.add(v);
            }
        } finally {
            c.close();
        }
        Collections.sort(videos, new Comparator<Video>() {
            @Override
            public int compare(Video a, Video b) {
                return a.date_taken == b.date_taken ? 0 : (a.date_taken < b.date_taken ? 1 : -1);
            }
        });
        return videos;
    }

    private static String getString(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return (i < 0 || c.isNull(i)) ? null : c.getString(i);
    }

    private static long getLong(Cursor c, String column, long def) {
        int i = c.getColumnIndex(column);
        return (i < 0 || c.isNull(i)) ? def : c.getLong(i);
    }

    public static File getExternalStoragePath() {
        return Environment.getExternalStorageDirectory();
    }

    public static void shareFiles(Context context, String title, String mimeType, ArrayList<Uri> uris) {
        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(mimeType);
        Intent chooser = Intent.createChooser(intent, title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    public static void saveBitmapToFile(Bitmap bitmap, File file) {
        Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(format, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static void addFileToMediaStore(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    public static String readableFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int group = Math.min(units.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    public static void showCommonDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static String getDateString(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }
}
