/*
 * Lists favorite music tracks from the current NAS device and lets the user play them or remove
 * them from favorites. Each time the tab is shown, onShow registers broadcast receivers, builds
 * the nav bars, adds a music listener on the device and calls setData, which builds a fresh
 * MusicTrackCursor and TrackListAdapter. onHide undoes this by detaching the listener, the adapter
 * and both receivers, so it needs onShow to have run first. Tapping a row plays from that track,
 * or toggles its selection in edit mode. Done removes the checked tracks through MusicListHelper
 * and reloads the list.
 */
package co.mitera.mydlinkaccess.favorite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import co.mitera.mydlinkaccess.music.MusicSubFragment;
import co.mitera.mydlinkaccess.music.MusicTrackCursor;
import co.mitera.mydlinkaccess.music.MusicUtils;
import co.mitera.mydlinkaccess.music.TrackListAdapter;

import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import java.io.File;

public class FavoriteMusicFragment extends MusicSubFragment {
	
	private Activity mActivity = null;
	private String TAG ="FavoriteMusicTrackFragment";
	private View mRootView;
	private MusicListHelper listHelper = null;
	private MusicTrackCursor mTrackCursor;
	private String filterText;
	
	@InjectView(R.id.listview) ListView mTrackList;
	@InjectView(R.id.footer_edit_music) 	LinearLayout footer_edit_music;	
	@InjectView(R.id.footerConfirm) 		RelativeLayout footerConfirm;
	@InjectView(R.id.btnConfirm)    		ImageButton btnConfirm;
	@InjectView(R.id.txtConfirm)    		TextView txtConfirm;
	@InjectView(R.id.btnCancel)				ImageButton btnCancel;
	@InjectView(R.id.big_progress_bar)      LinearLayout progressBar;
	
	/**
	 * Holds the now-playing view's visibility to restore after edit or filter mode; it starts as
	 * GONE.
	 */
	private int nowPlayingState = View.GONE;
	private boolean isFilterMode = false;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        mRootView = inflater.inflate(R.layout.fragment_music_track, container, false);
        ButterKnife.inject(this, mRootView);
        
