/*
 * Lists the current device's music tracks. A tap plays from that row, scrolling to the end loads
 * more, and an edit mode lets the user select tracks to transfer, star, add to a playlist or
 * delete. onShow registers the now-playing and scan receivers and a content listener on the
 * device, then loads data once per created view; onHide removes those registrations. setData
 * replaces the cursor and adapter, and checkFavorite refreshes star flags off the UI thread before
 * notifying the adapter. Selection lives in the checked flags of the cursor's cached MusicObjects,
 * and collectSelection copies their object ids for add-to and delete. confirmCancel is the shared
 * way out of edit mode.
 */
package co.mitera.mydlinkaccess.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.Utils;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import java.io.File;
import java.util.ArrayList;

public class MusicTrackFragment extends MusicSubFragment {
	@InjectView(R.id.listview)
	ListView mTrackList;
	@InjectView(R.id.footer_edit_music)
	LinearLayout footer_edit_music;
	@InjectView(R.id.btnTrans)
	ImageButton btnTrans;
	@InjectView(R.id.btnStar)
	ImageButton btnStar;
	@InjectView(R.id.btnAddTo)
	ImageButton btnAddTo;
	@InjectView(R.id.btnDelete)
	ImageButton btnDelete;
	@InjectView(R.id.footerConfirm)
	RelativeLayout footerConfirm;
	@InjectView(R.id.btnConfirm)
	ImageButton btnConfirm;
	@InjectView(R.id.txtConfirm)
	TextView txtConfirm;
	@InjectView(R.id.btnCancel)
	ImageButton btnCancel;
	private TrackListAdapter mAdapter;
	private Activity mActivity = null;
	/**
	 * Count of checked rows as of the last collectSelection; it gates the four footer buttons.
	 */
	private int sizeSelect = 0;
	/**
	 * Object ids of checked rows, rebuilt from scratch by each collectSelection.
	 */
	private ArrayList<Long> selectionObjIdList = new ArrayList<Long>();
	/**
	 * When true, the nav bar hides search and type, and edit mode shows no footer.
	 */
	private boolean isFavoriteMode = false;
	private MusicTrackCursor mTrackCursor;
	private BaseDevice mCurrentDevice;
	private String TAG = "MusicTrackFragment";
	private MusicListHelper listHelper = null;
	/**
	 * Inflated root, kept for the now-playing lookups.
	 */
	private View mRootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reset with each new view, so the next onShow loads data into the new list.
		inited = false;
		mRootView = inflater.inflate(R.layout.fragment_music_track, container, false);
		ButterKnife.inject(this, mRootView);
		
		mTrackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(isEditMode()){
					mAdapter.toggleSelect(position);
					updateEditNavBarTitle();
				}else{
					// Plays the whole cursor starting at the tapped row.
					MusicUtils.playAll(mActivity, mTrackCursor, position);
				}
			}
		});
		mTrackList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// A non-null adapter also means mCurrentDevice is set, because setData reads the
				// device before it creates the adapter.
				if(mAdapter != null){
					// Reached the end of the list: fetch the next page of tracks
					if(firstVisibleItem + visibleItemCount == totalItemCount){
						// Example: first visible 10 plus 8 visible equals 18 total, so a load is
						// requested; this can repeat for each scroll callback while the last row
						// stays in view.
						mCurrentDevice.loadMoreTrackCursor(new BaseDevice.LoadingHandler() {
							
							@Override
							public void onLoadStart() {
								showLoading();
							}
							@Override
							public void onLoadDone(final boolean dataChanged) {
								// The load callback's work goes through UiRunnable's runOnUiThread
								// before it touches the views.
								new UiRunnable(){
									@Override
									public void runOnUiThread() {
										hideLoading();
										if(dataChanged){
											// Newly loaded rows need their star flags before the
											// list is redrawn.
											checkFavorite();
											if(mAdapter != null)
												mAdapter.notifyDataSetChanged();
										}
									}
									
								}.run();
							}
							
							@Override
							public void onFailed() {
							}
						});
					}
				}
				
			}
		});
		return mRootView;
	}
	
	private void setData(String searchKey){
		// The new cursor has an empty object cache, so any earlier checked flags are dropped.
		mTrackCursor = mCurrentDevice.getTrackCursor(mActivity, searchKey);
		checkFavorite();
		
		// Built with the current edit mode, so a reload during editing keeps the checkboxes shown.
		mAdapter = new TrackListAdapter(mActivity.getApplication(), false, isEditMode(), mTrackCursor);
		mTrackList.setAdapter(mAdapter);
	}
	
	@Override
	public void onShow() {
		getMainActivity().getMusicFragment(this);
		mActivity = getActivity();

		IntentFilter f = new IntentFilter();
		f.addAction("co.mitera.mydlinkaccess.music.metachanged");
		f.addAction("co.mitera.mydlinkaccess.music.queuechanged");

		// The receiver refreshes the now-playing view when the track or the queue changes.
		mActivity.registerReceiver(mTrackListListener, new IntentFilter(f));
		listHelper = MusicListHelper.getInstance();

		setupNavBar(new RightNavView().view);
		setupEditNavBar(new EditRightNavView().view, R.drawable.nav_cancel, new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				confirmCancel();
			}
		});
		
		mCurrentDevice = NasManager.getInstance().getCurrentDevice();
		// Local devices upload and remote devices download, matching the branches in onClickTrans.
		if(mCurrentDevice.isLocal()){
			btnTrans.setImageResource(R.drawable.func_up);
		}else{
			btnTrans.setImageResource(R.drawable.func_down);
		}

		// The session returned here is passed back on the next onShow, so the id carries across
		// hide and show.
		mSession = mCurrentDevice.addMusicListener(mContentChangedListener, mSession);

		registerScanListener(mScanListener);
		
		// Loads only on the first show after onCreateView; later shows keep the existing cursor.
		if(!inited){
			inited = true;
			setData(null);
		}
	}
	
	@Override
	public void onHide() {
		mCurrentDevice.removeMusicListener(mContentChangedListener);

		// Both receivers may already be gone, and the safe variant swallows the error that
		// unregistering would raise.
		unregisterReceiverSafe(mTrackListListener);
		unregisterReceiverSafe(mScanListener);
	}
	
	private int mSession = -1;
	private boolean inited = false; 
	/**
	 * Each checked track not yet starred by file name is added to the favorites list; a failed add
	 * shows a toast, but the row is still flagged as a favorite. The method then leaves edit mode.
	 */
	public void setFavorite() {
		for (int i = 0; i < mTrackCursor.getCount(); i++) {
			MusicObject item = mTrackCursor.getMusicObject(i);
			if (item.isChecked()) {
				if (!listHelper.contains(mCurrentDevice, new File(item.path).getName())) {
					if(!listHelper.add(mCurrentDevice, item)){
		    			Toast.makeText(getActivity(), R.string.already_starred, Toast.LENGTH_SHORT).show();
					}
					item.setFavorite(true);
				}
			}
		}
		confirmCancel();
	}
	
	private BroadcastReceiver mTrackListListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MusicUtils.updateNowPlaying(mActivity, mRootView);
		}
	};

	/**
	 * Recomputes every row's star flag on a worker thread and then notifies the adapter. The
	 * cursor is first captured in a local, so a setData during the loop cannot swap it out.
	 * Looping also builds and caches any MusicObject not yet created, and any exception quietly
	 * ends the pass.
	 */
	private void checkFavorite(){
		
		if (mTrackCursor != null) {
			final MusicTrackCursor cursor = mTrackCursor;
			new Thread(){
				public void run() {
					try{
						synchronized (cursor) {
							for (int i = 0; i < cursor.getCount(); i++) {
								MusicObject item = cursor.getMusicObject(i);
								item.setFavorite(listHelper.contains(mCurrentDevice, new File(item.path).getName()));
							}
						}
						new UiRunnable(){
							@Override
							public void runOnUiThread() {
								if(mAdapter != null)
									mAdapter.notifyDataSetChanged();
							}
						}.run();
					}catch(Exception ex){
					}
				}
			}.start();
		}
	}
	
	private BroadcastReceiver mScanListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			new UiRunnable(){
				@Override
				public void runOnUiThread() {
					// Reloads with the active search key when scanning starts or ends, or media is
					// unmounted.
					setData(currentKey);
				}
			}.run();
		}
	};
	private void unregisterReceiverSafe(BroadcastReceiver receiver) {
		try {
			mActivity.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
		}
	}
	
	/**
	 * Last search key, reused when scan events force a reload.
	 */
	private String currentKey = null;
	@Override
	public void onSetSearchKey(String key) {
		currentKey = key;
		setData(key);
	}

	@Override
	public void onSetEditMode(boolean isEditMode) {
		// Now-playing is hidden while editing; add-to appears only for remote devices, and the
		// footer stays hidden in favorite mode.
		mAdapter.setEditMode(isEditMode);
		updateNowPlayingView();
		if(isEditMode){
			updateEditNavBarTitle();
			
			if(isFavoriteMode){
				footer_edit_music.setVisibility(View.GONE);
			}else{
				footer_edit_music.setVisibility(View.VISIBLE);
				// Add-to is shown only for remote devices.
				if (!mCurrentDevice.isLocal()) {
					btnAddTo.setVisibility(View.VISIBLE);
				} else {
					btnAddTo.setVisibility(View.GONE);
				}
			}
		}else{
			footer_edit_music.setVisibility(View.GONE);
			// Leaving edit mode drops the collected ids; the checked flags are cleared by
			// onClickCancelAll in confirmCancel.
			selectionObjIdList.clear();
		}
	}
	/**
	 * Visibility of the now-playing bar saved on entering edit mode; it starts as GONE.
	 */
	private int nowPlayingState = View.GONE;
	private void updateNowPlayingView(){
		View nowPlayingView = mRootView.findViewById(R.id.nowplaying);
		// Example: the bar is VISIBLE when editing starts, so VISIBLE is saved and the bar is
		// hidden; leaving edit mode restores VISIBLE.
		if(isEditMode()){
			nowPlayingState = nowPlayingView.getVisibility();
			nowPlayingView.setVisibility(View.GONE);
		}else{
			nowPlayingView.setVisibility(nowPlayingState);
		}
	}
	
	@Override
	public void updateEditNavBarTitle() {
		// Recounts from the checked flags, so the title and the buttons follow every toggle.
		collectSelection();
		btnTrans.setEnabled(sizeSelect > 0);
		btnStar.setEnabled(sizeSelect > 0);
		btnAddTo.setEnabled(sizeSelect > 0);
		btnDelete.setEnabled(sizeSelect > 0);
		if(sizeSelect==0){
			setEditTitle("");
		}else{
			// Shows the count of selected items, for example 3; with none selected the title is
			// empty.
			setEditTitle(getString(R.string.selected_n_items ,sizeSelect));
		}
	}
	
	public void onClickSelectAll() {
		mAdapter.selectAll();
		updateEditNavBarTitle();
	}
	
	public void onClickCancelAll() {
		mAdapter.deSelectAll();
		updateEditNavBarTitle();
	}

	@OnClick(R.id.btnTrans)
	public void onClickTrans(){
		// Reads the checked flags directly rather than selectionObjIdList, and sends each checked
		// file to the one matching transfer call.
		if (mCurrentDevice.isLocal()) {
			for (int i = 0; i < mTrackCursor.getCount(); i++) {
				MusicObject item = mTrackCursor.getMusicObject(i);
				if (item.isChecked())
					Utils.upload(getActivity(), item.path);
			}
		}else{
			for (int i = 0; i < mTrackCursor.getCount(); i++) {
				MusicObject item = mTrackCursor.getMusicObject(i);
				if (item.isChecked()) {
					Utils.download(item.path, item.size, Utils.Type.MUSIC);
				}
			}
		}
		confirmCancel();
	}
	
	@OnClick(R.id.btnStar)
	public void onClickStar(){
		collectSelection();
		setFavorite();
	}
	
	@OnClick(R.id.btnAddTo)
	public void onClickAddTo(){
		// Copied first because confirmCancel deselects everything, and the collectSelection it
		// triggers then empties selectionObjIdList.
		ArrayList<Long> list = new ArrayList<Long>();
		list.addAll(selectionObjIdList);
		confirmCancel();
		MusicPlaylistSelectionFragment fragment = new MusicPlaylistSelectionFragment(list);
		pushFragment(fragment);
	}
	
	@OnClick(R.id.btnDelete)
	public void onClickDelete(){
		// Delete first asks for confirmation by swapping the edit footer for the confirm footer;
		// with nothing selected it shows a toast instead.
		collectSelection();
		if (sizeSelect > 0) {
			txtConfirm.setText(getString(R.string.delete_file));
			btnConfirm.setVisibility(View.VISIBLE);
			footerConfirm.setVisibility(View.VISIBLE);
			footer_edit_music.setVisibility(View.GONE);
		} else {
			Toast.makeText(mActivity, getResources().getString(R.string.select_item_to_delete), Toast.LENGTH_SHORT).show();
		}
	}
	
	@OnClick(R.id.btnConfirm)
	public void onClickConfirm(){
		doDeleteAction();
	}

	private void doDeleteAction() {
		// The loading view stays up until the device's callback reloads the list with no search
		// key.
		showLoading();
		mCurrentDevice.deleteMusic(mActivity, selectionObjIdList, listHelper, new UiRunnable() {
			@Override
			public void runOnUiThread() {
				hideLoading();
				setData(null);
			}
		});
		// Runs right after deleteMusic is called, so the edit UI resets without waiting for the
		// delete to finish.
		confirmCancel();
	}
	
	@OnClick(R.id.btnCancel)
	public void onClickCancel(){
		confirmCancel();
	}

	/**
	 * Restores both footers, unchecks every row, and then leaves edit mode.
	 */
	public void confirmCancel() {
		txtConfirm.setText("");
		btnConfirm.setVisibility(View.INVISIBLE);
		footerConfirm.setVisibility(View.GONE);
		footer_edit_music.setVisibility(View.VISIBLE);
		onClickCancelAll();
		setEditMode(false);
	}
	
	/**
	 * Walks every row of the cursor, so each row's MusicObject gets built and cached.
	 */
	public void collectSelection() {
		sizeSelect = 0;
		selectionObjIdList.clear();
		for (int i = 0; i < mTrackCursor.getCount(); i++) {
			MusicObject item = mTrackCursor.getMusicObject(i);
			if (item.isChecked()) {
				selectionObjIdList.add(item.object_id);
			}
		}
		sizeSelect = selectionObjIdList.size();
	}
	
	/**
	 * Holds the normal nav bar buttons. It is inflated with mActivity, so it must be created after
	 * onShow sets that field.
	 */
	public class RightNavView {
		@InjectView(R.id.btnEdit)
		ImageButton btnEdit;
		@InjectView(R.id.btnSearch)
		ImageButton btnSearch;
		@InjectView(R.id.btnType)
		ImageButton btnType;
		public View view;

		public RightNavView() {
			view = LayoutInflater.from(mActivity).inflate(R.layout.view_nav_music, null);
			ButterKnife.inject(this, view);

			if(isFavoriteMode){
				btnSearch.setVisibility(View.GONE);
				btnType.setVisibility(View.GONE);
			}else{
				btnSearch.setVisibility(View.VISIBLE);
				btnType.setVisibility(View.VISIBLE);
			}
		}
		
		@OnClick(R.id.btnEdit)
		public void onClickEdit(){
			toggleEditMode();
		}
		
		@OnClick(R.id.btnSearch)
		public void onClickSearch(){
			startSearch();
			updateNowPlayingView();
		}
		
		@OnClick(R.id.btnType)
		public void onClickType(){
			gotoNext();
		}
	}

	/**
	 * Select-all checkbox for the edit nav bar; each new instance starts unchecked, and checking
	 * or unchecking it selects or clears every row.
	 */
	public class EditRightNavView {
		@InjectView(R.id.ckbSelectAll)
		CheckBox ckbSelectAll;
		public View view;
		public EditRightNavView() {
			view = LayoutInflater.from(mActivity).inflate(R.layout.view_header_photos, null);
			ButterKnife.inject(this, view);
			ckbSelectAll.setChecked(false);
			ckbSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						onClickSelectAll();
					}else{
						onClickCancelAll();
					}
				}});
		}
	}


	private Runnable mContentChangedListener = new Runnable() {
		public void run() {
			// The device calls this when its music content changes; the list reloads without a
			// search key unless the fragment is detached.
			if (!isDetached()) {
				setData(null);
			}
		}
	};
}
