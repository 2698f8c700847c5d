/*
 * Binds the views of PhotoAlbumAddPhotoFragment's inflated layout to its fields and wires three
 * click handlers. inject looks up each id through the ButterKnife finder, casts the view to the
 * field's widget type and assigns it. The return, confirm and cancel buttons each get a listener
 * that forwards to onClickReturn, onClickAddPhotos or onClickCancelPhotos on the fragment. reset
 * undoes only the field assignments.
 */
package co.mitera.mydlinkaccess.photo;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class PhotoAlbumAddPhotoFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PhotoAlbumAddPhotoFragment target, Object source) {
    View view;
    // findRequiredView fails if the id is absent from source; the quoted text names the field, and
    // any method, for that error.
    view = finder.findRequiredView(source, R.id.grid_view, "field 'gridView'");
    target.gridView = (GridView) view;
    view = finder.findRequiredView(source, R.id.header_photo_album, "field 'headerAlbum'");
    target.headerAlbum = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.header_album_return, "field 'album_return' and method 'onClickReturn'");
    target.album_return = (ImageButton) view;
    // The listener captures target, which is why it is final, and ignores the clicked view.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClickReturn();
        }
      });
    view = finder.findRequiredView(source, R.id.txtTitle, "field 'albumTitle'");
    target.albumTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.footerConfirm, "field 'footerConfirm'");
    target.footerConfirm = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.btnConfirm, "field 'btnConfirm' and method 'onClickAddPhotos'");
    target.btnConfirm = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClickAddPhotos();
        }
      });
    view = finder.findRequiredView(source, R.id.txtConfirm, "field 'txtConfirm'");
    target.txtConfirm = (TextView) view;
    view = finder.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'onClickCancelPhotos'");
    target.btnCancel = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClickCancelPhotos();
        }
      });
  }

  /**
   * Drops every view reference set by inject; the click listeners stay attached to the views
   * themselves.
   */
  public static void reset(PhotoAlbumAddPhotoFragment target) {
    target.gridView = null;
    target.headerAlbum = null;
    target.album_return = null;
    target.albumTitle = null;
    target.footerConfirm = null;
    target.btnConfirm = null;
    target.txtConfirm = null;
    target.btnCancel = null;
  }
}
