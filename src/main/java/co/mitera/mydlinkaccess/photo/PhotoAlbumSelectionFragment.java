/*
 * Lists the current NAS device's photo albums and, in edit mode, adds the photo paths given to the
 * constructor to the album the user taps. onShow turns edit mode on, reads the current device and
 * registers a listener that reloads the albums; setData asks the device for albums and rebuilds
 * the adapter on the UI thread. In edit mode a tapped row runs addPhotoToAlbums, which sends an
 * add request and then an album database reload, flushes the album on the device and pops the
 * fragment; outside edit mode a tap opens that album's grid. DeleteConfirm deletes the selected
 * albums and reloads the list. mCurrentDevice is assigned only in onShow, so onShow must run
 * before setData or any tap.
 */
package co.mitera.mydlinkaccess.photo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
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

import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.adapter.ListViewPhotoAlbumAdapter;
import co.mitera.mydlinkaccess.widget.SubFragment;

import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.cgi.PhotoAddNasImageToAlbum;
import com.obnonor.mydlinkaccess.nas.cgi.PhotoAlbumList;
import com.obnonor.mydlinkaccess.nas.cgi.PhotoReloadAlbumDatabase;
import com.obnonor.mydlinkaccess.nas.cgi.XmlCGI;
import com.obnonor.mydlinkaccess.util.AsyncRequest;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import java.util.ArrayList;

public class PhotoAlbumSelectionFragment extends SubFragment {
    private static final String TAG = PhotoAlbumSelectionFragment.class.getSimpleName();
    @InjectView(R.id.list)
    ListView listView;
    @InjectView(R.id.footer_edit_photo_album)
    LinearLayout footer_edit_photo_album;
    @InjectView(R.id.btnDelete)
    ImageButton btnDelete;
    @InjectView(R.id.header_album_return)
    ImageButton album_return;
    @InjectView(R.id.footerConfirm)
    RelativeLayout footerConfirm;
    @InjectView(R.id.btnConfirm)
    ImageButton btnConfirm;
    @InjectView(R.id.txtConfirm)
    TextView txtConfirm;
    @InjectView(R.id.btnCancel)
    ImageButton btnCancel;

    /**
     * Bound to the header return button by the view injector; it pops this fragment and then
     * switches edit mode off.
     */
    @OnClick(R.id.header_album_return)
    public void onClickReturn() {
        popFragment();
        setEditMode(false);
    }

    /**
     * Holds the rows the adapter shows. setData replaces the whole list, and item clicks and
     * DeleteConfirm index into it by list position, so it must stay the list the adapter was built
     * from.
     */
    ArrayList<PhotoAlbumList.CGIPhotoAlbumList> photoAlbumList = new ArrayList<>();
    ListViewPhotoAlbumAdapter adapter;

    /**
     * The ArrayList copy keeps later changes to the caller's list from altering which photos get
     * added.
     */
    public PhotoAlbumSelectionFragment(ArrayList<String> paths) {
        addPhotoPaths = new ArrayList<>(paths);
    }


