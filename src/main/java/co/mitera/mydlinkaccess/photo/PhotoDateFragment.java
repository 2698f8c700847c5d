/*
 * Shows all photos of the current NAS device in a grid grouped under date headers, sized to fit
 * the screen. onShow sets up the nav bar, reads the current device, subscribes to its photo
 * changes, lays out the grid and loads data only when needed; onHide unsubscribes. setData builds
 * a StickyGridAdapter from the device's images by date. Scrolling to the end asks the device for
 * more images and refreshes the adapter when the data changed. setupGridView computes the column
 * count and width, and it runs again on configuration changes.
 */
package co.mitera.mydlinkaccess.photo;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageButton;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.widget.SubFragment;

import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.util.UiRunnable;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import info.androidhive.imageslider.adapter.StickyGridAdapter;
import info.androidhive.imageslider.helper.Utils;
import info.androidhive.imageslider.helper.YMDComparator;
import info.androidhive.imageslider.model.ImageGridItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

public class PhotoDateFragment extends SubFragment {
    private String TAG = "PhotoDateFragment";
    @InjectView(R.id.StickyHeaderGridView)
    StickyGridHeadersGridView gridView;

    private Activity mActivity = null;

    /**
     * Each onShow builds a new instance, which inflates its own layout with mActivity, so onCreate
     * must have run first.
     */
    public class RightNavView {
        @InjectView(R.id.btnSearch)
        ImageButton btnSearch;

        @OnClick(R.id.btnSearch)
        public void onClickSearch() {
            startSearch();
        }

        @InjectView(R.id.btnType)
        ImageButton btnType;

        @OnClick(R.id.btnType)
        public void onClickType() {
            gotoNext();
        }

        public View view;

        public RightNavView() {
            view = LayoutInflater.from(mActivity).inflate(R.layout.view_nav_photo_date,
                    null);
            ButterKnife.inject(this, view);
        }
    }

    private void setData(String key) {
        ArrayList<ImageGridItem> hasHeaderIdList = this.mCurrentDevice.getAllImagesByDate(key);
        // columnWidth comes from setupGridView, which onShow calls before setData.
        adapter = new StickyGridAdapter(mActivity, hasHeaderIdList, gridView, columnWidth);
        gridView.setAdapter(adapter);
    }

