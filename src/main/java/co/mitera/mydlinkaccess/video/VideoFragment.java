/*
 * Shows the current device's videos in a list and runs the edit-mode actions on the checked items:
 * share, upload or download, favorite and delete. onShow fetches the current device from
 * NasManager and registers a content listener on it. On the first show after each view creation,
 * onShow also calls setData, which loads the list and builds a new adapter; onHide unregisters the
 * listener. In edit mode a row click toggles an item's checked flag, and collectSelection rebuilds
 * the selected positions and paths that setFavorite and doDeleteAction use. Every action ends in
 * confirmCancel, which clears the selection and leaves edit mode.
 */
package co.mitera.mydlinkaccess.video;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.favorite.VideoListHelper;
import co.mitera.mydlinkaccess.model.Video;
import co.mitera.mydlinkaccess.widget.SubFragment;

import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import info.androidhive.imageslider.helper.Utils;

import java.io.File;
import java.util.ArrayList;

public class VideoFragment extends SubFragment {
    /**
     * Filled by ButterKnife.inject in onCreateView; these are valid only while that view exists.
     */
    @InjectView(R.id.listView) ListView listView;
    @InjectView(R.id.footer_edit_videos) LinearLayout footer_edit_videos;
    @InjectView(R.id.footerConfirm) RelativeLayout footerConfirm;
    @InjectView(R.id.txtConfirm) TextView txtConfirm;
    @InjectView(R.id.btnShare) ImageButton btnShare;
    @InjectView(R.id.btnTrans) ImageButton btnTrans;
    @InjectView(R.id.btnStar) ImageButton btnStar;
    @InjectView(R.id.btnDelete) ImageButton btnDelete;

    private ListViewVideoAdapter adapter;
    /**
     * The device's videos for the active search key. setData replaces it, and each loop over it in
     * this class holds its monitor, including the loop on checkFavorite's thread.
     */
    private ArrayList<Video> list;
    private Activity mActivity = null;
    /**
     * sizeSelect and the two lists below are a snapshot of checked items taken by
     * collectSelection. The positions index into list, so they hold only for the list they were
     * collected from.
     */
    private int sizeSelect = 0;
    private ArrayList<String> selectionPathList = new ArrayList<String>();
    private ArrayList<Integer> selectionPosList = new ArrayList<Integer>();
    private String TAG = "VideoFragment";
    private VideoListHelper listHelper = null;

