/*
 * One ListView switches between list mode, a CursorAdapter over the device's list cursor, and
 * track mode, a TrackListAdapter over a MusicTrackCursor; mTrackCursor being non-null marks track
 * mode. Each asynchronous load captures a number from mRequest, and its callback acts only while
 * that number is still current. onShow and onHide pair the content listener and the playback
 * broadcast receiver. The first onShow after a new view loads the list, a search key reloads it,
 * and a content change rebuilds it.
 */
package co.mitera.mydlinkaccess.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.mitera.mydlinkaccess.R;

import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.util.UiRunnable;

/**
 * Artist tab: lists the current device's artists; a tap lists that artist's tracks, and a tap on
 * a track plays them all from there. MusicAlbumFragment reuses it through the four hooks below.
 */
public class MusicArtistFragment extends MusicSubFragment {
    protected Activity mActivity;
    protected BaseDevice mCurrentDevice;
    private View mRootView;
    private ListView mList;
    private View mHeader;
    private TextView mHeaderTitle;
    /**
     * Kept so the back button can restore the list without reloading.
     */
    private Cursor mListCursor;
    private CursorAdapter mListAdapter;
    /**
     * The track cursor as delivered, kept to recognise a repeat delivery of the same cursor.
     */
    private Cursor mRawTrackCursor;
    /**
     * Non-null only in track mode; the click handler uses it to play from the tapped row.
     */
    private MusicTrackCursor mTrackCursor;
    private TrackListAdapter mTrackAdapter;
    /**
     * Search key of the shown list, null for none; content changes and showList reload with it.
     */
    private String currentKey;
    /**
     * Passed to addMusicListener and replaced by whatever that call returns.
     */
    private int mSession = -1;
    /**
     * Bumped by every list load, track load and showList, so a callback from an older request is
     * dropped.
     */
    private int mRequest = 0;
    /**
     * Reset with each new view, so that view's first onShow loads the list once.
     */
    private boolean inited = false;

    protected void loadListCursor(BaseDevice device, BaseDevice.CursorUpdateHandler cb, String key) {
        device.getArtistCursor(cb, key);
    }

    protected void loadTracks(BaseDevice device, long id, BaseDevice.CursorUpdateHandler cb) {
        device.getArtistTrackCursor(mActivity, id, cb);
    }

    protected String rowName(Cursor c) {
        return c.getString(1);
    }

