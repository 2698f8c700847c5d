/*
 * Shows the current device's photos in a grid with two modes: browsing, where a tap opens a
 * full-screen viewer, and edit mode, where taps check photos for share, transfer, add-to-album,
 * favorite or delete. onShow picks the device, builds the nav bars, sizes the grid and loads data
 * through setData, which replaces photoList and the adapter. onScroll pages more photos in when
 * the last cell is visible. Check state lives on each Photo, and collectSelection turns it into
 * the parallel position and path lists that the favorite, album and delete actions read. photoList
 * is locked for each pass because checkFavorite also walks it on a background thread.
 */
package co.mitera.mydlinkaccess.photo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.favorite.PhotoListHelper;
import co.mitera.mydlinkaccess.model.Photo;
import co.mitera.mydlinkaccess.widget.SubFragment;

import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import info.androidhive.imageslider.adapter.GridViewImageAdapter;
import info.androidhive.imageslider.helper.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * This fragment shows a grid view of images
 * 
 */
public class PhotoGridFragment extends SubFragment {

	private Activity mActivity = null;
	private View rootView = null;
	public GridViewImageAdapter adapter;
	/**
	 * Number of checked photos found by the last collectSelection call; it gates the edit buttons
	 * and the selected-count title.
	 */
	private int sizeSelect = 0;
	private ArrayList<Photo> photoList;
	/**
	 * selectionPathList and selectionPosList are rebuilt together by collectSelection, so index k
	 * in one matches index k in the other.
	 */
	private ArrayList<String> selectionPathList = new ArrayList<String>();
	private ArrayList<Integer> selectionPosList = new ArrayList<Integer>();
	private String TAG = "PhotoGridFragment";

	private PhotoListHelper listHelper = null;

