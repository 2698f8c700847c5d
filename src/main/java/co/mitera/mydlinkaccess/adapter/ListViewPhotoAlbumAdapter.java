/*
 * Shows photo albums with a name and cover thumbnail, and in edit mode outlines selected albums
 * with a four-sided border. The constructor copies the given albums into its own list, so adding
 * to or removing from the caller's list later does not change the rows. Selection is stored as
 * positions in isSelected: setSelectedPosition toggles them, setEditMode resets them, and getView
 * reads them to draw borders.
 */
package co.mitera.mydlinkaccess.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.mitera.mydlinkaccess.R;

import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.cgi.PhotoAlbumList;

import java.util.ArrayList;

public class ListViewPhotoAlbumAdapter extends BaseAdapter {

    private ArrayList<PhotoAlbumList.CGIPhotoAlbumList> adapterList = new ArrayList<PhotoAlbumList.CGIPhotoAlbumList>();
    /**
     * Null until setEditMode or the first getCount call creates it; setSelectedPosition and
     * getSelectItems expect one of those to have run.
     */
    private ArrayList<Integer> isSelected;

    private Activity activity;

    private boolean isEditMode;

    public ListViewPhotoAlbumAdapter(Activity activity, boolean isEditMode, ArrayList<PhotoAlbumList.CGIPhotoAlbumList> photoalbumlist) {
        super();
        this.activity = activity;
        this.adapterList = new ArrayList<PhotoAlbumList.CGIPhotoAlbumList>();
        this.adapterList.addAll(photoalbumlist);
        this.isEditMode = isEditMode;
    }

    /**
     * Switching mode in either direction clears the selection and redraws every row.
     */
    public void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
        this.isSelected = new ArrayList<Integer>();
        this.notifyDataSetChanged();
    }

    /**
     * Because position is an Integer, remove(Object) drops the equal element rather than the entry
     * at that index; rows are not redrawn here.
     */
    public void setSelectedPosition(Integer position) {
        if( isSelected.contains(position) ) {
            isSelected.remove(position);
        }
        else {
            isSelected.add(position);
        }
    }

    public ArrayList<Integer> getSelectItems() {
        return isSelected;
    }

    @Override
    public int getCount() {
        // Creates the selection list lazily, so getView, which reads isSelected, finds a list even
        // if setEditMode was never called.
        if(isSelected == null)
            isSelected = new ArrayList<Integer>();
        return adapterList.size();
    }

    @Override
    public Object getItem(int position) {
        return adapterList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_photo_album, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.album_cover);
            holder.name = (TextView) convertView.findViewById(R.id.album_name);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        PhotoAlbumList.CGIPhotoAlbumList item = adapterList.get(position);
        holder.name.setText(item.file_name);

        (NasManager.getInstance().getCurrentDevice()).loadMusicAlbumThumbnail(holder.image, activity, item.cover_path);

        // Border views are looked up on each bind rather than cached in the holder.
        View border_top = convertView.findViewById(R.id.border_top);
        View border_left = convertView.findViewById(R.id.border_left);
        View border_right = convertView.findViewById(R.id.border_right);
        View border_bottom = convertView.findViewById(R.id.border_bottom);
        // Borders show only in edit mode for selected positions, and each bind sets all four
        // views, so a recycled view never keeps another row's border.
        if( isEditMode && isSelected.contains(position) ) {
            border_top.setVisibility(View.VISIBLE);
            border_left.setVisibility(View.VISIBLE);
            border_right.setVisibility(View.VISIBLE);
            border_bottom.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
        }
        else {
            border_top.setVisibility(View.GONE);
            border_left.setVisibility(View.GONE);
            border_right.setVisibility(View.GONE);
            border_bottom.setVisibility(View.GONE);
        }
        return convertView;
    }

    public class ViewHolder {
        public TextView name;
        public ImageView image;
        public String path;
    }
}
