/*
 * Fills track rows from a MusicTrackCursor. getView is overridden to build each row from the
 * MusicObject returned by item(position), which locks the cursor around getMusicObject. Check
 * state lives in those MusicObjects; toggleSelect, selectAll and deSelectAll change it and then
 * call notifyDataSetChanged, which redraws the rows. setEditMode redraws the same way.
 */
package co.mitera.mydlinkaccess.music;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.favorite.MusicObject;

/**
 * Track rows of a MusicTrackCursor: title, artist and album, duration, a star for favourites and
 * a check mark in edit mode. Rows are read through getMusicObject while holding the cursor lock.
 */
public class TrackListAdapter extends CursorAdapter {
    /**
     * When true, the favourite star is never shown.
     */
    private final boolean mFavoriteMode;
    /**
     * When true, each row shows its check image.
     */
    private boolean mEditMode;

    public TrackListAdapter(Context context, boolean favoriteMode, boolean editMode, MusicTrackCursor c) {
        super(context, c, 0);
        mFavoriteMode = favoriteMode;
        mEditMode = editMode;
    }

    /**
     * Locks the cursor object, the same lock that MusicUtils.playAll takes while it reads rows.
     * Requires a non-null cursor.
     */
    private MusicObject item(int position) {
        MusicTrackCursor c = (MusicTrackCursor) getCursor();
        synchronized (c) {
            return c.getMusicObject(position);
        }
    }

    public void toggleSelect(int pos) {
        item(pos).toggleChecked();
        notifyDataSetChanged();
    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        notifyDataSetChanged();
    }

    public void selectAll() {
        setAllChecked(true);
    }

    public void deSelectAll() {
        setAllChecked(false);
    }

    /**
     * Changes every item in one pass and then redraws once.
     */
    private void setAllChecked(boolean checked) {
        for (int i = 0; i < getCount(); i++) {
            item(i).setChecked(checked);
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when there is no cursor; otherwise returns the MusicObject id.
        return getCursor() == null ? 0 : item(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycles convertView. newView does not read its cursor argument, so null is passed.
        View v = convertView != null ? convertView : newView(mContext, null, parent);
        // Duration is divided by 1000 before makeTimeString, so it is treated as milliseconds;
        // zero or less leaves the field blank.
        MusicObject m = item(position);
        ((TextView) v.findViewById(R.id.line1)).setText(m.title);
        // Artist "A" with album "B" gives "A - B"; a null artist with album "B" gives "B"; a null
        // artist with a null album gives "".
        String line2 = m.artist == null ? "" : m.artist;
        if (m.album != null) {
            line2 = line2.length() > 0 ? line2 + " - " + m.album : m.album;
        }
        ((TextView) v.findViewById(R.id.line2)).setText(line2);
        ((TextView) v.findViewById(R.id.txtDuration)).setText(
                m.duration > 0 ? MusicUtils.makeTimeString(mContext, m.duration / 1000) : "");
        v.findViewById(R.id.imgFavorite).setVisibility(!mFavoriteMode && m.isFavorite() ? View.VISIBLE : View.GONE);
        ImageView check = (ImageView) v.findViewById(R.id.imgCheck);
        check.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
        // Visibility and image are set on every call, so a recycled view never keeps the check
        // state of another row.
        check.setImageResource(m.isChecked() ? android.R.drawable.checkbox_on_background
                : android.R.drawable.checkbox_off_background);
        return v;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_music_track, parent, false);
    }

    /**
     * Left empty because the overridden getView fills the rows itself.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }
}
