/*
 * Hosts a tabbed pager of photo views (grid, date, map and album) for the device NasManager
 * reports as current, hiding the album tab when that device is local. On each onShow it re-reads
 * the current device, refreshes the pager and tab strip, listens for photo changes on that device
 * and titles the nav bar local or NAS; onHide stops listening. gotoNext replaces this screen with
 * a new VideoTabFragment through an animated transaction.
 */
package co.mitera.mydlinkaccess.photo;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.mitera.mydlinkaccess.MyViewPager;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.music.MusicUtils;
import co.mitera.mydlinkaccess.video.VideoTabFragment;
import co.mitera.mydlinkaccess.widget.SubFragment;
import co.mitera.mydlinkaccess.widget.TabFragment;

import com.astuetz.PagerSlidingTabStrip;
import com.desarrollodroide.libraryfragmenttransactionextended.FragmentTransactionExtended;
import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;

public class PhotoFragment extends TabFragment {
	private Activity mActivity = null;
	private MyPagerAdapter adapter;
	private Runnable mContentChangedListener = new Runnable() {
		@Override
		public void run() {
			// Makes the pager and its tabs re-query getCount, so the album tab appears or
			// disappears with the device.
			adapter.notifyDataSetChanged();
			mTab.notifyDataSetChanged();
		}
	};
	/**
	 * Read once at construction and replaced on every onShow; getCount depends on it, so tab count
	 * follows whichever device was current when last shown.
	 */
	private BaseDevice mCurrentDevice = NasManager.getInstance().getCurrentDevice();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Cached here because onStart and gotoNext use it, so they rely on onCreate having run.
		mActivity = getActivity();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_photo, container,
				false);
		injectView(this, rootView);
		mPager = (MyViewPager) rootView.findViewById(R.id.photo_pager);
		// Uses the child fragment manager so the page fragments are nested inside this fragment
		// rather than the activity.
		adapter = new MyPagerAdapter(compatGetChildFragmentManager());
		mPager.setAdapter(adapter);
		// The tab strip builds its tabs from the pager's adapter, so the adapter must be set on
		// the pager first.
		mTab.setViewPager(mPager);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		MusicUtils.setStringPref(mActivity, "local_type", "photo");
	}

	@Override
	public void gotoNext() {
		VideoTabFragment secondFragment = new VideoTabFragment();
		// The main activity is given the new fragment so it holds a reference to the screen now
		// showing.
		getMainActivity().setVideoFragment(secondFragment);

		FragmentManager fragmentManager = mActivity.getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		FragmentTransactionExtended fragmentTransactionExtended = new FragmentTransactionExtended(
				mActivity, fragmentTransaction, this, secondFragment,
				R.id.container);
		fragmentTransactionExtended.addTransition(13);

		fragmentTransactionExtended.commit();
		// Forces the swap to finish now instead of on a later pass of the main loop.
		fragmentManager.executePendingTransactions();
	}

	public class MyPagerAdapter extends FragmentPagerAdapter implements
			PagerSlidingTabStrip.IconTabProvider {
		private final String[] TITLES = { "Grid", "Date", "Map", "photoAlbum" };

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getPageIconResId(int position) {
			// Positions outside 0 to 3 fall through and yield 0, meaning no icon resource.
			int resId = 0;
			switch (position) {
			case 0:
				resId = R.drawable.tab_gallery;
				break;
			case 1:
				resId = R.drawable.tab_timeline;
				break;
			case 2:
				resId = R.drawable.tab_map;
				break;
			case 3:
				resId = R.drawable.tab_photobook;
				break;
			default:
				break;
			}
			return resId;
		}

		@Override
		public int getCount() {
			// local devices have no photo album tab
			return mCurrentDevice.isLocal() ? TITLES.length - 1 : TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			SubFragment f = null;
			switch (position) {
			case 0: // Grid
				f = new PhotoGridFragment();
				break;
			case 1: // Date
				f = new PhotoDateFragment();
				break;
			case 2: // Map
				f = new PhotoMapFragment();
				break;
			case 3: // photoAlbum
				f = new PhotoAlbumFragment();
			}
			return f;
		}
	}

	@Override
	public void onShow() {
		// Re-read so the tabs and title match the device current at show time.
		mCurrentDevice = NasManager.getInstance().getCurrentDevice();
		adapter.notifyDataSetChanged();
		mTab.notifyDataSetChanged();
		// onHide removes the listener from this same device object, since the field is unchanged
		// until the next onShow.
		mCurrentDevice.addPhotoListener(mContentChangedListener);
		mNavBar.setTitle(getResources().getString(
				mCurrentDevice.isLocal() ? R.string.local : R.string.nas));
	}

	@Override
	public void onHide() {
		mCurrentDevice.removePhotoListener(mContentChangedListener);
	}

}
