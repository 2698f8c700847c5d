/*
 * Hosts the favorites screen as four swipeable tabs for photos, videos, music and files.
 * onCreateView inflates the layout, attaches a MyPagerAdapter to the pager and links the tab strip
 * to it. The adapter maps each position from 0 to 3 to a title, a tab icon and a new sub-fragment.
 * onStart stores "favorite" as the local_type preference.
 */
package co.mitera.mydlinkaccess.favorite;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.mitera.mydlinkaccess.MyViewPager;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.music.MusicUtils;
import co.mitera.mydlinkaccess.widget.TabFragment;

import com.astuetz.PagerSlidingTabStrip;

public class FavoriteFragment extends TabFragment {

	private Activity mActivity = null;
	private MyPagerAdapter adapter;
	
	public FavoriteFragment() {
		
	}
	
	/**
	 * On change the tab
	 */	
	@Override
	public void gotoNext() {
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mActivity = getActivity();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

    	View rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
		// mTab, used below, gets no value in this class.
		injectView(this, rootView);
		
        mPager = (MyViewPager) rootView.findViewById(R.id.favorite_pager);
        // The adapter is built on the fragment manager returned by compatGetChildFragmentManager.
        adapter = new MyPagerAdapter(compatGetChildFragmentManager());
        mPager.setAdapter(adapter);
        mTab.setViewPager(mPager);

        return rootView;
    }
    
    public class MyPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider{
    	/**
    	 * The order here must match the switch cases in getPageIconResId and getItem; for position
    	 * 2 that gives "Music", tab_type_music and FavoriteMusicFragment, and getCount returns
    	 * this array's length of 4.
    	 */
    	private final String[] TITLES = {"Photo", "Video", "Music", "File"};

        public MyPagerAdapter(FragmentManager fm) {
        	super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
          return TITLES[position];
        }
        
        @Override
		public int getPageIconResId(int index) {
			// An index outside 0 to 3 matches no case and returns 0.
			int resId = 0;
			switch (index) {
				case 0:
					resId = R.drawable.tab_type_photo;
					break;
				case 1:
					resId = R.drawable.tab_type_video;
					break;
				case 2:
					resId = R.drawable.tab_type_music;
					break;
				case 3:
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
			// A position outside 0 to 3 returns null, and getCount keeps the pager within that
			// range.
			Fragment fragment = null;
			switch (position) {
				case 0:
					fragment = new FavoritePhotoFragment();
					break;
				case 1:
					fragment = new FavoriteVideoFragment();
					break;
				case 2:
					fragment = new FavoriteMusicFragment();
					break;
				case 3:
					fragment = new FavoriteFileFragment();
					break;
			}
			return fragment;
        }

    }
    
	@Override
	public void onShow() {
	}

	@Override
	public void onHide() {
	}
	
    @Override
    public void onStart() {
        super.onStart();
        // This is written on every start, so returning to the favorites screen sets local_type
        // back to favorite.
        MusicUtils.setStringPref(mActivity, "local_type", "favorite");
    }
}
