/*
 * Shows the current device's tracks as a multi-select list so the user can add the chosen songs to
 * the playlist named in the fragment arguments. Tapping a row toggles its check and recounts the
 * selection, which shows or hides a confirm footer, and scrolling to the end asks a non-local
 * device for more tracks. Confirm sends the selected paths in an add-to-playlist request, then
 * flushes device data and pops back, while a cancelable progress dialog can abort the wait. onShow
 * picks up the activity and device and subscribes to music changes and media scans, whose
 * callbacks rebuild the list through setData. onHide and onDestroy take these down.
 */
package co.mitera.mydlinkaccess.music;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.favorite.MusicListHelper;
import co.mitera.mydlinkaccess.favorite.MusicObject;

import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.cgi.MusicAddToPlaylist;
import com.obnonor.mydlinkaccess.nas.cgi.XmlCGI;
import com.obnonor.mydlinkaccess.util.AsyncRequest;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import java.util.ArrayList;

public class MusicPlaylistAddSongsFragment extends MusicSubFragment {

    @InjectView(R.id.listview)
    ListView mTrackList;
    @InjectView(R.id.txtTitle)
    TextView txtTitle;
    @InjectView(R.id.btnEdit)
    ImageButton btnEdit;
    @InjectView(R.id.btnBack)
    ImageButton btnBack;
    @InjectView(R.id.footerConfirm)
    RelativeLayout footerConfirm;
    @InjectView(R.id.btnConfirm)
    ImageButton btnConfirm;
    @InjectView(R.id.txtConfirm)
    TextView txtConfirm;
    @InjectView(R.id.btnCancel)
    ImageButton btnCancel;
    @InjectView(R.id.big_progress_bar)
    LinearLayout progressBar;

    /**
     * Replaced on each setData and set to null in onDestroy; the scroll and rescan callbacks check
     * it for null before use.
     */
    public TrackListAdapter mAdapter;
    private BaseDevice mCurrentDevice;
    private View mRootView;
    private MusicTrackCursor mTrackCursor;
    private Activity mActivity = null;
    /**
     * Parallel lists rebuilt by updateEditNavBarTitle, holding object ids here and file paths in
     * the next one; only the paths are sent when adding songs.
     */
    private ArrayList<Long> selectionPathList = new ArrayList<Long>();
    private ArrayList<String> selectionAddSongPathList = new ArrayList<String>();
    private MusicListHelper listHelper = null;
    private String mPlaylistName = null;