    protected void bindRow(View view, Cursor c) {
        ((TextView) view.findViewById(R.id.line1)).setText(c.getString(1));
        // A negative count leaves the second line empty; otherwise columns 2 and 3 are formatted
        // into music_artist_counts.
        int albums = c.getInt(2);
        ((TextView) view.findViewById(R.id.line2)).setText(
                albums < 0 ? "" : getString(R.string.music_artist_counts, albums, c.getInt(3)));
        view.findViewById(R.id.icon).setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated view starts in list mode with nothing loaded.
        inited = false;
        mListAdapter = null;
        mTrackCursor = null;
        mRootView = inflater.inflate(R.layout.fragment_music_artist, container, false);
        mList = (ListView) mRootView.findViewById(R.id.listview);
        mHeader = mRootView.findViewById(R.id.music_header);
        mHeaderTitle = (TextView) mRootView.findViewById(R.id.txtTitle);
        mRootView.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList();
            }
        });
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In track mode a tap plays the whole track cursor from that position; in list
                // mode it opens the row, using column 0 as the id.
                if (mTrackCursor != null) {
                    MusicUtils.playAll(mActivity, mTrackCursor, position);
                } else if (mListCursor != null && mListCursor.moveToPosition(position)) {
                    openItem(mListCursor.getLong(0), rowName(mListCursor));
                }
            }
        });
        return mRootView;
    }

    private void loadList(String key) {
        currentKey = key;
        final int req = ++mRequest;
        mTrackCursor = null;
        mHeader.setVisibility(View.GONE);
        showLoading();
        loadListCursor(mCurrentDevice, new BaseDevice.CursorUpdateHandler() {
            @Override
            public void onCursorUpdate(Cursor c) {
                // Drops results from a superseded request or for a view that is already destroyed.
                if (req != mRequest || getView() == null) {
                    return;
                }
                hideLoading();
                // A repeat delivery of the same cursor only refreshes the rows; a new cursor gets
                // a new adapter.
                if (c == mListCursor && mListAdapter != null) {
                    mListAdapter.notifyDataSetChanged();
                    return;
                }
                mListCursor = c;
                mListAdapter = new CursorAdapter(mActivity, c, 0) {
                    @Override
                    public View newView(Context context, Cursor cursor, ViewGroup parent) {
                        return LayoutInflater.from(context).inflate(R.layout.item_music_artist, parent, false);
                    }

                    @Override
                    public void bindView(View view, Context context, Cursor cursor) {
                        bindRow(view, cursor);
                    }
                };
                mList.setAdapter(mListAdapter);
            }
        }, key);
    }

    private void showList() {
        // With no adapter, because nothing was loaded yet or a content change cleared it, the list
        // is reloaded. Otherwise bumping mRequest drops any pending track result before the old
        // adapter returns.
        if (mListAdapter == null) {
            loadList(currentKey);
            return;
        }
        mRequest++;
        mTrackCursor = null;
        mHeader.setVisibility(View.GONE);
        hideLoading();
        mList.setAdapter(mListAdapter);
    }

    private void openItem(long id, String name) {
        final int req = ++mRequest;
        mHeaderTitle.setText(name);
        mHeader.setVisibility(View.VISIBLE);
        mRawTrackCursor = null;
        // An empty track cursor is shown at once, so the screen enters track mode and clears the
        // previous tracks while loading.
        setTracks(new MusicTrackCursor(new MatrixCursor(MusicTrackCursor.TrackCursorCols)));
        showLoading();
        loadTracks(mCurrentDevice, id, new BaseDevice.CursorUpdateHandler() {
            @Override
            public void onCursorUpdate(Cursor c) {
                if (req != mRequest || getView() == null) {
                    return;
                }
                hideLoading();
                // A null result keeps the empty track list.
                if (c == null) {
                    return;
                }
                if (c == mRawTrackCursor) {
                    mTrackAdapter.notifyDataSetChanged();
                    return;
                }
                mRawTrackCursor = c;
                // Wrapped only when the device didn't already return a MusicTrackCursor.
                setTracks(c instanceof MusicTrackCursor ? (MusicTrackCursor) c : new MusicTrackCursor(c));
            }
        });
    }

    private void setTracks(MusicTrackCursor c) {
        mTrackCursor = c;
        mTrackAdapter = new TrackListAdapter(mActivity.getApplication(), false, false, c);
        mList.setAdapter(mTrackAdapter);
    }

    @Override
    public void onShow() {
        getMainActivity().getMusicFragment(this);
        // Set here, so the hooks and click handlers that use mActivity work only after the first
        // onShow.
        mActivity = getActivity();
        View nav = LayoutInflater.from(mActivity).inflate(R.layout.view_nav_music, null);
        nav.findViewById(R.id.btnEdit).setVisibility(View.GONE);
        nav.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });
        nav.findViewById(R.id.btnType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNext();
            }
        });
        setupNavBar(nav);
        setupEditNavBar(null, R.drawable.nav_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(false);
            }
        });

        mCurrentDevice = NasManager.getInstance().getCurrentDevice();
        // The session value returned is passed back on the next onShow.
        mSession = mCurrentDevice.addMusicListener(mContentChangedListener, mSession);

        IntentFilter f = new IntentFilter();
        f.addAction(MediaPlaybackService.META_CHANGED);
        f.addAction(MediaPlaybackService.QUEUE_CHANGED);
        mActivity.registerReceiver(mTrackListListener, f);
        MusicUtils.updateNowPlaying(mActivity, mRootView);

        // Only the first onShow after a new view loads; later ones keep what is shown.
        if (!inited) {
            inited = true;
            loadList(null);
        }
    }

    @Override
    public void onHide() {
        mCurrentDevice.removeMusicListener(mContentChangedListener);
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered;
        // that case is ignored.
        try {
            mActivity.unregisterReceiver(mTrackListListener);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void onSetSearchKey(String key) {
        // Always returns to list mode, filtered by the new key.
        loadList(key);
    }

    @Override
    public void onSetEditMode(boolean isEditMode) {
    }

    @Override
    public void updateEditNavBarTitle() {
        setEditTitle("");
    }

    /**
     * Refreshes the now-playing view on each META_CHANGED or QUEUE_CHANGED broadcast from
     * MediaPlaybackService.
     */
    private BroadcastReceiver mTrackListListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MusicUtils.updateNowPlaying(mActivity, mRootView);
        }
    };

    private Runnable mContentChangedListener = new Runnable() {
        @Override
        public void run() {
            // The reload is handed to a UiRunnable. With a live view, clearing mListAdapter first
            // makes loadList build a new adapter even when the device hands back the same cursor.
            new UiRunnable() {
                @Override
                public void runOnUiThread() {
                    if (getView() != null) {
                        mListAdapter = null;
                        loadList(currentKey);
                    }
                }
            }.run();
        }
    };
}
