/*
 * Shows images from the current NAS device in a grid so the user can tick some and add them to the
 * album named at creation. onShow fetches the device, registers a photo listener, sizes the grid
 * and loads the data, and onHide unregisters the listener. In edit mode a tap toggles a photo's
 * checked flag, and updateEditNavBarTitle rebuilds the selection lists from those flags and shows
 * a footer with the count. Confirming sends the checked paths to the device, reloads the album
 * database twice in a chain, then cancels a progress dialog whose cancel handler clears the
 * selection and leaves the screen.
 */
package co.mitera.mydlinkaccess.photo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import co.mitera.mydlinkaccess.model.Photo;
import co.mitera.mydlinkaccess.widget.SubFragment;
import co.mitera.mydlinkaccess.widget.TabFragment;

import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.cgi.PhotoAddNasImageToAlbum;
import com.obnonor.mydlinkaccess.nas.cgi.PhotoReloadAlbumDatabase;
import com.obnonor.mydlinkaccess.nas.cgi.XmlCGI;

import info.androidhive.imageslider.adapter.GridViewImageAdapter;
import info.androidhive.imageslider.helper.Utils;

import java.util.ArrayList;

public class PhotoAlbumAddPhotoFragment extends SubFragment {

    /**
     * Arguments key under which newInstance stores the album title that onCreate reads back.
     */
    private static final String KEY_ALBUM = "album";

    /**
     * Set in onCreate and used as the context for the adapter, the viewer intent, the progress
     * dialog and EditRightNavView's inflater, so none of these can run before onCreate.
     */
    private Activity mActivity = null;

    /**
     * Null until setData runs; every use checks for null because scroll, content-change and
     * selection callbacks can arrive before then.
     */
    public GridViewImageAdapter adapter;
    @InjectView(R.id.grid_view)
    GridView gridView;

    @InjectView(R.id.header_photo_album)
    LinearLayout headerAlbum;
    @InjectView(R.id.header_album_return)
    ImageButton album_return;
    @InjectView(R.id.txtTitle)
    TextView albumTitle;
    @InjectView(R.id.footerConfirm)
    RelativeLayout footerConfirm;

    @InjectView(R.id.btnConfirm)
    ImageButton btnConfirm;
    @InjectView(R.id.txtConfirm)
    TextView txtConfirm;
    @InjectView(R.id.btnCancel)
    ImageButton btnCancel;

    /**
     * Pixel width of one grid cell, computed in setupGridView; it stays zero until that runs,
     * which is why onShow sizes the grid before setData builds the adapter.
     */
    private int columnWidth;
    private NasDevice mCurrentDevice;

    /**
     * Checked count as of the last collectSelection; the two lists below are parallel, holding the
     * grid position and the path of each checked photo in grid order.
     */
    private int sizeSelect = 0;
    private ArrayList<String> selectionPathList = new ArrayList<String>();
    private ArrayList<Integer> selectionPosList = new ArrayList<Integer>();
    /**
     * Replaced in setData; grid positions index straight into this list.
     */
    private ArrayList<Photo> albumPhotos = new ArrayList<Photo>();

    private String mAlbumTitle = null;

    private TabFragment mTabFragment;

