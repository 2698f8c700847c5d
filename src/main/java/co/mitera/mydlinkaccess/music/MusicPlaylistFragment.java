/*
 * Shows the current NAS device's music playlists as a list. A tap opens a playlist, or in edit
 * mode marks it for deletion. A dialog creates a named playlist and then moves on to adding songs.
 * onShow must run first, because it sets mCurrentDevice, builds the nav bars, registers the
 * content listener and does the first load. Every load goes through setData, which takes the
 * device's cached playlist map, builds a fresh adapter and asks the device to refresh. The search
 * key, a completed delete and device change events all reload through setData. The footer shows
 * the number of selected items and the confirm and cancel buttons.
 */
package co.mitera.mydlinkaccess.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.adapter.ListViewMusicPlaylistAdapter;
import co.mitera.mydlinkaccess.widget.SubFragment;

import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.Utils;
import com.obnonor.mydlinkaccess.nas.cgi.MusicAddToPlaylist;
import com.obnonor.mydlinkaccess.nas.cgi.XmlCGI;
import com.obnonor.mydlinkaccess.util.AsyncRequest;
import com.obnonor.mydlinkaccess.util.IndexedHashMap;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import java.util.ArrayList;

public class MusicPlaylistFragment extends SubFragment {

    @InjectView(R.id.list)
    ListView listView;
    @InjectView(R.id.create_playlist_layout)
    RelativeLayout createPlaylistLayout;

    @InjectView(R.id.footerConfirm)
    RelativeLayout footerConfirm;
    
    @InjectView(R.id.btnConfirm)
    ImageButton btnConfirm;
    
    @InjectView(R.id.txtConfirm)
    TextView txtConfirm;
    
    @InjectView(R.id.btnCancel)
    ImageButton btnCancel;

    /**
     * Replaced by each setData call, so it is null until the first load. onSetEditMode and the
     * item click use it without checking.
     */
    ListViewMusicPlaylistAdapter mAdapter;
    /**
     * Keyed by playlist name in list order. An item's position maps back to its name through
     * getKey.
     */
    IndexedHashMap<String, NasDevice.MusicPlaylistData> mMusicPlaylist = new IndexedHashMap<String, NasDevice.MusicPlaylistData>();

    private Activity mActivity;

    /**
     * Reset in onCreateView, so the first onShow after a new view loads the data once. Later shows
     * rely on the content listener.
     */
    private boolean inited = false;
    /**
     * The last search key, reused after a delete so the reloaded list keeps the same filter.
     */
    private String currentKey = null;

    /**
     * Registered with the device in onShow and removed in onHide. Any music change reloads the
     * whole list with no search key.
     */
    private Runnable mContentChangedListener = new Runnable() {
        public void run() {
            setData(null);
        }
    };
    /**
     * Starts at -1. It is passed to addMusicListener and replaced by its return value, so each
     * registration hands back the previous session.
     */
    private int mSession = -1;
    private NasDevice mCurrentDevice;
    
    @OnClick(R.id.create_playlist_layout)
    public void onNewAlubmClick() {
        final TextView tv = new TextView(getActivity());
        AlertDialog.Builder editDialog = new AlertDialog.Builder(getActivity());

        editDialog.setTitle(getString(R.string.enter_playlist_name));

        EditText editText = new EditText(getActivity());

        editText.setText(tv.getText());
        editDialog.setView(editText);
        
        final EditText et = editText;

        // A null listener here only creates the button. The real handler is set once the dialog is
        // shown and the button exists.
        editDialog.setPositiveButton(getString(R.string.confirm), null);

        editDialog.setNegativeButton(getString(R.string.cancel), 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
        });
        
