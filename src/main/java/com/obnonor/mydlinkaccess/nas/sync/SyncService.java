/*
 * Keeps the photo-backup settings in shared preferences and runs each sync check as an
 * IntentService job. Callers change settings through the static helpers, and most of those helpers
 * queue a sync with startSync. handleSync clears the queued sync uploads and checks the settings
 * and the network. It then logs in with the saved account, refreshes and discovers devices, and
 * lists the remote folder. Any local image, or video when that setting is on, whose file name and
 * size have no match there is queued with TransmissionService. The static session counter lets a
 * newer check cancel an older one still in flight.
 */
package com.obnonor.mydlinkaccess.nas.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;

import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.model.FileItem;

import com.obnonor.mydlinkaccess.TransmissionService;
import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.cgi.ScanFolder;
import com.obnonor.mydlinkaccess.nas.cgi.XmlCGI;
import com.obnonor.mydlinkaccess.open.MyDlinkSession;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends IntentService {
    private static final String KEY_SYNC_ENABLE = "SyncEnable";
    private static final String KEY_SYNC_ACCOUNT = "SyncAccount";
    private static final String KEY_SYNC_PASSWORD = "SyncPassword";
    private static final String KEY_SYNC_DEVICE = "SyncDevice";
    private static final String KEY_SYNC_PATH = "SyncPath";
    private static final String KEY_SYNC_DEVICE_NAME = "SyncDeviceName";
    private static final String KEY_SYNC_DISPLAY_PATH = "SyncDisplayPath";
    private static final String KEY_SYNC_INCLUDE_VIDEO = "IncludeVideo";
    private static final String KEY_SYNC_WIFI_ONLY = "WifiOnly";
    /**
     * Incremented by each check that passes the enable test. Each callback compares the value it
     * captured with this field and stops when they differ, so only the latest check keeps queuing
     * uploads.
     */
    private static int session = 0;

    public static boolean isEnabled() {
        return MyApplication.sPrefs.getBoolean(KEY_SYNC_ENABLE, false);
    }

    public static boolean includeVideo() {
        return MyApplication.sPrefs.getBoolean(KEY_SYNC_INCLUDE_VIDEO, false);
    }

    public static boolean wifiOnly() {
        return MyApplication.sPrefs.getBoolean(KEY_SYNC_WIFI_ONLY, false);
    }

    /**
     * When no device has been saved, the lookup returns null and equals gives false.
     */
    public static boolean isSyncDevice(NasDevice device) {
        return device.getMAC().equals(MyApplication.sPrefs.getString(KEY_SYNC_DEVICE, null));
    }

    public static String getTargetDeviceName() {
        return MyApplication.sPrefs.getString(KEY_SYNC_DEVICE_NAME, null);
    }

    public static String getTargetDisplayPath() {
        return MyApplication.sPrefs.getString(KEY_SYNC_DISPLAY_PATH, null);
    }

    /**
     * Saves the current session's username and password so that later background checks can log in
     * again without any UI.
     */
    public static void enable(NasDevice device, String displayPath, String path) {
        device.setPersistent();
        SharedPreferences.Editor editor = MyApplication.sPrefs.edit();
        editor.putBoolean(KEY_SYNC_ENABLE, true);
        editor.putString(KEY_SYNC_ACCOUNT, MyDlinkSession.getInstance().getUsername());
        editor.putString(KEY_SYNC_PASSWORD, MyDlinkSession.getInstance().getPassword());
        editor.putString(KEY_SYNC_DEVICE, device.getMAC());
        editor.putString(KEY_SYNC_DEVICE_NAME, device.name);
        editor.putString(KEY_SYNC_DISPLAY_PATH, displayPath);
        editor.putString(KEY_SYNC_PATH, path);
        editor.apply();
    }

    public static void disable() {
        SharedPreferences.Editor editor = MyApplication.sPrefs.edit();
        editor.putBoolean(KEY_SYNC_ENABLE, false);

        // Read before apply, so this is the device saved by the last enable call; its entry is
        // dropped from the stored keystore JSON.
        String currentSelectedDevice = MyApplication.sPrefs.getString(KEY_SYNC_DEVICE, null);
        try {
            JSONObject keystore = new JSONObject(MyApplication.sPrefs.getString("DEVICE_KEYSTORE", "{}"));
            keystore.remove(currentSelectedDevice);
            editor.putString("DEVICE_KEYSTORE", keystore.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        editor.apply();

        // Uploads that were already queued are dropped, so turning sync off also stops pending
        // work.
        TransmissionService.clearSyncTask();
    }

    /**
     * The new check that starts here bumps session, so an older check stops and the queue is
     * rebuilt under the new setting.
     */
    public static void setIncludeVideo(boolean includeVideo) {
        SharedPreferences.Editor editor = MyApplication.sPrefs.edit();
        editor.putBoolean(KEY_SYNC_INCLUDE_VIDEO, includeVideo);
        editor.apply();

        startSync(MyApplication.getContext());
    }

    public static void setWifiOnly(boolean wifiOnly) {
        SharedPreferences.Editor editor = MyApplication.sPrefs.edit();
        editor.putBoolean(KEY_SYNC_WIFI_ONLY, wifiOnly);
        editor.apply();

        startSync(MyApplication.getContext());
    }

    /**
     * Only ACTION_CHECK is ever sent. Repeated calls are handled one after another by the
     * IntentService and each one becomes a fresh check.
     */
    public static void startSync(Context ctx) {
        Intent intent = new Intent(ctx, SyncService.class);
        intent.setAction(ACTION_CHECK);
        ctx.startService(intent);
    }

    private static final String ACTION_CHECK = "com.obnonor.mydlinkaccess.nas.sync.action.CHECK";

    public SyncService() {
        super("SyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CHECK.equals(action)) {
                handleSync();
            }
        }
    }

    private void handleSync() {
        final NasManager mNasManager = NasManager.getInstance();

        // Each check starts from an empty sync queue, even when sync is disabled or the check
        // stops early.
        TransmissionService.clearSyncTask();

        if (!MyApplication.sPrefs.getBoolean(KEY_SYNC_ENABLE, false)) {
            return;
        }

        // The counter is bumped before the device check, so even a check that stops at the null
        // test still cancels an older run.
        session++;
        final String mac = MyApplication.sPrefs.getString(KEY_SYNC_DEVICE, null);
        final String remotePath;
        final int currentSession = session;

        if (mac == null) {
            return;
        }

        final String account = MyApplication.sPrefs.getString(KEY_SYNC_ACCOUNT, null);
        final String password = MyApplication.sPrefs.getString(KEY_SYNC_PASSWORD, null);

        remotePath = MyApplication.sPrefs.getString(KEY_SYNC_PATH, null);

        final NasDevice device = mNasManager.getDeviceByMac(mac);

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        boolean isWiFi = activeNetworkInfo != null && activeNetworkInfo.getType() ==
                ConnectivityManager.TYPE_WIFI;

        // Stops when there is no connection, or when Wi-Fi only is set and the active network is
        // of another type. The queue has already been cleared at this point.
        if (!isConnected ||
                (MyApplication.sPrefs.getBoolean(KEY_SYNC_WIFI_ONLY, false) && !isWiFi)) {
            return;
        }

        MyDlinkSession.getInstance().login(this, null, account, password, null, new MyDlinkSession.Callback() {
            @Override
            public void onResult(String err) {
                // A non-null err means the login failed, so nothing is queued.
                if (err != null) {
                    return;
                }
                if (currentSession != session) {
                    return;
                }

                // A one-element array serves as both the flag and the lock, because an anonymous
                // class can only capture final locals. The flag covers the case where the runnable
                // runs before wait is reached, so that notify is not lost.
                final boolean[] cond = new boolean[1];
                cond[0] = false;
                mNasManager.refreshNasDevices(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (cond) {
                            cond[0] = true;
                            cond.notifyAll();
                        }
                    }
                }, false);
                // Blocks this callback until refreshNasDevices runs the runnable.
                synchronized (cond) {
                    if (!cond[0]) {
                        try {
                            cond.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                }

                if (currentSession != session) {
                    return;
                }

                // Discovery runs for a fixed three seconds. The session is checked again
                // afterwards because a newer check may have started during the sleep.
                mNasManager.startDiscovery(SyncService.this);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
                mNasManager.endDiscovery(SyncService.this);

                if (currentSession != session) {
                    return;
                }

                // Lists the remote sync folder on the device that was looked up before login. A
                // null response ends the check with nothing queued.
                new ScanFolder(remotePath).setDevice(device).send(SyncService.this).getResponse(new XmlCGI.Callback<ScanFolder.ScanFolderResponse>() {
                    @Override
                    public void onResponse(ScanFolder.ScanFolderResponse res) {
                        if (currentSession != session) {
                            return;
                        }

                        if (res == null) {
                            return;
                        }

                        // Maps each remote title to its size. When titles repeat, the later item
                        // overwrites the earlier one.
                        HashMap<String, Integer> map = new HashMap<>();
                        for (FileItem item : res.items) {
                            // Both remote and local sizes are narrowed to int in the same way, so
                            // equal long sizes still compare equal.
                            map.put(item.getTitle(), (int) item.getSize());
                        }

                        String data[] = {MediaStore.Images.ImageColumns._ID,
                                MediaStore.Images.ImageColumns.DATA, MediaStore
                                .Images
                                .ImageColumns.SIZE};
                        Cursor cursor = getApplicationContext().getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                data, null, null,
                                MediaStore.Images.ImageColumns._ID);
                        // If the image query fails, videos are skipped as well.
                        if (cursor == null) return;
                        int idCol = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        int sizeCol = cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);

                        // The session is checked on every row, so a newer check stops this loop
                        // partway and closes the cursor.
                        while (cursor.moveToNext()) {
                            if (currentSession != session) {
                                cursor.close();
                                return;
                            }

                            // idCol holds the DATA column, so path is the full file path and only
                            // its last part is matched against remote titles.
                            String path = cursor.getString(idCol);
                            String name = new File(path).getName();
                            int size = (int) cursor.getLong(sizeCol);

                            Integer localSize = map.get(name);
                            // Unboxing makes this a value comparison. For example, local "a.jpg"
                            // of 2048 bytes against remote "a.jpg" of 2048 is skipped. A remote
                            // size of 2050, or no remote "a.jpg" at all, queues the upload.
                            if (localSize != null && localSize == size)
                                continue;

                            TransmissionService.addSyncTask(device, path, remotePath, size);
                        }

                        cursor.close();
                        // Videos go through the same name-and-size matching against the same
                        // remote map.
                        if (MyApplication.sPrefs.getBoolean(KEY_SYNC_INCLUDE_VIDEO, false)) {
                            String videoData[] = {
                                    MediaStore.Video.VideoColumns._ID,
                                    MediaStore.Video.VideoColumns.DATA, MediaStore.Video
                                    .VideoColumns.SIZE
                            };
                            cursor = getApplicationContext().getContentResolver().query(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    videoData, null, null, MediaStore.Video.VideoColumns._ID);
                            if (cursor == null) return;
                            idCol = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
                            sizeCol = cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE);

                            while (cursor.moveToNext()) {
                                if (currentSession != session) {
                                    cursor.close();
                                    return;
                                }

                                String path = cursor.getString(idCol);
                                String name = new File(path).getName();
                                int size = (int) cursor.getLong(sizeCol);

                                Integer localSize = map.get(name);
                                if (localSize != null && localSize == size)
                                    continue;

                                TransmissionService.addSyncTask(device, path, remotePath, size);
                            }
                            cursor.close();
                        }
                    }
                });
            }
        });
    }
}
