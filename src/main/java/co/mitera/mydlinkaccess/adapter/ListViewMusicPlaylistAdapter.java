/*
 * Shows named music playlists from an IndexedHashMap, with a check box per row in edit mode.
 * Selection is tracked by playlist name, not position: setSelectedPosition looks up the key at a
 * position and toggles it in isSelected, getView checks that list to pick the check icon, and
 * refreshList swaps in a new map and clears the selection. Callers read the chosen names through
 * getSelectItems.
 */
package co.mitera.mydlinkaccess.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.R;

import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.util.IndexedHashMap;

import java.util.ArrayList;

public class ListViewMusicPlaylistAdapter extends BaseAdapter {

    private static final String TAG = ListViewMusicPlaylistAdapter.class.getSimpleName();

    /**
     * Keyed by playlist name; both getKey and getValue use the map's position order, so a row's
     * name and data come from the same index.
     */
    private IndexedHashMap<String, NasDevice.MusicPlaylistData> adapterList = new IndexedHashMap<String, NasDevice.MusicPlaylistData>();
    /**
     * Names of selected playlists; a name is present at most once because setSelectedPosition only
     * adds it when remove found nothing.
     */
    private ArrayList<String> isSelected = new ArrayList<String>();

    private Activity activity;

    private boolean isEditMode;

    public ListViewMusicPlaylistAdapter(Activity activity, boolean isEditMode, IndexedHashMap<String, NasDevice.MusicPlaylistData> musicPlaylist) {
        super();
        this.activity = activity;
        this.adapterList = musicPlaylist;
        this.isEditMode = isEditMode;
    }

    /**
     * Toggles the name at the position; getView alone updates the check icon, so the caller must
     * request a redraw to show the change.
     */
    public void setSelectedPosition(Integer position) {

        String name = adapterList.getKey(position);

        // isSelected starts empty and is replaced with an empty list in refreshList.
        if( !isSelected.remove(name) ) {
            isSelected.add(name);
        }
    }

    public ArrayList<String> getSelectItems() {
        // Returns the adapter's own list, so later toggles and refreshes affect what the caller
        // sees or leave it holding the old list.
        return isSelected;
    }

    /**
     * The selection is cleared on every refresh, so names chosen before it are dropped even when
     * the same playlists remain.
     */
    public void refreshList(boolean isEditMode, IndexedHashMap<String, NasDevice.MusicPlaylistData> list) {
        Log.e(TAG, "refreshList  " + isEditMode);
        this.isEditMode = isEditMode;
        this.adapterList = list;
        isSelected = new ArrayList<String>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return adapterList.size();
    }

    @Override
    public Object getItem(int i) {
        return adapterList.getValue(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_music_playlist, parent, false);
            holder = new ViewHolder();
            holder.playlistName = (TextView) convertView.findViewById(R.id.txt);
            holder.numTrack = (TextView) convertView.findViewById(R.id.txt2);
            holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        NasDevice.MusicPlaylistData item = adapterList.getValue(position);

        holder.playlistName.setText(adapterList.getKey(position));
        String s_numTrack;
        // A playlist whose tracks are null shows "-" instead of a count; otherwise the n_tracks
        // string receives the track count, for example 12.
        if (item.playlistMusics == null) {
            s_numTrack = "-";
        } else {
            s_numTrack = MyApplication.getContext().getString(R.string.n_tracks, item.playlistMusics.getCount());
        }
        holder.numTrack.setText(s_numTrack);

        // In edit mode every row shows an on or off check box; outside edit mode the box is hidden
        // whatever the selection holds.
        if( isEditMode && isSelected.contains(adapterList.getKey(position)) ) {
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.checkbox.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_check_on));
        }
        else if( isEditMode ) {
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.checkbox.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_check_off));

        } else {
            holder.checkbox.setVisibility(View.GONE);
        }
        return convertView;
    }

    public class ViewHolder {
        public TextView playlistName;
        public TextView numTrack;
        public ImageView checkbox;
    }
}
