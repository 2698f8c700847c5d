/*
 * Binds the four views of a PhotoAlbumGridFragment from the given source by resource id, with the
 * finder reporting any one that is absent, and sends clicks on the album return button to the
 * fragment's onClickEdit. reset nulls those same fields so that the fragment keeps no views once
 * its layout is let go.
 */
package co.mitera.mydlinkaccess.photo;

import android.view.View;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class PhotoAlbumGridFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.photo.PhotoAlbumGridFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.grid_view, "field 'gridView'");
    target.gridView = (android.widget.GridView) view;
    view = finder.findRequiredView(source, R.id.header_photo_album, "field 'headerAlbum'");
    target.headerAlbum = (android.widget.LinearLayout) view;
    // One lookup serves both the field and the click listener, and the listener captures target,
    // so a click reaches the fragment that was passed to inject.
    view = finder.findRequiredView(source, R.id.header_album_return, "field 'album_return' and method 'onClickEdit'");
    target.album_return = (android.widget.ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickEdit();
        }
      });
    view = finder.findRequiredView(source, R.id.txtTitle, "field 'albumTitle'");
    target.albumTitle = (android.widget.TextView) view;
  }
  public static void reset(co.mitera.mydlinkaccess.photo.PhotoAlbumGridFragment target) {
    target.gridView = null;
    target.headerAlbum = null;
    target.album_return = null;
    target.albumTitle = null;
  }
}
