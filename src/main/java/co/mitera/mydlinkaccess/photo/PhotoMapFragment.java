/*
 * Shows the current device's geotagged photos as markers on a WebView map page loaded from the app
 * assets. onCreate picks a starting map centre from the newer of the last-known GPS and network
 * fixes. onShow must run before setData, because it sets mCurrentDevice and registers a photo
 * listener on it. Both that listener and search keys call setData, which keeps photos with usable
 * coordinates in two parallel lists and asks the page to refresh. The page then reads the centre,
 * count and items through the AndroidFunction bridge, and a marker tap opens a grid of the photos
 * that marker covers.
 */
package co.mitera.mydlinkaccess.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.model.Photo;
import co.mitera.mydlinkaccess.widget.SubFragment;

import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoMapFragment extends SubFragment {

	private static final String MAP_URL = "file:///android_asset/GoogleMAP.html";
	private String TAG = "PhotoMapFragment";

	private Activity mActivity = null;
	/**
	 * Parallel to photoList: entry i holds the lat and lng of photo i, so one index from the page
	 * addresses both lists.
	 */
	private ArrayList<HashMap<String, Double>> locationList = null;
	private ArrayList<Photo> photoList = null;

	/**
	 * Map centre handed to the page, where 0/0 means no position is known yet.
	 */
	private double defaultLat = 0;
	private double defaultLng = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = getActivity();

		LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);  
		Location locationNET = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);  

		// A missing fix keeps a time of 0.
		long GPSLocationTime = 0;  
		if (null != locationGPS) { GPSLocationTime = locationGPS.getTime(); }  

		long NetLocationTime = 0;  
		if (null != locationNET) {  
			NetLocationTime = locationNET.getTime();  
			defaultLat = locationNET.getLatitude();  
			defaultLng = locationNET.getLongitude();  
		}  

		// GPS wins only when it is strictly newer than the network fix. For example, GPS at 5000
		// ms and network at 3000 ms gives 2000 > 0, so the GPS coordinates replace the network
		// ones. With neither fix the difference is 0 and the centre stays 0/0.
		if ( 0 < GPSLocationTime - NetLocationTime ) {  
			defaultLat = locationGPS.getLatitude();  
			defaultLng = locationGPS.getLongitude(); 
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_photo_clustermap, container, false);
		ButterKnife.inject(this, rootView);

		webView.getSettings().setJavaScriptEnabled(true);
		// The page's script calls the JavascriptInterfaces methods under the name AndroidFunction.
		webView.addJavascriptInterface(new JavascriptInterfaces(getActivity()), "AndroidFunction");
		webView.loadUrl(MAP_URL);

		return rootView;
	}

	@InjectView(R.id.webView) WebView webView;

	private void setData(String key) {

		// Each call bumps the counter, and the handler captures the value, so results of an older
		// request are dropped once a newer one has started.
		request_session ++;
		showLoading();

		mCurrentDevice.getPhotoMap(new BaseDevice.PhotoMapHandler() {

			final int session = request_session;

			@Override
			public void onPhotoMapResult(List<Photo> photos) {
				if (session == request_session) {
					// When the device returns null and nothing has been plotted and no centre is
					// known, the centre becomes 1e-6/1e-6 so it no longer reads as 0/0. The page
					// is refreshed either way.
					if (photos == null) { 
						hideLoading();
						if ((photoList == null || photoList.size() == 0) &&
								defaultLat == 0 && defaultLng == 0) {
							defaultLat = 1e-6;
							defaultLng = 1e-6;
						}
						webView.loadUrl("javascript:refresh()");
					}
					else {
						// Both lists are rebuilt on every result, so a search replaces the
						// previous markers rather than adding to them.
						locationList = new ArrayList<HashMap<String,Double>>();
						photoList = new ArrayList<Photo>();

						for (int index = 0; index < photos.size(); index ++) {
							Photo photo = photos.get(index);

							double lat = photo.lat;
							double lng = photo.lon;

							// Skips photos at exactly 0/0 and any with a latitude or longitude of
							// 1000 or more. NaN fails the < test, so it is skipped too.
							if ((lat == 0 && lng == 0) || !(lat < 1000 && lng < 1000)) continue;

							HashMap<String, Double> map = new HashMap<String, Double>();
							map.put("lat", lat);
							map.put("lng", lng);

							locationList.add(map);
							photoList.add(photo);
						}

						// The map centres on the first kept photo, and with none kept the earlier
						// centre stays.
						if (locationList.size() > 0) {
							defaultLat = locationList.get(0).get("lat");
							defaultLng = locationList.get(0).get("lng");
						} 

						hideLoading();
						// The page is told to refresh only when the kept count is a multiple of
						// 30. For example, 0 or 60 photos trigger it, but 31 does not.
						if ((locationList.size() % 30)==0) {
							new UiRunnable() {
								@Override
								public void runOnUiThread() {
									webView.loadUrl("javascript:refresh()");
								}
							}.run();
						}
					}
				}
			}

		}, key); 
	}

	/**
	 * Registered with the device in onShow, so a photo change reloads the map without a search
	 * key.
	 */
	private Runnable mContentChangedListener = new Runnable() {
		@Override
		public void run() {
			setData(null);
		}
	};

	private BaseDevice mCurrentDevice;

	@Override
	public void onSetSearchKey(String key) {
		setData(key);
	}

	@Override
	public void onSetEditMode(boolean isEditMode) {}

	@Override
	public void updateEditNavBarTitle() {}

	/**
	 * The map page calls these methods, which read the fragment's fields directly.
	 */
	public class JavascriptInterfaces {

		private Context context;

		public JavascriptInterfaces(Context c) {
			context = c;
		}

		@JavascriptInterface
		public void log(String text) { Log.e(TAG, "Javascript: " + text); }

		@JavascriptInterface
		public double getLat() {return defaultLat;}

		@JavascriptInterface
		public double getLng() {return defaultLng;}

		@JavascriptInterface
		public int getCount() { return locationList == null ? 0 : locationList.size(); }

		/**
		 * Returns the index with its coordinates as a JSON string such as
		 * {"index":2,"latitude":…,"longitude":…}. Any exception, such as an out-of-range index or
		 * a null list, is swallowed and the result is null.
		 */
		@JavascriptInterface
		public String getItem(int index) {
			String str = null;
			try {
				JSONObject json = new JSONObject();
				json.put("index", index);
				json.put("latitude", locationList.get(index).get("lat"));
				json.put("longitude", locationList.get(index).get("lng"));
				str = json.toString();
			} catch (Exception e) { }
			return str;
		}

		/**
		 * Expects an object whose "position" array holds entries with the index values from
		 * getItem. Indices outside photoList are dropped, and the matching photos go to
		 * PhotoMapGridViewActivity. Malformed JSON only prints a stack trace, and no activity is
		 * started.
		 */
		@JavascriptInterface
		public void onMarkerClick(String jsonMarkers) {
			try {
				ArrayList<Photo> imgList = new ArrayList<Photo>();
				JSONObject json = new JSONObject(jsonMarkers);
				JSONArray markers = json.getJSONArray("position");
				for (int i = 0; i < markers.length(); i++) {
					JSONObject e = markers.getJSONObject(i);
					int playerNumberValue = e.getInt("index");
					if (playerNumberValue >= 0 && playerNumberValue < photoList.size()) {
						imgList.add(photoList.get(playerNumberValue));
					}
				}

				Intent intent = new Intent(mActivity, PhotoMapGridViewActivity.class);
				intent.putExtras(PhotoMapGridViewActivity.newBundle(imgList));
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onShow() {
		getMainActivity().getPhotoFragment(this);
		setupNavBar(new RightNavView().view);

		mCurrentDevice = NasManager.getInstance().getCurrentDevice();
		mCurrentDevice.addPhotoListener(mContentChangedListener);
	}

	public class RightNavView {
		@InjectView(R.id.btnType) ImageButton btnType;

		public View view;
		/**
		 * Inflates with the activity captured in onCreate, so this must not be built before
		 * onCreate has run.
		 */
		public RightNavView() { 
			view = LayoutInflater.from(mActivity).inflate(R.layout.view_nav_photo_map, null);
			ButterKnife.inject(this, view);
		}	

		@OnClick(R.id.btnSearch)
		public void onClickSearch(){ startSearch(); }

		@OnClick(R.id.btnType)
		public void onClickType(){ gotoNext(); }
	}

	private int request_session = 0;

	@Override
	public void onHide() {  
		// Undoes the addPhotoListener from onShow, so the hidden fragment stops reloading on photo
		// changes.
		mCurrentDevice.removePhotoListener(mContentChangedListener);
	}
}
