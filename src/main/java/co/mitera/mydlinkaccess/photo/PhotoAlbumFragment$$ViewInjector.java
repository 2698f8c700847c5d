/*
 * Connects the photo album fragment's fields to the views in a layout, using a ButterKnife Finder.
 * For each view, it looks the view up by id, casts it to the field's type and stores it in the
 * target. Four of the views also get a click listener that calls a handler method on the same
 * fragment. The inject method must run before the fragment reads any of these fields. The reset
 * method nulls the same eight fields again.
 */
package co.mitera.mydlinkaccess.photo;

import android.view.View;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class PhotoAlbumFragment$$ViewInjector {
  /**
   * The listeners capture the final target, so each click calls the fragment instance that was
   * passed in here. The description string names the field and the handler, and ButterKnife puts
   * it in the error it raises when the layout has no view with that id.
   */
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.photo.PhotoAlbumFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'listView'");
    target.listView = (android.widget.ListView) view;
    view = finder.findRequiredView(source, R.id.footer_edit_photo_album, "field 'footer_edit_photo_album'");
    target.footer_edit_photo_album = (android.widget.LinearLayout) view;
    view = finder.findRequiredView(source, R.id.btnDelete, "field 'btnDelete' and method 'onAlbumsDelete'");
    target.btnDelete = (android.widget.ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
          android.view.View p0
        ) {
          target.onAlbumsDelete();
        }
      }
    );
    // The header is stored as a plain View with no cast, so any view type with this id is
    // accepted.
    view = finder.findRequiredView(source, R.id.headerView, "field 'headerView' and method 'onNewAlubmClick'");
    target.headerView = view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
          android.view.View p0
        ) {
          target.onNewAlubmClick();
        }
      }
    );
    view = finder.findRequiredView(source, R.id.footerConfirm, "field 'footerConfirm'");
    target.footerConfirm = (android.widget.RelativeLayout) view;
    // The confirm button's handler starts the delete of the selected albums. Because of this, it
    // is only shown after the delete button has put the confirmation footer on screen.
    view = finder.findRequiredView(source, R.id.btnConfirm, "field 'btnConfirm' and method 'DeleteConfirm'");
    target.btnConfirm = (android.widget.ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
          android.view.View p0
        ) {
          target.DeleteConfirm();
        }
      }
    );
    view = finder.findRequiredView(source, R.id.txtConfirm, "field 'txtConfirm'");
    target.txtConfirm = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'onClickDeleteCancel'");
    target.btnCancel = (android.widget.ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
          android.view.View p0
        ) {
          target.onClickDeleteCancel();
        }
      }
    );
  }
  /**
   * Only the field references are cleared here. Listeners already attached to the views stay on
   * them and still hold the target.
   */
  public static void reset(co.mitera.mydlinkaccess.photo.PhotoAlbumFragment target) {
    target.listView = null;
    target.footer_edit_photo_album = null;
    target.btnDelete = null;
    target.headerView = null;
    target.footerConfirm = null;
    target.btnConfirm = null;
    target.txtConfirm = null;
    target.btnCancel = null;
  }
}
