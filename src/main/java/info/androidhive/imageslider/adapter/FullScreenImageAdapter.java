/*
 * Pager adapter that inflates one zoomable page per photo in its list. Each page shows a
 * placeholder colour and a loading indicator, then asks the device to load the photo into it. The
 * device runs a callback that hides the indicator. Because getItemPosition always answers
 * POSITION_NONE, notifyDataSetChanged makes the pager rebuild every page, which is how refreshList
 * swaps in a new list. Taps on an image are forwarded to an optional outside listener.
 */
package info.androidhive.imageslider.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.mitera.mydlinkaccess.model.Photo;

import com.drarano.nas.R;
import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import info.androidhive.imageslider.helper.TouchImageView;

import java.util.ArrayList;
import java.util.List;

public class FullScreenImageAdapter extends PagerAdapter {

	private Activity activity;
	public List<Photo> imageList;
	private LayoutInflater inflater;
	private ViewGroup mContainer;
	private View mCurrentView;
	private View.OnClickListener mOnClickListener = null;
	private BaseDevice mCurrentDevice;	

	public FullScreenImageAdapter(Activity activity, BaseDevice currentDevice, List<Photo> imageList) {
		this.activity = activity;
		this.imageList = imageList;
		mCurrentDevice = currentDevice;
	}
	
	@Override
	public void setPrimaryItem (ViewGroup container, int position, Object object) {
		// Remembers the view of the page the pager currently treats as primary.
		mCurrentView = (View)object;
	}

	@Override
	public int getCount() {
		return this.imageList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public void refreshList(ArrayList<Photo> list) {
		imageList = list;		
		this.notifyDataSetChanged();
	}
	
	public void setOnClickListener(View.OnClickListener l) {
		mOnClickListener = l;
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {

		mContainer = container;

		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container, false);

		final View loading = viewLayout.findViewById(R.id.loading);
		
		final TouchImageView imgDisplay = (TouchImageView) viewLayout.findViewById(R.id.imgDisplay);
				
		imgDisplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at tap time, so one set after pages were built still
				// applies to them.
				if (mOnClickListener != null)
					mOnClickListener.onClick(v);
			}
		});
		
		// The placeholder colour fills the page until the device finishes loading the photo.
		imgDisplay.setImageResource(R.color.photo_item_bg);
		loading.setVisibility(View.VISIBLE);
				
		// The UiRunnable callback lets the device hide the indicator on the main thread whatever
		// thread finishes the load.
		mCurrentDevice.loadPhotoImage(imgDisplay, imageList.get(position), activity, false, new UiRunnable() {
			@Override
			public void runOnUiThread() {
				loading.setVisibility(View.GONE);
			}
		});

		// Tags the page with its list position.
		viewLayout.setTag(position);
		((ViewPager) container).addView(viewLayout);

		// The view itself is the page key, matching the identity check in isViewFromObject.
		return viewLayout;
	}

}
