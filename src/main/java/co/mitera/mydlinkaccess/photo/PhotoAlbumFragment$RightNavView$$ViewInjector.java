/*
 * Binds the three buttons of the album screen's navigation bar view to fields of the RightNavView
 * inner class. It also attaches click listeners that forward each tap to that class's handlers.
 * The reset method clears the same three fields.
 */
package co.mitera.mydlinkaccess.photo;

import android.view.View;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class PhotoAlbumFragment$RightNavView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.photo.PhotoAlbumFragment.RightNavView target, Object source) {
    View view;
    // The view with id btnRename is stored in the field btnEdit, and its clicks go to onClickEdit.
    view = finder.findRequiredView(source, R.id.btnRename, "field 'btnEdit' and method 'onClickEdit'");
    target.btnEdit = (android.widget.ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
          android.view.View p0
        ) {
          target.onClickEdit();
        }
      }
    );
    view = finder.findRequiredView(source, R.id.btnSearch, "field 'btnSearch' and method 'onClickSearch'");
    target.btnSearch = (android.widget.ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
          android.view.View p0
        ) {
          target.onClickSearch();
        }
      }
    );
    // The type button's listener calls onClickType, which calls gotoNext on the enclosing
    // fragment.
    view = finder.findRequiredView(source, R.id.btnType, "field 'btnType' and method 'onClickType'");
    target.btnType = (android.widget.ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
          android.view.View p0
        ) {
          target.onClickType();
        }
      }
    );
  }
  /**
   * Only these three fields are cleared; the inflated view held in the public field is not
   * touched.
   */
  public static void reset(co.mitera.mydlinkaccess.photo.PhotoAlbumFragment.RightNavView target) {
    target.btnEdit = null;
    target.btnSearch = null;
    target.btnType = null;
  }
}
