/*
 * Static helpers for the music screens. bindToService starts and binds MediaPlaybackService and
 * records each binding in sConnectionMap. ServiceBinder publishes the binder proxy in the shared
 * static sService, which playAll, updateNowPlaying and deleteTracks read after checking it for
 * null. sService is cleared when the last binding is released or the service disconnects, so
 * callers must pair each bindToService with an unbindFromService on its token. query wraps
 * ContentResolver so setSpinnerState and deleteTracks receive a cursor even when the provider
 * fails. The preference helpers share one private preferences file named "Music".
 */
package co.mitera.mydlinkaccess.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import co.mitera.mydlinkaccess.IMediaPlaybackService;
import co.mitera.mydlinkaccess.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static helpers of the music screens: binding to MediaPlaybackService, playing a cursor,
 * the now-playing strip, MediaStore access and small preferences.
 */
public class MusicUtils {

    public interface Defs {
    }

    /**
     * Binder proxy shared by every screen; null until a ServiceBinder connects, and reset on
     * disconnect or when sConnectionMap becomes empty.
     */
    public static IMediaPlaybackService sService = null;
    /**
     * One entry per bindToService call, keyed by the new ContextWrapper made in that call, so each
     * token finds exactly its own ServiceBinder.
     */
    private static final HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();
    /** Title and artist of the ids last queued by playAll, for ids the device cannot look up. */
    static final HashMap<Long, String[]> sTrackNames = new HashMap<Long, String[]>();

    /**
     * Handle returned by bindToService; its wrapped context is the key that unbindFromService uses
     * to find and release the binding.
     */
    public static class ServiceToken {
        ContextWrapper mWrappedContext;

        ServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }

    /**
     * Binds through the parent activity when getParent is non-null, otherwise through the activity
     * itself. Starting the service before binding keeps it running after an unbind, as a started
     * Android service does. Returns null when bindService fails, and then nothing is recorded.
     */
    public static ServiceToken bindToService(Activity context, ServiceConnection callback) {
        Activity realActivity = context.getParent();
        if (realActivity == null) {
            realActivity = context;
        }
        ContextWrapper cw = new ContextWrapper(realActivity);
        cw.startService(new Intent(cw, MediaPlaybackService.class));
        ServiceBinder sb = new ServiceBinder(callback);
        if (cw.bindService(new Intent(cw, MediaPlaybackService.class), sb, Context.BIND_AUTO_CREATE)) {
            sConnectionMap.put(cw, sb);
            return new ServiceToken(cw);
        }
        return null;
    }

