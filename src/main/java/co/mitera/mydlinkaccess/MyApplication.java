/*
 * Builds the process-wide helpers once in onCreate and hands them out through static fields and
 * getters, so every static here is null until onCreate has run. Order matters: the KeyStore reads
 * the preferences opened just before it. The session and NAS managers are initialized only after
 * the context, database, request queue and image loader exist, and the transmission service is
 * started last.
 */
package co.mitera.mydlinkaccess;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.request.target.ViewTarget;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obnonor.mydlinkaccess.TransmissionService;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.open.MyDlinkSession;
import com.obnonor.mydlinkaccess.util.KeyStore;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import co.mitera.mydlinkaccess.favorite.FileListHelper;
import co.mitera.mydlinkaccess.favorite.LDBHelper;
import co.mitera.mydlinkaccess.favorite.MusicListHelper;
import co.mitera.mydlinkaccess.favorite.PhotoListHelper;
import co.mitera.mydlinkaccess.favorite.VideoListHelper;

public class MyApplication extends Application {

	/**
	 * Private "mydlink_access" preferences, also read by sKeyStore.
	 */
	public static SharedPreferences sPrefs;
	public static KeyStore sKeyStore;

	private static Context sContext;
	private static LDBHelper sLDBHelper;
	private static RequestQueue sCommandQueue;

	static {
		// NasDevice tags image views with their URL, so Glide keeps its request under its own key.
		ViewTarget.setTagId(R.id.glide_tag);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
		sPrefs = getSharedPreferences("mydlink_access", Context.MODE_PRIVATE);
		sKeyStore = new KeyStore(sPrefs);
		UiRunnable.setContext(sContext);
		// One database helper covers the four favorite tables: photos, videos, music and files.
		sLDBHelper = new LDBHelper(sContext, LDBHelper.DB_NAME, LDBHelper.DB_VERSION, new LDBHelper.Table[] {
				new PhotoListHelper.schema(), new VideoListHelper.schema(),
				new MusicListHelper.schema(), new FileListHelper.schema() });
		sCommandQueue = Volley.newRequestQueue(sContext);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(sContext));
		MyDlinkSession.initialize(sContext);
		NasManager.initialize(sContext);
		startService(new Intent(sContext, TransmissionService.class));
	}

	public static Context getContext() {
		return sContext;
	}

	/**
	 * True for large and extra-large screens: the size bits of screenLayout are masked out and
	 * compared with SCREENLAYOUT_SIZE_LARGE, which is below the extra-large value.
	 */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static LDBHelper getLDBHelper() {
		return sLDBHelper;
	}

	public static RequestQueue getCommandQueue() {
		return sCommandQueue;
	}
}
