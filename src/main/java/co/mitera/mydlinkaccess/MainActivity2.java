/*
 * Hosts the main screen, which shows one content fragment at a time in R.id.container and a
 * navigation drawer. switchTo is the central path: it clears the tracked fragments through
 * removeFragment, then shows an existing tagged fragment or creates and registers a new one.
 * Fragments are tracked weakly in fragList as they attach, and getFragments prunes entries that
 * have been collected. If a transaction is refused because state was already saved, the requested
 * type is kept and replayed from onPostResume. onCreate picks between a plain start and one that
 * builds a session from intent extras before switching.
 */
package co.mitera.mydlinkaccess;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.widget.Toast;

import co.mitera.mydlinkaccess.favorite.FavoriteFragment;
import co.mitera.mydlinkaccess.file.FileTabFragment;
import co.mitera.mydlinkaccess.music.MusicFragment;
import co.mitera.mydlinkaccess.music.MusicUtils;
import co.mitera.mydlinkaccess.photo.PhotoFragment;
import co.mitera.mydlinkaccess.transmission.TransmissionFragment;
import co.mitera.mydlinkaccess.video.VideoTabFragment;
import co.mitera.mydlinkaccess.widget.SubFragment;

import com.obnonor.mydlinkaccess.MyDlinkLite;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.open.MyDlinkSession;
import com.obnonor.mydlinkaccess.open.SessionToken;
import com.obnonor.mydlinkaccess.util.AsyncRequest;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class MainActivity2 extends FragmentActivity implements MusicUtils.Defs {

	public final static String PREF_PHOTO_SLIDE_SHOW = "photo_slide_show";
	public final static String PREF_LOCAL_TYPE = "local_type";
	
	public final static String FRAG_TAG_VIDEO_TAB = "video_tab"; 
	public final static String FRAG_TAG_VIDEO = "video";
	public final static String FRAG_TAG_MUSIC = "music";
	public final static String FRAG_TAG_PHOTO = "photo";
	public final static String FRAG_TAG_PHOTO_DATE = "photo_date";
	public final static String FRAG_TAG_PHOTO_ALBUM = "photo_album";
	public final static String FRAG_TAG_PHOTO_MAP = "photo_map";
	public final static String FRAG_TAG_PHOTO_GRID = "photo_grid";
	public final static String FRAG_TAG_FILE = "file";
	public final static String FRAG_TAG_FAVORITE = "favorite";
	public final static String FRAG_TAG_TRANSMISSION = "transmission";
	public final static String FRAG_TAG_MUSIC_ARTIST = "music_artist";
	public final static String FRAG_TAG_MUSIC_ALBUM = "music_album";
	public final static String FRAG_TAG_MUSIC_TRACK = "music_track";
	
	/**
	 * Held weakly so this activity does not keep a removed fragment alive; each getter may
	 * therefore see null once the fragment has been collected.
	 */
	private WeakReference<VideoTabFragment> mVideoFragment;
	private WeakReference<MusicFragment> mMusicFragment;
	private WeakReference<PhotoFragment> mPhotoFragment;
	private WeakReference<FileTabFragment> mFileFragment;
	private WeakReference<FavoriteFragment> mFavoriteFragment;
	private WeakReference<TransmissionFragment> mTransmissionFragment;
	
	/**
	 * Drops any tracked fragment whose class name starts with "Video" before recording the new
	 * one, so two video screens are never attached at once.
	 */
	public void setVideoFragment(VideoTabFragment f) {
		removeFragment("Video");
		mVideoFragment = new WeakReference<>(f);
	}
	/**
	 * Call only after setVideoFragment has run and while the fragment is still referenced; a
	 * non-null focus is handed to the fragment before it is returned. The other getters below
	 * follow the same rule.
	 */
	public VideoTabFragment getVideoFragment(SubFragment focus) {
		VideoTabFragment f = mVideoFragment.get();
		if (focus != null) {
			f.setFocusFragment(focus);
		}
		return f;
	}
	
	public void setMusicFragment(MusicFragment f) {
		removeFragment("Music");
		mMusicFragment = new WeakReference<>(f);
	}
	public MusicFragment getMusicFragment(SubFragment focus) {
		MusicFragment f = mMusicFragment.get();
		if (focus != null) {
			f.setFocusFragment(focus);
		}
		return f;
	}
	
	public void setPhotoFragment(PhotoFragment f) {
		removeFragment("Photo");
		mPhotoFragment = new WeakReference<>(f);
	}
	public PhotoFragment getPhotoFragment(SubFragment focus) {
		PhotoFragment f = mPhotoFragment.get();
		if (focus != null) {
			f.setFocusFragment(focus);
		}
		return f;
	}
	
	public void setFileFragment(FileTabFragment f) {
		removeFragment("File");
		mFileFragment = new WeakReference<>(f);
	}
	public FileTabFragment getFileFragment(SubFragment focus) {
		FileTabFragment f = mFileFragment.get();
		if (focus != null) {
			f.setFocusFragment(focus);
		}
		return f;
	}
	
	public void setFavoriteFragment(FavoriteFragment f) {
		removeFragment("Favorite");
		mFavoriteFragment = new WeakReference<>(f);
	}
	public FavoriteFragment getFavoriteFragment(SubFragment focus) {
		FavoriteFragment f = mFavoriteFragment.get();
		if (focus != null) {
			f.setFocusFragment(focus);
		}
		return f;
	}

	public void setTransmissionFragment(TransmissionFragment f) {
		removeFragment("Transmission");
		mTransmissionFragment = new WeakReference<>(f);
	}
	public TransmissionFragment getTransmissionFragment(SubFragment focus) {
		TransmissionFragment f = mTransmissionFragment.get();
		if (focus != null) {
			f.setFocusFragment(focus);
		}
		return f;
	}
	public NavigationDrawerFragment mNavigationDrawerFragment;
	
	private long exitTime = 0;
	
	private String mPendingSwitchType = null;
	
	/**
	 * A null type falls back to "photo", which is also what logout and every failure path in
	 * onCreate request. Unknown types remove everything and add nothing.
	 */
	public void switchTo(final String type) {
		FragmentManager fm = getFragmentManager();
		String _type = type;
		if (_type == null) {
			_type = "photo";
		}
		 
		// Clears every tracked fragment first, so the lookups below usually find nothing and a
		// fresh fragment is created.
		removeFragment(null);
		
		try {
			if (_type.equals("video")) {
				VideoTabFragment f = (VideoTabFragment)fm.findFragmentByTag(FRAG_TAG_VIDEO_TAB);
				if (f != null && f.isAdded()) {
					fm.beginTransaction().show(f).commit();
				} else {
					f = new VideoTabFragment();
					setVideoFragment(f);
					fm.beginTransaction().add(R.id.container, f, FRAG_TAG_VIDEO_TAB).commit();
				}
			} else if (_type.equals("music")) {
				MusicFragment f = (MusicFragment)fm.findFragmentByTag(FRAG_TAG_MUSIC);
				if (f != null && f.isAdded()) {
					fm.beginTransaction().show(f).commit();
				} else {
					f = new MusicFragment();
					setMusicFragment(f);
					fm.beginTransaction().add(R.id.container, f, FRAG_TAG_MUSIC).commit();
				}
			} else if (_type.equals("file")) {
				FileTabFragment f = (FileTabFragment)fm.findFragmentByTag(FRAG_TAG_FILE);
				if (f != null && f.isAdded()) {
					fm.beginTransaction().show(f).commit();
				} else {
					f = new FileTabFragment();
					setFileFragment(f);
					fm.beginTransaction().add(R.id.container, f, FRAG_TAG_FILE).commit();
				}
			} else if (_type.equals("photo")) {
				PhotoFragment f = (PhotoFragment)fm.findFragmentByTag(FRAG_TAG_PHOTO);
				if (f != null && f.isAdded()) {
					fm.beginTransaction().show(f).commit();
				} else {
					f = new PhotoFragment();
					setPhotoFragment(f);
					fm.beginTransaction().add(R.id.container, f, FRAG_TAG_PHOTO).commit();
				}
			} else if (_type.equals("favorite")) {
				removeFragment("favorite");
				
				FavoriteFragment f = (FavoriteFragment)fm.findFragmentByTag(FRAG_TAG_FAVORITE);
				if (f != null && f.isAdded()) {
					fm.beginTransaction().show(f).commit();
				} else {
					f = new FavoriteFragment();
					setFavoriteFragment(f);
					// Favorite and transmission use replace rather than add, which also clears any
					// fragment still in the container.
					fm.beginTransaction().replace(R.id.container, f, FRAG_TAG_FAVORITE).commit();
				}
			} else if (_type.equals("transmission")) {
				TransmissionFragment f = (TransmissionFragment)fm.findFragmentByTag(FRAG_TAG_TRANSMISSION);
				if (f != null && f.isAdded()) {
					fm.beginTransaction().show(f).commit();
				} else {
					f = new TransmissionFragment();
					setTransmissionFragment(f);
					fm.beginTransaction().replace(R.id.container, f, FRAG_TAG_TRANSMISSION).commit();
				}
			}
		} catch (IllegalStateException e) {
			mPendingSwitchType = _type;
			
		}
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (mPendingSwitchType != null) {
			String type = mPendingSwitchType;
			// Cleared before the retry so that a second failure stores the type again instead of
			// looping.
			mPendingSwitchType = null;
			switchTo(type);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Phones are locked to portrait; tablets keep free rotation.
		if (!MyApplication.isTablet(this)) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
		
		Intent i = getIntent();
		// This action means the activity was opened by another app that passes encrypted session
		// data in the "arg" and "arg2" extras.
		if (i != null && "com.drarano.nas.action.ACTION_BACKCALL".equals(i.getAction())) {
			mydlinkLite = true;

			setContentView(R.layout.activity_main);
			
			try {
				String arg = MyDlinkLite.decodeAndDecrypt(i.getExtras().getString("arg"));
				String arg2 = MyDlinkLite.decodeAndDecrypt(i.getExtras().getString("arg2"));
				
				String username = null;
				String token = null;
				String siteUrl = null;
				
				String mydlinkid = null;
				// A malformed "arg" is tolerated: any field not parsed stays null. For "a;b;c"
				// this gives username a, siteUrl b and id c.
				try {
					String[] arg_ = arg.split(";");
					username = URLDecoder.decode(arg_[0], "UTF-8");
					siteUrl = URLDecoder.decode(arg_[1], "UTF-8");
					mydlinkid = URLDecoder.decode(arg_[2], "UTF-8");
				} catch (Exception e) {
				}
				// "arg2" is required; its first field replaces siteUrl and the second is the
				// token, taken without URL decoding. For "s;t" siteUrl becomes s and token t.
				String[] arg2_ = arg2.split(";");
				siteUrl = URLDecoder.decode(arg2_[0], "UTF-8");
				token = arg2_[1];

				final SessionToken tk = new SessionToken(username, token, siteUrl);

				MyDlinkSession.getInstance().setToken(MainActivity2.this, tk);
				
				final String _mydlinkid = mydlinkid;
				
				final AsyncRequest req = new AsyncRequest();

				// The dialog starts non-cancelable and becomes cancelable after 3500 ms, so the
				// user cannot back out during the first moments of loading.
				final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.mydlink_lite), 
						getString(R.string.loading), true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel (DialogInterface dialog) {
						// Marks the request canceled so the refresh callback below does nothing,
						// then falls back to the default screen.
						req.cancel();
						switchTo(null);
					}			
				});
				
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						pd.setCancelable(true);
					}
				}, 3500);	
				

				NasManager.getInstance().refreshNasDevices(new UiRunnable() {
					
					@Override
					public void runOnUiThread() {
						// Skipped after a cancel, because the cancel listener has already switched
						// screens.
						if (!req.isCanceled()) {
							try {
								pd.dismiss();
							} catch (Exception e1) {
								//ignore
							}
							
							// Picks the device matching the id from "arg" and only switches
							// screens once it is set.
							NasManager.getInstance().setCurrentDevice(MainActivity2.this, 
									NasManager.getInstance().getDeviceByMydlinkId(_mydlinkid), new UiRunnable() {
								
								@Override
								public void runOnUiThread() {
									switchTo(null);
								}
							});
						}
					}

				}, false);
			} catch (Exception e) {
				switchTo(null);
			}

		} else {
			mydlinkLite = false;
			
			setContentView(R.layout.activity_main);
			
			switchTo(null);
		}
		
		// The drawer is set up after either branch has called setContentView, since it is looked
		// up in that layout.
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
	}
	
	/**
	 * Filled by onAttachFragment and read through getFragments; every access is synchronized on
	 * the list itself.
	 */
	List<WeakReference<Fragment>> fragList = new ArrayList<WeakReference<Fragment>>();

	@Override
	public void onAttachFragment(Fragment f) {
		synchronized (fragList) {
			fragList.add(new WeakReference<Fragment>(f));
		}
	}

	/**
	 * Returns the fragments that are still live and removes the collected references from fragList
	 * in the same pass, so the list does not grow without bound.
	 */
	public List<Fragment> getFragments() {
		ArrayList<Fragment> ret = new ArrayList<Fragment>();
		synchronized (fragList) {
			ArrayList<WeakReference<Fragment>> deadRefs = new ArrayList<WeakReference<Fragment>>();
			for (WeakReference<Fragment> ref : fragList) {
				Fragment f = ref.get();
				if (f != null) {
					ret.add(f);
				} else {
					deadRefs.add(ref);
				}
			}
			
			for (WeakReference<Fragment> ref : deadRefs) {
				fragList.remove(ref);
			}
			
			return ret;
		}
	}
	
	/**
	 * A null type removes every tracked fragment; otherwise only those whose simple class name
	 * starts with type, so "Music" matches MusicFragment. executePendingTransactions forces the
	 * removal to finish before the caller adds a new fragment; a failure is only printed.
	 */
	private void removeFragment(String type) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		List<Fragment> fragments = getFragments();
		
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (type == null || fragment.getClass().getSimpleName().startsWith(type)) {
					ft.remove(fragment);
				}
			}
		}
		try {
			ft.commit();
			fm.executePendingTransactions();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	enum NAV_TYPE {
		PHOTO, VIDEO, MUSIC, FILE
	}
	
	public void showLogoutDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("")
				.setMessage(getResources().getString(R.string.logout))
				.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						doLogoutAction();
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					try {
					dialog.dismiss();
					} catch (Exception e) {}
					}
					}).create();
		dialog.show();
	}
	
	/**
	 * Ends the session, clears the current device with no callback, and returns to the default
	 * photo screen.
	 */
	public void doLogoutAction() {
		MyDlinkSession.getInstance().logout();
		NasManager.getInstance().setCurrentDevice(this, null, null);
		switchTo(null);
	}
	
	/**
	 * True only when onCreate took the path that reads session data from the intent.
	 */
	public boolean mydlinkLite = false;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Back needs two presses within 2000 ms to exit. exitTime starts at 0, so the first
			// press always shows the toast; a press at t+1500 after one at t exits, while one at
			// t+2500 shows the toast again.
			if (((System.currentTimeMillis() - exitTime) > 2000)) {
				Toast.makeText(this, getResources().getString(R.string.exit_app_confirm), Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				// Ends the process as well as the activity.
				System.exit(0);
			}
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
