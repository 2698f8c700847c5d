/*
 * Fills the artist screen's four hooks with album queries and album columns, so the list, track
 * and search behaviour stay the parent's.
 */
package co.mitera.mydlinkaccess.music;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.mitera.mydlinkaccess.R;

import com.obnonor.mydlinkaccess.nas.BaseDevice;

/**
 * Album tab: the artist tab's screen over the album cursor (AlbumCols: _id, artist, album,
 * album_art), with each album's cover.
 */
public class MusicAlbumFragment extends MusicArtistFragment {

    @Override
    protected void loadListCursor(BaseDevice device, BaseDevice.CursorUpdateHandler cb, String key) {
        device.getAlbumCursor(cb, key);
    }

    @Override
    protected void loadTracks(BaseDevice device, long id, BaseDevice.CursorUpdateHandler cb) {
        // Tracks are fetched by the album id that the parent reads from column 0.
        device.getAlbumTrackCursor(mActivity, id, cb);
    }

    @Override
    protected String rowName(Cursor c) {
        // The album title names both the row and the track header.
        return c.getString(2);
    }

    @Override
    protected void bindRow(View view, Cursor c) {
        ((TextView) view.findViewById(R.id.line1)).setText(c.getString(2));
        ((TextView) view.findViewById(R.id.line2)).setText(c.getString(1));
        // The cover is reset to the default before loading, so a recycled row never shows another
        // album's art; rows with no art keep the default.
        ImageView cover = (ImageView) view.findViewById(R.id.icon);
        cover.setVisibility(View.VISIBLE);
        cover.setImageResource(R.drawable.default_albumcover_s);
        String art = c.getString(3);
        if (art != null) {
            mCurrentDevice.loadMusicAlbumThumbnail(cover, mActivity, art);
        }
    }
}
