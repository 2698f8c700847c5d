/*
 * Hosts the file browser as a tab page. onCreateView inflates the layout and sets up a pager whose
 * adapter offers one page holding a FileFragment. It then links the tab strip to the pager and
 * titles the nav bar local or NAS by the current device. onStart records "file" as the local_type
 * preference, and gotoNext swaps in a PhotoFragment with an animated transaction.
 */
package co.mitera.mydlinkaccess.file;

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
import co.mitera.mydlinkaccess.photo.PhotoFragment;
import co.mitera.mydlinkaccess.widget.TabFragment;

import com.astuetz.PagerSlidingTabStrip;
import com.desarrollodroide.libraryfragmenttransactionextended.FragmentTransactionExtended;
import com.obnonor.mydlinkaccess.nas.NasManager;

public class FileTabFragment extends TabFragment {
	
	/**
	 * Set in onCreate; onStart and gotoNext depend on it, so they must run after onCreate.
	 */
	private Activity mActivity = null;
	
	@Override
	public void onCreate(Bundle icicle) {
	     super.onCreate(icicle);
	     mActivity = getActivity();
	}
	
	@Override
	protected boolean disableTab() {
		return true;
	}
	
	@Override
	public void onShow() {
	}

	@Override
	public void onHide() {
	}

	private MyVideoPagerAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_file_tab, container, false);
		injectView(this, rootView);

		mPager = (MyViewPager) rootView.findViewById(R.id.file_pager);

		// Pages are created through the manager returned by compatGetChildFragmentManager.
		adapter = new MyVideoPagerAdapter(compatGetChildFragmentManager());
		mPager.setAdapter(adapter);

		mTab.setViewPager(mPager);

		mNavBar.setTitle(getResources().getString(NasManager.getInstance().getCurrentDevice().isLocal() ? R.string.local : R.string.nas));
		
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		MusicUtils.setStringPref( mActivity , "local_type" , "file");
	}

	public class MyVideoPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider{
		/**
		 * There is one title, so getCount is 1 and only position 0 yields a fragment or icon; any
		 * other position gives null or 0.
		 */
		private final String[] TITLES = { "file" };

		public MyVideoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getPageIconResId(int position) {
			int resId = 0;
			switch(position){
				case 0:
					resId = R.drawable.tab_type_file;
					break;
			}
			return resId;
		}
		
		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new FileFragment();
				break;
			}
			return fragment;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void gotoNext() {
        // The new PhotoFragment is handed to the main activity before the transaction runs.
        Fragment secondFragment = new PhotoFragment();
        getMainActivity().setPhotoFragment((PhotoFragment) secondFragment);

        FragmentManager fragmentManager =  mActivity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            
        // Replaces the fragment in R.id.container using transition 13. Pending transactions are
        // executed at once, so the new fragment is in place when gotoNext returns.
        FragmentTransactionExtended fragmentTransactionExtended = new FragmentTransactionExtended(mActivity, fragmentTransaction, this, secondFragment, R.id.container);
        fragmentTransactionExtended.addTransition(13);
        fragmentTransactionExtended.commit();
        fragmentManager.executePendingTransactions();

	}
}
