/*
 * Pages through a list of videos, one page per video, each showing the duration and a thumbnail as
 * tall as the screen is wide. Tapping the thumbnail starts VideoPlayActivity for that video.
 * Thumbnails are loaded from local files only when the device reports itself local; otherwise the
 * image is cleared. Because getItemPosition returns POSITION_NONE, any notifyDataSetChanged,
 * including the one in refreshList, makes the ViewPager drop and rebuild every page from the
 * current list. setPrimaryItem and instantiateItem record the page and container that
 * removeCurrentView later uses.
 */
package co.mitera.mydlinkaccess.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.model.Video;
import co.mitera.mydlinkaccess.music.MusicUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.obnonor.mydlinkaccess.nas.BaseDevice;

import java.util.ArrayList;

public class VideoAdapter extends PagerAdapter {

	private LayoutInflater inflater;
	private Activity activity;
	private BaseDevice device;
	/**
	 * Public and replaced by refreshList. getCount, page building and tap handlers each read it at
	 * the moment they run.
	 */
	public ArrayList<Video> mList;
    /**
     * The page the ViewPager last reported as primary; null until setPrimaryItem runs.
     */
    private View mCurrentView;

    /**
     * Set on every instantiateItem call, so it is null until the first page is built.
     */
    private ViewGroup mContainer;

	private DisplayImageOptions options;

	public VideoAdapter(Activity act, BaseDevice device, ArrayList<Video> imgs) {
		this.activity = act;
		this.device = device;
		this.mList = imgs;

		options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.color.photo_item_bg)
        .showImageForEmptyUri(R.color.photo_item_bg)
        .showImageOnFail(R.color.photo_item_bg)
        .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .build();
	}

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        mCurrentView = (View) object;
    }

	@Override
	public int getCount() {
		return this.mList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

    /**
     * Needs both fields set, meaning a page must have been built and made primary first. It
     * removes the view without changing mList, so getCount is unchanged.
     */
    public void removeCurrentView() {
        mContainer.removeView(mCurrentView);
    }

    @Override
    public int getItemPosition(Object object){
        return POSITION_NONE;
    }

    public void refreshList(ArrayList<Video> mList) {
        this.mList = mList;
        notifyDataSetChanged();
    }

    @Override
	public Object instantiateItem(ViewGroup container, final int position) {

        mContainer = container;

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewLayout = inflater.inflate(R.layout.item_video_detail,
				container, false);

		ImageView imgDisplay = (ImageView) viewLayout
				.findViewById(R.id.imgDisplay);
        TextView txtDuration = (TextView) viewLayout
                .findViewById(R.id.txtDuration);

        long secs = mList.get(position).getDurationMS() / 1000;
        if (secs == 0)
            txtDuration.setText("");
        else
            txtDuration.setText(MusicUtils.makeTimeString(activity, secs));

		// Sets the image height to the screen width in pixels.
		adjustImageViewSize(imgDisplay);

        // Non-local devices get no thumbnail, because resource id 0 clears the image view.
        if (device.isLocal()) {
            ImageLoader.getInstance().displayImage("file://" + mList.get(position).getThumbnail(), imgDisplay, options, null);
        } else {
            imgDisplay.setImageResource(0);
		}

		imgDisplay.setTag(position);
		viewLayout.setTag(position);

		((ViewPager) container).addView(viewLayout);
		
		// The position is captured, so a tap plays whatever video is at that index in mList when
		// tapped.
		imgDisplay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(activity, VideoPlayActivity.class);
				intent.putExtras(VideoPlayActivity.newBundle(mList.get(position)));
				activity.startActivity(intent);
			}
		});

		return viewLayout;
	}

	/**
	 * Relies on the layout params attached when the view is inflated with its container, as
	 * instantiateItem does. Only the height changes; the width stays as the layout declares.
	 */
	private void adjustImageViewSize(ImageView imgview) {
		DisplayMetrics displaymetrics = activity.getResources().getDisplayMetrics();

		ViewGroup.LayoutParams params = imgview.getLayoutParams();
		params.height = (displaymetrics.widthPixels);
		imgview.setLayoutParams(params);
	}

}