    private Activity mActivity = null;
    /**
     * Holds the last key passed to onSetSearchKey; DeleteConfirm reloads with it so the filtered
     * list stays filtered after a delete.
     */
    private String currentKey = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_album_selection, container, false);
        ButterKnife.inject(this, rootView);
        footerConfirm.setVisibility(View.GONE);
        footer_edit_photo_album.setVisibility(View.GONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // In edit mode a tap adds the photos only while the delete confirmation footer is
                // hidden; when the footer is visible the tap does nothing. Outside edit mode the
                // tap opens the album instead.
                if (isEditMode() && footerConfirm.getVisibility() == View.GONE) {
                    if (adapter != null) {
                        adapter.setSelectedPosition(position);
                        adapter.notifyDataSetChanged();
                    }
                    // The position maps to the right album because setData builds the adapter from
                    // this same photoAlbumList.
                    addPhotoToAlbums(photoAlbumList.get(position).file_name, addPhotoPaths);
                } else if (!isEditMode()) {
                    String albumName = ((PhotoAlbumList.CGIPhotoAlbumList) adapter.getItem(position)).file_name;
                    PhotoAlbumGridFragment fragment = PhotoAlbumGridFragment.newInstance(albumName);
                    pushFragment(fragment);
                }

            }
        });

        return rootView;
    }

    /**
     * Assigned only in onShow; every request this class sends goes to this device.
     */
    private NasDevice mCurrentDevice;

    private void addPhotoToAlbums(final String albumName, final ArrayList<String> paths) {

        // Used here as a cancel flag: cancelling the dialog marks it, and each response callback
        // checks it before continuing the chain.
        final AsyncRequest aReq = new AsyncRequest();
        final ProgressDialog pd = ProgressDialog.show(getActivity(), getString(R.string.app_name),
                getString(R.string.loading));
        pd.setCancelable(true);
        // A back press or outside tap cancels the dialog, which stops the remaining steps and
        // leaves the picker at once.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                aReq.cancel();
                popFragment();
            }
        });

        new PhotoAddNasImageToAlbum(albumName, paths, true).setDevice(mCurrentDevice)
                .send(MyApplication.getContext()).getResponse(
                new XmlCGI.Callback<PhotoAddNasImageToAlbum.PhotoAddNasImageToAlbumResponse>() {

                    @Override
                    public void onResponse(PhotoAddNasImageToAlbum.PhotoAddNasImageToAlbumResponse response) {
                        // The database reload is sent only from the add request's callback, so it
                        // always follows the add for this album.
                        if (!aReq.isCanceled()) {
                            new PhotoReloadAlbumDatabase(albumName).setDevice(mCurrentDevice)
                                    .send(MyApplication.getContext()).getResponse(
                                    new XmlCGI.Callback<PhotoReloadAlbumDatabase.PhotoReloadAlbumDatabaseResponse>() {

                                        @Override
                                        public void onResponse(PhotoReloadAlbumDatabase.PhotoReloadAlbumDatabaseResponse response) {
                                            if (!aReq.isCanceled()) {
                                                setEditMode(false);
                                                // The empty catch lets the cleanup below run even if
                                                // dismissing the dialog fails.
                                                try {
                                                    pd.dismiss();
                                                } catch (Exception e) {
                                                }
                                                // Asks the device to flush its data for this album
                                                // before the picker is popped.
                                                mCurrentDevice.flushDataFromAlbum(albumName);
                                                popFragment();
                                            }
                                        }
                                    });
                        }
                    }
                });

    }

    /**
     * Storage paths of the photos to add, set once by the constructor and passed unchanged to
     * every add request.
     */
    ArrayList<String> addPhotoPaths;

    @Override
    public void onSetSearchKey(String key) {
        currentKey = key;
        setData(key);
    }

    @Override
    public void onSetEditMode(boolean isEditMode) {
        if (adapter != null) {
            adapter.setEditMode(isEditMode);
        }
    }

    @Override
    public void updateEditNavBarTitle() {
    }

    public void setData(String key) {
        showLoading();
        // The view updates are wrapped in a UiRunnable so the list and adapter are touched on the
        // UI thread whatever thread delivers the result.
        mCurrentDevice.loadPhotoAlbum(key, new NasDevice.PhotoAlbumHandler() {
            @Override
            public void onPhotoAlbumResult(final ArrayList<PhotoAlbumList.CGIPhotoAlbumList> items) {
                new UiRunnable() {
                    @Override
                    public void runOnUiThread() {
                        hideLoading();
                        photoAlbumList = items;
                        adapter = new ListViewPhotoAlbumAdapter(mActivity,
                                isEditMode(), photoAlbumList);
                        listView.setAdapter(adapter);

                    }
                }.run();

            }
        });
    }


    @OnClick(R.id.btnConfirm)
    public void DeleteConfirm() {
        showLoading();
        // getSelectItems returns list positions, and each one is mapped through photoAlbumList to
        // an album file name; for example, selections [0, 2] send the names of the first and third
        // albums.
        ArrayList<Integer> selectedAlbumIndex = adapter.getSelectItems();
        final ArrayList<String> albumNames = new ArrayList<String>();

        for (int i = 0; i < selectedAlbumIndex.size(); i++) {
            PhotoAlbumList.CGIPhotoAlbumList album = photoAlbumList.get(selectedAlbumIndex.get(i));
            albumNames.add(album.file_name);
        }

        // Once the delete completes, the callback hides the loading state and the confirm footer,
        // leaves edit mode and reloads with currentKey.
        mCurrentDevice.deletePhotoAlbum(getActivity(), albumNames, new UiRunnable() {
            @Override
            public void runOnUiThread() {
                hideLoading();
                footerConfirm.setVisibility(View.GONE);
                setEditMode(false);
                setData(currentKey);
            }
        });
    }

    /**
     * Registered with the device in onShow; any content change reloads all albums with a null key,
     * which drops the current search filter.
     */
    private Runnable mContentChangedListener = new Runnable() {

        @Override
        public void run() {
            setData(null);
        }
    };

    @Override
    public void onShow() {
        getMainActivity().getPhotoFragment(this);
        setEditMode(true);
        // The cast requires the current device to be a NasDevice, since the album calls used in
        // this class are made on that type.
        mCurrentDevice = (NasDevice) NasManager.getInstance().getCurrentDevice();
        mCurrentDevice.addPhotoListener(mContentChangedListener);
    }

    @Override
    public void onHide() {
        // Removes the listener added in onShow, so a hidden fragment does not keep reloading.
        mCurrentDevice.removePhotoListener(mContentChangedListener);
    }

}
