/*
 * Binds the select-all checkbox of EditRightNavView's inflated header to its ckbSelectAll field
 * and sends clicks on it to onClickCheckSelectAll; reset clears that field, and inject has to run
 * before the constructor reads the checkbox.
 */
package co.mitera.mydlinkaccess.photo;

import android.view.View;
import android.widget.CheckBox;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class PhotoGridFragment$EditRightNavView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PhotoGridFragment.EditRightNavView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ckbSelectAll, "field 'ckbSelectAll' and method 'onClickCheckSelectAll'");
    target.ckbSelectAll = (CheckBox) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickCheckSelectAll();
        }
      });
  }

  public static void reset(PhotoGridFragment.EditRightNavView target) {
    target.ckbSelectAll = null;
  }
}
