/*
 * Shows the tracks of one named playlist on the current NAS device, plays from a tapped track, and
 * in edit mode lets the user check tracks and remove them from the playlist with one device
 * request per track. The name arrives through `newInstance` arguments and is read in `onCreate`;
 * `onCreateView` binds the views, and `setData` loads a cursor asynchronously and builds the
 * adapter around it. `onShow` subscribes to device content changes and playback broadcasts, and
 * `onHide` undoes both. Edit state is shared through `isEditMode`, the adapter, the checked flags
 * on each `MusicObject` and `selectionDeletePathList`, which `getSelectedSize` rebuilds and
 * `doDeleteAction` copies.
 */
package co.mitera.mydlinkaccess.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.favorite.MusicListHelper;
import co.mitera.mydlinkaccess.favorite.MusicObject;

import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.cgi.MusicDeleteFromPlaylist;
import com.obnonor.mydlinkaccess.nas.cgi.XmlCGI;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import java.util.ArrayList;
import java.util.Iterator;

public class MusicPlaylistChildFragment extends MusicSubFragment {

    public static MusicPlaylistChildFragment newInstance(String name) {
        final MusicPlaylistChildFragment fragment = new MusicPlaylistChildFragment();
        final Bundle args = new Bundle();
        // The name is stored in the arguments so it survives fragment recreation.
        args.putString("mPlaylistName", name);
        fragment.setArguments(args);
        return fragment;
    }

