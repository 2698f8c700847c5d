/*
 * Shows a single-page pager holding a VideoFragment under a nav bar, with the tab strip hidden.
 * The nav bar title says whether the current device is local or a NAS. Each start stores "video"
 * as the "local_type" preference. gotoNext swaps this screen for a new MusicFragment in
 * R.id.container using an animated transaction, and registers that fragment with the main activity
 * first.
 */
package co.mitera.mydlinkaccess.video;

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
import co.mitera.mydlinkaccess.music.MusicFragment;
import co.mitera.mydlinkaccess.music.MusicUtils;
import co.mitera.mydlinkaccess.widget.TabFragment;

import com.astuetz.PagerSlidingTabStrip;
import com.desarrollodroide.libraryfragmenttransactionextended.FragmentTransactionExtended;
import com.obnonor.mydlinkaccess.nas.NasManager;

public class VideoTabFragment extends TabFragment {
    private Activity mActivity = null;
    private MyVideoPagerAdapter adapter;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The activity is cached here so onStart and gotoNext can use it without calling
        // getActivity again.
        mActivity = getActivity();
    }

    @Override
    protected boolean disableTab() {
        // Returning true makes TabFragment.onStart hide the tab strip, and keeps
        // setEditMode(false) from showing it again.
        return true;
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_tab, container, false);
        injectView(this, rootView);

        mPager = (MyViewPager) rootView.findViewById(R.id.video_pager);
        // The child manager makes this fragment own the VideoFragment page; BaseFragment falls
        // back to the plain fragment manager when child managers are missing.
        adapter = new MyVideoPagerAdapter(compatGetChildFragmentManager());
        mPager.setAdapter(adapter);
        mTab.setViewPager(mPager);

        // For example, a local device gives R.string.local as the title, and any other device
        // gives R.string.nas.
        mNavBar.setTitle(getResources().getString(NasManager.getInstance().getCurrentDevice().isLocal() ? R.string.local : R.string.nas));

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs after super.onStart, so the pager and search wiring are already set up when
        // the preference is written.
        MusicUtils.setStringPref(mActivity, "local_type", "video");
    }

    @Override
    public void gotoNext() {
        MusicFragment secondFragment = new MusicFragment();

        // The new fragment is registered with the main activity before the transaction that shows
        // it.
        getMainActivity().setMusicFragment(secondFragment);

        FragmentManager fragmentManager = mActivity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        FragmentTransactionExtended fragmentTransactionExtended = new FragmentTransactionExtended(mActivity, fragmentTransaction, this, secondFragment, R.id.container);
        fragmentTransactionExtended.addTransition(13);

        fragmentTransactionExtended.commit();
        // Pending transactions run at once, so the MusicFragment is attached by the time gotoNext
        // returns.
        fragmentManager.executePendingTransactions();
    }

    /**
     * The adapter has one page. TITLES sets the count, so position is only ever 0.
     */
    public class MyVideoPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {
        private final String[] TITLES = { "video" };

        public MyVideoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getPageIconResId(int position) {
            // Any position other than 0 returns 0, which means no icon resource.
            int res = 0;
            switch (position) {
                case 0:
                    res = R.drawable.tab_type_video;
                    break;
            }
            return res;
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 would return null, but getCount keeps the pager at
            // position 0.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new VideoFragment();
                    break;
            }
            return fragment;
        }
    }
}
