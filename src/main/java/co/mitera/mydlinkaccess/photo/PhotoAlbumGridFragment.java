/*
 * Shows one album's photos in a grid whose column count and width follow the screen orientation. A
 * tap opens a photo full screen, or in edit mode checks it so that it can be made a favorite or
 * deleted. onShow takes the current NAS device and subscribes a listener that replaces albumPhotos
 * with the device's album list and rebuilds the adapter, and onHide unsubscribes it. Scrolling to
 * the last item asks the device for more images, then refreshes the favorite flags and redraws.
 * collectSelection runs on each title update and snapshots the checked positions and paths that
 * setFavorite and doDeleteAction later use.
 */
package co.mitera.mydlinkaccess.photo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.favorite.PhotoListHelper;
import co.mitera.mydlinkaccess.model.Photo;
import co.mitera.mydlinkaccess.widget.SubFragment;

import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import info.androidhive.imageslider.adapter.GridViewImageAdapter;
import info.androidhive.imageslider.helper.Utils;

import java.util.ArrayList;

/**
 * Grid view fragment to display album images
 **/
public class PhotoAlbumGridFragment extends SubFragment {
	@InjectView(R.id.grid_view)
	GridView gridView;

	@InjectView(R.id.header_photo_album)
	LinearLayout headerAlbum;

	@InjectView(R.id.header_album_return)
	ImageButton album_return;

	@InjectView(R.id.txtTitle)
	TextView albumTitle;

	/**
	 * Argument key under which newInstance stores the album title that onCreate reads back.
	 */
	private static final String KEY_ALBUM = "album";

	private Activity mActivity = null;
	public GridViewImageAdapter adapter;
	/**
	 * Pixel width of one grid cell, which setupGridView computes and each new adapter receives; it
	 * stays 0 until setupGridView first runs.
	 */
	private int columnWidth;
	/**
	 * Number of checked photos as of the last collectSelection call.
	 */
	private int sizeSelect = 0;
	/**
	 * Set in onShow; scroll paging, favorite lookups and the content listener all dereference it,
	 * so they depend on onShow having run first.
	 */
	private NasDevice mCurrentDevice;

	/**
	 * Parallel snapshots filled by collectSelection: the path and the albumPhotos index of each
	 * checked photo, in ascending index order.
	 */
	private ArrayList<String> selectionPathList = new ArrayList<String>();
	private ArrayList<Integer> selectionPosList = new ArrayList<Integer>();
	/**
	 * Empty until the content listener swaps in the list the device returns for this album.
	 */
	private ArrayList<Photo> albumPhotos = new ArrayList<Photo>();
	private String mAlbumTitle = null;
	private PhotoListHelper listHelper=null;