    /**
     * A null or already released token is ignored. An IllegalArgumentException from unbindService
     * is swallowed. sService is cleared only after the last binding goes, so screens that are
     * still bound keep the proxy.
     */
    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        ContextWrapper cw = token.mWrappedContext;
        ServiceBinder sb = sConnectionMap.remove(cw);
        if (sb == null) {
            return;
        }
        try {
            cw.unbindService(sb);
        } catch (IllegalArgumentException e) {
        }
        if (sConnectionMap.isEmpty()) {
            sService = null;
        }
    }

    /**
     * Wraps the caller's ServiceConnection so that the shared sService is updated on every connect
     * and disconnect, whatever the caller does.
     */
    private static class ServiceBinder implements ServiceConnection {
        private final ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        /**
         * sService is set before the callback runs, so the callback can already use it.
         */
        public void onServiceConnected(ComponentName className, IBinder service) {
            sService = IMediaPlaybackService.Stub.asInterface(service);
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            // Cleared after the callback, so the callback still sees the old proxy.
            sService = null;
        }
    }

    /** Queues the _id (column 0) of every row of the cursor and plays from row pos. */
    public static void playAll(Context context, Cursor cursor, int pos) {
        // Does nothing when the service is not bound yet.
        if (cursor == null || sService == null) {
            return;
        }
        long[] list;
        // Locks the same cursor object that TrackListAdapter.item locks, so rows are not read at
        // the same time as the adapter reads them.
        synchronized (cursor) {
            list = new long[cursor.getCount()];
            // Refilled from scratch, so it covers only the new queue; each id maps to {column 2,
            // column 6} of its row.
            sTrackNames.clear();
            for (int i = 0; i < list.length; i++) {
                cursor.moveToPosition(i);
                list[i] = cursor.getLong(0);
                sTrackNames.put(list[i], new String[]{cursor.getString(2), cursor.getString(6)});
            }
        }
        // An empty cursor leaves the service queue untouched, although sTrackNames has already
        // been cleared.
        if (list.length == 0) {
            return;
        }
        try {
            // For example, rows with ids 10, 11 and 12 and pos 1 give open([10,11,12], 1) and then
            // play. pos is not range-checked here. A RemoteException means playback silently does
            // not start.
            sService.open(list, pos);
            sService.play();
        } catch (RemoteException e) {
        }
    }

    /** Shows the R.id.nowplaying strip of root with the current track, or hides it. */
    public static void updateNowPlaying(Activity a, View root) {
        if (root == null) {
            return;
        }
        View nowPlaying = root.findViewById(R.id.nowplaying);
        if (nowPlaying == null) {
            return;
        }
        try {
            // A null service, an audio id of -1 and a RemoteException all fall through to hiding
            // the strip.
            if (sService != null && sService.getAudioId() != -1) {
                TextView title = (TextView) nowPlaying.findViewById(R.id.title);
                TextView artist = (TextView) nowPlaying.findViewById(R.id.artist);
                if (title != null) {
                    title.setText(sService.getTrackName());
                }
                if (artist != null) {
                    artist.setText(sService.getArtistName());
                }
                nowPlaying.setVisibility(View.VISIBLE);
                return;
            }
        } catch (RemoteException e) {
        }
        nowPlaying.setVisibility(View.GONE);
    }

    /** Shows the window's progress indicator while the media scanner scans external storage. */
    public static void setSpinnerState(Activity a) {
        boolean scanning = false;
        // query never returns null, so c can be used directly. Only the volume "external" turns
        // the indicator on; no row or any other volume turns it off.
        Cursor c = query(a, MediaStore.getMediaScannerUri(), new String[]{MediaStore.MEDIA_SCANNER_VOLUME}, null, null, null);
        if (c.moveToFirst()) {
            scanning = "external".equals(c.getString(0));
        }
        c.close();
        a.setProgressBarIndeterminateVisibility(scanning);
    }

    /**
     * secs is in seconds. Under an hour the result is m:ss, for example 125 gives "2:05";
     * otherwise h:mm:ss, for example 3725 gives "1:02:05".
     */
    public static String makeTimeString(Context context, long secs) {
        if (secs < 3600) {
            return String.format("%d:%02d", secs / 60, secs % 60);
        }
        return String.format("%d:%02d:%02d", secs / 3600, (secs / 60) % 60, secs % 60);
    }

    /**
     * Every preference helper reads and writes this single private file. apply writes
     * asynchronously.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("Music", Context.MODE_PRIVATE);
    }

    public static void setStringPref(Context context, String name, String value) {
        prefs(context).edit().putString(name, value).apply();
    }

    public static int getIntPref(Context context, String name, int def) {
        return prefs(context).getInt(name, def);
    }

    public static void setIntPref(Context context, String name, int value) {
        prefs(context).edit().putInt(name, value).apply();
    }

    /** ContentResolver query that never returns null: an empty cursor of proj stands for no result. */
    public static Cursor query(Context context, Uri uri, String[] projection,
                               String selection, String[] selectionArgs, String sortOrder) {
        // A RuntimeException from the provider or a null result both become an empty MatrixCursor
        // with the requested columns, or with no columns if projection is null. Callers must still
        // close the cursor.
        Cursor c = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                c = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
            }
        } catch (RuntimeException e) {
            c = null;
        }
        if (c == null) {
            c = new MatrixCursor(projection != null ? projection : new String[0]);
        }
        return c;
    }

    /** Album art of the track with this MediaStore audio id, scaled to w x h, or null. */
    public static Bitmap getArtworkQuick(Context context, long id, int w, int h) {
        // Per-track album art URI on the external volume.
        Uri uri = Uri.parse("content://media/external/audio/media/" + id + "/albumart");
        ParcelFileDescriptor fd = null;
        try {
            fd = context.getContentResolver().openFileDescriptor(uri, "r");
            if (fd == null) {
                return null;
            }
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the image size, without allocating pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, o);
            int sample = 1;
            // Doubles the sample size while a further halving still covers w x h. For example,
            // 1000x800 art with w = h = 200 goes 1, 2, 4 and stops at 4, because 1000/8 is less
            // than 200; the decode gives 250x200, which is then scaled to 200x200 without keeping
            // the aspect ratio.
            while (o.outWidth / (sample * 2) >= w && o.outHeight / (sample * 2) >= h) {
                sample *= 2;
            }
            o.inJustDecodeBounds = false;
            o.inSampleSize = sample;
            Bitmap b = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, o);
            // The unscaled bitmap is recycled only when a separate scaled copy was made.
            if (b != null && (b.getWidth() != w || b.getHeight() != h)) {
                Bitmap scaled = Bitmap.createScaledBitmap(b, w, h, true);
                if (scaled != b) {
                    b.recycle();
                }
                b = scaled;
            }
            return b;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (fd != null) {
                    fd.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** Removes the tracks from the play queue, from MediaStore and from disk. */
    public static void deleteTracks(Context context, long[] list) {
        if (list.length == 0) {
            return;
        }
        // Builds a clause such as "_id IN (4,7,9)". The ids are numbers and need no quoting. The
        // same loop also removes each id from the play queue.
        StringBuilder where = new StringBuilder(MediaStore.Audio.Media._ID + " IN (");
        for (int i = 0; i < list.length; i++) {
            where.append(i > 0 ? "," : "").append(list[i]);
            if (sService != null) {
                try {
                    sService.removeTrack(list[i]);
                } catch (RemoteException e) {
                }
            }
        }
        where.append(")");
        // File paths are read before the rows are deleted, because they cannot be queried once the
        // rows are gone.
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA}, where.toString(), null, null);
        ArrayList<String> paths = new ArrayList<String>();
        while (c.moveToNext()) {
            paths.add(c.getString(1));
        }
        c.close();
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where.toString(), null);
        for (String path : paths) {
            if (path != null) {
                // The result of File.delete is ignored, so a file that cannot be removed stays on
                // disk with no row.
                new File(path).delete();
            }
        }
        // Announces the change on the media root URI after the rows and files are gone.
        resolver.notifyChange(Uri.parse("content://media"), null);
    }
}
