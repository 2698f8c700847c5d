/*
 * Binds a list of videos to rows that show a thumbnail, title, duration and overlays for selection
 * and favorite status. Two flags set at construction steer the overlays. Favorite mode reuses the
 * favorite icon as the edit-state marker. Edit mode, which setEditMode can change later, reveals
 * each video's checked state. selectAll and deselectAll set the checked flag on every video while
 * holding a lock on the list, then redraw, so getView reads the state from each Video.
 */
package co.mitera.mydlinkaccess.video;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.model.Video;
import co.mitera.mydlinkaccess.music.MusicUtils;
import co.mitera.mydlinkaccess.widget.SubFragment;

import com.obnonor.mydlinkaccess.nas.NasManager;

import java.util.ArrayList;

public class ListViewVideoAdapter extends BaseAdapter {

	public class ViewHolder {
		public ImageView image;
		public View imgSelect;
        public ImageView imgFavorite;
        public TextView txtDuration;
		public TextView txtTitle;
	}

	/**
	 * Held by reference from the constructor; selectAll and deselectAll lock on this same list
	 * object.
	 */
	private ArrayList<Video> adapterList = new ArrayList<Video>();
	private boolean isEditMode=false;

	private Activity activity;
	private SubFragment fragment = null;
	private boolean isFavoriteMode=false;

	public ListViewVideoAdapter(Activity activity, boolean isFavoriteMode, boolean isEditMode, ArrayList<Video> list) {
		this.activity = activity;
		this.adapterList = list;
		this.isFavoriteMode = isFavoriteMode;
		this.isEditMode = isEditMode;
	}

	public void setEditMode(boolean isEdit) {
		isEditMode = isEdit;
		notifyDataSetChanged();
	}

	public void selectAll() {
		synchronized (adapterList) {
			for (Video folder : adapterList) {
				folder.setChecked(true);
			}
		}
		notifyDataSetChanged();
	}

	public void deselectAll() {
		synchronized (adapterList) {
			for (Video folder : adapterList) {
				folder.setChecked(false);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return adapterList.size();
	}

	@Override
	public Object getItem(int position) {
		return 6;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A new layout and holder are built only when no old row is passed in. Otherwise the
		// holder stored in the row's tag is reused, which is why the overlays' visibility is reset
		// for each bound video below.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_video_listview, parent, false);

			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.imgSelect = convertView.findViewById(R.id.select_image);
            holder.imgFavorite = (ImageView) convertView.findViewById(R.id.imgFavorite);
            holder.txtDuration = (TextView) convertView.findViewById(R.id.txtDuration);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);

			// Set once when the row is created, so favorite-mode rows keep this background for as
			// long as they are recycled.
			if (isFavoriteMode)
				holder.imgSelect.setBackgroundResource(R.drawable.checkbox_fav_gridview);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Video video = adapterList.get(position);

        // A zero duration clears the text; other values are formatted by
        // MusicUtils.makeTimeString.
        long secs = video.getDurationMS() / 1000;
        if (secs == 0)
            holder.txtDuration.setText("");
        else
            holder.txtDuration.setText(MusicUtils.makeTimeString(activity, secs));

		// Loads the thumbnail through the current device returned by NasManager.
		NasManager.getInstance().getCurrentDevice().loadVideo(holder.image, video, activity, true);

        // Reads the duration_ms field and writes h:mm:ss or mm:ss over the text set above. For
        // example, 3725000 ms gives 3725 s, which splits into 62 min 5 s and then 1 h 2 min, shown
        // as "1:02:05". 65000 ms shows "01:05".
        long ts = video.duration_ms / 1000;
        long tm = ts / 60;
        ts = ts % 60;
        long th = tm / 60;
        tm = tm % 60;

        String duration_h = "";
        if (th > 0)
            duration_h = String.format("%d:", th);
        String duration = String.format("%02d:%02d", tm, ts);
        holder.txtDuration.setText(duration_h + duration);

		holder.txtTitle.setText(video.getTitle());

        // Outside favorite mode the favorite icon mirrors the video's favorite flag.
        if (!isFavoriteMode) {
            if (video.isFavorite()) {
                holder.imgFavorite.setVisibility(View.VISIBLE);
            } else {
                holder.imgFavorite.setVisibility(View.GONE);
            }
        }

        if (isEditMode) {
            if (!isFavoriteMode) {
                holder.imgSelect.setVisibility(video.isChecked() ? View.VISIBLE : View.GONE);
            } else {
                // In favorite mode the favorite icon is hidden for checked videos and shown for
                // unchecked ones.
                holder.imgFavorite.setVisibility(video.isChecked() ? View.GONE : View.VISIBLE);
            }
		} else {
            // Leaving edit mode hides the selection marker, and in favorite mode also hides the
            // favorite icon.
            holder.imgSelect.setVisibility(View.GONE);

            if (isFavoriteMode) {
                holder.imgFavorite.setVisibility(View.GONE);
            }
        }

		return convertView;
	}
}