    /**
     * Set in onShow. The listeners, actions, setData and onHide all use it directly, so onShow
     * must run before any of them.
     */
    private BaseDevice mCurrentDevice;
    /**
     * Registered on the device in onShow. It sets btnTrans to the up icon for a local device and
     * the down icon for a remote one, matching the upload/download split in onClickTrans, and
     * refreshes the adapter if one exists.
     */
    private Runnable mContentChangedListener = new Runnable() {
        @Override
        public void run() {
            if (mCurrentDevice.isLocal()) {
                btnTrans.setImageResource(R.drawable.func_up);
            } else {
                btnTrans.setImageResource(R.drawable.func_down);
            }
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    };

    public VideoFragment() {
    }
    /**
     * Reset with each new view. onShow loads data only while this is false, so later shows keep
     * the current list and search result.
     */
    private boolean inited = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
        listHelper = new VideoListHelper(mActivity, MyApplication.getLDBHelper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inited = false;
        View rootView = inflater.inflate(R.layout.fragment_video, container, false);
        ButterKnife.inject(this, rootView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible. For example, first 10, visible 5 and total
                // 15 gives 10 + 5 == 15. An empty list also matches (0 + 0 == 0), so an empty
                // adapter asks for more too. The handler refreshes the adapter only when the load
                // reports changed data.
                if (adapter != null && firstVisibleItem + visibleItemCount == totalItemCount) {
                    // loading
                    mCurrentDevice.loadMoreVideos(new BaseDevice.LoadingHandler() {
                        public void onLoadStart() {
                            showLoading();
                        }
                        public void onLoadDone(boolean dataChanged) {
                            hideLoading();
                            if (dataChanged && adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        public void onFailed() {
                        }
                    });
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Holds the same lock that checkFavorite and collectSelection take, while the
                // tapped item is read and toggled.
                synchronized(list) {
                    Video item = list.get(position);
                    // A tap toggles the item in edit mode and recounts the selection through
                    // updateEditNavBarTitle; outside edit mode it opens the detail screen.
                    if (isEditMode()) {
                        item.toggleChecked();
                        updateEditNavBarTitle();
                        // update checkbox
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Open Detail
                        Intent intent = new Intent(mActivity, VideoDetailActivity.class);
                        // The detail screen pages over the whole list, so the item's place in it is passed.
                        intent.putExtras(VideoDetailActivity.newBundle(mCurrentDevice.getAllVideos(null).indexOf(item)));
                        mActivity.startActivity(intent);
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * On a new thread, sets each item's favorite flag from listHelper under the list lock, then
     * refreshes the adapter through UiRunnable. The list field is read when the thread runs, so
     * whichever list is current at that moment is checked.
     */
    private void checkFavorite() {
        (new Thread() {
            public void run() {
                if (list != null) {
                    synchronized(list) {
                        for (Video item : list) {
                            item.setFavorite(listHelper.contains(mCurrentDevice, item));
                        }
                    }
                }
                (new UiRunnable() {
                    @Override
                    public void runOnUiThread() {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }).run();
            }
        }).start();
    }

    @Override
    public void onSetSearchKey(String key) {
        setData(key);
    }

    @Override
    public void onSetEditMode(boolean isEditMode) {
        adapter.setEditMode(isEditMode);
        footer_edit_videos.setVisibility(isEditMode? View.VISIBLE: View.GONE);
        if (isEditMode) {
            updateEditNavBarTitle();
        }
    }

    @Override
    public void updateEditNavBarTitle() {
        collectSelection();
        if(sizeSelect==0){
            setEditTitle("");
        } else {
            setEditTitle(getResources().getString(R.string.selected_n_items, sizeSelect));
        }
        btnShare.setEnabled(sizeSelect > 0);
        btnTrans.setEnabled(sizeSelect > 0);
        btnStar.setEnabled(sizeSelect > 0);
        btnDelete.setEnabled(sizeSelect > 0);
    }

    /**
     * Walks list in order and records the index and path of each checked item. For example, with
     * items 0 to 4 and items 1 and 3 checked, the positions are [1, 3] and sizeSelect is 2.
     */
    public void collectSelection(){
        sizeSelect = 0;
        selectionPosList.clear();
        selectionPathList.clear();
        synchronized(list) {
            for (int i=0; i<list.size(); i++) {
                Video item = list.get(i);
                Log.e(TAG, "index"+i+" "+item.isChecked());
                if (item.isChecked()) {
                    selectionPosList.add(i);
                    selectionPathList.add(item.getPath());
                }
            }
            sizeSelect = selectionPathList.size();
        }
    }
    /**
     * Marks every row through the adapter, then recounts so the title and buttons follow.
     */
    public void onClickSelectAll(){
        adapter.selectAll();
        updateEditNavBarTitle();
    }
    /**
     * Clears every checked flag; confirmCancel uses this to drop the selection before leaving edit
     * mode.
     */
    public void onClickCancelAll(){
        adapter.deselectAll();
        updateEditNavBarTitle();
    }
    @OnClick(R.id.btnShare)
    public void onClickShare() {
        if (mCurrentDevice.isLocal()) {
            ArrayList<Uri> uriList = new ArrayList<Uri>();
            synchronized(list) {
                for (Video item : list) {
                    if (item.isChecked()) {
                        Uri uri = Uri.fromFile(new File(item.getPath()));
                        uriList.add(uri);
                    }
                }
            }
            Utils.shareFiles(mActivity, getResources().getString(R.string.share), "video/*", uriList);
        } else {
            final ArrayList<Object> downloadVideos = new ArrayList<Object>();
            synchronized(list) {
                for (Video item : list) {
                    if (item.isChecked()) {
                        downloadVideos.add(item);
                    }
                }
            }
            // With nothing checked on a remote device, no download starts and nothing is shared.
            if (downloadVideos.size() > 0) {
                com.obnonor.mydlinkaccess.nas.Utils.foregroundDownload(getActivity(), downloadVideos,
                        new com.obnonor.mydlinkaccess.nas.Utils.ForegroundCallback() {
                    public void onFinished(ArrayList<File> files) {
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        for (File f: files) {
                            uris.add(Uri.fromFile(f));
                        }
                        Utils.shareFiles(mActivity, getResources().getString(R.string.share), "video/*", uris);
                    }
                });
            }
        }
        // Runs immediately, even while a remote download is in progress. The items are already
        // copied into downloadVideos, so clearing the selection here does not change what gets
        // shared.
        confirmCancel();
    }

    @OnClick(R.id.btnTrans)
    public void onClickTrans() {
        if (mCurrentDevice.isLocal()) {
            synchronized(list) {
                for (Video item : list) {
                    if (item.isChecked()) {
                        com.obnonor.mydlinkaccess.nas.Utils.upload(mActivity, item.getPath());
                    }
                }
            }
        } else {
            synchronized(list) {
                for (Video item : list) {
                    if (item.isChecked()) {
                        com.obnonor.mydlinkaccess.nas.Utils.download(item.getPath(), item.getSize(),
                                com.obnonor.mydlinkaccess.nas.Utils.Type.VIDEO);
                    }
                }
            }
        }
        confirmCancel();
    }

    @OnClick(R.id.btnStar)
    public void onClickStar() {
        // setFavorite
        setFavorite();
    }

    @OnClick(R.id.btnDelete)
    public void onClickDelete() {
        // delete
        txtConfirm.setText(getString(R.string.delete_file));
        footerConfirm.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btnConfirm)
    public void onClickConfirm() {
        doDeleteAction();
    }

    @OnClick(R.id.btnCancel)
    public void onClickCancel() {
        confirmCancel();
    }

    /**
     * The shared exit for share, transfer, favorite, delete and cancel. It hides the confirm
     * footer, restores the edit footer and share button, deselects all items and turns edit mode
     * off.
     */
    public void confirmCancel(){
        txtConfirm.setText("");
        footerConfirm.setVisibility(View.INVISIBLE);
        footer_edit_videos.setVisibility(View.VISIBLE);
        btnShare.setVisibility(View.VISIBLE);

        onClickCancelAll();
        setEditMode(false); //disable edit
    }

    /**
     * Uses the positions collectSelection last recorded. It therefore depends on
     * updateEditNavBarTitle having run after the latest toggle, which row taps and select-all both
     * do.
     */
    public void setFavorite(){
        synchronized(list) {
	        for (Integer index : selectionPosList) {
	        	Video item = list.get(index);
	            listHelper.addFavorite(getActivity().getApplicationContext(), item);
	        }
        }
        confirmCancel();
    }

    //confirm delete at footer OK button
    public void doDeleteAction(){
        // Detaches the adapter so the list is empty while the device deletes selectionPathList.
        // The callback hides the loading indicator and reloads the full list with a new adapter.
        listView.setAdapter(null);
        showLoading();
        mCurrentDevice.deleteVideo(mActivity, selectionPathList, new UiRunnable(){
            @Override
            public void runOnUiThread() {
                hideLoading();
                setData(null);
            }
        });
        confirmCancel();
    }

    /**
     * set Data to list view
     */
    private void setData(String key) {
        // A null key requests all videos. A new adapter is built in the current edit mode each
        // time, and the favorite check starts on the new list.
        list = mCurrentDevice.getAllVideos(key);
        checkFavorite();
        adapter = new ListViewVideoAdapter(mActivity, false, isEditMode(), list);
        listView.setAdapter(adapter);
    }

    /**
     * Nav-bar content for normal mode. The constructor inflates view_nav_video with mActivity and
     * injects it, so onCreate must already have run.
     */
    public class RightNavView {
        @InjectView(R.id.btnEdit) ImageButton btnEdit;
        @InjectView(R.id.btnSearch) ImageButton btnSearch;
        @InjectView(R.id.btnType) ImageButton btnType;
        public View view;

        public RightNavView() {
            view = LayoutInflater.from(mActivity).inflate(R.layout.view_nav_video, null);
            ButterKnife.inject(this, view);
        }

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

    /**
     * Edit-mode header with a select-all checkbox. onShow builds a new one each time, and it
     * always starts unchecked.
     */
    public class EditRightNavView {
        @InjectView(R.id.ckbSelectAll) CheckBox ckbSelectAll;
        public View view;

        public EditRightNavView() {
            view = LayoutInflater.from(mActivity).inflate(R.layout.view_header_photos, null);
            ButterKnife.inject(this, view);
            ckbSelectAll.setChecked(false);
        }

        @OnClick(R.id.ckbSelectAll)
        public void onClickCheckSelectAll() {
            // The checkbox has already toggled when the click arrives, so checked means select all
            // and unchecked means clear all.
            if (ckbSelectAll.isChecked()) {
                //select all
                onClickSelectAll();
            } else {
                onClickCancelAll();
            }
        }
    }

    @Override
    public void onShow() {
        getMainActivity().getVideoFragment(this);
        setupNavBar(new RightNavView().view);
        // The edit bar's cancel icon leaves edit mode through confirmCancel, the same path as the
        // footer cancel.
        setupEditNavBar(new EditRightNavView().view, R.drawable.nav_cancel, new View.OnClickListener() {
            public void onClick(View v) {
                confirmCancel();
            }
        });
        // The device is fetched before the listener is added, so onHide removes the listener from
        // the same device it was added to.
        mCurrentDevice = NasManager.getInstance().getCurrentDevice();
        mCurrentDevice.addVideoListener(mContentChangedListener);
        if (!inited) {
            inited = true;
            setData(null);
        }
    }

    @Override
    public void onHide() {
        mCurrentDevice.removeVideoListener(mContentChangedListener);
    }
}
