/*
 * Binds RightNavView's edit button. It stores the button in btnEdit and sets a click listener that
 * calls onClickEdit on the same target. reset clears only btnEdit, leaving the listener on the
 * button.
 */
package co.mitera.mydlinkaccess.transmission;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class TransmissionFragment$RightNavView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.transmission.TransmissionFragment.RightNavView target, Object source) {
    View view;
    // One lookup serves both as the field value and as the click source.
    view = finder.findRequiredView(source, R.id.btnEdit, "field 'btnEdit' and method 'onClickEdit'");
    target.btnEdit = (ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
            android.view.View p0) {
          target.onClickEdit();
        }
      });
  }

  public static void reset(co.mitera.mydlinkaccess.transmission.TransmissionFragment.RightNavView target) {
    target.btnEdit = null;
  }
}
