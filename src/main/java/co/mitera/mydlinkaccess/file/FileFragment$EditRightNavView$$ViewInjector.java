/*
 * Binds the select-all checkbox of FileFragment.EditRightNavView. inject stores the checkbox in
 * ckbSelectAll and routes its clicks to onClickCheckSelectAll, and reset clears the field.
 */
package co.mitera.mydlinkaccess.file;

import android.view.View;
import android.widget.CheckBox;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class FileFragment$EditRightNavView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.file.FileFragment.EditRightNavView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ckbSelectAll, "field 'ckbSelectAll' and method 'onClickCheckSelectAll'");
    target.ckbSelectAll = (CheckBox) view;
    // The checkbox toggles its own checked state before this listener runs, so
    // onClickCheckSelectAll reads the new state.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onClickCheckSelectAll();
        }
      });
  }
  public static void reset(co.mitera.mydlinkaccess.file.FileFragment.EditRightNavView target) {
    target.ckbSelectAll = null;
  }
}
