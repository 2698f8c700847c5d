/*
 * Binds EditRightNavView's select-all checkbox and routes its clicks to onClickCheckSelectAll;
 * reset nulls the field but leaves the listener on the view.
 */
package co.mitera.mydlinkaccess.photo;

import android.view.View;
import android.widget.CheckBox;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class PhotoAlbumAddPhotoFragment$EditRightNavView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PhotoAlbumAddPhotoFragment.EditRightNavView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ckbSelectAll, "field 'ckbSelectAll' and method 'onClickCheckSelectAll'");
    target.ckbSelectAll = (CheckBox) view;
    // A click listener rather than a checked-change one, so a setChecked call in code does not
    // reach the handler.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClickCheckSelectAll();
        }
      });
  }

  public static void reset(PhotoAlbumAddPhotoFragment.EditRightNavView target) {
    target.ckbSelectAll = null;
  }
}