    private StickyGridAdapter adapter;
    private Runnable mContentChangedListener = new Runnable() {

        @Override
        public void run() {
            // Skips the refresh once the fragment is detached, because its grid is no longer
            // shown.
            if (isDetached()) return;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Reset when a new view is created or the device changes, so onShow loads data only in those
     * cases.
     */
    private boolean inited = false;
    /**
     * Read at construction so onShow can tell whether the current device changed since the last
     * show.
     */
    private BaseDevice mCurrentDevice = NasManager.getInstance().getCurrentDevice();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inited = false;
        View rootView = inflater.inflate(R.layout.fragment_photo_dateview, container, false);
        ButterKnife.inject(this, rootView);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This fires whenever the last item is visible: with 40 items, first visible 30
                // and 10 visible, 30 + 10 = 40 starts a load, and it fires again on later scroll
                // callbacks while the grid stays at the end.
                if (adapter != null && firstVisibleItem + visibleItemCount == totalItemCount) { //list is at end
                    mCurrentDevice.loadMoreImagesByDate(new BaseDevice.LoadingHandler() {
                        @Override
                        public void onLoadStart() {
                            showLoading();
                        }

                        @Override
                        public void onLoadDone(final boolean dataChanged) {
                            // The UI work is posted through UiRunnable so hiding the loader and
                            // refreshing the adapter happen on the UI thread.
                            new UiRunnable() {
                                @Override
                                public void runOnUiThread() {
                                    hideLoading();
                                    if (dataChanged && adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }.run();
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

    /**
     * Gives each distinct date string a header id in first-seen order, then sorts the list with
     * YMDComparator; for example, times A, B, A get ids 1, 2, 1. The map and counter are local, so
     * ids are unique only within one call.
     */
    public static void generateHeaderId(ArrayList<ImageGridItem> nonHeaderIdList) {
        Map<String, Integer> mHeaderIdMap = new HashMap<String, Integer>();
        int mHeaderId = 1;

        ListIterator<ImageGridItem> it = nonHeaderIdList.listIterator();
        while (it.hasNext()) {
            ImageGridItem mGridItem = it.next();
            String ymd = mGridItem.getTime();

            if (!mHeaderIdMap.containsKey(ymd)) {
                mGridItem.setHeaderId(mHeaderId);
                mHeaderIdMap.put(ymd, mHeaderId);
                mHeaderId++;
            } else {
                mGridItem.setHeaderId(mHeaderIdMap.get(ymd));
            }
        }

        // Sorting happens after the ids are assigned, so the ids follow the input order rather
        // than the sorted order.
        Collections.sort(nonHeaderIdList, new YMDComparator());
    }

    /**
     * Formats a millisecond epoch time with the given SimpleDateFormat pattern in the default
     * locale and time zone; a new formatter is created on each call, so no formatter instance is
     * shared between calls.
     */
    public static String parseTimeToYMD(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        Date date = new Date(time);
        String ret = format.format(date);
        return ret;
    }

    @Override
    public void onSetSearchKey(String key) {
        setData(key);
    }

    @Override
    public void onSetEditMode(boolean isEditMode) {

    }

    @Override
    public void updateEditNavBarTitle() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the column count and width for the new orientation.
        setupGridView();
    }

    private int columnWidth;

    private void setupGridView() {
        final float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics());

        // Calculating column width from screen width
        Utils utils = new Utils(mActivity);
        // Five columns in portrait and seven in landscape.
        int baseSizePortrait = 5;
        int cols = utils.isLandscape() ? baseSizePortrait + 2 : baseSizePortrait;

        // Takes cols + 1 padding gaps (both edges plus the gaps between columns) from the screen
        // width and divides the rest evenly; for example, 1080 px with 9 px padding and 5 columns
        // gives (1080 - 54) / 5 = 205.2, which is cast to 205.
        columnWidth = (int) ((utils.getScreenWidth() - ((cols + 1) * padding)) / cols);

        // The first visible item is saved here and restored at the end, so the scroll position
        // survives the change in column count.
        int index = gridView.getFirstVisiblePosition();

        gridView.setNumColumns(cols);
        gridView.setColumnWidth(columnWidth);
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setPadding((int) padding, (int) padding, (int) padding,
                (int) padding);
        gridView.setHorizontalSpacing((int) padding);
        gridView.setVerticalSpacing((int) padding);

        gridView.setFastScrollEnabled(true);

        // The adapter is null before the first setData, which passes columnWidth itself.
        if (adapter != null) {
            adapter.setImageWidth(columnWidth);
        }

        gridView.setSelection(index);
    }

    @Override
    public void onShow() {
        getMainActivity().getPhotoFragment(this);
        // A fresh nav view is inflated and injected on every show.
        setupNavBar(new RightNavView().view);
        BaseDevice device = NasManager.getInstance().getCurrentDevice();
        // A reference comparison detects a device switch that happened while the fragment was
        // hidden, and that forces the reload below.
        if (device != mCurrentDevice) {
            inited = false;
        }
        mCurrentDevice = device;
        mCurrentDevice.addPhotoListener(mContentChangedListener);
        setupGridView();
        // Data is loaded only on the first show after a view is created or the current device
        // changes; later updates come through the listener and scrolling.
        if (!inited) {
            inited = true;
            setData(null);
        }
    }

    @Override
    public void onHide() {
        // Removes the listener added in onShow; the device is the one saved there, so the same
        // listener is removed.
        mCurrentDevice.removePhotoListener(mContentChangedListener);
    }

}
