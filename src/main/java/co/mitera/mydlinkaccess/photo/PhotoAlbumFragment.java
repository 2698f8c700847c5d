/*
 * Shows the photo albums of the current NAS device in a list, and lets the user open, create and
 * delete albums. setData asks the device for albums matching a key, then swaps in a new list and
 * adapter when the result arrives. Create and delete both clear the list, show loading and reload
 * through setData with the stored search key once the device call finishes. onShow picks up the
 * current device from NasManager, registers a listener that redraws the list, and loads only when
 * needed; onHide removes that listener. In edit mode, taps select rows, and deleting takes two
 * steps: the delete button opens a confirmation footer and the confirm button deletes.
 */
package co.mitera.mydlinkaccess.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.adapter.ListViewPhotoAlbumAdapter;
import co.mitera.mydlinkaccess.widget.SubFragment;

import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.Utils;
import com.obnonor.mydlinkaccess.nas.cgi.PhotoAlbumList;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import java.util.ArrayList;

public class PhotoAlbumFragment extends SubFragment {
	
	private static final String TAG = PhotoAlbumFragment.class.getSimpleName();
	
	@InjectView(R.id.list)
	ListView listView;

	/**
	 * Stays null until the first load result arrives; each load builds a new adapter.
	 */
	ListViewPhotoAlbumAdapter adapter;
	/**
	 * Each load replaces this list. The selection indexes from the adapter point into it, so it
	 * must be the same list the adapter was built from.
	 */
	ArrayList<PhotoAlbumList.CGIPhotoAlbumList> photoAlbumList = new ArrayList<PhotoAlbumList.CGIPhotoAlbumList>();
	private Activity mActivity=null;
	/**
	 * Holds the last search key so that reloads after a create or delete keep the filter. onShow,
	 * however, loads with null.
	 */
	private String currentKey=null;
	
	@InjectView(R.id.btnDelete)
	ImageButton btnDelete;
	
	@InjectView(R.id.headerView)
	View headerView;
	
	@InjectView(R.id.footer_edit_photo_album)
	LinearLayout footer_edit_photo_album;
	
	/**
	 * Registered with the device in onShow. It only redraws the existing adapter and does not
	 * fetch data again.
	 */
	private Runnable mContentChangedListener = new Runnable() {
		public void run() {
			if (adapter != null) {
		        adapter.notifyDataSetChanged();
			}
		}
	};
	
    /**
     * Set back to false in onCreateView, so a newly built view gets loaded on its next onShow.
     */
    private boolean inited=false;
	
	/**
	 * Taken when the fragment is constructed; onShow replaces it with the device that is current
	 * at that moment.
	 */
	private NasDevice mCurrentDevice = (NasDevice) NasManager.getInstance().getCurrentDevice();
	