	/**
	 * Registered with the device in onShow and removed in onHide; it only redraws the current
	 * adapter and does not reload photoList.
	 */
	private Runnable mContentChangedListener = new Runnable() {
		@Override
		public void run() {
			if (!isDetached()) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Cleared on every onCreateView, so the first onShow after a new view always loads data.
	 */
	private boolean inited = false;

	/**
	 * Taken when the fragment is built and replaced in onShow; onHide removes the listener from
	 * whichever device the last onShow registered it on.
	 */
	private BaseDevice mCurrentDevice = NasManager.getInstance()
			.getCurrentDevice();

	public PhotoGridFragment() {
	}

	/**
	 * Needs gridView injected and columnWidth computed, which is why onShow calls setupGridView
	 * first; each call builds a new adapter over whatever list getAllImages returns.
	 */
	private void setData(String searchKey) {
		// initializing grid view
		photoList = mCurrentDevice.getAllImages(searchKey);
		adapter = new GridViewImageAdapter(mActivity, this, isEditMode(),
				photoList, columnWidth);
		gridView.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		listHelper = new PhotoListHelper(mActivity, MyApplication.getLDBHelper());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inited = false;
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_photo_gridview,
				container, false);
		// Injection fills gridView and the footer fields, so it must come before the listeners
		// below are set.
		ButterKnife.inject(this, rootView);

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (adapter == null)
					return;
				// True when the last visible cell is the list's last item, e.g. first 40 plus 20
				// visible equals a total of 60. It is also true for an empty grid, where all three
				// values are 0. onScroll can fire repeatedly at the end, and each time it asks the
				// device to load more.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					mCurrentDevice
							.loadMoreImages(new BaseDevice.LoadingHandler() {

								@Override
								public void onLoadStart() {
									showLoading();
								}

								@Override
								public void onLoadDone(boolean dataChanged) {
									hideLoading();
									// Favorite flags are refreshed only when new data arrived;
									// checkFavorite works off the UI thread and asks for its own
									// adapter refresh when done.
									if (dataChanged) {
										checkFavorite();
										if (adapter != null)
											adapter.notifyDataSetChanged();
									}
								}

								@Override
								public void onFailed() {
									hideLoading();
								}
							});

				}
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// on selecting grid view image
				// launch full screen activity
				synchronized (photoList) {
					// Read under the same lock that checkFavorite's background pass holds, so a
					// tap waits for that pass to finish.
					Photo item = photoList.get(position);
					// In edit mode a tap toggles the check mark and recounts the selection instead
					// of opening the viewer.
					if (isEditMode()) {
						item.toggleChecked();
						updateEditNavBarTitle();
						adapter.notifyDataSetChanged();
					} else {
						Intent i = new Intent(mActivity,
								FullImageViewActivity.class);

						// The viewer gets the whole list and the tapped position, so it can page
						// onward from that photo.
						i.putExtras(FullImageViewActivity.newBundle(photoList,
								position, null));
						mActivity.startActivity(i);
					}
				}
			}
		});

		return rootView;
	}

	@Override
	public void onSetSearchKey(String searchKey) {
		setData(searchKey);
	}

	@Override
	public void onSetEditMode(boolean isEditMode) {
		// The adapter must already exist, which means setData has run, before edit mode is
		// switched.
		adapter.setEditMode(isEditMode);
		if (isEditMode) {
			updateEditNavBarTitle();
			footer_edit_photos.setVisibility(View.VISIBLE);
			// Local devices hide add-to-album; other devices show it again because the same footer
			// is reused.
			if (mCurrentDevice.isLocal()) {
				// Hide addTo btn
				btnAddTo.setVisibility(View.GONE);
			} else {
				btnAddTo.setVisibility(View.VISIBLE);
			}
		} else {
			footer_edit_photos.setVisibility(View.GONE);
		}
	}

	@Override
	public void updateEditNavBarTitle() {
		// Recounting first keeps sizeSelect and the selection lists current. Every edit action
		// button is enabled only while at least one photo is checked, and the title is blank at
		// zero; e.g. three checked photos give the selected_n_items text with 3.
		collectSelection();

		btnShare.setEnabled(sizeSelect > 0);
		btnDelete.setEnabled(sizeSelect > 0);
		btnStar.setEnabled(sizeSelect > 0);
		btnTrans.setEnabled(sizeSelect > 0);
		btnAddTo.setEnabled(sizeSelect > 0);

		if (sizeSelect == 0) {
			setEditTitle("");
		} else {
			setEditTitle(getString(R.string.selected_n_items, sizeSelect));
		}
	}

	public void onClickSelectAll() {
		if (photoList != null) {
			synchronized (photoList) {
				for (Photo photo : photoList) {
					photo.setChecked(true);
				}
			}
		}
		// The redraw comes after all flags are set, and the title recount then makes sizeSelect
		// equal the list size.
		adapter.notifyDataSetChanged();
		updateEditNavBarTitle();
	}

	public void onClickCancelAll() {
		if (photoList != null) {
			synchronized (photoList) {
				for (Photo photo : photoList) {
					photo.setChecked(false);
				}
			}
		}
		adapter.notifyDataSetChanged();
		updateEditNavBarTitle();
	}

	public class RightNavView {

		/**
		 * Inflated with mActivity, so the class can only be built after onCreate; onShow creates a
		 * fresh instance each time it runs.
		 */
		public View view = LayoutInflater.from(mActivity).inflate(
				R.layout.view_nav_photo_grid, null);

		public RightNavView() {
			ButterKnife.inject(this, view);
		};

		@InjectView(R.id.btnEdit)
		ImageButton btnEdit;
		@InjectView(R.id.btnSearch)
		ImageButton btnSearch;
		@InjectView(R.id.btnType)
		ImageButton btnType;
		@OnClick(R.id.btnEdit)
		public void onClickEdit() {
			setEditMode(true);
		}

		@OnClick(R.id.btnSearch)
		public void onClickSearch() {
			startSearch();
		}

		@OnClick(R.id.btnType)
		public void onClickType() {
			gotoNext();
		}
	}

	public class EditRightNavView {

		public View view = LayoutInflater.from(mActivity).inflate(
				R.layout.view_header_photos, null);

		public EditRightNavView() {
			ButterKnife.inject(this, view);
			// Starts unchecked on every build, matching a fresh edit session.
			ckbSelectAll.setChecked(false);
		};

		@InjectView(R.id.ckbSelectAll)
		CheckBox ckbSelectAll;
		@OnClick(R.id.ckbSelectAll)
		public void onClickCheckSelectAll() {
			// A CheckBox click toggles its state before the listener runs, so isChecked is the new
			// state: checked selects all, unchecked clears all.
			if (ckbSelectAll.isChecked()){
				onClickSelectAll();
			}
			else{
				onClickCancelAll();
			}
			
		}
	}

	private int columnWidth;

	@InjectView(R.id.grid_view)
	GridView gridView;
	@InjectView(R.id.footer_edit_photos)
	LinearLayout footer_edit_photos;
	@InjectView(R.id.btnShare)
	ImageButton btnShare;

	@OnClick(R.id.btnShare)
	public void onClickShare() {

		// Local photos are shared straight from their file paths; remote photos are downloaded
		// first and shared from the returned files inside onFinished.
		if (mCurrentDevice.isLocal()) {
			ArrayList<Uri> uriList = new ArrayList<Uri>();
			synchronized (photoList) {
				for (Photo item : photoList) {
					if (item.isChecked()) {
						Uri uri = Uri.fromFile(new File(item.path));
						uriList.add(uri);
					}
				}
			}
			int listSize = uriList.size();
			Utils.shareFiles(mActivity,
					getResources().getString(R.string.share), "image/*", uriList);
		} else {
			ArrayList<Object> downloadPhotos = new ArrayList<Object>();
			synchronized (photoList) {
				for (Photo item : photoList) {
					if (item.isChecked()) {
						downloadPhotos.add(item);
					}
				}
			}
			// Nothing is downloaded or shared when no remote photo is checked.
			if (downloadPhotos.size() > 0) {
				com.obnonor.mydlinkaccess.nas.Utils.foregroundDownload(getActivity(), downloadPhotos, new com.obnonor.mydlinkaccess.nas.Utils.ForegroundCallback(){

					@Override
					public void onFinished(ArrayList<File> files) {
						ArrayList<Uri> uris = new ArrayList<Uri>();
				        for (File f : files){
				        	uris.add(Uri.fromFile(f));
				        }
				        
						Utils.shareFiles(mActivity, getResources().getString(R.string.share), "image/*",
								uris);
					}
				});
				
				
			}
		}
		// Runs right away, before any download finishes. The download uses the Photo list gathered
		// above, not the check marks that this call clears.
		confirmCancel();
	}

	@InjectView(R.id.btnTrans)
	ImageButton btnTrans;

	@OnClick(R.id.btnTrans)
	public void onClickTrans() {
		// Makes one upload per checked local photo, or one download per checked remote photo with
		// its path and size. The list is scanned directly, so this does not depend on
		// collectSelection.
		if (mCurrentDevice.isLocal()) {

			synchronized (photoList) {
				for (Photo item : photoList) {
					if (item.isChecked()) {
						com.obnonor.mydlinkaccess.nas.Utils.upload(
								getActivity(), item.path);
					}
				}
			}
		} else {
			// Remote
			synchronized (photoList) {
				for (Photo item : photoList) {
					if (item.isChecked()) {
						com.obnonor.mydlinkaccess.nas.Utils.download(item.path, item.size, com.obnonor.mydlinkaccess.nas.Utils.Type.PHOTO);
					}
				}
			}
		}
		confirmCancel();
	}

	@InjectView(R.id.btnAddTo)
	ImageButton btnAddTo;

	@OnClick(R.id.btnAddTo)
	public void onClickAddTo() {
		// Recounted here so the album fragment gets the paths checked at the moment of the tap.
		collectSelection();
		PhotoAlbumSelectionFragment temp = new PhotoAlbumSelectionFragment(selectionPathList);
		pushFragment(temp);
		// Detaching the adapter leaves the grid empty until the next setData builds a new one.
		gridView.setAdapter(null);
		confirmCancel();
	}

	@InjectView(R.id.btnStar)
	ImageButton btnStar;

	@InjectView(R.id.btnDelete)
	ImageButton btnDelete;

	@OnClick(R.id.btnDelete)
	public void onClickDelete() {
		// Only opens the confirm footer; files are deleted when btnConfirm calls doDeleteAction.
		txtConfirm.setText(getString(R.string.delete_file));
		btnConfirm.setVisibility(View.VISIBLE);
		footerConfirm.setVisibility(View.VISIBLE);

	}

	@InjectView(R.id.footerConfirm)
	RelativeLayout footerConfirm;

	/**
	 * Scans photoList in order, e.g. five photos with indexes 1 and 4 checked give positions [1,
	 * 4], their two paths and sizeSelect 2; a null list gives zero and empty lists.
	 */
	private void collectSelection() {
		sizeSelect = 0;
		selectionPosList.clear();
		selectionPathList.clear();
		if (photoList != null) {
			synchronized (photoList) {
				for (int i = 0; i < photoList.size(); i++) {
					Photo item = photoList.get(i);
					if (item.isChecked()) {
						selectionPosList.add(i);
						selectionPathList.add(item.path);
					}
				}
			}
		}
		sizeSelect = selectionPathList.size();
	}

	@InjectView(R.id.btnConfirm)
	ImageButton btnConfirm;

	@OnClick(R.id.btnConfirm)
	public void onClickConfirm() {
		doDeleteAction();
	}

	@InjectView(R.id.txtConfirm)
	TextView txtConfirm;

	@InjectView(R.id.btnCancel)
	ImageButton btnCancel;

	@OnClick(R.id.btnCancel)
	public void onClickCancel() {
		confirmCancel();
	}

	/**
	 * Clears the confirm footer, then unchecks every photo through onClickCancelAll, which also
	 * recounts the selection, and finally leaves edit mode.
	 */
	public void confirmCancel() {
		// Cancel and confirm
		txtConfirm.setText("");
		btnConfirm.setVisibility(View.INVISIBLE);
		footerConfirm.setVisibility(View.GONE);

		// Cancel choose all
		footer_edit_photos.setVisibility(View.VISIBLE);

		onClickCancelAll();
		setEditMode(false);
	}

	@OnClick(R.id.btnStar)
	public void onClickStar() {
		setFavorite();
	}

	public void setFavorite() {
		if (photoList != null) {
			synchronized (photoList) {
				// Uses the positions from the last collectSelection call. updateEditNavBarTitle
				// refreshes them on each toggle.
				for (int pos : selectionPosList) {
					Photo item = photoList.get(pos);
					// Each favorite is added with the application context; confirmCancel then
					// clears the checks and leaves edit mode.
					listHelper.addFavorite(getActivity()
							.getApplicationContext(), item);
				}
			}
		}
		confirmCancel();
	}

	private void checkFavorite() {
		// Refresh the favorite state of every photo in the background
		new Thread() {
			// The lock is held for the whole pass, so UI taps and selection changes wait until
			// every photo's favorite flag is set.
			public void run() {
				if (photoList != null) {
					synchronized (photoList) {
						for (Photo item : photoList) {
							item.setFavorite(listHelper.contains(
									mCurrentDevice, item));
						}
					}
				}

				// The adapter refresh is handed to UiRunnable after the pass, outside the lock.
				new UiRunnable() {
					@Override
					public void runOnUiThread() {
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}.run();
			}
		}.start();

	}

	// Delete items
	public void doDeleteAction() {
		// The adapter is detached so the grid shows nothing while the device deletes the paths
		// from the last recount. The completion callback hides the loading view and reloads with
		// setData(null).
		showLoading();
		gridView.setAdapter(null);
		mCurrentDevice.deletePhoto(mActivity, selectionPathList,
				new UiRunnable() {

					@Override
					public void runOnUiThread() {
						hideLoading();
						setData(null);
					}
				});
		confirmCancel();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setupGridView();
	}

	private void setupGridView() {
		// Padding is 3 dp converted to pixels, e.g. 9 px at density 3.
		float padding = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 3, getResources()
						.getDisplayMetrics());

		Utils utils = new Utils(mActivity);
		// Five columns in portrait, seven in landscape. The width subtracts one padding per gap
		// including both edges, e.g. 1080 px wide with 9 px padding and 5 columns gives (1080 -
		// 54) / 5 = 205 px.
		int columnNumber = 5;
		if (utils.isLandscape())
			columnNumber += 2;
		columnWidth = (int) ((utils.getScreenWidth() - ((columnNumber + 1) * padding)) / columnNumber);
		// The first visible position is saved before the grid is reset and restored at the end, so
		// a rotation keeps roughly the same place.
		int selectedPosition = gridView.getFirstVisiblePosition();

		gridView.setNumColumns(columnNumber);
		gridView.setColumnWidth(columnWidth);
		gridView.setStretchMode(GridView.NO_STRETCH);
		gridView.setPadding((int) padding, (int) padding, (int) padding,
				(int) padding);
		gridView.setHorizontalSpacing((int) padding);
		gridView.setVerticalSpacing((int) padding);
		gridView.setFastScrollEnabled(true);
		// The adapter may not exist yet on the first show; setData then passes columnWidth when it
		// builds one.
		if (adapter != null)
			adapter.setImageWidth(columnWidth);

		gridView.setSelection(selectedPosition);
	}
	
	

	@Override
	public void onShow() {
		getMainActivity().getPhotoFragment(this);
		setupNavBar(new RightNavView().view);
		setupEditNavBar(new EditRightNavView().view, R.drawable.nav_cancel,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						confirmCancel();
					}
				});
		// The device is swapped and its listener registered before the grid is set up.
		// setupGridView must also run before setData, because the adapter is built with
		// columnWidth.
		BaseDevice previousDevice = mCurrentDevice;
		mCurrentDevice = NasManager.getInstance().getCurrentDevice();
		mCurrentDevice.addPhotoListener(mContentChangedListener);
		if (mCurrentDevice.isLocal()) {
			// The transfer icon matches what onClickTrans does: upload for a local device,
			// download otherwise.
			btnTrans.setImageResource(R.drawable.func_up);
		} else {
			btnTrans.setImageResource(R.drawable.func_down);
		}
		setupGridView();

		// Data loads on the first show after the view is created, or when the device has changed.
		// Other shows keep the current list and search results.
		if (!inited || previousDevice != mCurrentDevice) {
			inited = true;
			setData(null);
		}
	}

	@Override
	public void onHide() {
		mCurrentDevice.removePhotoListener(mContentChangedListener);
	}

}
