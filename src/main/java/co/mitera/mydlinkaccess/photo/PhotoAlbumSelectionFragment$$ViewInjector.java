/*
 * Binds the views of a PhotoAlbumSelectionFragment layout to its fields and wires two click
 * handlers. inject looks up each view by resource id through the Finder, casts it to the field's
 * type and stores it on the target. The header return button forwards its clicks to onClickReturn,
 * and the confirm button forwards its clicks to DeleteConfirm. reset nulls every field that inject
 * sets, so the fragment stops referring to views after they are released.
 */
package co.mitera.mydlinkaccess.photo;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class PhotoAlbumSelectionFragment$$ViewInjector {
  /**
   * target is final so the anonymous listeners below can capture it; each listener only forwards
   * the click to a method on the fragment.
   */
  public static void inject(ButterKnife.Finder finder, final PhotoAlbumSelectionFragment target, Object source) {
    View view;
    // The text naming the field is what findRequiredView reports when source has no view with this
    // id, so a layout missing any of these ids fails here.
    view = finder.findRequiredView(source, R.id.list, "field 'listView'");
    target.listView = (ListView) view;
    view = finder.findRequiredView(source, R.id.footer_edit_photo_album, "field 'footer_edit_photo_album'");
    target.footer_edit_photo_album = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.btnDelete, "field 'btnDelete'");
    target.btnDelete = (ImageButton) view;
    view = finder.findRequiredView(source, R.id.header_album_return, "field 'album_return' and method 'onClickReturn'");
    target.album_return = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClickReturn();
        }
      });
    // This is the same required lookup written inline without the view temporary; no listener is
    // attached to this footer.
    target.footerConfirm = (RelativeLayout) finder.findRequiredView(source, R.id.footerConfirm, "field 'footerConfirm'");
    view = finder.findRequiredView(source, R.id.btnConfirm, "field 'btnConfirm' and method 'DeleteConfirm'");
    target.btnConfirm = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.DeleteConfirm();
        }
      });
    target.txtConfirm = (TextView) finder.findRequiredView(source, R.id.txtConfirm, "field 'txtConfirm'");
    view = finder.findRequiredView(source, R.id.btnCancel, "field 'btnCancel'");
    target.btnCancel = (ImageButton) view;
  }

  public static void reset(PhotoAlbumSelectionFragment target) {
    target.listView = null;
    target.footer_edit_photo_album = null;
    target.btnDelete = null;
    target.album_return = null;
    target.footerConfirm = null;
    target.btnConfirm = null;
    target.txtConfirm = null;
    target.btnCancel = null;
  }
}