	@OnClick(R.id.headerView)
	public void onNewAlubmClick() {
		final TextView tv=new TextView(getActivity());
		AlertDialog.Builder editDialog = new AlertDialog.Builder(getActivity());
		editDialog.setTitle(R.string.enter_album_name);
		final EditText editText = new EditText(getActivity());
		editText.setText(tv.getText());
		editDialog.setView(editText);
		// The positive button's listener is set in onShow so the dialog stays open on an invalid name
		editDialog.setPositiveButton(R.string.confirm, null);
		editDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		final AlertDialog dialog = editDialog.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						final String name = editText.getText().toString();
						// If the name fails validation, nothing happens and the dialog stays open
						// for another try.
						if (Utils.validatePhotoAlbumName(name)) {
							dialog.dismiss();
							listView.setAdapter(null);
							showLoading();
							mCurrentDevice.createPhotoAlbum(getActivity(), name, new UiRunnable() {
								public void runOnUiThread() {
									hideLoading();
									// Reloads the list, then opens the add-photo screen for the
									// new album, reading its name from the edit field again.
									setData(currentKey);
						
									PhotoAlbumAddPhotoFragment fragment = PhotoAlbumAddPhotoFragment.newInstance(editText.getText().toString());
									pushFragment(fragment);
								}
							});
						}
					}
				});
			}
		});

		dialog.show();
	}
	
	@OnClick(R.id.btnDelete)
	public void onAlbumsDelete(){
		
		int size = adapter.getSelectItems().size();
		// With no rows selected, the tap is ignored. With, for example, 3 selected, the
		// confirmation text is built from the count 3.
		if(size > 0) {
			footer_edit_photo_album.setVisibility(View.GONE);
			txtConfirm.setText(getString(R.string.selected_n_items, size));
			btnConfirm.setVisibility(View.VISIBLE);
			footerConfirm.setVisibility(View.VISIBLE);
		}
	}

	@InjectView(R.id.footerConfirm)
	RelativeLayout footerConfirm;

	@InjectView(R.id.btnConfirm)
	ImageButton btnConfirm;
	
	@InjectView(R.id.txtConfirm)
	TextView txtConfirm;
	
    @OnClick(R.id.btnConfirm)
    public void DeleteConfirm() {

    	showLoading();
    	// The selected positions are turned into album file names before the list is cleared,
    	// because the device call works with names, not positions.
    	ArrayList<Integer> selectedAlbumIndex = adapter.getSelectItems();
    	ArrayList<String> albumNames = new ArrayList<String>();
    	for (int i = 0; i < selectedAlbumIndex.size(); i++) {
        	PhotoAlbumList.CGIPhotoAlbumList album = photoAlbumList.get(selectedAlbumIndex.get(i));
        	albumNames.add(album.file_name);
    	}
		listView.setAdapter(null);

		// Resets the footers and leaves edit mode before the delete finishes, so the user cannot
		// change the selection while it runs.
		confirmCancel();

    	mCurrentDevice.deletePhotoAlbum(getActivity(), albumNames, new UiRunnable() {
            public void runOnUiThread() {
            	hideLoading();
            	setData(currentKey);
            }
        });
    }

	@InjectView(R.id.btnCancel)
	ImageButton btnCancel;
	
    @OnClick(R.id.btnCancel)
    public void onClickDeleteCancel() {
    	footerConfirm.setVisibility(View.GONE);
    	footer_edit_photo_album.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the navigation bar's button view. Each button forwards to a SubFragment action:
     * toggling edit mode, starting a search, or moving on.
     */
    public class RightNavView {

		@InjectView(R.id.btnType)
		ImageButton btnType;

		@InjectView(R.id.btnSearch)
		ImageButton btnSearch;

		@InjectView(R.id.btnRename)
		ImageButton btnEdit;

        public View view;

        public RightNavView() {
            // Inflates with mActivity, which is only set in onCreate, so this must be constructed
            // after onCreate (onShow does this).
            view = LayoutInflater.from(mActivity).inflate(R.layout.view_nav_photo_album, null);
            ButterKnife.inject(this, view);
        }

        @OnClick(R.id.btnRename)
        public void onClickEdit() {
        	toggleEditMode();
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
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity=getActivity();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_photo_album,
				container, false);
		ButterKnife.inject(this, rootView);
		inited = false;
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In edit mode, a tap changes the selected row, and the edit footer stays visible
				// only while at least one row is selected.
				if (isEditMode()) {
					footer_edit_photo_album.setVisibility(View.GONE);
					if(adapter != null){
						adapter.setSelectedPosition(position);
						adapter.notifyDataSetChanged();
						if (adapter.getSelectItems().size() > 0) {
							footer_edit_photo_album.setVisibility(View.VISIBLE);
						}
					}
				} else if (!isEditMode()) {
			        // Outside edit mode, a tap opens the grid for the album, identified by its
			        // file_name.
			        String albumName = ((PhotoAlbumList.CGIPhotoAlbumList) adapter.getItem(position)).file_name;

					PhotoAlbumGridFragment fragment = PhotoAlbumGridFragment.newInstance(albumName);
					pushFragment(fragment);
				}
			}
		});
		
		return rootView;
	}

	public void onSetSearchKey(String key) {
		currentKey = key;
		setData(key);
	}
	
	/**
	 * The new-album header is hidden while editing. Leaving edit mode also hides the edit footer
	 * and tells the adapter, if one exists.
	 */
	public void onSetEditMode(boolean isEditMode) {
		showCreateAlbumImage(!isEditMode);
		if (!isEditMode) {
			footer_edit_photo_album.setVisibility(View.GONE);
		}
		if (adapter != null) {
			adapter.setEditMode(isEditMode);
		}
	}
	
	public void updateEditNavBarTitle() {
	}

	/**
	 * Clears the confirmation state, shows the edit footer again and turns edit mode off.
	 */
	private void confirmCancel() {
    	txtConfirm.setText("");
		btnConfirm.setVisibility(View.INVISIBLE);
		footerConfirm.setVisibility(View.GONE);
		footer_edit_photo_album.setVisibility(View.VISIBLE);
		setEditMode(false);
	}

	public void setData(String key) {
		showLoading();
		mCurrentDevice.loadPhotoAlbum(key,new NasDevice.PhotoAlbumHandler() {

			@Override
			public void onPhotoAlbumResult(final ArrayList<PhotoAlbumList.CGIPhotoAlbumList> items) {
				new UiRunnable() {
					@Override
					public void runOnUiThread() {
						hideLoading();
						photoAlbumList=items;
						// The adapter is built with the current edit mode, so any earlier row
						// selection is lost on each reload.
						adapter = new ListViewPhotoAlbumAdapter(mActivity,isEditMode(), photoAlbumList);
						listView.setAdapter(adapter);
					}
				}.run();

			}
			
		});
	}
	
	private void showCreateAlbumImage(boolean b) {
		if (b) {
			headerView.setVisibility(View.VISIBLE);
		} else {
			headerView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onShow() {
		getMainActivity().getPhotoFragment(this);
		// A new navigation view is inflated and bound on every show.
		setupNavBar(new RightNavView().view);
		// The back icon in the edit bar cancels any pending confirmation and leaves edit mode.
		setupEditNavBar(null, R.drawable.nav_back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmCancel();
			}
		});

		// Devices are compared by reference, so a different device object from NasManager causes a
		// reload.
		NasDevice previousDevice = mCurrentDevice;
		mCurrentDevice = (NasDevice) NasManager.getInstance().getCurrentDevice();
		mCurrentDevice.addPhotoListener(mContentChangedListener);
      
		// Loads on the first show after the view is built, or when the current device has changed.
		// Other shows keep the existing list and rely on the content listener to redraw it.
		if(!this.inited || previousDevice != mCurrentDevice){
			this.inited = true;
			setData(null);
		}
	}

	@Override
	public void onHide() {
		// Pairs with the addPhotoListener call in onShow, so a hidden fragment no longer redraws
		// on content changes.
		mCurrentDevice.removePhotoListener(mContentChangedListener);
	}
}
