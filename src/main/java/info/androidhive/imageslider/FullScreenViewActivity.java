/*
 * Shows the current device's photos in a full-screen swipe pager. On creation it asks that device
 * to load more images. When the load reports changed data, it builds an adapter over all the
 * device's images and opens the pager at the position passed in the launching intent.
 */
package info.androidhive.imageslider;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import co.mitera.mydlinkaccess.MyApplication;

import com.drarano.nas.R;
import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import info.androidhive.imageslider.adapter.FullScreenImageAdapter;
import info.androidhive.imageslider.helper.Utils;

public class FullScreenViewActivity extends Activity {

	private Utils utils;
	private FullScreenImageAdapter adapter;
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Phones are locked to portrait, while tablets keep rotation.
		if(!MyApplication.isTablet(this))
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_fullscreen_view);

		viewPager = (ViewPager) findViewById(R.id.pager);

		utils = new Utils(getApplicationContext());

		Intent i = getIntent();
		// Falls back to the first photo when the intent carries no position.
		final int position = i.getIntExtra("position", 0);

		final BaseDevice currentDevice = NasManager.getInstance().getCurrentDevice();
		currentDevice.loadMoreImages(new BaseDevice.LoadingHandler() {
			
			@Override
			public void onLoadStart() {
				
			}
			
			@Override
			public void onLoadDone(boolean dataChanged) {
				// If the load reports no change or fails, no adapter is set here.
				if (dataChanged) {
					// run rather than post: the body executes inline if the callback arrives on
					// the main thread and is posted otherwise, because the pager may only be
					// touched on the main thread.
					new UiRunnable() {
						@Override
						public void runOnUiThread() {
							adapter = new FullScreenImageAdapter(FullScreenViewActivity.this,
									currentDevice, currentDevice.getAllImages(null));
							viewPager.setAdapter(adapter);
							viewPager.setCurrentItem(position);
						}
					}.run();
				}
			}
			
			@Override
			public void onFailed() {
				
			}
		});
	}
	
	protected void onClickBack(View v) {
		finish();
	}
}
