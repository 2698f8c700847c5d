/*
 * Hosts the setup pages in a pager and moves between them only through next and previous, which
 * also update the title. On creation it looks up the target device from the MAC extra, sends a
 * hard-disk information request, and resolves a single deferred with VolumeSettingParams built
 * from the response. Every page gets that same object through getVolumeSettingParams and waits on
 * it. A null response shows a failure toast and closes the activity without resolving the
 * deferred.
 */
package com.obnonor.mydlinkaccess.nas.setupwizard;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.drarano.nas.R;
import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.cgi.GetHDInformation;
import com.obnonor.mydlinkaccess.nas.cgi.XmlCGI;
import com.obnonor.mydlinkaccess.widget.NonSwipeableViewPager;
import com.obnonor.mydlinkaccess.widget.StaticPagerAdapter;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class SetupWizardActivity extends ActionBarActivity {
	public static final String TAG = SetupWizardActivity.class.getSimpleName();
	public static final String DEVICE_KEY = "MAC";
	NonSwipeableViewPager mPager;
	StaticPagerAdapter mPagerAdapter;
	private GetHDInformation mGetHDInformationRequest;
	public NasDevice targetDevice;
	/**
	 * Created with the activity and resolved once, from the request callback; the pages attach
	 * done callbacks through getVolumeSettingParams.
	 */
	private Deferred<VolumeSettingParams, Void, Void> mDeferredVolumeSettingParams = new DeferredObject<VolumeSettingParams, Void, Void>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		targetDevice = NasManager.getInstance().getDeviceByMac(
				getIntent().getStringExtra(DEVICE_KEY));
		setContentView(R.layout.activity_setup_wizard_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Drawable upArrow = getResources().getDrawable(R.drawable.ic_back);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(
						R.color.drawer_section_bg)));
		mPager = (NonSwipeableViewPager) findViewById(R.id.wizard_viewpager);
		mPagerAdapter = new StaticPagerAdapter(this, mPager, null);
		mPager.setAdapter(mPagerAdapter);
		setTitle(mPagerAdapter.getChildTitle(0));
		mGetHDInformationRequest = new GetHDInformation();
		mGetHDInformationRequest
				.setDevice(targetDevice)
				.send(getApplicationContext())
				.getResponse(
						new XmlCGI.Callback<GetHDInformation.GetHDInformationResponse>() {
							@Override
							public void onResponse(
									GetHDInformation.GetHDInformationResponse response) {
								// A null response is treated as failure, and the wizard closes
								// because the pages can't work without the disk list.
								if (response == null) {
									Toast.makeText(SetupWizardActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
									finish();
									return;
								}
								mDeferredVolumeSettingParams
										.resolve(new VolumeSettingParams(
												response));
							}
						});
	}

	public void next() {
		// The title is read from the pager after the move, so it matches the page actually shown.
		mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
		setTitle(mPagerAdapter.getChildTitle(mPager.getCurrentItem()));
	}

	public void previous() {
		int current_index = mPager.getCurrentItem();
		// Going back from the first page closes the wizard instead of moving.
		if (current_index > 0) {
			mPager.setCurrentItem(current_index - 1, true);
			setTitle(mPagerAdapter.getChildTitle(mPager.getCurrentItem()));
		} else {
			finish();
		}
	}

	public NasDevice getTargetDevice() {
		return targetDevice;
	}

	public Promise getVolumeSettingParams() {
		return mDeferredVolumeSettingParams.promise();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow steps back one page rather than leaving straight away.
		case android.R.id.home:
			previous();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}
}
