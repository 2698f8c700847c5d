/*
 * Represents one network storage box that the app reaches through HTTP CGI requests, either
 * directly on the LAN or through a tunnel built by TunnelWorker. getTunnel supplies the address
 * those requests use, and login checks the password and caches the share volumes and media library
 * paths that getFullPath, listDir and getUploadDir depend on. Photos, videos and music tracks are
 * fetched in pages of 150 into lists held on this object, each guarded by a done flag and an
 * in-flight flag. flushData increments mSession, resets those lists and deletes this device's
 * on-disk cache, so responses that arrive from an older session drop their results. Delete, rename
 * and playlist or album deletion end by calling flushData, so the views reload.
 */
package com.obnonor.mydlinkaccess.nas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.favorite.MusicListHelper;
import co.mitera.mydlinkaccess.model.FileItem;
import co.mitera.mydlinkaccess.model.Photo;
import co.mitera.mydlinkaccess.model.Video;
import co.mitera.mydlinkaccess.music.MusicTrackCursor;
import co.mitera.mydlinkaccess.photo.PhotoDateFragment;

import com.bumptech.glide.Glide;
import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.entity.Device;
import com.drarano.nas.R;
import com.obnonor.mydlinkaccess.DCP.DCP;
import com.obnonor.mydlinkaccess.nas.cgi.Delete;
import com.obnonor.mydlinkaccess.nas.cgi.Download;
import com.obnonor.mydlinkaccess.nas.cgi.LoginCheck;
import com.obnonor.mydlinkaccess.nas.cgi.MediaLibraryGetPathList;
import com.obnonor.mydlinkaccess.nas.cgi.MediaLibraryRefreshPath;
import com.obnonor.mydlinkaccess.nas.cgi.MusicAlbumList;
import com.obnonor.mydlinkaccess.nas.cgi.MusicAlbumListByArtist;
import com.obnonor.mydlinkaccess.nas.cgi.MusicArtistList;
import com.obnonor.mydlinkaccess.nas.cgi.MusicDeletePlaylist;
import com.obnonor.mydlinkaccess.nas.cgi.MusicListAll;
import com.obnonor.mydlinkaccess.nas.cgi.MusicListByAlbum;
import com.obnonor.mydlinkaccess.nas.cgi.MusicListByPlaylist;
import com.obnonor.mydlinkaccess.nas.cgi.MusicPlaylist;
import com.obnonor.mydlinkaccess.nas.cgi.PhotoAlbumList;
import com.obnonor.mydlinkaccess.nas.cgi.PhotoCalendar;
import com.obnonor.mydlinkaccess.nas.cgi.PhotoCertainDay;
import com.obnonor.mydlinkaccess.nas.cgi.PhotoCertainMonth;
import com.obnonor.mydlinkaccess.nas.cgi.PhotoCreateAlbum;
import com.obnonor.mydlinkaccess.nas.cgi.PhotoDeleteAlbum;
import com.obnonor.mydlinkaccess.nas.cgi.PhotoGetGPS;
import com.obnonor.mydlinkaccess.nas.cgi.PhotoInAlbum;
import com.obnonor.mydlinkaccess.nas.cgi.PhotoListAll;
import com.obnonor.mydlinkaccess.nas.cgi.PhotoReloadAlbumDatabase;
import com.obnonor.mydlinkaccess.nas.cgi.Rename;
import com.obnonor.mydlinkaccess.nas.cgi.ScanFolder;
import com.obnonor.mydlinkaccess.nas.cgi.VideoListAll;
import com.obnonor.mydlinkaccess.nas.cgi.XmlCGI;
import com.obnonor.mydlinkaccess.open.MyDlinkSession;
import com.obnonor.mydlinkaccess.util.AsyncRequest;
import com.obnonor.mydlinkaccess.util.Base64;
import com.obnonor.mydlinkaccess.util.IndexedHashMap;
import com.obnonor.mydlinkaccess.util.IntegerVersionSignature;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import info.androidhive.imageslider.model.ImageGridItem;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NasDevice extends BaseDevice {
    /**
     * Set from the device info that the tunnel worker reports while a tunnel is being built.
     */
    public boolean supportHttps = false;
    /**
     * When true, delete sends one path per request, and flushData takes the older route that asks
     * the box to refresh every media library path before the local state is reset.
     */
    public boolean delete_quirk = false;
    /**
     * A device marked local counts as online in isOnline even when online is false.
     */
    public boolean local = false;
    public String mac = null;
    /**
     * When null, getTunnel skips the tunnel and uses local_ip directly. Otherwise it is parsed as
     * a decimal int for the tunnel. getMyDlinkInfo fills it from the first eight characters of the
     * reply's "U" argument.
     */
    public String mydlinkid = null;
    public String token = null;
    public String model = null;
    public String local_ip = null;
    public String public_ip = null;
    /**
     * Handed to the tunnel descriptor as its site. auth_key on the next line is handed over as its
     * interface.
     */
    public String signal_addr = null;
    public String auth_key = null;
    public String name = "";
    public String site = null;
    public boolean registered = false;
    public boolean online = false;
    /**
     * Replaced on each successful login with the share folders from LoginCheck. getFullPath,
     * listDir and getUploadDir read it, and login runs again while it is empty.
     */
    public ArrayList<LoginCheck.LoginCheckResponse.Volume> volumes = new ArrayList<>();
    /**
     * Filled after login. oldflushData refreshes each entry on the box, and login runs again while
     * the list is empty.
     */
    public ArrayList<MediaLibraryGetPathList.MediaLibraryPath> mediaLibraryPaths = new ArrayList<>();

    /**
     * Null means not known yet. getPassword then falls back to the key store.
     */
    private String mPassword = null;
    private String mUsername;
    private String mTunnelIp;
    private int mTunnelPort;
    /**
     * True while a tunnel build is running. Callers of getTunnel that see it set wait on
     * mTunnelLock until the build reports ready, error or close.
     */
    private boolean mTunnelCreating = false;
    private Object mTunnelLock = new Object();

    /**
     * Receives the tunnel endpoint. A null ip with port 0 means the build ended in error or close
     * before it was ready.
     */
    public interface onTunnelReadyHandler {
        void onTunnelReady(String ip, int port);
    }

    /**
     * Preferences key for a JSON object that maps each MAC to its password. setPersistent writes
     * it and the constructor reads it.
     */
    public static final String KEY_DEVICE_KEYSTORE = "DEVICE_KEYSTORE";

    private boolean mIsLogin = false;

    /**
     * Loads the saved password for this MAC. An absent entry gives null, so login will ask for
     * one. Malformed JSON is only logged and leaves the password null.
     */
    public NasDevice(String MAC) {
        super();
        mac = MAC;
        try {
            JSONObject jso = new JSONObject(MyApplication.sPrefs.getString(KEY_DEVICE_KEYSTORE, "{}"));
            setPassword(jso.optString(MAC, null));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public String getUsername() {
        return mUsername;
    }

    /**
     * The password always goes into memory. It is written to the key store under the MAC only
     * while the session is set to stay logged in.
     */
    public void setPassword(String password) {
        mPassword = password;
        if (MyDlinkSession.getInstance().stayLogin()) {
            MyApplication.sKeyStore.set(mac, mPassword);
        }
    }

    /**
     * Lazily falls back to the key store when nothing is held in memory, and caches what it finds.
     */
    public String getPassword() {
        if (mPassword == null) {
            mPassword = MyApplication.sKeyStore.get(mac);
        }
        return mPassword;
    }

    public String getProtocol() {
        return "http";
    }

    public boolean isOnline() {
        return online || local;
    }

    /**
     * Drops the cached endpoint so the next getTunnel builds a new tunnel, and wakes any waiting
     * callers, which then start a build of their own because no address is known.
     */
    public void resetTunnel() {
        mTunnelIp = null;
        mTunnelCreating = false;
        synchronized (mTunnelLock) {
            mTunnelLock.notifyAll();
        }
    }

    /**
     * Three cases. With no id the handler gets local_ip at once. While another build runs, the
     * caller blocks on mTunnelLock and then reuses the address it left, or starts a new build if
     * that build failed. With no build running and no address, the caller sets mTunnelCreating and
     * builds the tunnel on a new thread. The handler may be called on that thread, not the
     * caller's.
     */
    public void getTunnel(final onTunnelReadyHandler handler) {
        // A NAS found on the LAN and not yet bound has no id: it is reached on its local web port.
        if (mydlinkid == null) {
            handler.onTunnelReady(local_ip, TunnelWorker.DEFAULT_DEVICE_LOCAL_HTTP_PORT);
            return;
        }
        // Checking and setting mTunnelCreating under the lock lets only one caller claim a build
        // when callers arrive together.
        synchronized (mTunnelLock) {
            if (mTunnelCreating) {
                try {
                    mTunnelLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (mTunnelIp == null) {
                    mTunnelCreating = true;
                }
            }
        }
        // A build is needed when this caller set the flag, or when a woken waiter still finds no
        // address.
        if (mTunnelCreating || mTunnelIp == null) {
            new Thread() {
                @Override
                public void run() {
                    Log.e("lala", "public_ip:" + public_ip + "; local_ip:" + local_ip + "; signal_addr:" + signal_addr + "; mydlinkid:" + mydlinkid + "; mac:" + mac);
                    // Describes the box to the tunnel worker using the addresses and keys gathered
                    // from discovery and getMyDlinkInfo.
                    Device tunnelDevice = new Device();
                    tunnelDevice.setUpnpIP(public_ip);
                    tunnelDevice.setLocalIP(local_ip);
                    tunnelDevice.setInterface(auth_key);
                    tunnelDevice.setSite(signal_addr);
                    // mydlinkid must hold a decimal number. A non-numeric value throws here,
                    // ending the thread before the handler is ever called.
                    tunnelDevice.setMydlinkno(Integer.parseInt(mydlinkid));
                    tunnelDevice.setMac(mac);

                    tunnelDevice.setServcType(1024);
                    final TunnelWorker mTunnel = new TunnelWorker();
                    mTunnel.setDevice(tunnelDevice);
                    // A one-element array, so the anonymous listener can change it. Once the
                    // handler has received an address, a later error or close does not call it a
                    // second time with null.
                    final boolean[] reported = { false };

                    mTunnel.setTunnelWorkerListener(new TunnelWorker.OnTunnelWorkerListener() {
                        @Override
                        public void onDeviceInfo(Device d) {
                            System.out.println("LocalIP:" + d.getLocalIP());
                            System.out.println("LocalPort:" + d.getLocalPort());
                            System.out.println("ServcType:" + d.getServcType());
                            System.out.println("DeviceInfo0:" + d.getDeviceInfo()[0]);
                            System.out.println("SupportHttps:" + d.isSupportHttps());
                            // Recorded on the device while the tunnel is built, before any ready
                            // state is reported.
                            supportHttps = d.isSupportHttps();
                        }

                        @Override
                        public void onTunnelState(Device device, TunnelWorker.TunnelConnState state, TunnelWorker.TunnelConnType type, TunnelWorker.TunnelErrorCode errCode) {
                            // States or types that arrive as null are ignored, so nothing is
                            // reported for them and waiters stay blocked until a later state.
                            if (state == null)
                                return;
                            switch (state) {
                                case TUNNEL_CONN_STATE_READY:
                                    if (type == null)
                                        return;
                                    switch (type) {
                                        case TUNNEL_CONN_TYPE_LOCAL://local service
                                            // A LAN tunnel is reached at the box's own local IP.
                                            mTunnelIp = device.getLocalIP();
                                            mTunnelPort = mTunnel.getTunnel(1);
                                            // The endpoint is stored before waiters are woken, so
                                            // woken callers find the address and reuse it rather
                                            // than starting another build.
                                            synchronized (mTunnelLock) {
                                                mTunnelCreating = false;
                                                mTunnelLock.notifyAll();
                                            }
                                            reported[0] = true;
                                            handler.onTunnelReady(mTunnelIp, mTunnelPort);
                                            break;

                                        case TUNNEL_CONN_TYPE_REMOTE://remote service

                                            // A remote tunnel is reached at the box's UPnP
                                            // (public) address.
                                            mTunnelIp = device.getUpnpIP();
                                            mTunnelPort = mTunnel.getTunnel(1);
                                            synchronized (mTunnelLock) {
                                                mTunnelCreating = false;
                                                mTunnelLock.notifyAll();
                                            }
                                            reported[0] = true;
                                            handler.onTunnelReady(mTunnelIp, mTunnelPort);
                                            break;

                                        case TUNNEL_CONN_TYPE_RELAY:
                                            // A relay tunnel is served on the phone's own loopback
                                            // address, at the port that the worker opened.
                                            mTunnelIp = "127.0.0.1";
                                            mTunnelPort = mTunnel.getTunnel(1);
                                            synchronized (mTunnelLock) {
                                                mTunnelCreating = false;
                                                mTunnelLock.notifyAll();
                                            }
                                            reported[0] = true;
                                            handler.onTunnelReady(mTunnelIp, mTunnelPort);
                                            break;
                                    }
                                    break;
                                // On error or close the address is dropped and waiters are woken.
                                // Finding no address, they start their own attempt. A handler not
                                // yet called gets a null address, so its request fails.
                                case TUNNEL_CONN_STATE_ERROR:
                                    Log.e("TunnelWorder", "error");
                                    mTunnelIp = null;
                                    synchronized (mTunnelLock) {
                                        mTunnelCreating = false;
                                        mTunnelLock.notifyAll();
                                    }
                                    if (!reported[0]) {
                                        reported[0] = true;
                                        handler.onTunnelReady(null, 0);
                                    }
                                    break;
                                case TUNNEL_CONN_STATE_CLOSED:
                                    Log.e("TunnelWorder", "closed");
                                    mTunnelIp = null;
                                    synchronized (mTunnelLock) {
                                        mTunnelCreating = false;
                                        mTunnelLock.notifyAll();
                                    }
                                    if (!reported[0]) {
                                        reported[0] = true;
                                        handler.onTunnelReady(null, 0);
                                    }
                                    break;
                            }
                        }
                    });
                    // The result comes only through the listener above. This thread does nothing
                    // after the call returns.
                    mTunnel.createTunnel();

                }
            }.start();
        } else {
            // A tunnel already built is reused without contacting the box.
            handler.onTunnelReady(mTunnelIp, mTunnelPort);
        }
    }

    /**
     * Ensures mydlinkid and token are known before cb runs. When both are set, cb simply runs on a
     * new thread. Otherwise a DCP info query goes to local_ip with the MAC, the model and G=1.
     * Each of id, token and site is overwritten only when the reply carries it. cb runs only from
     * the reply handler, so it does not run if no reply arrives.
     */
    public void getMyDlinkInfo(final Context context, final Runnable cb) {
        if (mydlinkid != null && token != null) {
            new Thread() {
                @Override
                public void run() {
                    cb.run();
                }
            }.start();
        } else {
            DCP mydlink = new DCP(DCP.CMD_MYDLINK_INFO);
            mydlink.setArg("M", mac);
            mydlink.setArg("D", model);
            mydlink.setArg("G", "1");
            mydlink.setTarget(this);
            mydlink.send(context, local_ip, new DCP.DCPHandler() {
                @Override
                public boolean onReceived(InetAddress ip, int port, DCP rsp) {
                    String u = rsp.getArg("U");
                    // The id is cut to eight characters, so a "U" value shorter than eight
                    // characters throws here.
                    if (u != null)
                        mydlinkid = u.substring(0, 8);
                    u = rsp.getArg("Y");
                    if (u != null)
                        token = u;
                    u = rsp.getArg("W");
                    if (u != null)
                        site = u;
                    cb.run();
                    return true;
                }
            });
        }
    }

    /**
     * Skips the network when already logged in and both volumes and media paths are cached. With
     * no password, it shows a password dialog; confirming stores the password and calls login
     * again, and Cancel leaves callback un-run. With a password, it sends LoginCheck behind a
     * cancelable progress dialog. On success, it reloads volumes and then the media library paths
     * before callback runs. On failure, it clears the password and calls itself again, which
     * brings back the dialog.
     */
    public void login(final Context context, final Runnable callback) {
        if (!isLogin() || volumes.size() == 0 || mediaLibraryPaths.size() == 0) {
            if (getPassword() == null) {
                AlertDialog.Builder editdialog = new AlertDialog.Builder(context);
                editdialog.setTitle(R.string.enter_password);
                final EditText edittext = new EditText(context);
                edittext.setSingleLine();
                edittext.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
                editdialog.setView(edittext);
                editdialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setPassword(edittext.getText().toString());
                        login(context, callback);
                    }
                });
                editdialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                editdialog.show();
            } else {

                // Never given to the request. It only records that the user cancelled the progress
                // dialog, so the late LoginCheck reply is ignored and callback does not run.
                final AsyncRequest aReq = new AsyncRequest();
                final ProgressDialog progressDialog = ProgressDialog.show(context, MyApplication.getContext().getString(R.string.app_name), MyApplication.getContext().getString(R.string.loading), true);
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        aReq.cancel();
                    }
                });

                new LoginCheck().setDevice(this).send(MyApplication.getContext()).getResponse(new XmlCGI.Callback<LoginCheck.LoginCheckResponse>() {
                    @Override
                    public void onResponse(LoginCheck.LoginCheckResponse rsp) {
                        if (aReq.isCanceled())
                            return;
                        // Errors from dismissing the dialog are swallowed, so the login result is
                        // still handled.
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {

                        }
                        // A null response (network error) and a refused password are treated
                        // alike: the stored password is discarded.
                        if (rsp == null || rsp.auth_state == false) {
                            setPassword(null);
                            mIsLogin = false;
                            Toast.makeText(context, R.string.authentication_failed, Toast.LENGTH_SHORT).show();
                            login(context, callback);
                        } else {
                            mIsLogin = true;
                            volumes.clear();
                            volumes.addAll(rsp.share_folders);
                            // callback runs even when this list request fails. The list is then
                            // empty, so the next login call repeats the whole check.
                            new MediaLibraryGetPathList().setDevice(NasDevice.this)
                                    .send(MyApplication.getContext())
                                    .getResponse(new XmlCGI.Callback<MediaLibraryGetPathList.MediaLibraryGetPathListResponse>() {
                                        @Override
                                        public void onResponse(MediaLibraryGetPathList.MediaLibraryGetPathListResponse response) {
                                            mediaLibraryPaths.clear();
                                            if (response != null)
                                                mediaLibraryPaths.addAll(response.MediaLibraryPaths);
                                            callback.run();
                                        }
                                    });
                        }
                    }
                });
            }
        } else {
            callback.run();
        }
    }

    public boolean isLogin() {
        return mIsLogin;
    }

    /**
     * Adds or replaces this MAC's entry in the JSON preference. With org.json, putting a null
     * password removes the entry instead.
     */
    public void setPersistent() {
        try {
            JSONObject jso = new JSONObject(MyApplication.sPrefs.getString(KEY_DEVICE_KEYSTORE, "{}"));
            jso.put(getMAC(), getPassword());
            SharedPreferences.Editor prefEditor = MyApplication.sPrefs.edit();
            prefEditor.putString(KEY_DEVICE_KEYSTORE, jso.toString());
            prefEditor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the older refresh-then-reset route for boxes flagged with delete_quirk, and the
     * plain reset otherwise.
     */
    @Override
    public void flushData(final boolean force, final Runnable cb) {
        if (delete_quirk) {
            oldflushData(force, cb);
        } else {
            newflushData(force, cb);
        }
    }

    /**
     * Increments the session, then on a background thread asks the box to refresh each media
     * library path in turn. It waits for each reply and pauses 3.5 seconds before the next. The
     * loop stops early if another flush increments mSession again. It then clears the same cached
     * state as newflushData and hands off to the superclass flush.
     */
    public void oldflushData(final boolean force, final Runnable cb) {
        mSession++;
        new Thread() {
            // Field initialisers run on the calling thread when the thread object is created, so
            // this captures the session value just set by the increment.
            final int currentSession = mSession;

            public void run() {
                final boolean[] cond = new boolean[]{false};
                // Reading mSession on each pass lets a newer flush end this loop between paths.
                for (int i = 0; i < mediaLibraryPaths.size() && mSession == currentSession; i++) {
                    cond[0] = false;
                    new MediaLibraryRefreshPath(mediaLibraryPaths.get(i).hd_path).setDevice(NasDevice.this)
                            .send(MyApplication.getContext())
                            .getResponse(new XmlCGI.Callback<Boolean>() {
                                @Override
                                public void onResponse(Boolean rsp) {
                                    synchronized (cond) {
                                        cond[0] = true;
                                        cond.notifyAll();
                                    }
                                }
                            });
                    synchronized (cond) {
                        // The flag is checked under the same lock that the callback takes, so a
                        // reply that lands before wait() is not missed.
                        if (!cond[0]) {
                            try {
                                cond.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    try {
                        // Fixed pause of 3500 ms between path refreshes. An interrupt only cuts
                        // the pause short.
                        Thread.sleep(3500);
                    } catch (InterruptedException e) {
                    }
                }
                new UiRunnable() {
                    @Override
                    public void runOnUiThread() {
                        // Photos
                        photosList.clear();
                        photoListAllDone = false;
                        photoListAllUpdating = false;
                        monthList = null;
                        photosListByDate.clear();
                        monthListOffset = 0;
                        dateList.clear();
                        dateListOffset = 0;
                        dateStart = 0;
                        mPhotoListByDateDone = false;
                        photosListByDateUpdating = false;
                        mPhotoMapList.clear();
                        flushAlbumList();

                        // Videos
                        mLoadVideoDone = false;
                        videosList.clear();
                        mLoadVideoUpdating = false;

                        // Musics
                        trackCursor = null;
                        musicListAllDone = false;
                        isLoadingMusicListAll = false;
                        synchronized (mMusicPlaylistData) {
                            mMusicPlaylistData.clear();
                        }
                        musicPlaylistOffset = 0;
                        isMusicPlaylistDataLoaded = false;
                        mMusicListByPlaylistRequests.clear();
                        loadMusicPlaylistRunning = null;
                        mMusicPlaylistDataLoaded = false;
                        mMusicArtistListReq = null;
                        mArtistAlbumTracks = null;


                        // The same per-MAC directory that getCacheFile writes under. Each child is
                        // removed, but the directory itself stays.
                        File dir = new File(MyApplication.getContext().getExternalFilesDir(null) + "/cache/" + mac);
                        File[] subFiles = dir.listFiles();
                        if (subFiles != null) {
                            for (File f : subFiles) {
                                Utils.deleteRecursive(f);
                            }
                        }

                        // Forgetting past download requests makes loadImage start fresh downloads
                        // rather than reuse requests for files just deleted.
                        mPhotoDownloadReq.clear();

                        NasDevice.super.flushData(force, cb);
                    }
                }.run();
            }
        }.start();
    }


    /**
     * Increments the session and clears every paged photo, by-date, map, album, video and music
     * list, along with their flags. Late responses from older requests check mSession and drop
     * their results. The cached files under this device's MAC are deleted, and the superclass
     * flush gets force and cb. The single-album photo list and the music path-to-id maps are kept,
     * so track ids stay the same across a flush.
     */
    public void newflushData(final boolean force, final Runnable cb) {
        mSession++;
        new UiRunnable() {
            @Override
            public void runOnUiThread() {
                // Photos
                synchronized (photosList) {
                    photosList.clear();
                }
                photoListAllDone = false;
                photoListAllUpdating = false;
                monthList = null;
                photosListByDate.clear();
                monthListOffset = 0;
                dateList.clear();
                dateListOffset = 0;
                dateStart = 0;
                mPhotoListByDateDone = false;
                photosListByDateUpdating = false;
                mPhotoMapList.clear();
                flushAlbumList();

                // Videos
                mLoadVideoDone = false;
                videosList.clear();
                mLoadVideoUpdating = false;

                // Musics
                trackCursor = null;
                musicListAllDone = false;
                isLoadingMusicListAll = false;
                synchronized (mMusicPlaylistData) {
                    mMusicPlaylistData.clear();
                }
                musicPlaylistOffset = 0;
                isMusicPlaylistDataLoaded = false;
                mMusicListByPlaylistRequests.clear();
                loadMusicPlaylistRunning = null;
                mMusicPlaylistDataLoaded = false;
                mMusicArtistListReq = null;
                mArtistAlbumTracks = null;


                File dir = new File(MyApplication.getContext().getExternalFilesDir(null) + "/cache/" + mac);
                File[] subFiles = dir.listFiles();
                if (subFiles != null) {
                    for (File f : subFiles) {
                        Utils.deleteRecursive(f);
                    }
                }

                mPhotoDownloadReq.clear();

                NasDevice.super.flushData(force, cb);
            }
        }.run();
    }

    // Photo Begin

    //-------------------------Local variable----------------------
    private ArrayList<Photo> photosList = new ArrayList<>();
    /**
     * Set once photosList holds as many photos as the box's reported count. photoListAllUpdating
     * on the next line is set while a page is in flight.
     */
    private boolean photoListAllDone = false;
    private boolean photoListAllUpdating = false;


    /**
     * Photos of the album last opened through getAllAlbumImages. Only one album is held at a time,
     * and lastAlbum records which one.
     */
    private ArrayList<Photo> singleAlbumphotoList = new ArrayList<>();
    private boolean singleAlbumphotoListAllDone = false;
    private boolean albumImageAllUpdating = false;
    private String lastAlbum = null;

    /**
     * Image downloads in flight or finished, keyed by remote path and shared by every ImageView.
     * This lets two views that show the same picture share one request.
     */
    private HashMap<String, Download> mPhotoDownloadReq = new HashMap<String, Download>();

    /**
     * Months from PhotoCalendar. Null means the calendar has not been fetched yet, and
     * monthListOffset is the next month whose days are still to be listed.
     */
    private ArrayList<String> monthList = null;
    private int monthListOffset = 0;

    /**
     * Index in dateList of the day now being paged. dateStart counts that day's photos already
     * loaded, and is used as the offset of the next page.
     */
    private int dateListOffset = 0;
    private ArrayList<String> dateList = new ArrayList<>();
    private int dateStart = 0;


    private ArrayList<ImageGridItem> photosListByDate = new ArrayList<>();
    private boolean mPhotoListByDateDone = false;
    private boolean photosListByDateUpdating = false;

    private ArrayList<Photo> mPhotoMapList = new ArrayList<>();
    /**
     * How long _getPhotoMap waits for a page of photos before it looks at the list again.
     */
    private static final long PHOTO_MAP_PAGE_WAIT_MS = 1000;


    /**
     * Returns the live list that _loadMoreImages appends to, not a copy.
     */
    @Override
    protected ArrayList<Photo> _getAllImages() {
        return photosList;
    }

    /**
     * Requests the next 150 photos, using the current list size as the offset. A call made while a
     * page is in flight does nothing and leaves cb untouched. For example, with 300 photos loaded
     * and a count of 320, the request starts at 300, and the 20 photos returned make the size
     * reach 320, so the list is marked done.
     */
    @Override
    protected void _loadMoreImages(final LoadingHandler cb) {
        if (photoListAllDone) {
            if (cb != null)
                cb.onLoadDone(false);
        } else if (photoListAllUpdating) {

        } else {
            photoListAllUpdating = true;
            if (cb != null)
                cb.onLoadStart();
            final int currentSession = mSession;
            new PhotoListAll(photosList.size(), 150).setDevice(NasDevice.this)
                    .send(MyApplication.getContext())
                    .getResponse(new XmlCGI.Callback<PhotoListAll.PhotoListAllResponse>() {
                        @Override
                        public void onResponse(PhotoListAll.PhotoListAllResponse rsp) {
                            // A response from before a flush is dropped; the flush has already
                            // reset both flags.
                            if (currentSession != mSession)
                                return;
                            // A failed page clears the flag, so the next call retries, and calls
                            // onFailed.
                            if (rsp != null) {
                                synchronized (photosList) {
                                    photosList.addAll(rsp.items);
                                }
                                if (photosList.size() >= rsp.count)
                                    photoListAllDone = true;
                                if (cb != null)
                                    cb.onLoadDone(true);
                            }
                            photoListAllUpdating = false;
                            if (rsp == null && cb != null)
                                cb.onFailed();
                        }
                    });
        }
    }

    /**
     * Forgets the download requests and deletes the cached files for the thumbnail, small and full
     * sizes, so the next load fetches each again. Paths without a parent folder have no cache
     * file, and are skipped.
     */
    @Override
    public void clearPhotoCache(Photo photo) {
        mPhotoDownloadReq.remove(photo.tn_path);
        File cacheFile = getCacheFile(getMAC(), photo.tn_path);
        if (cacheFile != null)
            Utils.safeDelete(cacheFile);
        mPhotoDownloadReq.remove(photo.sm_path);
        cacheFile = getCacheFile(getMAC(), photo.sm_path);
        if (cacheFile != null)
            Utils.safeDelete(cacheFile);
        mPhotoDownloadReq.remove(photo.path);
        cacheFile = getCacheFile(getMAC(), photo.path);
        if (cacheFile != null)
            Utils.safeDelete(cacheFile);
    }


    //------------------------Album-------------------------------
    public void loadMoreAlbumImages(String album, final LoadingHandler cb) {
        // Pages through the album's photos in groups of 150, the same way _loadMoreImages does.
        // The list and its done flag belong to the album last passed to getAllAlbumImages, so that
        // method must be called first when switching albums.
        if (singleAlbumphotoListAllDone) {
            if (cb != null)
                cb.onLoadDone(false);
        } else if (albumImageAllUpdating) {

        } else {
            albumImageAllUpdating = true;
            if (cb != null)
                cb.onLoadStart();
            final int currentSession = mSession;
            new PhotoInAlbum(album, singleAlbumphotoList.size(), 150).setDevice(NasDevice.this)
                    .send(MyApplication.getContext())
                    .getResponse(new XmlCGI.Callback<PhotoInAlbum.PhotoInAlbumResponse>() {
                        @Override
                        public void onResponse(PhotoInAlbum.PhotoInAlbumResponse rsp) {
                            if (currentSession != mSession)
                                return;
                            if (rsp != null) {
                                synchronized (singleAlbumphotoList) {
                                    singleAlbumphotoList.addAll(rsp.items);
                                }
                                if (singleAlbumphotoList.size() >= rsp.count)
                                    singleAlbumphotoListAllDone = true;
                                if (cb != null)
                                    cb.onLoadDone(true);
                            }
                            albumImageAllUpdating = false;
                            if (rsp == null && cb != null)
                                cb.onFailed();
                        }
                    });
        }
    }

    /**
     * The argument is not used. The single-album list is emptied whichever album is current, and
     * listeners are told.
     */
    public void flushDataFromAlbum(String mAlbum) {
        singleAlbumphotoListAllDone = false;
        synchronized (singleAlbumphotoList) {
            singleAlbumphotoList.clear();
        }
        notifyPhotoListener();
    }

    /**
     * Opening a different album empties the shared list and clears its done flag. Reopening the
     * same album keeps the photos already loaded.
     */
    public ArrayList<Photo> getAllAlbumImages(String album) {
        if (!album.equals(lastAlbum)) {
            singleAlbumphotoListAllDone = false;
            synchronized (singleAlbumphotoList) {
                singleAlbumphotoList.clear();
            }
        }
        lastAlbum = album;
        return singleAlbumphotoList;
    }

    /**
     * Maps a remote path to a local file under <external files>/cache/<mac>/, naming a subfolder
     * after the Base64 of the path's parent with the "=" padding removed, then the file name. For
     * example, "/vol1/pics/a.jpg" becomes cache/<mac>/<Base64 of "/vol1/pics">/a.jpg. The
     * subfolder is created if it does not exist. A bare name with no parent gives null.
     */
    public static File getCacheFile(String mac, String tn) {
        Base64 b64 = new Base64();
        String topPath = MyApplication.getContext().getExternalFilesDir(null) + "/cache";
        File pathFile = new File(tn);
        String path = pathFile.getParent();
        if (path != null) {
            tn = topPath + "/" + mac + "/" + b64.encode(path).replace("=", "") + "/" + pathFile.getName();
            pathFile = new File(tn).getParentFile();
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }
            return new File(tn);
        }
        return null;
    }

    /**
     * Shows a remote image in an ImageView, using the view's tag to track which path it is meant
     * to show. On a background thread it returns at once if the view already shows this path from
     * cache. It cancels the view's previous download only if that download has a false result. On
     * the main thread it clears the view and tags it, then loads the cached file with Glide, or
     * downloads it first. The downloaded image is applied only if the tag still matches, so a
     * recycled view does not get a stale picture.
     */
    private void loadImage(final Activity activity, final ImageView image, final String url, final Runnable cb) {
        new Thread() {
            public void run() {
                String tag = (String) image.getTag();
                final File f = getCacheFile(getMAC(), url);
                if (url.equals(tag) && f.exists()) {
                    if (cb != null)
                        cb.run();
                    return;
                }
                if (tag != null) {
                    Download req = mPhotoDownloadReq.get(tag);
                    // Only a request whose recorded result equals false is cancelled and
                    // forgotten. Other requests stay, since other views may share them.
                    if (req != null && Boolean.valueOf(false).equals(req.getResponse())) {
                        req.cancel();
                        mPhotoDownloadReq.remove(tag);
                    }
                }
                if (f == null) {
                    if (cb != null)
                        cb.run();
                    return;
                }
                new UiRunnable() {
                    @Override
                    public void runOnUiThread() {
                        image.setImageResource(R.color.photo_item_bg);
                        image.setImageBitmap(null);
                        image.setTag(url);
                        if (f.exists()) {
                            new UiRunnable() {
                                @Override
                                public void runOnUiThread() {
                                    try {
                                        // Keying the Glide signature on the file's modification
                                        // time makes a file that was rewritten in the cache load
                                        // anew, rather than come from Glide's memory cache.
                                        Glide.with(activity)
                                                .load(f)
                                                .signature(new IntegerVersionSignature((int) f.lastModified()))
                                                .fitCenter()
                                                .placeholder(R.color.photo_item_bg)
                                                .thumbnail(0.1f)
                                                .crossFade()
                                                .into(image);
                                        if (cb != null)
                                            cb.run();
                                        // 60 is the platform's moderate memory-trim level, asking
                                        // Glide to shed part of its memory cache after each load.
                                        Glide.get(activity).trimMemory(60);
                                    } catch (Exception e) {
                                    }
                                }
                            }.run();

                        } else {
                            Download req = mPhotoDownloadReq.get(url);
                            // A download already running for this path is shared. A new one, with
                            // retry on, replaces it only when there is none or the last attempt
                            // failed.
                            if (req == null || Boolean.valueOf(false).equals(req.getResponse())) {
                                req = new Download(url, f.getAbsolutePath(), -1);
                                req.setRetry(true);
                                mPhotoDownloadReq.put(url, req);
                                req.setDevice(NasDevice.this)
                                        .send(MyApplication.getContext());
                            }
                            req.getResponse(new Download.Callback() {
                                @Override
                                public void onProgress(int percent, long bytes) {
                                }

                                @Override
                                public void onResponse(boolean rsp) {
                                    if (rsp) {
                                        if (url.equals(image.getTag())) {
                                            try {
                                                Glide.with(activity)
                                                        .load(f)
                                                        .signature(new IntegerVersionSignature((int) f.lastModified()))
                                                        .fitCenter()
                                                        .placeholder(R.color.photo_item_bg)
                                                        .thumbnail(0.1f)
                                                        .crossFade()
                                                        .into(image);
                                                if (cb != null)
                                                    cb.run();
                                                Glide.get(activity).trimMemory(60);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                    // The entry is removed whether or not the download worked, so
                                    // the next load either finds the cached file or starts again.
                                    mPhotoDownloadReq.remove(url);
                                }
                            });
                        }
                    }
                }.run();
            }
        }.start();
    }

    /**
     * Thumbnails use tn_path and the larger view uses sm_path, and each is cached under its own
     * file.
     */
    @Override
    public void loadPhotoImage(final ImageView image, Photo item, final Activity activity, boolean isThumbnail, final Runnable cb) {
        loadImage(activity, image, isThumbnail ? item.tn_path : item.sm_path, cb);
    }

    //--------------------------photo by date-----------------------------
    @Override
    public ArrayList<ImageGridItem> _getAllImagesByDate() {
        return photosListByDate;
    }

    /**
     * Each call loads at most one page of photos taken on one day, walking the calendar months,
     * then each month's days, then each day's photos 150 at a time. For example, with 200 photos
     * on a day, the first call gets 150 and dateStart becomes 150. The next call gets 50, and 200
     * reaching the count moves on to the next day with dateStart reset to 0.
     */
    @Override
    public synchronized void _loadMoreImagesByDate(LoadingHandler cb) {
        if (mPhotoListByDateDone) {
            if (cb != null)
                cb.onLoadDone(false);
        } else if (photosListByDateUpdating) {

        } else {
            photosListByDateUpdating = true;
            if (cb != null)
                cb.onLoadStart();
            final LoadingHandler fcb = cb;
            // Loads the next page of the current day and wraps each photo as a grid item labelled
            // with that day.
            Runnable loadByDate = new Runnable() {
                public void run() {
                    if (dateListOffset < dateList.size()) {
                        final String datetime = dateList.get(dateListOffset);
                        // Days come from the box as yyyy-MM-dd, and the parsed time is turned back
                        // into a yyyy/MM/dd label for the section headers.
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date date = null;
                        try {
                            date = dateFormat.parse(datetime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        final long time = date.getTime();
                        new PhotoCertainDay(datetime, dateStart, 150).setDevice(NasDevice.this)
                                .send(MyApplication.getContext())
                                .getResponse(new XmlCGI.Callback<PhotoCertainDay.PhotoCertainDayResponse>() {
                                    @Override
                                    public void onResponse(PhotoCertainDay.PhotoCertainDayResponse rsp) {
                                        if (rsp != null) {
                                            for (Photo item :
                                                    rsp.items) {
                                                ImageGridItem mGridItem = new ImageGridItem(item, item.title, item.path, PhotoDateFragment.parseTimeToYMD(time, "yyyy/MM/dd"));
                                                photosListByDate.add(mGridItem);
                                            }

                                            // dateStart advances by the number of photos returned.
                                            // The day is finished only when dateStart reaches the
                                            // box's count for it.
                                            dateStart += rsp.items.size();
                                            {
                                                if (dateStart >= rsp.count) {
                                                    dateListOffset++;
                                                    dateStart = 0;
                                                }
                                            }
                                            // Header ids are recomputed over the whole list after
                                            // every page, so photos of the same day share a
                                            // header.
                                            PhotoDateFragment.generateHeaderId(photosListByDate);
                                        }
                                        // A failed page is also reported as loaded. Since neither
                                        // offset moved, the next call asks for the same page
                                        // again.
                                        if (fcb != null)
                                            fcb.onLoadDone(true);
                                        photosListByDateUpdating = false;
                                    }
                                });
                    } else {
                        if (fcb != null)
                            fcb.onLoadDone(false);
                        photosListByDateUpdating = false;
                    }
                }
            };
            final Runnable fLoadByDate = loadByDate;
            // Pages through the days already known, then fetches the next month's days, and marks
            // the whole by-date list done once the months run out.
            final Runnable loadByMonth = new Runnable() {
                public void run() {
                    if (dateListOffset < dateList.size()) {
                        fLoadByDate.run();
                    } else if (monthListOffset < monthList.size()) {
                        String month = monthList.get(monthListOffset);
                        new PhotoCertainMonth(month).setDevice(NasDevice.this)
                                .send(MyApplication.getContext())
                                .getResponse(new XmlCGI.Callback<PhotoCertainMonth.PhotoCertainMonthResponse>() {
                                    @Override
                                    public void onResponse(PhotoCertainMonth.PhotoCertainMonthResponse rsp) {
                                        if (rsp != null)
                                            dateList.addAll(rsp.items);
                                        fLoadByDate.run();
                                    }
                                });
                        // The month is counted as used as soon as its request is sent, so a month
                        // whose request fails is skipped, not retried.
                        monthListOffset++;
                    } else {
                        mPhotoListByDateDone = true;
                        PhotoDateFragment.generateHeaderId(photosListByDate);
                        if (fcb != null)
                            fcb.onLoadDone(false);
                        photosListByDateUpdating = false;
                    }
                }
            };
            final Runnable fLoadByMonth = loadByMonth;
            // The first call fetches the month list. A failure there reports onFailed and leaves
            // monthList null, so the next call fetches it again.
            if (monthList == null) {
                new PhotoCalendar().setDevice(NasDevice.this)
                        .send(MyApplication.getContext())
                        .getResponse(new XmlCGI.Callback<PhotoCalendar.PhotoCalendarResponse>() {
                            @Override
                            public void onResponse(PhotoCalendar.PhotoCalendarResponse rsp) {
                                if (rsp != null) {
                                    monthList = rsp.items;
                                    fLoadByMonth.run();
                                } else {
                                    photosListByDateUpdating = false;
                                    if (fcb != null)
                                        fcb.onFailed();
                                }
                            }
                        });
            } else {
                // Later calls run the month step on a new thread, so this synchronized method
                // returns without waiting on the network.
                new Thread() {
                    public void run() {
                        fLoadByMonth.run();
                    }
                }.start();
            }
        }
    }

    /**
     * Runs on a background thread. It copies photos into mPhotoMapList in the same order as
     * photosList, looking up GPS for photos that lack it, and posts the growing list to the main
     * thread after each photo. When it catches up and pages remain, it asks _loadMoreImages for
     * more. The list is kept between calls, so a later call resumes where the last stopped. Null
     * is posted when all photos are mapped or a page fails. A flush ends the thread without
     * posting null.
     */
    @Override
    public void _getPhotoMap(final PhotoMapHandler mapprocessor) {
        final Handler handler = new Handler(MyApplication.getContext().getMainLooper());
        new Thread() {
            public void run() {
                final int currentSession = mSession;
                final boolean[] cond = new boolean[]{false};
                final boolean[] failed = new boolean[]{false};
                // Continues until every page has been loaded and every loaded photo has been
                // mapped.
                while (!photoListAllDone || mPhotoMapList.size() < photosList.size()) {
                    while (mPhotoMapList.size() < photosList.size()) {
                        final Photo item;
                        synchronized (photosList) {
                            item = photosList.get(mPhotoMapList.size());
                        }
                        // Real latitudes and longitudes never exceed 180 in size, so a value above
                        // 1000 marks coordinates that are not known yet and must be fetched.
                        if (item.lat > 1000. || item.lon > 1000.) {
                            cond[0] = false;
                            new PhotoGetGPS(item.path).setDevice(NasDevice.this)
                                    .send(MyApplication.getContext())
                                    .getResponse(new XmlCGI.Callback<PhotoGetGPS.PhotoGetGPSResponse>() {
                                        @Override
                                        public void onResponse(PhotoGetGPS.PhotoGetGPSResponse rsp) {
                                            // On a failed lookup the placeholder coordinates stay,
                                            // but the photo is still added so the walk moves on.
                                            if (rsp != null) {
                                                item.lat = rsp.gpslat;
                                                item.lon = rsp.gpslon;
                                            }
                                            synchronized (cond) {
                                                cond[0] = true;
                                                cond.notifyAll();
                                            }
                                        }
                                    });
                            synchronized (cond) {
                                if (!cond[0]) {
                                    try {
                                        cond.wait();
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }
                        }
                        if (currentSession != mSession)
                            return;
                        mPhotoMapList.add(item);
                        // The same list object is posted each time, so the receiver sees the live
                        // list, including photos added after the post.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mapprocessor.onPhotoMapResult(mPhotoMapList);
                            }
                        });
                    }
                    if (currentSession != mSession)
                        return;
                    cond[0] = false;
                    _loadMoreImages(new LoadingHandler() {
                        @Override
                        public void onLoadStart() {
                        }

                        @Override
                        public void onLoadDone(boolean loaded) {
                            synchronized (cond) {
                                cond[0] = true;
                                cond.notifyAll();
                            }
                        }

                        @Override
                        public void onFailed() {
                            synchronized (cond) {
                                failed[0] = true;
                                cond.notifyAll();
                            }
                        }
                    });
                    // A call made while another page loads leaves the handler untouched, so the
                    // wait is bounded and the loop then looks at the list again. A failed page
                    // ends the map with the photos mapped so far.
                    synchronized (cond) {
                        if (!cond[0] && !failed[0]) {
                            try {
                                cond.wait(PHOTO_MAP_PAGE_WAIT_MS);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    if (failed[0])
                        break;
                }
                // A null result tells the receiver that the map is complete.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mapprocessor.onPhotoMapResult(null);
                    }
                });
            }
        }.start();
    }
    // Photo End

    // Video Begin

    private boolean mLoadVideoDone = false;
    private ArrayList<Video> videosList = new ArrayList<>();
    private boolean mLoadVideoUpdating = false;

    /**
     * The same paging as photos, 150 per request with the list size as offset. A call made while a
     * page is in flight does nothing and does not call cb, and no onLoadStart is sent.
     */
    @Override
    public void _loadMoreVideos(final LoadingHandler cb) {
        if (mLoadVideoDone) {
            if (cb != null)
                cb.onLoadDone(false);
        } else {
            if (!mLoadVideoUpdating) {
                mLoadVideoUpdating = true;
                final int currentSession = mSession;
                new VideoListAll(videosList.size(), 150).setDevice(NasDevice.this)
                        .send(MyApplication.getContext())
                        .getResponse(new XmlCGI.Callback<VideoListAll.VideoListAllResponse>() {
                            @Override
                            public void onResponse(VideoListAll.VideoListAllResponse rsp) {
                                if (currentSession != mSession)
                                    return;
                                if (rsp != null) {
                                    synchronized (videosList) {
                                        videosList.addAll(rsp.items);
                                    }
                                    if (videosList.size() >= rsp.count)
                                        mLoadVideoDone = true;
                                    if (cb != null)
                                        cb.onLoadDone(true);
                                }
                                mLoadVideoUpdating = false;
                                if (rsp == null && cb != null)
                                    cb.onFailed();
                            }
                        });
            }
        }
    }

    @Override
    public ArrayList<Video> _getAllVideos() {
        return videosList;
    }

    /**
     * Only a fixed background drawable is shown. No video thumbnail is fetched.
     */
    @Override
    public void loadVideo(ImageView image, Video video, Context c, boolean isThumbnail) {
        image.setImageResource(R.drawable.video_bg);
    }

    //Videos end
    //music Begin
    private ArrayList<String> mMusicIdPathMap = new ArrayList<>();
    private HashMap<String, Long> mMusicPathIdMap = new HashMap<>();

    /**
     * Gives each song path a number, counting from 0 in the order paths are first seen, and stores
     * the mapping both ways. For example, paths a, b, a get ids 0, 1, 0. The id is also the index
     * into mMusicIdPathMap, and flushData never resets these maps, so ids stay valid across
     * refreshes.
     */
    public synchronized long getMusicIdByPath(String path) {
        Long l = mMusicPathIdMap.get(path);
        if (l != null) {
            return l;
        } else {
            l = (long) mMusicIdPathMap.size();
            mMusicIdPathMap.add(path);
            mMusicPathIdMap.put(path, l);
            return l;
        }
    }

    /**
     * The growing cursor of all tracks filled by _loadMoreTrackCursor. trackData and
     * trackAlbumArtData hold the same rows keyed by int track id, for lookups by id.
     */
    MatrixCursor trackCursor = null;
    SparseArray<Object[]> trackData = new SparseArray<>();
    SparseArray<String> trackAlbumArtData = new SparseArray<>();
    boolean musicListAllDone = false;
    boolean isLoadingMusicListAll = false;


    /**
     * Each call wraps the one shared cursor, so rows added later by _loadMoreTrackCursor appear
     * through earlier wrappers as well.
     */
    @Override
    public MusicTrackCursor _getTrackCursor(Context c) {
        if (trackCursor == null)
            trackCursor = new MatrixCursor(MusicTrackCursor.TrackCursorCols);
        return new MusicTrackCursor(trackCursor);
    }

    /**
     * Requests the next 150 tracks, using the cursor's row count as the offset. Each track gets a
     * stable id from getMusicIdByPath, and its row is stored in the cursor, in trackData and, with
     * its cover thumbnail, in trackAlbumArtData.
     */
    @Override
    public void _loadMoreTrackCursor(final LoadingHandler handler) {
        if (trackCursor == null)
            trackCursor = new MatrixCursor(MusicTrackCursor.TrackCursorCols);
        if (musicListAllDone) {
            if (handler != null)
                handler.onLoadDone(false);
        } else if (isLoadingMusicListAll) {

        } else {
            isLoadingMusicListAll = true;
            final int currentSession = mSession;
            new MusicListAll(trackCursor.getCount(), 150, null).setDevice(NasDevice.this)
                    .send(MyApplication.getContext())
                    .getResponse(new XmlCGI.Callback<MusicListAll.MusicListAllResponse>() {
                        @Override
                        public void onResponse(MusicListAll.MusicListAllResponse rsp) {
                            if (currentSession != mSession)
                                return;
                            if (rsp == null) {
                                isLoadingMusicListAll = false;
                                if (handler != null)
                                    handler.onFailed();
                                return;
                            }
                            // Guards against appending more rows after the list has already been
                            // marked complete.
                            if (!musicListAllDone) {
                                for (MusicListAll.MusicListAllResponseItem e : rsp.items) {
                                    final long id = getMusicIdByPath(e.Song_path);
                                    // The values must follow the column order of
                                    // MusicTrackCursor.TrackCursorCols, the same order used for
                                    // every track row built in this class.
                                    Object[] trackDat = new Object[] {
                                            id, //MediaStore.Audio.Media._ID
                                            id, //MediaStore.Audio.Playlists.Members.AUDIO_ID
                                            e.Song_name,    //MediaStore.Audio.Media.TITLE
                                            e.Song_path,    //MediaStore.Audio.Media.DATA
                                            null,   //MediaStore.Audio.Media.COMPOSER
                                            e.Album,    //MediaStore.Audio.Media.ALBUM
                                            e.Artist,   //MediaStore.Audio.Media.ARTIST
                                            e.Duration, //MediaStore.Audio.Media.DURATION
                                            -1,     //MediaStore.Audio.Media.ALBUM_ID
                                            -1,    //MediaStore.Audio.Media.ARTIST_ID
                                            -1, //MediaStore.Audio.Media.YEAR
                                    };
                                    // Only tracks loaded through this full listing are kept by id,
                                    // so getMusicCursorForId and loadAlbumArt know nothing of
                                    // tracks seen only in album or playlist views.
                                    trackData.put((int) id, trackDat);
                                    trackAlbumArtData.put((int) id, e.cover_tn);
                                    trackCursor.addRow(trackDat);
                                }
                                if (trackCursor.getCount() >= rsp.count)
                                    musicListAllDone = true;
                            }
                            if (handler != null)
                                handler.onLoadDone(true);
                            isLoadingMusicListAll = false;
                        }
                    });
        }
    }

    /**
     * One entry per artist. Its position in mArtistAlbumTracks is the artist id that
     * getArtistTrackCursor receives. albumLists stays null until that artist is first opened.
     * equals also matches a String equal to the artist name.
     */
    private class ArtistAlbumTracks {
        public String mArtist = null;
        public ArrayList<String> albumLists = null;

        public ArtistAlbumTracks(String artist) {
            mArtist = artist;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof String)
                return mArtist.equals(o);
            return super.equals(o);
        }
    }

    ArrayList<ArtistAlbumTracks> mArtistAlbumTracks = null;
    MusicArtistList mMusicArtistListReq = null;
    HashMap<String, Integer> mAlbumListOffsetByArtist = new HashMap<>();

    /**
     * The artist request is sent once and kept, and later calls register another callback on it.
     * Each callback builds a new cursor whose row _ID is the artist's position, and that id
     * indexes mArtistAlbumTracks in getArtistTrackCursor.
     */
    @Override
    public void _getArtistCursor(final CursorUpdateHandler cb) {
        if (mArtistAlbumTracks == null) {
            mArtistAlbumTracks = new ArrayList<>();
        }
        if (mMusicArtistListReq == null) {
            mMusicArtistListReq = new MusicArtistList();
            mMusicArtistListReq.setDevice(NasDevice.this)
                    .send(MyApplication.getContext());
        }
        mMusicArtistListReq.getResponse(new XmlCGI.Callback<MusicArtistList.MusicArtistListResponse>() {
            @Override
            public void onResponse(MusicArtistList.MusicArtistListResponse rsp) {
                if (rsp != null) {
                    MatrixCursor artistCursor = new MatrixCursor(ArtistCols);
                    for (MusicArtistList.CGIMusicArtistList e : rsp.items) {
                        mArtistAlbumTracks.add(new ArtistAlbumTracks(e.Artist));
                        artistCursor.addRow(new Object[] {
                                artistCursor.getCount(),
                                e.Artist, // ARTIST
                                -1, -1
                        });
                    }
                    cb.onCursorUpdate(artistCursor);
                }
            }
        });
    }

    MatrixCursor albumCursor = null;

    /**
     * Fetches the album list again on each call. The row _ID is the album's position in the box's
     * list, and getAlbumTrackCursor uses it as an index into a fresh copy of that list. A failed
     * request still calls cb, with an empty cursor.
     */
    @Override
    public void _getAlbumCursor(final CursorUpdateHandler cb) {
        // Each call fills its own cursor, so overlapping calls do not add their rows twice.
        final MatrixCursor albumCursor = new MatrixCursor(AlbumCols);
        new MusicAlbumList().setDevice(NasDevice.this).send(MyApplication.getContext()).getResponse(new XmlCGI.Callback<MusicAlbumList.MusicAlbumListResponse>() {
            @Override
            public void onResponse(MusicAlbumList.MusicAlbumListResponse rsp) {
                if (rsp != null)
                for (MusicAlbumList.CGIMusicAlbumList album : rsp.items) {
                    albumCursor.addRow(new Object[]{
                            albumCursor.getCount(),
                            album.Artist,    // ALBUM_ARTIST
                            album.Album,    // ALBUM
                            album.cover_tn_path,
                    });
                }
                cb.onCursorUpdate(albumCursor);
            }
        });
    }

    /**
     * Collects every track of one artist into one cursor, one album request at a time, and calls
     * cb after each album arrives so the view fills in stages. artistId is a row position from
     * _getArtistCursor. The session check drops albums that arrive after a flush.
     */
    @Override
    public void getArtistTrackCursor(Context context, final long l, final CursorUpdateHandler cb) {
        final int currentSession = mSession;
        final int artistId = (int) l;
        final MatrixCursor cursor = new MatrixCursor(MusicTrackCursor.TrackCursorCols);
        // Each run takes the album at the runnable's own offset and moves the offset on, so n runs
        // request the first n albums in order.
        final Runnable loadMoreTrackByAlbum = new Runnable() {
            // Each run loads the artist's next album.
            int offset = 0;

            @Override
            public void run() {
                String artist = mArtistAlbumTracks.get(artistId).mArtist;
                String album = mArtistAlbumTracks.get(artistId).albumLists.get(offset++);
                new MusicListByAlbum(album, artist).setDevice(NasDevice.this).send(MyApplication.getContext())
                        .getResponse(new XmlCGI.Callback<MusicListByAlbum.MusicListByAlbumResponse>() {
                            @Override
                            public void onResponse(MusicListByAlbum.MusicListByAlbumResponse rsp) {
                                if (currentSession != mSession)
                                    return;
                                for (MusicListByAlbum.CGIMusicListByAlbum e : rsp.items) {
                                    cursor.addRow(new Object[]{
                                            getMusicIdByPath(e.Song_path),//  MediaStore.Audio.Media._ID,
                                            getMusicIdByPath(e.Song_path), // MediaStore.Audio.Playlists.Members.AUDIO_ID,
                                            e.Song_name, // MediaStore.Audio.Media.TITLE,
                                            e.Song_path,// MediaStore.Audio.Media.DATA,
                                            null,
                                            e.Album, //MediaStore.Audio.Media.ALBUM,
                                            e.Artist, //MediaStore.Audio.Media.ARTIST,
                                            e.Duration, //							MediaStore.Audio.Media.DURATION,
                                            -1, // MediaStore.Audio.Media.ALBUM_ID,
                                            -1, // MediaStore.Audio.Media.ARTIST_ID,
                                            -1, // MediaStore.Audio.Media.YEAR,
                                    });
                                }
                                cb.onCursorUpdate(cursor);
                            }
                        });
            }
        };

        // Albums of the artist are requested only the first time; later taps load the albums
        // known. Tracks accumulate in one cursor, and cb receives it after each album.
        if (mArtistAlbumTracks.get(artistId).albumLists == null) {
            // The empty list is set before the request, so a second tap while the request is
            // pending sees a list and loads only the albums known so far.
            mArtistAlbumTracks.get(artistId).albumLists = new ArrayList<>();
            new MusicAlbumListByArtist(mArtistAlbumTracks.get(artistId).mArtist).setDevice(NasDevice.this)
                    .send(MyApplication.getContext())
                    .getResponse(new XmlCGI.Callback<MusicAlbumListByArtist.MusicAlbumListByArtistResponse>() {
                        @Override
                        public void onResponse(MusicAlbumListByArtist.MusicAlbumListByArtistResponse rsp) {
                            if (currentSession != mSession)
                                return;
                            for (MusicAlbumListByArtist.CGIMusicAlbumList e : rsp.items) {
                                mArtistAlbumTracks.get(artistId).albumLists.add(e.Album);
                                // One track load starts as each album name is added, so the
                                // runnable's offset always points at the album just added.
                                loadMoreTrackByAlbum.run();
                            }
                        }
                    });

        } else {
            // Later opens request every known album again into a new cursor.
            for (int i = 0; i < mArtistAlbumTracks.get(artistId).albumLists.size(); i++) {
                loadMoreTrackByAlbum.run();
            }
        }
    }

    /**
     * Fetches the album list again, takes the entry at albumId, and lists that album's tracks. A
     * failed album list gives cb an empty cursor, and a failed track list gives cb the cursor with
     * no rows.
     */
    @Override
    public void getAlbumTrackCursor(Context context, final long albumId, final CursorUpdateHandler cb) {
        final MatrixCursor cursor = new MatrixCursor(MusicTrackCursor.TrackCursorCols);
        new MusicAlbumList().setDevice(NasDevice.this).send(MyApplication.getContext())
                .getResponse(new XmlCGI.Callback<MusicAlbumList.MusicAlbumListResponse>() {
                    @Override
                    public void onResponse(MusicAlbumList.MusicAlbumListResponse rsp) {
                        if (rsp == null) {
                            cb.onCursorUpdate(cursor);
                            return;
                        }
                        MusicAlbumList.CGIMusicAlbumList album = rsp.items.get((int) albumId);
                        new MusicListByAlbum(album.Album, album.Artist).setDevice(NasDevice.this)
                                .send(MyApplication.getContext())
                                .getResponse(new XmlCGI.Callback<MusicListByAlbum.MusicListByAlbumResponse>() {
                                    @Override
                                    public void onResponse(MusicListByAlbum.MusicListByAlbumResponse rsp) {
                                        if (rsp != null)
                                        for (MusicListByAlbum.CGIMusicListByAlbum e : rsp.items) {
                                            cursor.addRow(new Object[]{
                                                    getMusicIdByPath(e.Song_path),//  MediaStore.Audio.Media._ID,
                                                    getMusicIdByPath(e.Song_path), // MediaStore.Audio.Playlists.Members.AUDIO_ID,
                                                    e.Song_name, // MediaStore.Audio.Media.TITLE,
                                                    e.Song_path,// MediaStore.Audio.Media.DATA,
                                                    null,
                                                    e.Album, //MediaStore.Audio.Media.ALBUM,
                                                    e.Artist, //MediaStore.Audio.Media.ARTIST,
                                                    e.Duration, //							MediaStore.Audio.Media.DURATION,
                                                    -1, // MediaStore.Audio.Media.ALBUM_ID,
                                                    -1, // MediaStore.Audio.Media.ARTIST_ID,
                                                    -1, // MediaStore.Audio.Media.YEAR,
                                            });
                                        }
                                        cb.onCursorUpdate(cursor);
                                    }
                                });
                    }
                });

    }

    /**
     * Returns a one-row cursor already moved to its row, or null for an id not loaded by
     * _loadMoreTrackCursor.
     */
    @Override
    public MusicTrackCursor getMusicCursorForId(long l) {
        Object[] trackDat = trackData.get((int) l);
        if (trackDat == null)
            return null;
        MatrixCursor ret = new MatrixCursor(MusicTrackCursor.TrackCursorCols);
        ret.addRow(trackDat);
        ret.moveToFirst();
        return new MusicTrackCursor(ret);
    }

    /**
     * Converts the path to its id through the path-to-id map and then looks up the track row.
     */
    @Override
    public MusicTrackCursor getMusicCursorForPath(String path) {
        return getMusicCursorForId(mMusicPathIdMap.get(path));
    }

    /**
     * Builds a cursor in the order of the ids given, leaving out ids whose track rows are not
     * loaded.
     */
    @Override
    public MusicTrackCursor getMusicCursorForPlaylist(long[] ids) {
        MatrixCursor cursor = new MatrixCursor(MusicTrackCursor.TrackCursorCols);
        for (long id : ids) {
            Object[] trackDat = trackData.get((int) id);
            if (trackDat != null)
                cursor.addRow(trackDat);
        }
        return new MusicTrackCursor(cursor);
    }

    /**
     * Only track ids have art here. The URL is the cover thumbnail stored by _loadMoreTrackCursor,
     * and nothing is shown for other ids.
     */
    @Override
    public void loadAlbumArt(Activity a, ImageView ia, long trackIdOrAlbumId, int w, int h) {
        String url = trackAlbumArtData.get((int) trackIdOrAlbumId);
        if (url != null)
            loadImage(a, ia, url, null);
    }

    /**
     * playlistMusics stays null until loadMusicFromPlaylist has fetched the playlist's tracks.
     */
    public static class MusicPlaylistData {
        public MatrixCursor playlistMusics = null;
    }

    /**
     * Playlists by name, with index access for ordered walks. Callers lock it while they change or
     * walk it.
     */
    IndexedHashMap<String, MusicPlaylistData> mMusicPlaylistData = new IndexedHashMap<>();
    boolean isMusicPlaylistDataLoaded = false;
    int musicPlaylistOffset = 0;
    /**
     * One shared request for the playlist names. It is set back to null on failure or on a
     * response from before a flush, so the next load sends again.
     */
    private MusicPlaylist loadMusicPlaylistRunning = null;
    private boolean mMusicPlaylistDataLoaded = false;
    /**
     * Track requests in flight per playlist name, so concurrent loads of one playlist share a
     * request.
     */
    private IndexedHashMap<String, MusicListByPlaylist> mMusicListByPlaylistRequests = new IndexedHashMap<>();

    /**
     * On a background thread, sends the playlist-name request unless one exists, copies playlists
     * that match the cached filter key into the filtered map, then waits for the names. When they
     * are in, cb gets a null cursor on the main thread, and then each playlist without tracks is
     * loaded in turn. Each playlist's cursor is also passed to cb as it arrives.
     */
    public void loadMusicPlaylist(final CursorUpdateHandler cb) {
        final int currentSession = mSession;
        new Thread() {
            public void run() {
                if (loadMusicPlaylistRunning == null) {
                    loadMusicPlaylistRunning = new MusicPlaylist();
                    loadMusicPlaylistRunning.setDevice(NasDevice.this).send(MyApplication.getContext())
                            .getResponse(new XmlCGI.Callback<MusicPlaylist.MusicPlaylistResponse>() {
                                @Override
                                public void onResponse(MusicPlaylist.MusicPlaylistResponse rsp) {
                                    if (rsp != null && currentSession == mSession) {
                                        synchronized (mMusicPlaylistData) {
                                            for (MusicPlaylist.CGIMusicPlayList playlistName : rsp.items) {
                                                mMusicPlaylistData.put(playlistName.playlist, new MusicPlaylistData());
                                            }
                                        }
                                        // Two callbacks hang on the same request and their order
                                        // is not fixed, so this flag and notify let the second
                                        // callback wait until the names are stored.
                                        synchronized (loadMusicPlaylistRunning) {
                                            mMusicPlaylistDataLoaded = true;
                                            loadMusicPlaylistRunning.notifyAll();
                                        }
                                    } else {
                                        loadMusicPlaylistRunning = null;
                                    }
                                }
                            });
                }
                // Filters whatever names are loaded at this moment, so it may see fewer names on
                // the very first load.
                if (cachedMusicPlaylistKey != null) {
                    synchronized (mMusicPlaylistData) {
                        for (int i = 0; i < mMusicPlaylistData.size(); i++) {
                            final String playlist = mMusicPlaylistData.getKey(i);
                            final MusicPlaylistData d = mMusicPlaylistData.getValue(i);
                            if (playlist.toLowerCase().contains(cachedMusicPlaylistKey)) {
                                mMusicPlaylistFiltered.put(playlist, d);
                            }
                        }
                    }
                }
                loadMusicPlaylistRunning.getResponse(new XmlCGI.Callback<MusicPlaylist.MusicPlaylistResponse>() {
                    @Override
                    public void onResponse(MusicPlaylist.MusicPlaylistResponse rsp) {
                        if (rsp != null && currentSession == mSession) {
                            new Thread() {
                                @Override
                                public void run() {
                                    synchronized (loadMusicPlaylistRunning) {
                                        if (!mMusicPlaylistDataLoaded) {
                                            try {
                                                loadMusicPlaylistRunning.wait();
                                            } catch (InterruptedException e) {
                                            }
                                        }
                                    }
                                    new UiRunnable() {
                                        @Override
                                        public void runOnUiThread() {
                                            // A null cursor tells the caller that the names are in
                                            // and it can redraw the list.
                                            cb.onCursorUpdate(null);
                                        }
                                    }.run();
                                    synchronized (mMusicPlaylistData) {
                                        for (Map.Entry<String, MusicPlaylistData> e : mMusicPlaylistData.entrySet()) {
                                            final MusicPlaylistData item = e.getValue();
                                            // The item is locked before its load starts, and the
                                            // response notifies under the same lock, so the notify
                                            // cannot come before this thread is waiting.
                                            synchronized (item) {
                                                if (item.playlistMusics == null) {
                                                    loadMusicFromPlaylist(e.getKey(), cb);
                                                    try {
                                                        item.wait();
                                                    } catch (InterruptedException e1) {
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }.start();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Gives cb a playlist's tracks, from cache when they are loaded. Otherwise it sends a request,
     * or joins the one in flight, and builds the cursor. An unknown name first loads the playlist
     * names, and each update from that load calls this method again. Waiters locked on the item
     * are woken on success and on failure.
     */
    public void loadMusicFromPlaylist(final String playlistName, final CursorUpdateHandler cb) {
        final MusicPlaylistData item = mMusicPlaylistData.get(playlistName);
        if (item == null) {
            loadMusicPlaylist(new CursorUpdateHandler() {
                @Override
                public void onCursorUpdate(Cursor cursor) {
                    loadMusicFromPlaylist(playlistName, cb);
                }
            });
        } else {
            if (item.playlistMusics != null) {
                cb.onCursorUpdate(item.playlistMusics);
            } else {
                MusicListByPlaylist req;
                synchronized (mMusicListByPlaylistRequests) {
                    req = mMusicListByPlaylistRequests.get(playlistName);
                    if (req == null) {
                        req = new MusicListByPlaylist(playlistName);
                        mMusicListByPlaylistRequests.put(playlistName, req);
                        req.setDevice(NasDevice.this).send(MyApplication.getContext());
                    }
                }
                req.getResponse(new XmlCGI.Callback<MusicListByPlaylist.MusicListByPlayListResponse>() {
                    @Override
                    public void onResponse(MusicListByPlaylist.MusicListByPlayListResponse rsp) {
                        // A failed request is forgotten, so the next call sends a new one. Waiters
                        // wake with playlistMusics still null, and cb is not called.
                        if (rsp == null) {
                            mMusicListByPlaylistRequests.remove(playlistName);
                            synchronized (item) {
                                item.notifyAll();
                            }
                        } else {
                            synchronized (item) {
                                item.playlistMusics = new MatrixCursor(MusicTrackCursor.TrackCursorCols);
                                for (MusicListByPlaylist.CGIMusicListByPlaylist e : rsp.items) {
                                    item.playlistMusics.addRow(new Object[]{
                                            getMusicIdByPath(e.Song_path),//  MediaStore.Audio.Media._ID,
                                            getMusicIdByPath(e.Song_path), // MediaStore.Audio.Playlists.Members.AUDIO_ID,
                                            e.Song_name, // MediaStore.Audio.Media.TITLE,
                                            e.Song_path,// MediaStore.Audio.Media.DATA,
                                            null,
                                            e.Album, //MediaStore.Audio.Media.ALBUM,
                                            e.Artist, //MediaStore.Audio.Media.ARTIST,
                                            e.Duration * 1000, // MediaStore.Audio.Media.DURATION: cmd 39 gives seconds, the others ms
                                            -1, // MediaStore.Audio.Media.ALBUM_ID,
                                            -1, // MediaStore.Audio.Media.ARTIST_ID,
                                            -1, // MediaStore.Audio.Media.YEAR,
                                    });
                                }
                                item.notifyAll();
                            }
                            cb.onCursorUpdate(item.playlistMusics);
                        }
                    }
                });

            }
        }
    }

    /**
     * Drops one playlist's cached tracks and its request record, so the next load fetches the
     * tracks again, then tells music listeners.
     */
    public void flushDataFromPlayList(String s) {
        mMusicPlaylistData.get(s).playlistMusics = null;
        mMusicListByPlaylistRequests.remove(s);
        notifyMusicListener();
    }

    /**
     * Lower-cased filter for playlist names, and the playlists that match it. loadMusicPlaylist
     * fills the matches.
     */
    private String cachedMusicPlaylistKey = null;
    IndexedHashMap<String, MusicPlaylistData> mMusicPlaylistFiltered = new IndexedHashMap<>();
    int filteredMusicPlaylistOffset;

    /**
     * A null or empty key returns the full map. Any other key is compared lower-cased, and a new
     * key empties the filtered map and resets its offset. For example, "Rock" after "rock" keeps
     * the matches already found, while "jazz" starts over, and the map stays empty until the next
     * loadMusicPlaylist.
     */
    public IndexedHashMap<String, MusicPlaylistData> getAllMusicPlaylistData(String key) {
        if (key != null && !key.equals("")) {
            key = key.toLowerCase();
            if (cachedMusicPlaylistKey == null || !cachedMusicPlaylistKey.equals(key)) {
                mMusicPlaylistFiltered.clear();
                filteredMusicPlaylistOffset = 0;
                cachedMusicPlaylistKey = key;
            }
            return mMusicPlaylistFiltered;
        } else {
            return mMusicPlaylistData;
        }
    }


    @Override
    public void loadMusicAlbumThumbnail(ImageView imageView, Activity a, String url) {
        if (url != null)
            loadImage(a, imageView, url, null);
    }

    public interface PhotoAlbumHandler {
        public void onPhotoAlbumResult(ArrayList<PhotoAlbumList.CGIPhotoAlbumList> photoAlbums);
    }

    /**
     * Cached album list, kept until flushAlbumList. isPhotoAlbumLoaded on the next line says
     * whether it holds the box's list.
     */
    private ArrayList<PhotoAlbumList.CGIPhotoAlbumList> photoAlbums = new ArrayList<>();
    boolean isPhotoAlbumLoaded = false;

    /**
     * Fetches the album list once and serves it from memory afterwards. A key filters
     * case-insensitively by substring of the album's file name into a new list, while no key hands
     * over the cached list itself. If the first fetch fails, cb is not called. Cached results
     * reach cb on a new thread.
     */
    public void loadPhotoAlbum(String key, final PhotoAlbumHandler cb) {
        if (key != null)
            key = key.toLowerCase();
        final String nkey = key;
        final Runnable send = new Runnable() {
            @Override
            public void run() {
                if (nkey == null) {
                    cb.onPhotoAlbumResult(photoAlbums);
                } else {
                    ArrayList<PhotoAlbumList.CGIPhotoAlbumList> photoAlbumFiltered = new ArrayList<>();
                    for (PhotoAlbumList.CGIPhotoAlbumList e : photoAlbums) {
                        if (e.file_name.toLowerCase().contains(nkey)) {
                            photoAlbumFiltered.add(e);
                        }
                    }
                    cb.onPhotoAlbumResult(photoAlbumFiltered);
                }
            }
        };
        if (!isPhotoAlbumLoaded) {
            new PhotoAlbumList().setDevice(NasDevice.this).send(MyApplication.getContext())
                    .getResponse(new XmlCGI.Callback<PhotoAlbumList.PhotoAlbumListResponse>() {
                        @Override
                        public void onResponse(PhotoAlbumList.PhotoAlbumListResponse rsp) {
                            if (rsp != null) {
                                // If two fetches overlap, the first result to arrive is kept and
                                // the second only filters it.
                                if (!isPhotoAlbumLoaded) {
                                    photoAlbums = rsp.items;
                                    isPhotoAlbumLoaded = true;
                                }
                                send.run();
                            }
                        }
                    });
        } else {
            new Thread() {
                public void run() {
                    send.run();
                }
            }.start();
        }
    }

    /**
     * Empties the list in place. The unfiltered result handed to callers is this same list, so
     * their copy empties too.
     */
    public void flushAlbumList() {
        isPhotoAlbumLoaded = false;
        photoAlbums.clear();
    }

    @Override
    public String getInitialDir() {
        return "";
    }

    /**
     * Turns a share-relative path into the box's absolute path by replacing the first segment with
     * its share's folder path. For example, "Music/rock/a.mp3", with share Music at /vol1, joins
     * /vol1 and rock/a.mp3. Paths that already start with "/" come back unchanged.
     */
    @Override
    public String getFullPath(String path) {
        if (!path.startsWith("/")) {
            String[] segs = path.split("/", 2);
            String volPath = null;
            for (LoginCheck.LoginCheckResponse.Volume vol : volumes) {
                if (vol.share_name.equals(segs[0])) {
                    volPath = vol.folder_path;
                    break;
                }
            }
            String subPath = null;
            if (segs.length > 1)
                subPath = segs[1];
            path = Utils.pathJoin(volPath, subPath);
        }
        return path;
    }

    /**
     * Uploads go to the first share's folder. Null until login has loaded the volumes.
     */
    public String getUploadDir() {
        return volumes.size() > 0 ? volumes.get(0).folder_path : null;
    }

    /**
     * Runs on a new thread. The empty path lists the shares as folders with size and date 0, named
     * by share name. Other paths are scanned on the box, and each entry gets a path relative to
     * the one shown, so it goes back through getFullPath on the next call. A failed scan gives the
     * handler null.
     */
    @Override
    public void listDir(final String path, final ListDirHandler handler) {
        new Thread() {
            public void run() {
                if (path.equals("")) {
                    ArrayList<FileItem> ret = new ArrayList<FileItem>();
                    for (LoginCheck.LoginCheckResponse.Volume vol : volumes) {
                        FileItem item = new FileItem(vol.share_name, 0, 0, vol.share_name, "fm_folder");
                        ret.add(item);
                    }
                    handler.onListDirResult(ret);
                } else {
                    String fullPath = getFullPath(path);
                    if (fullPath != null) {
                        new ScanFolder(fullPath).setDevice(NasDevice.this).send(MyApplication.getContext()).getResponse(new XmlCGI.Callback<ScanFolder.ScanFolderResponse>() {
                            @Override
                            public void onResponse(final ScanFolder.ScanFolderResponse rsp) {
                                if (rsp != null) {
                                    ArrayList<FileItem> ret = new ArrayList<FileItem>();
                                    for (FileItem item : rsp.items) {
                                        ret.add(new FileItem(item.getTitle(), item.getSize(), item.getDate(), Utils.pathJoin(path, item.getTitle()), item.getIconName()));
                                    }
                                    handler.onListDirResult(ret);
                                } else {
                                    handler.onListDirResult(null);
                                }
                            }
                        });
                    } else {
                        handler.onListDirResult(null);
                    }
                }
            }
        }.start();
    }

    /**
     * The share list at the root, and an unknown path, cannot be renamed or deleted.
     */
    @Override
    public boolean isPathFrozen(String path) {
        return path == null || path.equals("");
    }

    /**
     * Converts paths to absolute ones, then sends Delete requests one at a time from a background
     * thread, waiting for each reply and ignoring its outcome. With delete_quirk, each pass
     * removes the first path and sends it alone, so three paths take three requests. Once the list
     * is empty, flushData(true) reloads everything and then runs handler.
     */
    @Override
    public void delete(List<String> _paths, Runnable handler) {
        List<String> paths = new ArrayList<>();
        for (String p : _paths) {
            paths.add(getFullPath(p));
        }
        final List<String> fpaths = paths;
        new Thread() {
            public void run() {
                while (fpaths.size() > 0) {
                    final boolean[] cond = new boolean[]{false};
                    List<String> pool;
                    if (delete_quirk) {
                        pool = new ArrayList<String>();
                        pool.add(fpaths.remove(0));
                    } else {
                        pool = fpaths;
                    }
                    new Delete(pool).setDevice(NasDevice.this)
                            .send(MyApplication.getContext())
                            .getResponse(new XmlCGI.Callback<Delete.DeleteResponse>() {
                                @Override
                                public void onResponse(Delete.DeleteResponse rsp) {
                                    synchronized (cond) {
                                        cond[0] = true;
                                        cond.notifyAll();
                                    }
                                }
                            });
                    synchronized (cond) {
                        if (!cond[0]) {
                            try {
                                cond.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
                flushData(true, handler);
            }
        }.start();
    }

    @Override
    public void deletePhoto(Context c, List<String> paths, Runnable handler) {
        delete(paths, handler);
    }

    @Override
    public void deleteVideo(Context c, List<String> paths, Runnable handler) {
        delete(paths, handler);
    }

    /**
     * Track ids map back to paths through the id list from getMusicIdByPath, so only ids handed
     * out by this object resolve.
     */
    @Override
    public void deleteMusic(Context context, List<Long> ids, MusicListHelper listHelper, Runnable handler) {
        ArrayList<String> paths = new ArrayList<>();
        for (Long l : ids) {
            paths.add(mMusicIdPathMap.get(l.intValue()));
        }
        delete(paths, handler);
    }

    /**
     * Deletes the named playlists one after another on a background thread, waiting for each reply
     * and ignoring its result. It then calls flushData(false), which runs cb.
     */
    public void deletePlayList(Context context, ArrayList<String> selectedDeleteAlbum, Runnable cb) {
        Iterator<String> iterator = selectedDeleteAlbum.iterator();
        new Thread() {
            @Override
            public void run() {
                final boolean[] mutex = new boolean[]{false};
                while (iterator.hasNext()) {
                    final String item = iterator.next();
                    mutex[0] = false;
                    new MusicDeletePlaylist(item).setDevice(NasDevice.this).send(context)
                            .getResponse(new XmlCGI.Callback<MusicDeletePlaylist.MusicDeletePlaylistResponse>() {
                                @Override
                                public void onResponse(MusicDeletePlaylist.MusicDeletePlaylistResponse rsp) {
                                    synchronized (mutex) {
                                        mutex[0] = true;
                                        mutex.notifyAll();
                                    }
                                }
                            });
                    synchronized (mutex) {
                        if (!mutex[0]) {
                            try {
                                mutex.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                }

                flushData(false, cb);
            }
        }.start();
    }

    /**
     * Reloads all data and runs handler only when the box answers. A failed rename does not run
     * handler.
     */
    @Override
    public void rename(String currentDirPath, String oldName, String newName, final Runnable handler) {
        new Rename(currentDirPath, oldName, newName).setDevice(this).send(MyApplication.getContext())
                .getResponse(new XmlCGI.Callback<Rename.RenameResponse>() {
                    @Override
                    public void onResponse(final Rename.RenameResponse rsp) {
                        if (rsp != null) {
                            flushData(true, handler);
                        }
                    }
                });
    }

    @Override
    public String getMAC() {
        return mac;
    }

    @Override
    public String getMusicPathForId(long id) {
        return getPath(mMusicIdPathMap.get((int) id));
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    /**
     * Gives the HTTP GET URL that a Download for this path would use, without downloading
     * anything.
     */
    @Override
    public String getPath(String path) {
        Download dt = new Download(path, null, -1);
        dt.setDevice(this);
        String ret = dt.getGetUrl();
        return ret;
    }

    /**
     * Accepts a name only if its UTF-8 form is 1 to 226 bytes, it neither starts nor ends with a
     * dot, and it contains none of \ / : * ? " & < > | , #. For example, "photo.jpg" passes,
     * ".hidden" and "a#b" fail, and 76 three-byte CJK characters make 228 bytes and fail.
     */
    @Override
    public boolean validatePathName(String filePath) {
        boolean result = false;
        if (filePath != null) {
            int bytes = 0;
            try {
                byte source[] = filePath.getBytes("UTF-8");

                if (source.length <= 0) {
                    return result;
                }
                bytes = source.length;
            } catch (UnsupportedEncodingException e) {
                return result;
            }
            if (bytes > 226 || filePath.startsWith(".") || filePath.endsWith(".")) {
                return result;
            }
            Pattern p = Pattern.compile("[\\\\/:*?\"&<>|,#]");
            Matcher m = p.matcher(filePath);
            if (!m.find()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Creates the album, then asks the box to reload its album database twice, one request after
     * the other, then clears the cached album list and runs cb. No response is checked, so cb runs
     * even if creation failed.
     */
    public void createPhotoAlbum(final Context c, final String album, final Runnable cb) {
        new PhotoCreateAlbum(album).setDevice(NasDevice.this)
                .send(c.getApplicationContext())
                .getResponse(new XmlCGI.Callback<PhotoCreateAlbum.PhotoCreateAlbumResponse>() {
                    @Override
                    public void onResponse(PhotoCreateAlbum.PhotoCreateAlbumResponse rsp) {
                        new PhotoReloadAlbumDatabase(album).setDevice(NasDevice.this)
                                .send(c.getApplicationContext())
                                .getResponse(new XmlCGI.Callback<PhotoReloadAlbumDatabase.PhotoReloadAlbumDatabaseResponse>() {
                                    @Override
                                    public void onResponse(PhotoReloadAlbumDatabase.PhotoReloadAlbumDatabaseResponse rsp) {
                                        new PhotoReloadAlbumDatabase(album).setDevice(NasDevice.this)
                                                .send(c.getApplicationContext())
                                                .getResponse(new XmlCGI.Callback<PhotoReloadAlbumDatabase.PhotoReloadAlbumDatabaseResponse>() {
                                                    @Override
                                                    public void onResponse(PhotoReloadAlbumDatabase.PhotoReloadAlbumDatabaseResponse rsp) {
                                                        flushAlbumList();
                                                        cb.run();
                                                    }
                                                });
                                    }
                                });
                    }
                });
    }

    /**
     * Sends one request for all the selected albums, then calls flushData(false) once the box
     * answers, whatever the result, which runs cb.
     */
    public void deletePhotoAlbum(final Context c, final ArrayList<String> selectedDeleteAlbum, final Runnable cb) {
        new PhotoDeleteAlbum(selectedDeleteAlbum).setDevice(NasDevice.this).send(c).getResponse(new XmlCGI.Callback<PhotoDeleteAlbum.PhotoDeleteAlbumResponse>() {
            @Override
            public void onResponse(final PhotoDeleteAlbum.PhotoDeleteAlbumResponse rsp) {
                flushData(false, cb);
            }
        });
    }
}
