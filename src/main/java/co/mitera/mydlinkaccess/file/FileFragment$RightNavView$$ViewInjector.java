/*
 * Binds the three header buttons of FileFragment.RightNavView: edit, search and type. inject
 * stores each button in its field and sets a click listener that forwards to onClickEdit,
 * onClickSearch or onClickType on the same target. reset nulls the three fields but leaves the
 * listeners on the views. Any missing id makes findRequiredView fail before the following buttons
 * are bound.
 */
package co.mitera.mydlinkaccess.file;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class FileFragment$RightNavView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.file.FileFragment.RightNavView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnEdit, "field 'btnEdit' and method 'onClickEdit'");
    target.btnEdit = (ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onClickEdit();
        }
      });
    // The search button is looked up again by id in RightNavView.disable and enable, which hide
    // and show it, so this field and those calls refer to the same view.
    view = finder.findRequiredView(source, R.id.btnSearch, "field 'btnSearch' and method 'onClickSearch'");
    target.btnSearch = (ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onClickSearch();
        }
      });
    view = finder.findRequiredView(source, R.id.btnType, "field 'btnType' and method 'onClickType'");
    target.btnType = (ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onClickType();
        }
      });
  }
  public static void reset(co.mitera.mydlinkaccess.file.FileFragment.RightNavView target) {
    target.btnEdit = null;
    target.btnSearch = null;
    target.btnType = null;
  }
}
