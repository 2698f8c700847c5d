/*
 * Binds TransmissionFragment to its layout. It first runs the TabFragment base binding, then
 * stores the edit footer. It then puts a click listener on each of the clear-all, clear-completed
 * and cancel buttons that calls the matching fragment method. reset clears the footer reference
 * after the base's reset.
 */
package co.mitera.mydlinkaccess.transmission;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class TransmissionFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.transmission.TransmissionFragment target, Object source) {
    co.mitera.mydlinkaccess.widget.TabFragment$$ViewInjector.inject(finder, target, source);
    View view;
    // findRequiredView fails with the given description when the id is not found in source, so a
    // layout lacking any of these views stops inject at that point.
    view = finder.findRequiredView(source, R.id.footer_edit_transmission, "field 'footer_edit_transmission'");
    target.footer_edit_transmission = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.clear_all, "method 'onClickClearAll'");
    // The listener captures the final target, so clicks reach this fragment for as long as the
    // button holds the listener.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
            android.view.View p0) {
          target.onClickClearAll();
        }
      });
    view = finder.findRequiredView(source, R.id.clear_completed, "method 'onClickClearCompleted'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
            android.view.View p0) {
          target.onClickClearCompleted();
        }
      });
    view = finder.findRequiredView(source, R.id.cancel, "method 'onClickCancel'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
            android.view.View p0) {
          target.onClickCancel();
        }
      });
  }

  /**
   * Only the field is cleared; the click listeners set in inject stay on their buttons.
   */
  public static void reset(co.mitera.mydlinkaccess.transmission.TransmissionFragment target) {
    co.mitera.mydlinkaccess.widget.TabFragment$$ViewInjector.reset(target);
    target.footer_edit_transmission = null;
  }
}