    /**
     * The name travels in the arguments Bundle under the key that onCreate reads back, so the two
     * strings must stay identical.
     */
    public static MusicPlaylistAddSongsFragment newInstance(String name) {

        MusicPlaylistAddSongsFragment list = new MusicPlaylistAddSongsFragment();
        // Supply the playlist name as an argument.
        Bundle args = new Bundle();
        args.putString("mPlaylistName", name);
        list.setArguments(args);

        return list;
    }

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mPlaylistName = this.getArguments().getString("mPlaylistName");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_music_playlist_add_songs, container, false);
        ButterKnife.inject(this, mRootView);
        btnEdit.setVisibility(View.GONE);

        // Each tap flips one row's check, and then the whole selection is recounted.
        mTrackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.toggleSelect(position);
                updateEditNavBarTitle();
            }
        });
        mTrackList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				/*
				 * auto load more if last item is displayed
				 */
                boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;

                // The end counts as reached when the visible window touches the total, for example
                // first 10 + visible 5 == total 15; an empty list also qualifies (0 + 0 == 0).
                // More tracks are requested only from non-local devices, and only once an adapter
                // exists.
                if (mAdapter != null && loadMore && !mCurrentDevice.isLocal()) {
                    mCurrentDevice.loadMoreTrackCursor(new BaseDevice.LoadingHandler() {
                        @Override
                        public void onLoadStart() {
                        }

                        @Override
                        public void onLoadDone(boolean dataChanged) {
                            if (dataChanged) {
                                // The refresh goes through UiRunnable, and mAdapter is checked
                                // again there because onDestroy may have nulled it in the
                                // meantime.
                                new UiRunnable() {
                                    @Override
                                    public void runOnUiThread() {
                                        if (mAdapter != null) {
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }.run();
                            }
                        }

                        @Override
                        public void onFailed() {
                        }
                    });
                }
            }
        });
        return mRootView;
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * swallowed. If onShow never ran, mActivity is null and nothing is attempted.
     */
    private void unregisterReceiverSafe(BroadcastReceiver receiver) {
        if (mActivity == null) {
            return;
        }
        try {
            mActivity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {

        }
    }

    @Override
    public void onSetSearchKey(String key) {
    }

    @Override
    public void onSetEditMode(boolean isEditMode) {
    }

    /**
     * Recomputes the selection from the cursor instead of tracking toggles, so the lists always
     * match the checked rows; mTrackCursor must already be set by setData. With 3 checked rows the
     * footer appears with selected_n_items formatted with 3, and with none it hides and its text
     * is cleared.
     */
    @Override
    public void updateEditNavBarTitle() {

        selectionPathList.clear();
        selectionAddSongPathList.clear();

        for (int i = 0; i < mTrackCursor.getCount(); i++) {
            MusicObject item = mTrackCursor.getMusicObject(i);
            if (item.isChecked()) {
                selectionPathList.add(item.object_id);
                selectionAddSongPathList.add(item.path);
            }
        }

        int sizeSelect = selectionPathList.size();
        if (sizeSelect == 0) {
            footerConfirm.setVisibility(View.GONE);
            txtConfirm.setText("");
        } else {
            footerConfirm.setVisibility(View.VISIBLE);
            txtConfirm.setText(getString(R.string.selected_n_items, sizeSelect));
        }
    }

    @OnClick(R.id.btnBack)
    public void onClickBack() {
        setEditMode(false);
        popFragment();
    }


    @OnClick(R.id.btnConfirm)
    public void onClickConfirm() {
        doAddSongs();
    }

    private void doAddSongs() {
        // INVISIBLE keeps the footer's space but stops it taking clicks while the request runs.
        footerConfirm.setVisibility(View.INVISIBLE);

        final AsyncRequest aReq = new AsyncRequest();
        final ProgressDialog pd = ProgressDialog.show(mActivity, getString(R.string.app_name), getString(R.string.loading));
        pd.setCancelable(true);
        // Cancelling the dialog marks the request canceled and leaves the screen, so a response
        // that arrives later does nothing.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                aReq.cancel();
                popFragment();
            }
        });

        // Only the paths go to the request, and the cast to NasDevice throws if the current device
        // is of any other type.
        new MusicAddToPlaylist(mPlaylistName, selectionAddSongPathList)
                .setDevice((NasDevice) mCurrentDevice)
                .send(mActivity.getApplicationContext())
                .getResponse(new XmlCGI.Callback<MusicAddToPlaylist.MusicAddToPlaylistResponse>() {

                    @Override
                    public void onResponse(MusicAddToPlaylist.MusicAddToPlaylistResponse response) {
                        // Canceled is checked before posting and again on the UI side, because the
                        // dialog can be cancelled between the two checks.
                        if (!aReq.isCanceled()) {
                            new UiRunnable() {
                                @Override
                                public void runOnUiThread() {
                                    if (!aReq.isCanceled()) {
                                        // The closing steps run in the callback given to flushData
                                        // rather than right away. Dismiss errors are ignored, so a
                                        // dialog that is already gone does not stop the footer
                                        // reset and the pop.
                                        mCurrentDevice.flushData(false, new UiRunnable() {
                                            @Override
                                            public void runOnUiThread() {
                                                try {
                                                    pd.dismiss();
                                                } catch (Exception e) {
                                                }
                                                footerConfirm.setVisibility(View.GONE);
                                                setEditMode(false);
                                                popFragment();
                                            }
                                        });
                                    }
                                }
                            }.run();
                        }
                    }
                });
    }

    @OnClick(R.id.btnCancel)
    public
    void onClickCancel() {
        setEditMode(false);
        popFragment();
    }

    /**
     * Resets the progress bar, the footer and edit mode without leaving the screen.
     */
    public void confirmCancel() {
        progressBar.setVisibility(LinearLayout.GONE);
        txtConfirm.setText("");
        footerConfirm.setVisibility(View.GONE);
        setEditMode(false);
    }

    private void setData() {

        // Each call fetches a fresh track cursor from the current device and installs a new
        // adapter over it.
        mTrackCursor = mCurrentDevice.getTrackCursor(mActivity, null);

        mAdapter = new TrackListAdapter(mActivity.getApplication(), false, true, mTrackCursor);

        mTrackList.setAdapter(mAdapter);
    }

    private BroadcastReceiver mScanListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Spinner state is updated only for scanner start and finish, but any broadcast this
            // receiver gets schedules a rebuild.
            if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action) || Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                MusicUtils.setSpinnerState(mActivity);
            }
            mReScanHandler.sendEmptyMessage(0);
        }
    };
    /**
     * Rebuilds only when an adapter already exists.
     */
    private Handler mReScanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mAdapter != null) {
                setData();
            }
        }
    };

    /**
     * Unlike the rescan path, this listener rebuilds even when no adapter exists yet.
     */
    private Runnable mContentChangedListener = new Runnable() {
        @Override
        public void run() {
            setData();
        }
    };
    /**
     * Session handle returned by addMusicListener and passed back on each later subscribe; it is
     * -1 before the first one.
     */
    private int mSession = -1;

    @Override
    public void onShow() {
        // The activity, list helper and device are picked up here rather than in onCreate, so
        // methods that use mActivity or mCurrentDevice depend on onShow having run.
        mActivity = getActivity();
        getMainActivity().getMusicFragment(this);

        listHelper = MusicListHelper.getInstance();

        mCurrentDevice = NasManager.getInstance().getCurrentDevice();
        mSession = mCurrentDevice.addMusicListener(mContentChangedListener, mSession);

        // The scan receiver registered here is unregistered in onDestroy, not in onHide.
        registerScanListener(mScanListener);
    }

    @Override
    public void onHide() {
        mCurrentDevice.removeMusicListener(mContentChangedListener);
        // Drops rescan messages that are already queued so none of them rebuilds the list while
        // the fragment is hidden.
        mReScanHandler.removeCallbacksAndMessages(null);
    }


    @Override
    public void onDestroy() {
        // The cursor is detached from the adapter before the adapter reference is dropped.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }
        mAdapter = null;
        unregisterReceiverSafe(mScanListener);
        super.onDestroy();
    }
}
