/*
 * Lists favorite videos and lets the user check and remove them. onCreateView finds the list view,
 * sets a tap handler and starts a background load; the load's result is handed over on the UI
 * thread and turned into an adapter. onShow installs the normal and edit-mode nav bars. Done
 * deletes the checked videos from the database and the list, then rebuilds the adapter.
 */
package co.mitera.mydlinkaccess.favorite;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.model.Video;
import co.mitera.mydlinkaccess.video.ListViewVideoAdapter;
import co.mitera.mydlinkaccess.video.VideoPlayActivity;
import co.mitera.mydlinkaccess.widget.SubFragment;

import java.net.URL;
import java.util.ArrayList;

public class FavoriteVideoFragment extends SubFragment {

	private Activity mActivity = null;
	private VideoListHelper listHelper = null;
	private int columnWidth;
	private ListView listView;
	private ListViewVideoAdapter adapter;
	private ArrayList<Video> list;

	// right nav =================
	public class RightNavView {
		@InjectView(R.id.btnEdit)
		ImageButton btnEdit;
		
		/**
		 * Inflates from the fragment's activity at construction, so a nav view may only be built
		 * after onCreate has set mActivity.
		 */
		public View view = LayoutInflater.from(FavoriteVideoFragment.this.mActivity).inflate(R.layout.view_nav_favorite, null);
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

		public View view = LayoutInflater.from(FavoriteVideoFragment.this.mActivity).inflate(R.layout.view_header_favorite, null);
		public EditRightNavView() {
			ButterKnife.inject(this, view);
		}
		
		@OnClick(R.id.btnDone)
		public void onClickDone() {
			removeFromFavorite();
			// Removal runs before the mode change, while the checked flags still mark the
			// selection.
			setEditMode(false);
		}
	}
	// ==================
	
	// helper ~~~~~~~~~~~~~
	public void getData() {
		// try to get data asynchronously
        new GetDataTask().execute(new URL[]{null, null});
	}
	
	private class GetDataTask extends AsyncTask<URL, Integer, Long> {
		/**
		 * Holds the worker-thread result until onPostExecute publishes it, so the shared list is
		 * only reassigned on the UI thread.
		 */
		private ArrayList<Video> loaded;

        protected Long doInBackground(URL... urls) {
            long totalSize = 0;
            loaded = listHelper.getAll();
            if (loaded != null) totalSize = loaded.size();
            return totalSize;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
        	// The list is replaced even when the result is empty or null, but an adapter is only
        	// built for a non-empty result.
        	list = loaded;
        	if (result > 0) {
        		setData();
        	}
        }
    }
	// ~~~~~~~~~~~~~~~~~~~~~~~
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		listHelper = new VideoListHelper(mActivity, MyApplication.getLDBHelper());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_favorite_listview,
				container, false);

		// The list view is looked up directly rather than injected into a field.
		listView = (ListView) rootView.findViewById(R.id.listView);
		
		ButterKnife.inject(getActivity());
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Locks on whichever list object is current at the time of the tap.
				synchronized (list) {
					Video item = list.get(position);
			    	// In edit mode a tap only toggles the check. Otherwise the tapped video is
			    	// played.
			    	if (isEditMode()) {
			    		item.toggleChecked();
			    		updateEditNavBarTitle();
			    		if (adapter != null) adapter.notifyDataSetChanged();
			    	} else {
                		Intent i = new Intent(mActivity, VideoPlayActivity.class);
                		// Only the tapped video is passed to the player.
                		i.putExtras(VideoPlayActivity.newBundle(item));
                		mActivity.startActivity(i);
			    	}
				}
			}
		});
		getData();
		return rootView;
	}

	@Override
	public void onSetSearchKey(String key) {

	}

	@Override
	public void onSetEditMode(boolean isEditMode) {
		onClickCancelAll();
		// The existing adapter switches mode in place instead of being rebuilt.
		if (adapter != null) adapter.setEditMode(isEditMode);
	}

	@Override
	public void updateEditNavBarTitle() {
	}

	@Override
	public void onShow() {
		getMainActivity().getFavoriteFragment(this);

		this.setupNavBar(new RightNavView().view);
		this.setupEditNavBar(new EditRightNavView().view, R.drawable.nav_cancel, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FavoriteVideoFragment.this.setEditMode(false);
			}
			
		});

		setTitle(getResources().getString(R.string.favorite));
	}

	@Override
	public void onHide() {

	}

	public void onClickCancelAll() {
		if (list == null) return;
		for (Video video : list) {
			video.setChecked(false);
		}
	}

	public void removeFromFavorite() {
		if (list == null) return;
		// Walks from the end so that removals do not shift the indices still to be visited.
		for (int i = list.size() - 1; i >= 0; i--) {
			Video item = list.get(i);
			if (item.isChecked()) {
				listHelper.remove(item.getTitle());
				list.remove(item);
			}
		}
		// A new adapter is built from the pruned list rather than notifying the old one.
		setData();
	}

	public void setData() {
		adapter = new ListViewVideoAdapter(mActivity, true, false, list);
		listView.setAdapter(adapter);
	}
}