	/**
	 * Puts the album title in the fragment's arguments, where it survives recreation; onCreate
	 * requires this bundle.
	 */
	public static PhotoAlbumGridFragment newInstance(String album) {
		Bundle args = new Bundle();
		args.putString(KEY_ALBUM, album);
		PhotoAlbumGridFragment fragment = new PhotoAlbumGridFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAlbumTitle = getArguments().getString(KEY_ALBUM);
		mActivity = getActivity();
		listHelper=new PhotoListHelper(mActivity, MyApplication.getLDBHelper());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_photo_album_gridview, container, false);
		ButterKnife.inject(this, rootView);

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
			}

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
					final int totalItemCount) {
				if (adapter != null) {
					// True when the last visible cell is the last item; for example, a first
					// visible item of 20 plus 10 visible equals 30 total, so paging starts.
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						mCurrentDevice.loadMoreAlbumImages(mAlbumTitle, new BaseDevice.LoadingHandler() {
							@Override
							public void onLoadStart() {
							}

							@Override
							public void onLoadDone(boolean dataChanged) {
								if (dataChanged) {
									loadFavorite();
									// albumPhotos is the device's live list, so the adapter only
									// redraws and the grid keeps its place.
									new UiRunnable() {
										@Override
										public void runOnUiThread() {
											adapter.notifyDataSetChanged();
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
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// on selecting single image
				Photo item = albumPhotos.get(position);

				// In edit mode a tap toggles the photo's check mark and recounts the selection;
				// otherwise it opens the full-screen viewer at this position with the whole album
				// list.
				if (isEditMode()) {
					item.toggleChecked();
					updateEditNavBarTitle();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Intent i = new Intent(mActivity, FullImageViewActivity.class);
					i.putExtras(FullImageViewActivity.newBundle(albumPhotos, position, mAlbumTitle));

					mActivity.startActivity(i);
				}
			}
		});
		albumTitle.setText(mAlbumTitle);

		return rootView;
	}

	/**
	 * Builds a fresh adapter over the current albumPhotos, edit mode and columnWidth, and attaches
	 * it; the content listener calls this each time the device's list is reloaded.
	 */
	public void setData() {
		adapter = new GridViewImageAdapter(mActivity, this, isEditMode(), albumPhotos, columnWidth);
		gridView.setAdapter(adapter);
	}

	@Override
	public void onSetSearchKey(String key) {
	}

	@Override
	public void onSetEditMode(boolean isEditMode) {
	}

	@Override
	public void updateEditNavBarTitle() {
		collectSelection();
		// With nothing checked the title is cleared; otherwise, for example with three checked
		// photos, the selected_n_items string is formatted with 3.
		if (sizeSelect == 0) {
			setTitle("");
		} else {
			setTitle(getResources().getString(R.string.selected_n_items, sizeSelect));
		}
	}

	/**
	 * Checks every photo, redraws, then recounts through updateEditNavBarTitle so that the title
	 * and the selection snapshots match.
	 */
	public void onClickSelectAll() {
		for (Photo photo : albumPhotos) {
			photo.setChecked(true);
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateEditNavBarTitle();
	}

	/**
	 * Unchecks every photo, so the recount drops to zero and the title is cleared.
	 */
	public void onClickCancelAll() {
		for (Photo photo : albumPhotos) {
			photo.setChecked(false);
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateEditNavBarTitle();
	}

	/**
	 * Rebuilds both selection lists from scratch in one pass; checks at indices 1 and 4 give
	 * positions [1, 4], their two paths, and sizeSelect 2.
	 */
	public void collectSelection() {
		sizeSelect = 0;
		selectionPosList.clear();
		selectionPathList.clear();
		for (int i = 0; i < albumPhotos.size(); i++) {
			Photo item = albumPhotos.get(i);
			if (item.isChecked()) {
				selectionPosList.add(i);
				selectionPathList.add(item.path);

			}
		}
		sizeSelect = selectionPathList.size();

	}

	@OnClick(R.id.header_album_return)
	public void onClickEdit() {
		popFragment();
	}

	public void setFavorite(){
		// Uses positions from the last collectSelection call, not the current check state.
		for(int pos:selectionPosList){
			Photo item = albumPhotos.get(pos);
			listHelper.addFavorite(getActivity().getApplicationContext(),item);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void loadFavorite(){
		// The favorite lookups run on a new thread so that the list walk and the helper queries
		// stay off the caller's thread; flags are only set to true here, never cleared.
		new Thread() {
			public void run() {
				// albumPhotos is the device's live list, which pages and deletes change on the UI
				// thread, so the walk holds its lock.
				synchronized (albumPhotos) {
					for(Photo item:albumPhotos){
						if (listHelper.contains(mCurrentDevice, item))
							item.setFavorite(true);
					}
				}
			}
		}.start();
	}

	/**
	 * Paths and positions both come from the last collectSelection call. Positions are only valid
	 * while albumPhotos is unchanged since then.
	 */
	public void doDeleteAction() {
		// Order matters: the media store delete reads selectionPathList, then removeFromList drops
		// the same entries by selectionPosList before the grid is reattached.
		deleteFromMediaStore();
		removeFromList();
		refreshView();
	}

	/**
	 * Reattaches the existing adapter so the grid rebinds its cells against the shortened list,
	 * then passes the current edit mode to it.
	 */
	public void refreshView() {

		gridView.setAdapter(adapter);
		adapter.setEditMode(isEditMode());

	}

	public void removeFromList() {
		// Remove from the highest index down so earlier removals don't shift later ones
		for (int i = selectionPosList.size() - 1; i >= 0; i--) {
			// With positions [1, 4], index 4 goes first, so index 1 still names the same photo.
			int pos = selectionPosList.get(i);
			// Each removal takes the list's lock so that it cannot interleave with the
			// loadFavorite walk.
			synchronized (albumPhotos) {
				albumPhotos.remove(pos);
			}
		}
	}

	/**
	 * For each selected path, finds the matching external image row's _ID and deletes that row
	 * through its content URI; a path with no row shows a delete_failed toast instead, and each
	 * cursor is closed after use.
	 */
	public void deleteFromMediaStore() {

		String[] projection = { MediaStore.Images.Media._ID };

		// Match on the file path
		String selection = MediaStore.Images.Media.DATA + " = ?";

		// Query for the ID of the media matching the file path
		Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ContentResolver contentResolver = mActivity.getContentResolver();

		for (String path : selectionPathList) {
			String[] selectionArgs = new String[] { path };
			Cursor c = contentResolver.query(queryUri, projection, selection, selectionArgs, null);

			if (c.moveToFirst()) {
				// We found the ID; delete the item via the content provider
				long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
				Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
				contentResolver.delete(deleteUri, null, null);
			} else {
				// File not found in media store DB
				Toast.makeText(mActivity, getResources().getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
			}
			c.close();

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation changes the column count, so the grid layout is computed again.
		setupGridView();
	}

	/**
	 * Sizes the grid to the screen: 3dp padding and spacing, five columns in portrait and seven in
	 * landscape.
	 */
	private void setupGridView() {
		// Initilizing Grid View
		float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f,
				getResources().getDisplayMetrics());

		Utils utils = new Utils(mActivity);
		// two extra columns in landscape
		int columnCount = utils.isLandscape() ? 5 + 2 : 5;
		// Width left after columnCount + 1 paddings, split evenly; a 1080 px screen with 9 px
		// padding and 5 columns gives (1080 - 54) / 5 = 205 px.
		columnWidth = (int) ((utils.getScreenWidth() - ((columnCount + 1) * padding)) / columnCount);

		// The first visible position is saved before the column change and restored at the end, so
		// the user stays near the same place.
		int index = gridView.getFirstVisiblePosition();

		gridView.setNumColumns(columnCount);
		gridView.setColumnWidth(columnWidth);
		gridView.setStretchMode(GridView.NO_STRETCH);
		gridView.setPadding((int) padding, (int) padding, (int) padding, (int) padding);
		gridView.setHorizontalSpacing((int) padding);
		gridView.setVerticalSpacing((int) padding);
		gridView.setFastScrollEnabled(true);
		// The adapter may not exist yet when this runs from onShow; in that case it picks up
		// columnWidth when setData creates it.
		if(adapter!=null)
		adapter.setImageWidth(columnWidth);
		gridView.setSelection(index);
	}

	@Override
	public void onShow() {
		getMainActivity().getPhotoFragment(this);
		setupGridView();
		// The current device is read again on every show, and the listener registered here is the
		// one that onHide removes from the same device.
		mCurrentDevice = (NasDevice) NasManager.getInstance().getCurrentDevice();
		mCurrentDevice.addPhotoListener(mContentChangedListener);
	}

	@Override
	public void onHide() {
		mCurrentDevice.removePhotoListener(mContentChangedListener);
	}

	/**
	 * Runs when the device reports photo changes: it takes the device's list for this album as
	 * albumPhotos and rebuilds the adapter around it.
	 */
	private Runnable mContentChangedListener = new Runnable() {
		@Override
		public void run() {
			albumPhotos = mCurrentDevice.getAllAlbumImages(mAlbumTitle);
			setData();
		}
	};

	/**
	 * Touch listener that turns a finger lift or a cancel over a cell into an item click on the
	 * fragment's grid.
	 */
	public class Handler implements android.view.View.OnTouchListener {

		/**
		 * Constructing a Handler is enough to install it on the given grid.
		 */
		public Handler(Context context, GridView gridview) {
			gridview.setOnTouchListener(this);
			return;
		}

		@Override
		public final boolean onTouch(View view, MotionEvent motionevent) {
			switch (motionevent.getAction()) {
			default:
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Use X,Y to calculate the position in the GridView
				int position = gridView.pointToPosition((int) motionevent.getX(), (int) motionevent.getY());
				if (position != AdapterView.INVALID_POSITION) {
					int firstPosition = gridView.getFirstVisiblePosition();
					gridView.performItemClick(gridView.getChildAt(position - firstPosition), position,
							gridView.getItemIdAtPosition(position));
					break;

				}
			}
			// Returning false leaves the event unconsumed, so the grid's own touch handling still
			// runs.
			return false;
		}
	}
}
