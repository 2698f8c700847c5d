/*
 * Shows a grid of favorite videos as square thumbnails loaded from local files, and switches
 * between two tap behaviors. In "Edit" state a tap opens a detail screen for the video. In "Done"
 * state a tap toggles that position's favorite flag. Per-position selection and favorite flags
 * live in static maps shared by every instance, and the constructor sizes them to the list.
 * getView reads those maps and the static state string to set the check and favorite overlays, and
 * every tap ends with notifyDataSetChanged so the grid is redrawn from the maps.
 */
package co.mitera.mydlinkaccess.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.favorite.VideoObject;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class GridViewVideoFavoriteAdapter extends BaseAdapter {

	/**
	 * Static, so every instance shares one selection map and one favorite map. Their keys are
	 * positions 0 to count-1, filled in by resetMarks.
	 */
	private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

	private static HashMap<Integer, Boolean> isFavorite = new HashMap<Integer, Boolean>();
	/**
	 * Holds "Edit" or "Done". getView and the click listener compare against these exact literals,
	 * so any other value leaves the favorite overlay untouched and makes taps only refresh the
	 * grid.
	 */
	private static String isShowEditOrDone = "Edit";

	private ArrayList<VideoObject> _list = new ArrayList<VideoObject>();

	private Activity _activity;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private LayoutInflater inflater = null;

	/**
	 * Side length in pixels of every grid cell; getView sizes each cell to imageWidth by
	 * imageWidth.
	 */
	private int imageWidth;
	Holder holder = new Holder();

	public GridViewVideoFavoriteAdapter(Activity activity,
			ArrayList<VideoObject> list, int imageWidth) {

		_activity = activity;
		_list = list;
		this.imageWidth = imageWidth;
		inflater = LayoutInflater.from(activity);
		// Must run before the grid draws, because getView unboxes a flag for each position and
		// throws if a key is missing.
		resetMarks(_list.size());

		// Loading, empty-URI and failed states all show the same background color, and RGB_565
		// uses 2 bytes per pixel instead of the 4 of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.color.photo_item_bg)
				.showImageForEmptyUri(R.color.photo_item_bg)
				.showImageOnFail(R.color.photo_item_bg).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		imageLoader.init(ImageLoaderConfiguration.createDefault(_activity));
	}

	/**
	 * true maps to "Edit" and false to "Done". The value is static, so it switches every instance
	 * at once and takes effect on the next redraw.
	 */
	public static void setWillShowEdit(Boolean newShowEdit) {
		if (newShowEdit) {
			isShowEditOrDone = "Edit";
		} else {
			isShowEditOrDone = "Done";
		}
	}

	/**
	 * Returns true for "Edit" and for any value other than "Done".
	 */
	public static Boolean isShowEdit() {
		return isShowEditOrDone.equals("Done") ? false : true;
	}

	/**
	 * Replaces both maps rather than clearing them, so a map fetched earlier through the getters
	 * no longer reflects adapter state. For example, count 3 gives keys 0, 1 and 2, each
	 * unselected and favorited.
	 */
	public void resetMarks(int count) {

		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < count; i++) {
			getIsSelected().put(i, false);
		}
		isFavorite = new HashMap<Integer, Boolean>();
		for (int i = 0; i < count; i++) {
			getIsFavorite().put(i, true);
		}
	}

	/**
	 * Shifts flags left to close the gap at i. With keys 0 to 3 and i = 1, key 1 takes key 2's
	 * flags, key 2 takes key 3's, and key 3 keeps its own, so the map still has 4 keys.
	 */
	public static void removeViewSetting(int i) {

		for (int index = i; index < getIsSelected().size() - 1; index++) {
			Log.i("remove", Integer.toString(i));
			getIsSelected().put(index, getIsSelected().get(index + 1));
			getIsFavorite().put(index, getIsFavorite().get(index + 1));
		}
	}

	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	public static HashMap<Integer, Boolean> getIsFavorite() {
		return isFavorite;
	}

	@Override
	public int getCount() {
		return _list.size();
	}

	@Override
	public Object getItem(int position) {
		return _list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		VideoObject item = _list.get(position);

		// Inflates a new cell on every call without reusing convertView, so holder is refilled
		// with the views of the most recently built cell.
		View view = inflater.inflate(R.layout.view_grid_view, null);

		holder.outSideLayout = (RelativeLayout) view
				.findViewById(R.id.relativeLayout01);

		holder.main_image = (ImageView) view.findViewById(R.id.image);
		holder.select_image = (ImageView) view.findViewById(R.id.select_image);
		holder.favorite_image = (ImageView) view.findViewById(R.id.imgFavorite);
		holder.outSideLayout.setLayoutParams(new AbsListView.LayoutParams(
				imageWidth, imageWidth));

		imageLoader.displayImage("file://" + item.thumbnail_path,
				holder.main_image, options, animateFirstListener);

		// Attaches a new listener bound to this position on each call.
		itemClickChange(holder.main_image, position);

		// Unboxing a missing key throws, so position must be below the size last passed to resetMarks.
		if (getIsSelected().get(position) == true) {
			holder.select_image.setVisibility(view.VISIBLE);
		} else
			holder.select_image.setVisibility(view.GONE);

		// In Edit state the favorite overlay is hidden. Only Done state shows it, and only when
		// the map flag is true.
		if (isShowEditOrDone.equals("Edit")) {
			holder.favorite_image.setVisibility(view.GONE);

		} else if (isShowEditOrDone.equals("Done")) {

			if (getIsFavorite().get(position) == true)
				holder.favorite_image.setVisibility(view.VISIBLE);
			else
				holder.favorite_image.setVisibility(view.GONE);
		}

		return view;
	}

	public void itemClickChange(ImageView img, int position) {
		img.setOnClickListener(new OnItemClickListener(position));
	}

	public static class Holder {

		private ImageView main_image;
		private ImageView favorite_image;
		private ImageView select_image;
		private RelativeLayout outSideLayout;
	}

	/**
	 * Captures the position at bind time, but reads the static state string at tap time.
	 */
	class OnItemClickListener implements View.OnClickListener {
		int _position;

		public OnItemClickListener(int position) {
			_position = position;
		}

		@Override
		public void onClick(View v) {

			if (isShowEditOrDone.equals("Edit")) {

				Intent intent = new Intent(_activity,
						co.mitera.mydlinkaccess.favorite.VideoDetailActivity.class);
				Bundle bundle = new Bundle();
				// Passed under the key "video"; the cast throws ClassCastException if the item is
				// not Serializable.
				bundle.putSerializable("video", (Serializable) _list.get(_position));
				intent.putExtras(bundle);
				_activity.startActivity(intent);

			} else if (isShowEditOrDone.equals("Done")) {

				// Flips the flag: false becomes true with the overlay shown, and true becomes
				// false with it hidden.
				if (getIsFavorite().get(_position) != true) {

					getIsFavorite().put(_position, true);
					holder.favorite_image.setVisibility(View.VISIBLE);

				} else {
					getIsFavorite().put(_position, false);
					holder.favorite_image.setVisibility(View.GONE);
				}

			}

			// Runs in both states; the redraw calls getView again, which rebuilds the overlays
			// from the maps.
			notifyDataSetChanged();
		}
	}

	/**
	 * Fades a thumbnail in over 200 ms the first time its URI finishes loading. The static URI
	 * list is shared by all instances, so later displays of that URI appear without animation.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A null bitmap is neither animated nor recorded, so a failed load can still fade in
			// on a later successful load.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 200);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
