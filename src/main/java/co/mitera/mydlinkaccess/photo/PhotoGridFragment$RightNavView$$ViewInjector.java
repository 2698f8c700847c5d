/*
 * Binds the three nav buttons of RightNavView's inflated layout to its fields and forwards their
 * clicks: edit to onClickEdit, search to onClickSearch and type to onClickType. reset nulls the
 * same three fields.
 */
package co.mitera.mydlinkaccess.photo;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class PhotoGridFragment$RightNavView$$ViewInjector {
  /**
   * Each required lookup fails with its quoted description if the id is missing from the source
   * view. Each listener captures the target given here, so clicks keep reaching that RightNavView
   * instance, whose constructor runs this injection.
   */
  public static void inject(ButterKnife.Finder finder, final PhotoGridFragment.RightNavView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnEdit, "field 'btnEdit' and method 'onClickEdit'");
    target.btnEdit = (ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickEdit();
        }
      });
    view = finder.findRequiredView(source, R.id.btnSearch, "field 'btnSearch' and method 'onClickSearch'");
    target.btnSearch = (ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickSearch();
        }
      });
    view = finder.findRequiredView(source, R.id.btnType, "field 'btnType' and method 'onClickType'");
    target.btnType = (ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickType();
        }
      });
  }

  public static void reset(PhotoGridFragment.RightNavView target) {
    target.btnEdit = null;
    target.btnSearch = null;
    target.btnType = null;
  }
}
