/*
 * Shows the music browser as a tab strip over a swipeable pager whose pages list tracks, artists,
 * albums and, for non-local devices, playlists. When the activity's intent carries the extra
 * autoshuffle set to "true", onCreate binds to the playback service just long enough to switch it
 * to auto shuffle, and onDestroy releases that binding. The pager adapter reads the shared
 * mCurrentDevice field. onShow refreshes that field from NasManager and subscribes to music
 * changes, so each change makes the adapter rebuild its pages, and onHide unsubscribes. gotoNext
 * replaces this fragment with a file tab fragment through an animated transaction.
 */
package co.mitera.mydlinkaccess.music;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.mitera.mydlinkaccess.IMediaPlaybackService;
import co.mitera.mydlinkaccess.MyViewPager;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.file.FileTabFragment;
import co.mitera.mydlinkaccess.widget.SubFragment;
import co.mitera.mydlinkaccess.widget.TabFragment;

import com.astuetz.PagerSlidingTabStrip;
import com.desarrollodroide.libraryfragmenttransactionextended.FragmentTransactionExtended;
import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;

public class MusicFragment extends TabFragment {
    private Activity mActivity = null;
    private MusicUtils.ServiceToken mToken;
    private MyMusicPagerAdapter adapter;

    /**
     * One-shot connection: it unbinds itself as soon as it connects, so its only effect is the
     * shuffle mode change. The IllegalArgumentException that unbindService throws when this
     * connection is no longer registered is swallowed.
     */
    private ServiceConnection autoshuffle = new ServiceConnection() {
        public void onServiceConnected(ComponentName classname,
                                       IBinder obj) {
            try {
                mActivity.unbindService(this);
            } catch (IllegalArgumentException e) {
            }
            IMediaPlaybackService serv = IMediaPlaybackService.Stub.asInterface(obj);
            // A null interface skips the shuffle call, and a RemoteException from a dead service
            // is ignored, so a failed switch leaves the mode unchanged.
            if (serv != null) {
                try {
                    // 2 = auto shuffle mode
                    serv.setShuffleMode(MediaPlaybackService.SHUFFLE_AUTO);
                } catch (RemoteException ex) {
                }
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
        }
    };

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mActivity = getActivity();
        // Only the exact string "true" enables auto shuffle; a missing extra gives null, and
        // mToken stays null.
        String autoShuffle = mActivity.getIntent().getStringExtra("autoshuffle");
        if ("true".equals(autoShuffle)) {
            mToken = MusicUtils.bindToService(mActivity, autoshuffle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_music, container, false);
        injectView(this, rootView);
        // mPager is assigned after injectView, so the adapter and the tab strip below both bind to
        // this pager.
        mPager = (MyViewPager) rootView.findViewById(R.id.music_pager);

        adapter = new MyMusicPagerAdapter(compatGetChildFragmentManager());

        mPager.setAdapter(adapter);
        // Bind the tabs to the ViewPager
        mTab.setViewPager(mPager);
        // The title comes from the device that is current when the view is created, not from
        // mCurrentDevice, which onShow may later replace.
        mNavBar.setTitle(getResources().getString((NasManager.getInstance().getCurrentDevice().isLocal()) ? R.string.local : R.string.nas));

        return rootView;
    }

    public void onStart() {
        super.onStart();
        // Stores "music" under the "local_type" preference every time the fragment starts.
        MusicUtils.setStringPref(mActivity, "local_type", "music");
    }

    public class MyMusicPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {
        /**
         * Index order must match the switch cases in getPageIconResId and getItem, because all
         * three map the same position to the same page.
         */
        private final String[] TITLES = {"track", "artist", "album", "playlist"};

        public MyMusicPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getPageIconResId(int position) {
            int resId = 0;
            // Positions outside 0..3 match no case and return 0.
            switch (position) {
                case 0:
                    resId = R.drawable.tab_song;
                    break;
                case 1:
                    resId = R.drawable.tab_artist;
                    break;
                case 2:
                    resId = R.drawable.tab_album;
                    break;
                case 3:
                    resId = R.drawable.tab_playlist;
                    break;
            }
            return resId;
        }

        @Override
        public int getCount() {
            // Local devices get 3 pages, which hides the playlist page at index 3, and other
            // devices get all 4. The count follows whatever device onShow last stored once
            // notifyDataSetChanged runs.
            return (mCurrentDevice.isLocal()) ? TITLES.length - 1 : TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            SubFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new MusicTrackFragment();
                    break;
                case 1:
                    fragment = new MusicArtistFragment();
                    break;
                case 2:
                    fragment = new MusicAlbumFragment();
                    break;
                case 3:
                    fragment = new MusicPlaylistFragment();
                    break;
            }
            return fragment;
        }
    }

    public void gotoNext() {
        FileTabFragment secondFragment = new FileTabFragment();
        // The new fragment is handed to the main activity before the transaction that shows it is
        // built.
        getMainActivity().setFileFragment(secondFragment);

        FragmentManager fragmentManager = mActivity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        FragmentTransactionExtended fragmentTransactionExtended = new FragmentTransactionExtended(mActivity,
                fragmentTransaction, this, secondFragment, R.id.container);
        fragmentTransactionExtended.addTransition(13);
        fragmentTransactionExtended.commit();

        // Runs the committed replacement at once instead of on a later main-thread pass, so the
        // file fragment is in place when gotoNext returns.
        fragmentManager.executePendingTransactions();
    }

    public void onDestroy() {
        // mToken is set only when auto shuffle was requested, so in every other case there is
        // nothing to unbind.
        if (mToken != null) {
            MusicUtils.unbindFromService(mToken);
        }
        super.onDestroy();
    }

    /**
     * Captured at construction so getCount has a device before onShow runs; onShow overwrites it.
     */
    private BaseDevice mCurrentDevice = NasManager.getInstance().getCurrentDevice();
    private Runnable mContentChangedListener = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Session handle returned by addMusicListener and passed back on the next subscribe; it is -1
     * before the first one.
     */
    private int mSession = -1;

    @Override
    public void onShow() {
        mCurrentDevice = NasManager.getInstance().getCurrentDevice();
        mSession = mCurrentDevice.addMusicListener(mContentChangedListener, mSession);
    }

    @Override
    public void onHide() {
        // Detaches from the device stored in the last onShow, even if NasManager now reports a
        // different one.
        mCurrentDevice.removeMusicListener(mContentChangedListener);
    }
}