        final AlertDialog dialog = editDialog.create();
        
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only a name that passes validateMusicPlaylistName closes the dialog. An
                        // invalid one leaves it open so the user can edit it.
                        String name = et.getText().toString();
                        if (Utils.validateMusicPlaylistName(name)) {
                            dialog.dismiss();
                            
                            //create playlist
                            
                            final AsyncRequest aReq = new AsyncRequest();
                            final ProgressDialog progressDialog = ProgressDialog.show(
                                    mActivity,
                                    getString(R.string.app_name), 
                                    getString(R.string.loading));
                            progressDialog.setCancelable(true);
                            // Cancelling the progress dialog marks aReq as cancelled. The late
                            // response then returns early and does not push the next fragment.
                            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    aReq.cancel();
                                }
                            });
                            // Sends the create request with the typed name and a null path list.
                            // The next screen is pushed only after the device answers.
                            new MusicAddToPlaylist(name, null)
                                    .setDevice(mCurrentDevice)
                                    .send(mActivity.getApplicationContext())
                                    .getResponse(new XmlCGI.Callback<MusicAddToPlaylist.MusicAddToPlaylistResponse>() {

                                    @Override
                                    public void onResponse(MusicAddToPlaylist.MusicAddToPlaylistResponse response) {
                                        if (aReq.isCanceled()) {
                                            return;
                                        }
                                        // Any exception from dismissing the progress dialog is
                                        // ignored, so the push to the add-songs screen still
                                        // happens.
                                        try {
                                            progressDialog.dismiss();
                                        } catch (Exception e) {}
                                        MusicPlaylistAddSongsFragment fragment;
                                        // The name is read again from the edit text and passed on,
                                        // so the add-songs screen works on the playlist just
                                        // created.
                                        fragment = MusicPlaylistAddSongsFragment.newInstance(et.getText().toString());
                                        pushFragment(fragment);
                                    };
                            });
                        }
                    }
                });
            }
        });
        

        dialog.show();

    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because the nav bar views and the requests use mActivity and are built
        // later.
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        View rootView = inflater.inflate(R.layout.fragment_music_playlist, container, false);

        ButterKnife.inject(this, rootView);

        inited = false;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // In edit mode a tap changes the selection and refreshes the footer. Otherwise it
                // opens the playlist whose name sits at that position in mMusicPlaylist.
                if(isEditMode()){
                    mAdapter.setSelectedPosition(position);
                    mAdapter.notifyDataSetChanged();
                    setFooterBarVisibility();
                }else{
                    MusicPlaylistChildFragment fragment = MusicPlaylistChildFragment.newInstance(mMusicPlaylist.getKey(position));
                    pushFragment(fragment);       
                }
            }
        });
        return rootView;
    }
    
    @Override
    public void onSetSearchKey(String key) {
        // Stored before loading so a later delete reloads with the same filter.
        currentKey = key;
        setData(key);
    }

    private void setFooterBarVisibility() {
        // The footer shows only in edit mode with at least one selection. For example, three
        // selected items give the selected_n_items text with 3. Anything else hides all four
        // views.
        if (isEditMode() && (mAdapter.getSelectItems().size() > 0) ){
            btnCancel.setVisibility(View.VISIBLE);
            btnConfirm.setVisibility(View.VISIBLE);
            footerConfirm.setVisibility(View.VISIBLE);
            txtConfirm.setVisibility(View.VISIBLE);
            
            txtConfirm.setText( getString(R.string.selected_n_items, mAdapter.getSelectItems().size()));
        } else {
            txtConfirm.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
            btnConfirm.setVisibility(View.GONE);
            footerConfirm.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onSetEditMode(boolean isEditMode) {

        // Needs an existing adapter, so setData must already have run. The create row is hidden
        // while editing.
        mAdapter.refreshList(isEditMode, mMusicPlaylist);

        if (isEditMode) {
            hideCreatePlaylistLayout();
        }else{
            showCreatePlaylistLayout();
        }
        setFooterBarVisibility();
    }
    
    @Override
    public void updateEditNavBarTitle() {}
    

    /**
     * Inner class: its constructor inflates with the fragment's mActivity, so it must be built
     * after onCreate. onShow builds a new one each time.
     */
    public class RightNavView {

        public View view;

        @InjectView(R.id.btnEdit)
        ImageButton btnEdit;
        
        @InjectView(R.id.btnSearch)
        ImageButton btnSearch;

        @InjectView(R.id.btnType)
        ImageButton btnType;

        
        
        public RightNavView(){
            view = LayoutInflater.from(mActivity).inflate(R.layout.view_nav_music, null);
            ButterKnife.inject(this, view);
        }

        @OnClick(R.id.btnEdit)
        public void onClickEdit(){
            toggleEditMode();
        }
        @OnClick(R.id.btnSearch)
        public void onClickSearch(){
            startSearch();
        }
        @OnClick(R.id.btnType)
        public void onClickType(){
            gotoNext();
        }
    }

    public void showCreatePlaylistLayout(){
        createPlaylistLayout.setVisibility(View.VISIBLE);
    }
    
    public void hideCreatePlaylistLayout(){
        createPlaylistLayout.setVisibility(View.GONE);
    }
    
    public class EditRightNavView {

        public View view;

        @InjectView(R.id.header_album_return)
        ImageButton header_album_return;

        public EditRightNavView(){
            view = LayoutInflater.from(mActivity).inflate(R.layout.view_header_photo_album, null);
            ButterKnife.inject(this, view);
        }
    }

    @OnClick(R.id.btnConfirm)
    public void deleteConfirm(){
        // delete items;
        listView.setAdapter(null);
        // The adapter is detached first so the list does not show rows that are being deleted.
        showLoading();
        // The selection is taken before deleteCancel leaves edit mode, so the names still reflect
        // what the user marked.
        final ArrayList<String> selectedDeleteAlbum = mAdapter.getSelectItems();
        
        deleteCancel();
        // When the device finishes deleting, the callback hides the loading view and reloads with
        // the current search key.
        mCurrentDevice.deletePlayList(getActivity(), selectedDeleteAlbum, new UiRunnable(){

            @Override
            public void runOnUiThread() {
                hideLoading();
                setData(currentKey);
            }
            
        });
        
    }
    
    @OnClick(R.id.btnCancel)
    public void deleteCancel(){
        setEditMode(false);
    }
    
    public void setData(String key) {
        // The old rows are redrawn and the loading view is shown before the map and adapter are
        // replaced.
        listView.invalidateViews();
        showLoading();
        
        // Takes the device's current playlist data synchronously so the list can show at once.
        // loadMusicPlaylist below then refreshes it.
        mMusicPlaylist = mCurrentDevice.getAllMusicPlaylistData(key);

        mAdapter = new ListViewMusicPlaylistAdapter(mActivity, false, mMusicPlaylist);
        // A new adapter starts with the fragment's current edit mode, so a reload while editing
        // stays in edit mode.
        mAdapter.refreshList(isEditMode(), mMusicPlaylist);
        listView.setAdapter(mAdapter);


        // When the device reports the refreshed cursor, the loading view is hidden and the adapter
        // redraws from its map.
        mCurrentDevice.loadMusicPlaylist(new BaseDevice.CursorUpdateHandler(){
            @Override
            public void onCursorUpdate(Cursor cursor) {
                hideLoading();
                mAdapter.notifyDataSetChanged();
            }
        });
        
    }

    @Override
    public void onShow() {
        // Both nav bars are rebuilt on every show, and the cancel button of the edit bar leaves
        // edit mode.
        getMainActivity().getMusicFragment(this);
        setupNavBar(new RightNavView().view);
        setupEditNavBar(new EditRightNavView().view, R.drawable.nav_cancel, new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                setEditMode(false);
            }
        });

        // The device is read again on each show, and everything after this line uses it.
        mCurrentDevice = (NasDevice) NasManager.getInstance().getCurrentDevice();
        mSession = mCurrentDevice.addMusicListener(mContentChangedListener, mSession);

        // The initial load happens only on the first show after onCreateView.
        if (!inited) {
            inited = true;
            setData(null);
        }
    }

    @Override
    public void onHide() {
        // Unregisters the listener so device changes no longer reload the list while it is hidden.
        mCurrentDevice.removeMusicListener(mContentChangedListener);
    }
}