        // This handler uses mActivity, mTrackCursor and mAdapter, which are set only in onShow and
        // setData.
        mTrackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                MusicObject temp = mTrackCursor.getMusicObject(position);
                Log.e(TAG, "title: "+temp.title);
        		if(isEditMode()){
        			// The row's selection is toggled in the adapter, which removeFromFavorite
        			// later reads through isChecked on the cursor's objects.
        			mAdapter.toggleSelect(position);
        			updateEditNavBarTitle();
        		}else{
        			// Hands the whole cursor and the tapped index to playback, so play starts at
        			// that track.
        			MusicUtils.playAll(mActivity, mTrackCursor, position);
        		}
        	}
        });
        return mRootView;
    }
	
	private BaseDevice mCurrentDevice;
    private int mSession = -1;
    public TrackListAdapter mAdapter;
    
	private void setData(){
    	// Each call replaces both mTrackCursor and mAdapter with new ones built from the device's
    	// current track cursor.
    	mTrackCursor = new MusicTrackCursor(NasManager.getInstance().getCurrentDevice().getTrackCursor(mActivity, null));
        mAdapter = new TrackListAdapter(mActivity.getApplication(), true, isEditMode(), mTrackCursor);
        mTrackList.setAdapter(mAdapter);
    }
	
	/**
	 * Refreshes the now-playing area in mRootView when the metachanged or queuechanged actions
	 * registered in onShow arrive.
	 */
	private BroadcastReceiver mTrackListListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	MusicUtils.updateNowPlaying(mActivity, mRootView);
        }
    };
    
    /**
     * On a scan broadcast, setData runs inside a UiRunnable's runOnUiThread.
     */
    private BroadcastReceiver mScanListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	new UiRunnable(){
    			@Override
    			public void runOnUiThread() {
    				setData();
    			}
    		}.run();
        }
    };
    
    /**
     * Registered with the device in onShow, this calls setData directly with no thread switch of
     * its own.
     */
    private Runnable mContentChangedListener = new Runnable() {
        @Override
        public void run() {
        	setData();
        }
    };

	@Override
	public void onShow() {
		getMainActivity().getFavoriteFragment(this);
		setTitle(getResources().getString(R.string.favorite));
		// mActivity is set here rather than in onCreate, so the nav views built below and the row
		// click handler depend on onShow having run.
		mActivity = getActivity();
		IntentFilter f = new IntentFilter();
        f.addAction("co.mitera.mydlinkaccess.music.metachanged");
        f.addAction("co.mitera.mydlinkaccess.music.queuechanged");
        // The receiver is registered again on every onShow, and onHide unregisters it.
        mActivity.registerReceiver(mTrackListListener, new IntentFilter(f));
        registerScanListener(mScanListener);
        listHelper = MusicListHelper.getInstance();
        
        setupNavBar(new RightNavView().view);
        setupEditNavBar(new EditRightNavView().view, R.drawable.nav_cancel, new View.OnClickListener() {							
			@Override
			public void onClick(View v) {
				confirmCancel();
				setEditMode(false);
			}
		});
        mCurrentDevice = NasManager.getInstance().getCurrentDevice();
        // The returned session id is kept and passed back on the next onShow; it starts at -1.
        mSession = mCurrentDevice.addMusicListener(mContentChangedListener, mSession);
        setData();
	}
	
	@Override
	public void onHide() {
		// mCurrentDevice is assigned only in onShow, so calling onHide before any onShow fails
		// here.
		mCurrentDevice.removeMusicListener(mContentChangedListener);
        mTrackList.setAdapter(null);
        mAdapter = null;
		unregisterReceiverSafe(mTrackListListener);
        unregisterReceiverSafe(mScanListener);
	}
	
	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
	 * swallowing it lets onHide run more than once.
	 */
	private void unregisterReceiverSafe(BroadcastReceiver receiver) {
        try {
            mActivity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
        }
    }
	
	@Override
	public void onSetSearchKey(String searchKey) {
	}

	@Override
	public void onSetEditMode(boolean isEditMode) {
		// mAdapter is non-null only between setData and onHide, so a mode change outside that
		// window fails here.
		mAdapter.setEditMode(isEditMode);
    	updateNowPlayingView();
    	// Either way the edit footer ends up hidden, and only leaving edit mode refreshes the nav
    	// bar title.
    	if(isEditMode){
			footer_edit_music.setVisibility(View.GONE);
		}else{
    		footer_edit_music.setVisibility(View.GONE);
    		updateEditNavBarTitle();
    	}
	}
	
	private void updateNowPlayingView(){
		View nowPlayingView = mRootView.findViewById(R.id.nowplaying);
		// Entering edit or filter mode saves the current visibility and hides the view, and
		// leaving restores it; for example, VISIBLE is saved, GONE is shown while editing, and
		// VISIBLE returns afterwards.
		if(isEditMode() || isFilterMode){
    		nowPlayingState = nowPlayingView.getVisibility();
    		nowPlayingView.setVisibility(View.GONE);
    	}else{
    		nowPlayingView.setVisibility(nowPlayingState);
    	}
	}
	
	@Override
	public void updateEditNavBarTitle() {
	}
	
	/*** Nav Bar ***/
	@OnClick(R.id.btnCancel) public void onClickCancel(){
		confirmCancel();
	}
	
	/**
	 * Puts the confirm footer back to idle by hiding the progress and confirm widgets, clearing
	 * the text and showing the edit footer; both the footer's cancel button and the edit bar's
	 * cancel call it.
	 */
	public void confirmCancel(){
		progressBar.setVisibility(View.GONE);
		txtConfirm.setText("");
		btnConfirm.setVisibility(View.INVISIBLE);
		footerConfirm.setVisibility(View.GONE);
		footer_edit_music.setVisibility(View.VISIBLE);
	}
	
	public class RightNavView {
		@InjectView(R.id.btnEdit) ImageButton btnEdit;
		@InjectView(R.id.btnType) ImageButton btnType;
		@InjectView(R.id.btnSearch) ImageButton btnSearch;
		public View view;
		public RightNavView(){
			view = LayoutInflater.from(mActivity).inflate(R.layout.view_nav_music, null);
			ButterKnife.inject(this, view);
			// Search and type are hidden on this screen, so edit is the only visible button,
			// though the other two stay wired.
			btnSearch.setVisibility(View.GONE);
			btnType.setVisibility(View.GONE);
		}
		@OnClick(R.id.btnEdit) public void onClickEdit(){
			toggleEditMode();
		}
		@OnClick(R.id.btnType) public void onClickType(){
			gotoNext();
		}
		@OnClick(R.id.btnSearch) public void onClickSearch(){
			startSearch();
			updateNowPlayingView();
		}
	}
	
	//Edit Right Nav
	public class EditRightNavView {
		@InjectView(R.id.btnDone) ImageButton btnDone;
		public View view;
		public EditRightNavView(){
			view = LayoutInflater.from(mActivity).inflate(R.layout.view_header_favorite, null);
			ButterKnife.inject(this, view);
		}		
		@OnClick(R.id.btnDone) public void onClickDone(){
			removeFromFavorite();
			setEditMode(false);
		}
	}
	
	/****** EditRightMenu ******/
	//从Fragment.list中移除
	public void removeFromFavorite() {
		// Removal only touches listHelper, so the cursor's count and positions stay fixed while
		// this loop runs.
		for (int i=0; i < mTrackCursor.getCount(); i++) {
			MusicObject item = mTrackCursor.getMusicObject(i);
			if (item.isChecked()) {
				// Favorites are keyed by the file name alone, so a path like /music/a/song.mp3 is
				// removed as song.mp3.
				listHelper.remove(new File(item.path).getName());
			}
		}
		// Reloads the cursor and adapter so the removed tracks drop out of the list.
		setData();
    }
}
