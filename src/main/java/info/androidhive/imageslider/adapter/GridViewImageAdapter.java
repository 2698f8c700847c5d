package info.androidhive.imageslider.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import co.mitera.mydlinkaccess.model.Photo;
import co.mitera.mydlinkaccess.widget.SubFragment;

import com.drarano.nas.R;
import com.obnonor.mydlinkaccess.nas.NasManager;

import java.util.ArrayList;

/**
 * Square photo cells of the current device, with a check mark in edit mode and a star on
 * favorites. Clicks are left to the GridView's OnItemClickListener.
 */
public class GridViewImageAdapter extends BaseAdapter {

    private Activity mActivity;
    private LayoutInflater mInflater;
    private boolean mEditMode;
    private ArrayList<Photo> mPhotos;
    private int mImageWidth;

    public GridViewImageAdapter(Activity activity, SubFragment fragment, boolean isEditMode,
                                ArrayList<Photo> photos, int imageWidth) {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
        mEditMode = isEditMode;
        mPhotos = photos;
        mImageWidth = imageWidth;
    }

    public void setEditMode(boolean isEditMode) {
        mEditMode = isEditMode;
        notifyDataSetChanged();
    }

    public void setImageWidth(int imageWidth) {
        mImageWidth = imageWidth;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPhotos.size();
    }

    @Override
    public Object getItem(int position) {
        return mPhotos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_grid_photo_cell, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.grid_photo_image);
            holder.check = convertView.findViewById(R.id.grid_photo_check);
            holder.star = convertView.findViewById(R.id.grid_photo_star);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        convertView.setLayoutParams(new AbsListView.LayoutParams(mImageWidth, mImageWidth));
        Photo photo = mPhotos.get(position);
        holder.check.setVisibility(mEditMode && photo.isChecked() ? View.VISIBLE : View.GONE);
        holder.star.setVisibility(photo.isFavorite() ? View.VISIBLE : View.GONE);
        NasManager.getInstance().getCurrentDevice().loadPhotoImage(holder.image, photo, mActivity, true, null);
        return convertView;
    }

    static class ViewHolder {
        ImageView image;
        View check;
        View star;
    }
}