    private View mRootView;
    private Activity mActivity = null;
    /**
     * Holds the paths of checked tracks: rebuilt on every edit-mode tap, copied by
     * `doDeleteAction`, and cleared when edit mode is turned off.
     */
    private ArrayList<String> selectionDeletePathList = new ArrayList<String>();
    private String mPlaylistName = null;
    private boolean isEditMode = false;
    /**
     * Null while a load is pending; `setData` resets it so its callback adopts only the first
     * non-null cursor that arrives.
     */
    private MusicTrackCursor mTrackCursor;
    private MusicListHelper listHelper;
    @InjectView(R.id.txtConfirm) TextView txtConfirm;
    @InjectView(R.id.btnConfirm) ImageButton btnConfirm;
    @InjectView(R.id.footerConfirm) RelativeLayout footerConfirm;
    @InjectView(R.id.line1) TextView tPlaylistName;
    @InjectView(R.id.line2) TextView tNumberOfTracks;
    @InjectView(R.id.listview) ListView mTrackList;
    public TrackListAdapter mAdapter;
    @InjectView(R.id.btnEdit) ImageButton btnEdit;
    @InjectView(R.id.btnBack) ImageButton btnBack;
    @InjectView(R.id.btnCancel) ImageButton btnCancel;

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Bundle b = getArguments();
        // Requires creation through `newInstance`; otherwise `getArguments` returns null and this
        // line throws.
        mPlaylistName = b.getString("mPlaylistName");
        mActivity = getActivity();
        listHelper = MusicListHelper.getInstance();
        mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_music_playlist_child, container, false);
        // Must run before any `@InjectView` field is touched below.
        ButterKnife.inject(this, mRootView);
        RelativeLayout rr = (RelativeLayout)mRootView.findViewById(R.id.rr);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // These margins are raw pixels, not density-independent units.
        relativeParams.setMargins(15, 0, 10, 0);  // left, top, right, bottom
        rr.setLayoutParams(relativeParams);
        ImageView image = (ImageView)mRootView.findViewById(R.id.icon);
        image.setVisibility(View.GONE);

        mTrackList.setOnCreateContextMenuListener(this);
        mTrackList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap toggles the row's check and recounts the selection; the delete footer
                // stays visible only while at least one track is checked, so checking two rows and
                // then unchecking both hides it again.
                if (isEditMode) {
                    mAdapter.toggleSelect(position);
                    int sizeSelect = getSelectedSize();
                    if(sizeSelect > 0) {
                        txtConfirm.setText(getResources().getString(R.string.delete_file));
                        btnConfirm.setVisibility(View.VISIBLE);
                        footerConfirm.setVisibility(View.VISIBLE);
                    } else {
                        footerConfirm.setVisibility(View.GONE);
                    }
                } else {
                    // Outside edit mode, the whole cursor is queued and playback starts at the
                    // tapped row.
                    MusicUtils.playAll(mActivity, mTrackCursor, position);
                }
            }
        });

        return mRootView;
    }

    /**
     * Tracks already held by the helper for the current device, matched by title, are skipped; any
     * other track is marked favorite even when `add` returns false and the toast is shown.
     * Requires a loaded `mTrackCursor`.
     */
    public void setFavorite() {
        for (int i = 0 ; i < mTrackCursor.getCount() ; i++) {
            MusicObject mo = mTrackCursor.getMusicObject(i);
            if (!listHelper.contains(NasManager.getInstance().getCurrentDevice(), mo.title)) {
                if (!listHelper.add(NasManager.getInstance().getCurrentDevice(), mo)) {
                    Toast.makeText(getActivity(), R.string.already_starred,
                            Toast.LENGTH_SHORT).show();
                }
                mo.setFavorite(true);
            }
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * `unregisterReceiver` throws `IllegalArgumentException` for a receiver that is not
     * registered, so calling `onHide` twice or without `onShow` does not crash.
     */
    private void unregisterReceiverSafe(BroadcastReceiver receiver) {
        try {
            mActivity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ex) {
            // the receiver may not be registered; ignore
        }
    }

    @Override
    public void updateEditNavBarTitle() {

    }

    @Override
    public void setEditMode(final boolean mode) {
        isEditMode = mode;
        onSetEditMode(mode);
    }

    @OnClick(R.id.btnEdit)
    public void onClickDelete() {
        // `setEditMode` assigns the flag again and then updates the adapter and footer.
        isEditMode = !isEditMode;
        setEditMode(isEditMode);
    }

    @OnClick(R.id.btnBack)
    public void onClickBack() {
        popFragment();
    }

    @OnClick(R.id.btnConfirm)
    public void onClickConfirm() {
        doDeleteAction();

        // The footer is hidden at once while the deletion continues on the worker thread.
        footerConfirm.setVisibility(View.GONE);
    }

    private void doDeleteAction() {
        showLoading();
        // The copy keeps later taps, or the clearing done when edit mode ends, from changing the
        // list that the worker thread iterates.
        final ArrayList<String> items = new ArrayList<String>();
        items.addAll(selectionDeletePathList);

        final Iterator<String> iterator = items.iterator();
        Thread removeAll = new Thread() {
            public void run() {
                // The one-element array serves both as the lock and as the "response arrived"
                // flag; it is reset before each request.
                final boolean[] mutex = {false};
                while (iterator.hasNext()) {
                    mutex[0] = false;
                    final String item = iterator.next();
                    Log.e("MusicPlatlistChild", "delete:"+item + " from:"+mPlaylistName);
                    // Requests go out one at a time, and each waits for its callback before the
                    // next path is sent.
                    new MusicDeleteFromPlaylist(mPlaylistName, item)
                            .setDevice(NasManager.getInstance().getCurrentNasDevice())
                            .send(mActivity.getApplicationContext())
                            .getResponse(new XmlCGI.Callback<MusicDeleteFromPlaylist.MusicDeleteFromPlaylistResponse>() {
                                @Override
                                public void onResponse(final MusicDeleteFromPlaylist.MusicDeleteFromPlaylistResponse response) {
                                    synchronized (mutex) {
                                        mutex[0] = true;
                                        mutex.notifyAll();
                                    }
                                }
                            });
                    // wait for the response before deleting the next item
                    synchronized (mutex) {
                        // If the callback already fired before this block was entered, waiting is
                        // skipped; otherwise the thread would wait for a `notifyAll` that has
                        // already happened.
                        if (mutex[0]) {
                        } else {
                            try {
                                mutex.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
                hideLoading();
                // Uses the device captured in `onShow`, so a deletion can only run after `onShow`;
                // `setData` then reloads the list from the device.
                mCurrentDevice.flushDataFromPlayList(mPlaylistName);
                setData();
            }
        };
        removeAll.start();
    }

    @OnClick(R.id.btnCancel)
    public void onClickCancel() {
        confirmCancel();
        setEditMode(false);
    }

    public void confirmCancel() {
        setEditMode(false);
    }

    /**
     * Counting has a side effect: the selection list is rebuilt from the checked flags. For
     * example, five tracks with two checked leave those two paths in the list, and the method
     * returns 2.
     */
    public int getSelectedSize() {
        selectionDeletePathList.clear();
        for (int i = 0 ; i < mTrackCursor.getCount() ; i++) {
            MusicObject mo = mTrackCursor.getMusicObject(i);
            if(mo.isChecked()) {
                selectionDeletePathList.add(mo.path);
            }
        }
        return selectionDeletePathList.size();
    }


    /**
     * On a metadata or queue change the visible rows are redrawn; the now-playing view is updated
     * only outside edit mode.
     */
    private BroadcastReceiver mTrackListListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mTrackList.invalidateViews();
            if (!isEditMode) {
                MusicUtils.updateNowPlaying(mActivity,mRootView);
            }
        }
    };
    /**
     * Registered with the device in `onShow`; any content change reloads the whole list.
     */
    private Runnable mContentChangedListener = new Runnable() {
        @Override
        public void run() {
            setData();
        }
    };
    /**
     * Later cursor callbacks are ignored until the next `setData` call clears `mTrackCursor`. The
     * new adapter takes the current `isEditMode`, and the count label reads, for example, "3
     * tracks", or "1 tracks" for a single track.
     */
    private void setData() {
        mTrackCursor = null;
        showLoading();
        NasManager.getInstance().getCurrentNasDevice().loadMusicFromPlaylist(mPlaylistName, new BaseDevice.CursorUpdateHandler() {
            @Override
            public void onCursorUpdate(Cursor newMusicCursor) {
                if (mTrackCursor == null) {
                    if(newMusicCursor!=null){
                        mTrackCursor = new MusicTrackCursor(newMusicCursor);
                        mAdapter = new TrackListAdapter(mActivity.getApplication(), false,
                                isEditMode, mTrackCursor);
                        mTrackList.setAdapter(mAdapter);
                        tNumberOfTracks.setText(String.valueOf(mTrackCursor.getCount()) + " tracks");
                        hideLoading();
                    }
                }
            }
        });
        // `setData` is also reached from the delete worker thread, so the title update goes
        // through a `UiRunnable`.
        new UiRunnable() {
            @Override
            public void runOnUiThread() {
                tPlaylistName.setText(mPlaylistName);
            }
        }.run();
    }

    /**
     * Starts at -1; `addMusicListener` is passed the previous session and its return value is kept
     * for the next `onShow`.
     */
    private int mSession = -1;
    private NasDevice mCurrentDevice;
    @Override
    public void onShow() {
        getMainActivity().getMusicFragment(this);
        // The current device must be a `NasDevice`, or this cast throws.
        mCurrentDevice = (NasDevice)NasManager.getInstance().getCurrentDevice();
        mSession = mCurrentDevice.addMusicListener(mContentChangedListener, mSession);
        IntentFilter f = new IntentFilter();
        f.addAction(MediaPlaybackService.META_CHANGED);
        f.addAction(MediaPlaybackService.QUEUE_CHANGED);
        mActivity.registerReceiver(mTrackListListener, f);
    }


    @Override
    public void onHide() {
        // Undoes both registrations made in `onShow`.
        unregisterReceiverSafe(mTrackListListener);
        mCurrentDevice.removeMusicListener(mContentChangedListener);
    }

    @Override
    public void onSetSearchKey(String key) {

    }

    @Override
    public void onSetEditMode(boolean mode) {
        // Before data has loaded there is no adapter yet; the adapter built later picks up
        // isEditMode.
        if (mAdapter != null) {
            mAdapter.setEditMode(mode);
        }
        // Leaving edit mode hides the footer, unchecks every loaded track and empties the
        // selection, so the next edit session starts with nothing selected.
        if(!mode) {
            txtConfirm.setText("");
            btnConfirm.setVisibility(View.INVISIBLE);
            footerConfirm.setVisibility(View.GONE);
            // The null check lets this run before any cursor has loaded.
            for (int i = 0 ; mTrackCursor != null && i < mTrackCursor.getCount() ; i++) {
                MusicObject mo = mTrackCursor.getMusicObject(i);
                if(mo.isChecked()) {
                    mo.setChecked(false);
                }
            }
            selectionDeletePathList.clear();
        }
    }

}
