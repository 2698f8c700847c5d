/*
 * Shows favorite photos in a grid and lets the user check and remove them. onCreate builds the
 * database helper, onCreateView binds the grid and starts a background load into the shared list,
 * and the load's completion builds the adapter. onShow installs two nav bars, one for normal mode
 * and one for edit mode, and sizes the grid. A change of edit mode clears every check and redraws
 * the adapter. Done in edit mode deletes the checked photos from the database and the list, then
 * leaves edit mode.
 */
package co.mitera.mydlinkaccess.favorite;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.model.Photo;
import co.mitera.mydlinkaccess.photo.FullImageViewActivity;
import co.mitera.mydlinkaccess.widget.SubFragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import info.androidhive.imageslider.helper.Utils;

import java.net.URL;
import java.util.ArrayList;

public class FavoritePhotoFragment extends SubFragment {
	/**
	 * Set in onCreate; the nav view classes inflate from it in their field initializers, so they
	 * may only be built after onCreate.
	 */
	private Activity mActivity = null;
	private PhotoListHelper listHelper = null;
	private int columnWidth;
	private PhotoAdapter adapter;
	/**
	 * Replaced by the background load in doInBackground and read by the tap handler, the adapter
	 * and the check helpers on the UI thread.
	 */
	private ArrayList<Photo> list;

	@InjectView(R.id.grid_view)
	GridView gridView;
	
	// right nav ======================
	public class RightNavView {
		@InjectView(R.id.btnEdit)
		ImageButton btnEdit;
		
		/**
		 * Field initializers run before the constructor body, so the layout is already inflated
		 * when inject binds btnEdit from it.
		 */
		public View view = LayoutInflater.from(mActivity).inflate(R.layout.view_nav_favorite, null);
		public RightNavView() {
			ButterKnife.inject(this, view);
		}

		@OnClick(R.id.btnEdit)
		public void onClickEdit() {
			toggleEditMode();

		}

	}
	
	public class EditRightNavView {
		@InjectView(R.id.btnDone)
		ImageButton btnDone;
		
		public View view = LayoutInflater.from(mActivity).inflate(R.layout.view_header_favorite, null);
		public EditRightNavView() {
			ButterKnife.inject(this, view);
		}

		@OnClick(R.id.btnDone)
		public void onClickDone() {
			// Removal runs before the mode change, while the checked flags still mark the
			// selection.
			removeFromFavorite();
			setEditMode(false);
		}
	}
	// =========================
	// helper class
	private class GetDataTask extends AsyncTask<URL, Integer, Long> {
        protected Long doInBackground(URL... urls) {
            long totalSize = 0;
            // Assigns the shared list from the worker thread; a null result leaves the size at
            // zero.
            list = listHelper.getAll();
            if (list != null) totalSize = list.size();
            return totalSize;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
        	// With zero rows no adapter is built, so the grid keeps whatever adapter it had
        	// before.
        	if (result > 0) {
        		setData();
        	}
        }
    }
	// ===============
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		
		listHelper = new PhotoListHelper(mActivity, MyApplication.getLDBHelper());
	}
	
	@Override
	public void onShow() {
		getMainActivity().getFavoriteFragment(this);

		this.setupNavBar(new RightNavView().view);
		this.setupEditNavBar(new EditRightNavView().view, R.drawable.nav_cancel, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FavoritePhotoFragment.this.setEditMode(false);
			}
			
		});
		
		setTitle(getResources().getString(R.string.favorite));
		setupGridView();
	}

	@Override
	public void onHide() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_favorite_gridview,
				container, false);
		
		ButterKnife.inject(this, rootView);
		
		// toggle selection in edit mode, otherwise open the photo
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id) {
            	Photo item = list.get(position);
            	if (isEditMode()) {
            		item.toggleChecked();
            		updateEditNavBarTitle();
            		if (adapter != null) adapter.notifyDataSetChanged();
            	} else {
	                Intent i = new Intent(mActivity, FullImageViewActivity.class);
	                // The viewer receives the whole list and the tapped position, not just the one
	                // photo.
	                i.putExtras(FullImageViewActivity.newBundle(list, position, null));
	                mActivity.startActivity(i);
            	}
            }
        });
        
		getData();
		return rootView;
	}

	public void getData() {
		// try to get data asynchronously
        new GetDataTask().execute(new URL[]{null, null});
	}

	@Override
	public void onSetSearchKey(String key) {

	}

	@Override
	public void onSetEditMode(boolean isEditMode) {
		// Clearing every check first keeps old selections out of the next edit session.
		onClickCancelAll();
		if (adapter != null) adapter.refreshList(isEditMode, list);
	}

	@Override
	public void updateEditNavBarTitle() {
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupGridView();
    }

    @SuppressWarnings("deprecation")
	private void setupGridView() {
    	Resources resources = getResources();
    	float dp = 3f;
        // 3 dp converted to pixels for the current density; it serves as padding, as both spacings
        // and as each gap in the width formula.
        float space = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
        
    	Utils utils =new Utils(mActivity);
		//Initialize with grid view height and width
    	int columnNum = 5;
    	if (utils.isLandscape()) {
    		columnNum += 2;
    	}
        // The screen width minus columnNum + 1 gaps, split evenly. For example, at 1080 px wide
        // and 3 px per dp, space is 9, so (1080 - 6 * 9) / 5 = 205.2, truncated to 205. In
        // landscape, 7 columns use 8 gaps.
        columnWidth = (int) ((utils.getScreenWidth() - ((columnNum + 1) * space)) / columnNum);
        // Read before the column change so the scroll position can be restored after the grid lays
        // itself out again.
        int index = gridView.getFirstVisiblePosition();
        gridView.setNumColumns(columnNum);
        gridView.setColumnWidth(columnWidth);
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setPadding((int) space, (int) space, (int) space, (int) space);
        gridView.setHorizontalSpacing((int) space);
        gridView.setVerticalSpacing((int) space);
        gridView.setFastScrollEnabled(true);
        // If setData ran before any sizing, the adapter was built with a width of 0; this call
        // gives it the computed width.
        if (adapter != null) adapter.setImageWidth(columnWidth);
		gridView.setSelection(index); // restore position
	}

	public void setData() {
		adapter = new PhotoAdapter(mActivity, isEditMode(), list, columnWidth);
        gridView.setAdapter(adapter);
		boolean pauseOnScroll = false;
		boolean pauseOnFling = false;
		// With both flags false, the image loader keeps loading while the grid scrolls or flings.
		PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling);
		gridView.setOnScrollListener(listener);
	}

	public void onClickCancelAll() {
		if (list == null) return;
		for (Photo photo : list) {
			photo.setChecked(false);
		}
	}

	public void removeFromFavorite() {
		if (list == null) return;
		// Walks from the end so that removing an entry does not shift the indices still to be
		// visited.
		for (int i = list.size() - 1; i >= 0; i--) {
			Photo item = list.get(i);
			if (item.isChecked()) {
				listHelper.remove(item.title);
				list.remove(item);
			}
		}
		if (adapter != null) adapter.notifyDataSetChanged();
	}
}