    public static PhotoAlbumAddPhotoFragment  newInstance(String title) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_ALBUM, title);
        PhotoAlbumAddPhotoFragment fragment = new PhotoAlbumAddPhotoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();

        Bundle data = getArguments();
        // Arguments are only set by newInstance; a fragment built any other way has none, and data
        // would be null here.
        mAlbumTitle = data.getString(KEY_ALBUM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_album_add_photo, container, false);
        ButterKnife.inject(this, rootView);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                Photo item = albumPhotos.get(position);
                // In edit mode a tap only flips the photo's checked flag and refreshes the footer
                // and the grid.
                if (isEditMode()){
                    item.toggleChecked();
                    updateEditNavBarTitle();

                    if (PhotoAlbumAddPhotoFragment.this.adapter != null) {
                        PhotoAlbumAddPhotoFragment.this.adapter.notifyDataSetChanged();
                    }
                }
                else{
                    // Outside edit mode a tap opens the full-screen viewer at this position with
                    // the whole list and the album title.
                    Intent i = new Intent(mActivity, FullImageViewActivity.class);
                    i.putExtras(FullImageViewActivity.newBundle(albumPhotos, position, mAlbumTitle));
                    mActivity.startActivity(i);
                }

            }
        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True whenever the last item is visible, which can repeat during a scroll; for
                // example, first 40, visible 20 and total 60 asks the device for more. Nothing
                // loads until setData has created the adapter.
                if (PhotoAlbumAddPhotoFragment.this.adapter != null && firstVisibleItem + visibleItemCount == totalItemCount) {
                    mCurrentDevice.loadMoreImages(new BaseDevice.LoadingHandler() {
                        @Override
                        public void onLoadStart() {
                            showLoading();
                        }

                        @Override
                        public void onLoadDone(boolean albumChanged) {
                            hideLoading();
                            // The grid is only redrawn when the device reports that the list
                            // changed.
                            if (albumChanged && PhotoAlbumAddPhotoFragment.this.adapter != null) {
                                PhotoAlbumAddPhotoFragment.this.adapter.notifyDataSetChanged();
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

        return rootView;
    }

    public void setData(){
        // Needs mCurrentDevice and an injected gridView, so this only works after onShow has set
        // the device and the view exists.
        albumPhotos = mCurrentDevice.getAllImages(null);
        adapter = new GridViewImageAdapter(mActivity, this, true, albumPhotos, columnWidth);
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
        // Recollect first so sizeSelect reflects the latest toggles before the footer is shown or
        // hidden.
        collectSelection();
        if (sizeSelect == 0){
            footerConfirm.setVisibility(View.GONE);
        }else {
            footerConfirm.setVisibility(View.VISIBLE);
            // For three checked photos, the selected_n_items string is formatted with 3.
            txtConfirm.setText(getString(R.string.selected_n_items, sizeSelect));
        }
    }

    public void onClickSelectAll() {
        for (Photo photo : albumPhotos) {
            photo.setChecked(true);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateEditNavBarTitle();
    }

    public void onClickCancelAll() {
        for (Photo photo : albumPhotos) {
            photo.setChecked(false);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateEditNavBarTitle();
    }

    // Observe after Photo refresh event raised
    private Runnable mContentChangedListener = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    public void collectSelection(){
        sizeSelect = 0;
        selectionPosList.clear();
        selectionPathList.clear();
        // Walks albumPhotos in order; if positions 2 and 5 are checked, this leaves positions [2,
        // 5], their two paths, and sizeSelect 2.
        for (int i = 0 ; i < albumPhotos.size() ; i ++){
            Photo item = albumPhotos.get(i);
            if (item.isChecked()){
                selectionPosList.add(i);
                selectionPathList.add(item.path);
            }
        }
        sizeSelect = selectionPathList.size();
    }


    @OnClick(R.id.btnConfirm)
    public void onClickAddPhotos(){

        // Indeterminate and cancelable, so backing out of it also runs the cancel listener below.
        final ProgressDialog pd = ProgressDialog.show(mActivity, getString(R.string.app_name), getString(R.string.loading), true, true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Runs both when the user cancels and when pd.cancel() is called after the last
                // reload, so either way the device album list is flushed, the checks are cleared
                // and the fragment is popped.
                mCurrentDevice.flushAlbumList();
                onClickCancelAll();
                onClickReturn();
            }
        });

        // The path list is read when the request is built, so collectSelection must have run since
        // the last toggle.
        new PhotoAddNasImageToAlbum(mAlbumTitle,selectionPathList,true).setDevice(mCurrentDevice).send(MyApplication.getContext()).getResponse(new XmlCGI.Callback<PhotoAddNasImageToAlbum.PhotoAddNasImageToAlbumResponse>() {
            @Override
            public void onResponse(PhotoAddNasImageToAlbum.PhotoAddNasImageToAlbumResponse response) {
                // Each request starts only inside the previous one's response, so the add finishes
                // before the first reload, and the dialog closes only when the second reload
                // responds.
                new PhotoReloadAlbumDatabase(mAlbumTitle).setDevice(mCurrentDevice).send(MyApplication.getContext()).getResponse(new XmlCGI.Callback<PhotoReloadAlbumDatabase.PhotoReloadAlbumDatabaseResponse>() {
                    @Override
                    public void onResponse(PhotoReloadAlbumDatabase.PhotoReloadAlbumDatabaseResponse response) {
                        new PhotoReloadAlbumDatabase(mAlbumTitle).setDevice(mCurrentDevice).send(MyApplication.getContext()).getResponse(new XmlCGI.Callback<PhotoReloadAlbumDatabase.PhotoReloadAlbumDatabaseResponse>() {
                            @Override
                            public void onResponse(PhotoReloadAlbumDatabase.PhotoReloadAlbumDatabaseResponse response) {

                                pd.cancel();
                            }
                        });

                    }
                });
            }
        });

    }

    @OnClick(R.id.btnCancel)
    public void onClickCancelPhotos(){
        // Clears the checks but stays on this screen, unlike onClickReturn.
        onClickCancelAll();
    }


    @OnClick(R.id.header_album_return)
    public void onClickReturn() {
        onClickCancelAll();
        // Checks are cleared before edit mode ends and the fragment is popped, so no selection
        // carries over to the next time the screen is shown.
        setEditMode(false);
        popFragment();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupGridView();
    }
    private void setupGridView() {
        // Three dp in pixels, used both as the cell gap and as the grid padding.
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        Utils utils = new Utils(mActivity);
        int column = 5;
        if (utils.isLandscape()) {
            column += 2;
        }
        // There are column + 1 gaps across the width; a 1080 px screen at density 3 gives 9 px
        // padding, and in portrait (1080 - 6 × 9) / 5 = 205 px per cell.
        columnWidth = (int) ((utils.getScreenWidth() - ((column + 1) * padding))
                / column);
        // Saved before the layout changes and restored at the end so the grid keeps its place
        // after a column change.
        int index = gridView.getFirstVisiblePosition();

        gridView.setNumColumns(column);
        gridView.setColumnWidth(columnWidth);
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setPadding((int) padding, (int) padding, (int) padding,
                (int) padding);
        gridView.setHorizontalSpacing((int) padding);
        gridView.setVerticalSpacing((int) padding);
        gridView.setFastScrollEnabled(true);

        if (adapter != null) {
            // The adapter gets the new width on rotation; on first show it is created later in
            // setData with columnWidth already set.
            adapter.setImageWidth(columnWidth);
        }

        gridView.setSelection(index);
    }

    @Override
    public void onShow() {
        // Rebuilds the header each time, so the select-all box starts unchecked whenever the
        // screen is shown.
        mTabFragment = getMainActivity().getPhotoFragment(this);
        mTabFragment.setupEditNavBar(new EditRightNavView().view, R.drawable.nav_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickCancelAll();
            }
        });
        mTabFragment.setEditMode(true);

        // The cast assumes the current device is a NasDevice; the listener added here is the one
        // onHide removes.
        mCurrentDevice = (NasDevice)NasManager.getInstance().getCurrentDevice();
        mCurrentDevice.addPhotoListener(mContentChangedListener);

        setupGridView();
        setData();

    }

    @Override
    public void onHide() {
        // Pairs with addPhotoListener in onShow, so content events stop while the screen is
        // hidden.
        mCurrentDevice.removePhotoListener(mContentChangedListener);
    }

    /**
     * Header holding the select-all checkbox; it is an inner class because it inflates with
     * mActivity and calls the fragment's select methods.
     */
    public class EditRightNavView {
        @InjectView(R.id.ckbSelectAll)
        CheckBox ckbSelectAll;

        public View view;

        public EditRightNavView() {
            view = LayoutInflater.from(mActivity).inflate(R.layout.view_header_photos, null);
            ButterKnife.inject(this, view);
            ckbSelectAll.setChecked(false);
        }

        @OnClick(R.id.ckbSelectAll)
        public void onClickCheckSelectAll() {
            // The box has already toggled by the time the click arrives, so a checked box means
            // select all.
            if (ckbSelectAll.isChecked()) {
                PhotoAlbumAddPhotoFragment.this.onClickSelectAll();
            } else {
                PhotoAlbumAddPhotoFragment.this.onClickCancelAll();
            }
        }
    }
}
