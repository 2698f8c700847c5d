/*
 * Shows the favorite files as a list in one tab of the favorites screen. onCreate builds the
 * FileListHelper, and onCreateView then starts GetDataTask, which refills the shared list from
 * that helper and, if anything was found, binds a FileArrayAdapter over the same list. onShow
 * installs two nav bars: the edit button toggles edit mode, Done removes checked items through
 * removeFromFavorite, and Cancel unchecks every item. onSetEditMode redraws the adapter when the
 * mode changes, so listHelper must exist before getData runs.
 */
package co.mitera.mydlinkaccess.favorite;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.file.FileArrayAdapter;
import co.mitera.mydlinkaccess.model.FileItem;
import co.mitera.mydlinkaccess.widget.SubFragment;

import com.obnonor.mydlinkaccess.nas.NasManager;

import java.net.URL;
import java.util.ArrayList;

public class FavoriteFileFragment extends SubFragment {
	@Override
	public void onSetSearchKey(String searchKey) {
	}

	@Override
	public void onSetEditMode(boolean isEditMode) {
		// adapter stays null when the last load found no favorites, so the mode change is ignored
		// in that case.
		if(adapter != null){
			adapter.refreshList(isEditMode, list);
		}
	}

	@Override
	public void updateEditNavBarTitle() {
	}

	private ListView listView;
	private Activity mActivity = null;
	private ArrayList<FileItem> list = new ArrayList<FileItem>();
	private FileArrayAdapter adapter;
	private FileListHelper listHelper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		listHelper = new FileListHelper(mActivity, MyApplication.getLDBHelper());
	}

	@Override
	public void onShow() {
		// Both bars are rebuilt on every onShow, each from a freshly inflated view holder.
		getMainActivity().getFavoriteFragment(this);
		setupNavBar(new RightNavView().view);
		//Edit mode
		setupEditNavBar(new EditRightNavView().view, R.drawable.nav_cancel, new View.OnClickListener() {							
			@Override
			public void onClick(View v) {
				// Every check is cleared before edit mode ends, so a later Done removes nothing
				// left over from a cancelled selection.
				for(FileItem item : list){
					item.setChecked(false);
				}
				setEditMode(false);
			}
		});
		setTitle(getResources().getString(R.string.favorite));
	}
	
	@Override
	public void onHide() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_favorite_listview, container, false);
		listView = (ListView) rootView.findViewById(R.id.listView);
        ButterKnife.inject(mActivity);
		getData();
		return rootView;
	}
	
	public void getData(){
	    // Passes two null URLs, and doInBackground never reads them.
	    new GetDataTask().execute((URL)null, null);
	}
	
	private class GetDataTask extends AsyncTask<URL, Integer, Long> {
	     protected Long doInBackground(URL... urls) {
	    	 // The list is emptied first, so a reload replaces the old entries rather than
	    	 // appending to them.
	    	 list.clear();
	    	 ArrayList<FileItem> favoriteList = listHelper.getAll();
	    	 if (favoriteList != null) {
	    		 for (FileItem item : favoriteList) {
	    			 list.add(item);
	            }
	    	 }
		     return (long) list.size();
	     }

	     protected void onProgressUpdate(Integer... progress) {
	     }

	     protected void onPostExecute(Long result) {
	    	 // With zero favorites no adapter is created, which is why the other methods check
	    	 // adapter for null.
	    	 if (result > 0L) {
	    		 setListView();
	    	 }
	     }
	 }
	
	private void setListView(){
		// The adapter is given the same list object, so later removals from list show up after
		// notifyDataSetChanged.
		adapter = new FileArrayAdapter(mActivity, NasManager.getInstance().getCurrentDevice(), this, 
				R.layout.item_file_favorite, list, true);
		listView.setAdapter(adapter);
	}
	
	
	/****** EditRightMenu ******/
	//从Fragment.list中移除
	public void removeFromFavorite() {
		// Walks backwards so removing an item does not shift the ones not yet visited; for [a, b,
		// c] with a and c checked, i=2 removes c, i=1 keeps b and i=0 removes a.
		for (int i=list.size()-1;i>=0; i--) {
			FileItem item = list.get(i);
			if (item.isChecked()) {
				// The favorite is dropped from the helper's store by title before it leaves the
				// in-memory list.
				listHelper.remove(item.getTitle());
				list.remove(item);
			}
		}
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
    }
	
	//Right Nav
	public class RightNavView {
		@InjectView(R.id.btnEdit) ImageButton btnEdit;
		public View view;
		public RightNavView(){
			view = LayoutInflater.from(mActivity).inflate(R.layout.view_nav_favorite, null);
			ButterKnife.inject(this, view);
		}		
		@OnClick(R.id.btnEdit) public void onClickEdit(){
			toggleEditMode();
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
}
