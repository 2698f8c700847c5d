/*
 * Shows photos passed in its intent as a thumbnail grid, and tapping a cell opens
 * FullImageViewActivity at that position over the same list. newBundle builds the extras that
 * onCreate reads back. setupGridView sizes the columns from the screen width, both when the
 * activity is created and on each configuration change, and it updates the adapter's image width
 * once the adapter exists.
 */
package co.mitera.mydlinkaccess.photo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.model.Photo;

import info.androidhive.imageslider.adapter.GridViewImageAdapter;
import info.androidhive.imageslider.helper.Utils;

import java.util.ArrayList;

public class PhotoMapGridViewActivity extends Activity {

	private Utils utils;
	private GridViewImageAdapter adapter;
	@InjectView(R.id.grid_view) GridView gridView;

	// Width of each grid column
	private int columnWidth;

	public static final String BUNDLE_IMAGE_LIST  = "image_list";
	/**
	 * Callers attach this bundle as intent extras, with the list stored as a Serializable under
	 * BUNDLE_IMAGE_LIST.
	 */
	public static Bundle newBundle(ArrayList<Photo> photoList) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(BUNDLE_IMAGE_LIST, photoList);
		return bundle;
	}

	private ArrayList<Photo> photoList;
	public ArrayList<Photo> photoListShow = new ArrayList<Photo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!MyApplication.isTablet(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_photos_show_map_gridview);
		ButterKnife.inject(this);

		// Read data passed to Activity
		photoList = (ArrayList<Photo>) getIntent().getExtras().getSerializable(BUNDLE_IMAGE_LIST);
		// Without a list there is nothing to show, so the activity closes before any grid setup.
		if (photoList == null) {
			finish();
		} else {
			// Item Click listener
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// On selecting grid view image
					// launch full screen activity
					Intent intent = new Intent(PhotoMapGridViewActivity.this, FullImageViewActivity.class);
					intent.putExtras(FullImageViewActivity.newBundle(photoList, position, null));
					startActivity(intent);
				}
			});

			// This must run before the adapter is built, because it computes columnWidth. The
			// adapter is still null here, so the width reaches the adapter through its constructor
			// instead.
			setupGridView();
			adapter = new GridViewImageAdapter(PhotoMapGridViewActivity.this, null, false, photoList, columnWidth);
			gridView.setAdapter(adapter);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setupGridView();
	}

	/**
	 * It should be called when orientation changed
	 */
	private void setupGridView() {
		// Five columns in portrait and seven in landscape, with a 3dp gap used for both padding
		// and spacing.
		int numColumns = 5;

		float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		int padding_horizontal = (int)padding;
		int padding_vertical = padding_horizontal;

		Utils utils = new Utils(PhotoMapGridViewActivity.this);

		// Check device orientation
		// landscape
		if (utils.isLandscape()) {
			numColumns 	  += 2;
		}

		// The gaps sit on both outer edges and between columns, so n columns need n+1 gaps. For
		// example, a screen 1080 px wide at density 3 has a 9 px gap, and with 5 columns that
		// gives (1080 − 54) / 5 = 205 px per column.
		float totalHorizontalPadding = padding * (numColumns + 1);

		columnWidth = (int) ((utils.getScreenWidth() - totalHorizontalPadding) / numColumns);

		// The first visible position is saved before the relayout and restored after it, so the
		// grid keeps its scroll place.
		int firstvisible = gridView.getFirstVisiblePosition();

		// Setting number of grid columns
		gridView.setNumColumns(numColumns);
		gridView.setColumnWidth(columnWidth);
		gridView.setStretchMode(GridView.NO_STRETCH);
		gridView.setPadding(padding_horizontal, padding_vertical, padding_horizontal, padding_vertical);
		gridView.setHorizontalSpacing(padding_horizontal);
		gridView.setVerticalSpacing(padding_vertical);
		gridView.setFastScrollEnabled(true);

		// Update image width
		if (adapter != null)
			adapter.setImageWidth(columnWidth);

		gridView.setSelection(firstvisible);
	}

	public void onClickBack(View v) {
		finish();
	}
}
