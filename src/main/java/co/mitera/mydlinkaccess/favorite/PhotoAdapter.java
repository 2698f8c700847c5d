/*
 * Binds a caller-owned list of Photo to grid cells whose side is set from outside, and shows each
 * local file through the shared Universal Image Loader. The list is held by reference: refreshList
 * swaps it together with the edit flag and redraws, and setImageWidth resizes every cell on its
 * next bind.
 */
package co.mitera.mydlinkaccess.favorite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.model.Photo;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * Square cells of favorite photos (local copies), loaded from their files; a check mark shows
 * the selection in edit mode. Clicks are left to the GridView's OnItemClickListener.
 */
public class PhotoAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private boolean mEditMode;
    private ArrayList<Photo> mList;
    private int mImageWidth;
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private DisplayImageOptions mOptions;

    public PhotoAdapter(Activity activity, boolean isEditMode, ArrayList<Photo> list, int imageWidth) {
        mInflater = LayoutInflater.from(activity);
        mEditMode = isEditMode;
        mList = list;
        mImageWidth = imageWidth;
        // The shared loader is set up here only if nothing has initialized it yet.
        if (!mImageLoader.isInited()) {
            mImageLoader.init(ImageLoaderConfiguration.createDefault(activity.getApplicationContext()));
        }
        // The cell background color stands in while loading, for an empty URI and on failure.
        // Bitmaps are cached in memory and on disk, rotated by their EXIF orientation, and decoded
        // as RGB_565 at two bytes per pixel instead of four.
        mOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.photo_item_bg)
                .showImageForEmptyUri(R.color.photo_item_bg)
                .showImageOnFail(R.color.photo_item_bg)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    public void refreshList(boolean isEditMode, ArrayList<Photo> list) {
        mEditMode = isEditMode;
        mList = list;
        notifyDataSetChanged();
    }

    public void setImageWidth(int imageWidth) {
        mImageWidth = imageWidth;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_grid_photo_cell, parent, false);
        }
        // Set on every bind because a recycled cell may carry an older width; a width of 150 gives
        // a 150 by 150 cell.
        convertView.setLayoutParams(new AbsListView.LayoutParams(mImageWidth, mImageWidth));
        Photo photo = mList.get(position);
        ImageView image = (ImageView) convertView.findViewById(R.id.grid_photo_image);
        // Hidden unless edit mode is on and the photo is checked, so a recycled cell never keeps a
        // stale mark.
        convertView.findViewById(R.id.grid_photo_check)
                .setVisibility(mEditMode && photo.isChecked() ? View.VISIBLE : View.GONE);
        mImageLoader.displayImage("file://" + photo.path, image, mOptions);
        return convertView;
    }
}
