/*
 * Lets the user pick an existing playlist to add already chosen tracks to. The constructor turns
 * the chosen track ids into file paths. Each load asks the device for the playlists and switches
 * on edit mode once the first cursor arrives. In edit mode a tap on a playlist loads its tracks
 * and appends their paths after the chosen ones. The combined list is then sent to the device, and
 * the screen closes when the device answers or the user cancels.
 */
package co.mitera.mydlinkaccess.music;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.adapter.ListViewMusicPlaylistAdapter;
import co.mitera.mydlinkaccess.favorite.MusicObject;
import co.mitera.mydlinkaccess.widget.SubFragment;

import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.cgi.MusicAddToPlaylist;
import com.obnonor.mydlinkaccess.nas.cgi.XmlCGI;
import com.obnonor.mydlinkaccess.util.AsyncRequest;
import com.obnonor.mydlinkaccess.util.IndexedHashMap;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import java.util.ArrayList;

public class MusicPlaylistSelectionFragment extends SubFragment {

    @InjectView(R.id.header_album_return)
    ImageButton header_album_return;
    @InjectView(R.id.list)
    ListView listView;
    
    ListViewMusicPlaylistAdapter mAdapter;
    IndexedHashMap<String, NasDevice.MusicPlaylistData> mMusicPlaylist = new IndexedHashMap<String, NasDevice.MusicPlaylistData>();
    
    private Activity mActivity;
    
    /**
     * The first mSelectedCount entries are the chosen tracks. Anything after them is the current
     * playlist's existing tracks.
     */
    ArrayList<String> mSelectionPathList = new ArrayList<String>();
    private int mSelectedCount = 0;
    
    private String currentKey = null;
    private NasDevice mCurrentDevice;
    private Runnable mContentChangedListener = new Runnable() {
        public void run() {
            setData(null);
        }
    };
    /**
     * Reset in onShow so that each showing switches into edit mode only once, on the first cursor
     * update.
     */
    private boolean done = false;
    private int mSession = -1;
    
    /**
     * Reads the current device here, at construction. Each cursor is closed in finally, even if
     * reading its music object throws.
     */
    public MusicPlaylistSelectionFragment(ArrayList<Long> selectionObjIdList){
        mCurrentDevice = (NasDevice) NasManager.getInstance().getCurrentDevice();
        for (Long id : selectionObjIdList) {
            MusicTrackCursor musicCursor = mCurrentDevice.getMusicCursorForId(id);
            try {
                MusicObject music = musicCursor.getMusicObject();
                mSelectionPathList.add(music.path);
            } finally {
                musicCursor.close();
            }
        }
        // Marks where the chosen paths end, so later taps can cut the list back to them.
        mSelectedCount = mSelectionPathList.size();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View rootView = inflater.inflate(R.layout.fragment_music_playlist_selection, container, false);
              
        ButterKnife.inject(this, rootView);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Taps do nothing outside edit mode. setData turns edit mode on after the first
                // load.
                if(isEditMode()){
                    if (mAdapter != null) {
                        mAdapter.setSelectedPosition(position);
                        mAdapter.notifyDataSetChanged();    
                    }
                    final String playlistName = mMusicPlaylist.getKey(position);
                    mCurrentDevice.loadMusicFromPlaylist(playlistName, new BaseDevice.CursorUpdateHandler(){
                        @Override
                        public void onCursorUpdate(Cursor cursor) {
                            MusicTrackCursor cur = new MusicTrackCursor(cursor);
                            
                            // Rewinds to before the first row so moveToNext visits every track.
                            cur.moveToPosition(-1);
                            // Trims back to the chosen paths before appending. Example: with 2
                            // chosen tracks, a tap on a playlist with 3 tracks gives 5 paths. A
                            // second tap on a playlist with 4 tracks gives 6 paths, not 9.
                            mSelectionPathList.subList(mSelectedCount, mSelectionPathList.size()).clear();
                            while(cur.moveToNext()) {
                                String existPath = cur.getMusicObject().path;
                                Log.e("5566", existPath);   
                                mSelectionPathList.add(existPath);
                            }

                        // The whole list is sent, chosen paths first and then the playlist's own
                        // tracks.
                        addMusicToPlaylist(playlistName);
                        }
                    });
                }
            }
        });
        return rootView;
    }
    
    public void addMusicToPlaylist(final String playlistName) {
        final AsyncRequest aReq = new AsyncRequest();
        final ProgressDialog pd = ProgressDialog.show(
                getActivity(),
                getString(R.string.app_name),
                getString(R.string.loading));
        pd.setCancelable(true);
        // Cancelling marks aReq so a late response is ignored, then closes the screen and leaves
        // edit mode.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                aReq.cancel();
                popFragment();
                setEditMode(false);
            }
        });
        
        new MusicAddToPlaylist(playlistName, mSelectionPathList)
                .setDevice(mCurrentDevice)
                .send(mActivity.getApplicationContext())
                .getResponse(new XmlCGI.Callback<MusicAddToPlaylist.MusicAddToPlaylistResponse> () {

            @Override
            public void onResponse(MusicAddToPlaylist.MusicAddToPlaylistResponse response) {
                if(aReq.isCanceled()){
                    return;
                }
                // Runs on the response before the UI work. The UiRunnable then dismisses the
                // progress dialog, closes the screen and leaves edit mode.
                mCurrentDevice.flushDataFromPlayList(playlistName);
                new UiRunnable(){
                    public void runOnUiThread() {
                        // Any exception from dismissing is ignored so the pop and the exit from
                        // edit mode still run.
                        try {
                            pd.dismiss();    
                        } catch (Exception e) {}
                        popFragment();
                        setEditMode(false);
                    }
                }.run();
            }
        });
    }
        
    @Override
    public void onSetSearchKey(String key) {
        currentKey = key;
        setData(key);
    }
    
    @Override
    public void onSetEditMode(boolean isEditMode) {
        // Needs mAdapter, so setData must have run first.
        mAdapter.refreshList(isEditMode, mMusicPlaylist);
    }
    
    @Override
    public void updateEditNavBarTitle() {}

    @OnClick(R.id.header_album_return)
    public void headerCancel(){
        popFragment();
        setEditMode(false);
    }
    
    public void setData(String key) {
        showLoading();
        mMusicPlaylist = mCurrentDevice.getAllMusicPlaylistData(key);
        mAdapter = new ListViewMusicPlaylistAdapter(mActivity, false, mMusicPlaylist);
        mAdapter.refreshList(isEditMode(), mMusicPlaylist);
        listView.setAdapter(mAdapter);
        
        mCurrentDevice.loadMusicPlaylist(new BaseDevice.CursorUpdateHandler(){
            @Override
            public void onCursorUpdate(Cursor cursor) {
                hideLoading();
                
                // Checked because this callback can come after the adapter has been replaced or
                // before the list is set up.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                
                if (!done) {
                    done = true;
                    new UiRunnable() {
                        @Override
                        public void runOnUiThread() {
                            setEditMode(true);
                        }
                    }.run();    
                }
            }
        });
    }
    
    @Override
    public void onShow() {
        // Lets the next first cursor update switch edit mode on again.
        done = false;
        listView.invalidateViews();
        getMainActivity().getMusicFragment(this);
        // As in the playlist screen, the session returned by the device replaces the previous one
        // and is passed back on the next registration.
        mSession = mCurrentDevice.addMusicListener(mContentChangedListener, mSession);
    }

    @Override
    public void onHide() {
        mCurrentDevice.removeMusicListener(mContentChangedListener);
    }
}
