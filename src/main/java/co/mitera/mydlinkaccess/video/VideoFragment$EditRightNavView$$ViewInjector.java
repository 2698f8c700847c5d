/*
 * Binds the select-all checkbox of VideoFragment's edit header: inject stores the checkbox found
 * in source and sends its clicks to onClickCheckSelectAll.
 */
package co.mitera.mydlinkaccess.video;

import android.view.View;
import android.widget.CheckBox;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class VideoFragment$EditRightNavView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.video.VideoFragment.EditRightNavView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ckbSelectAll, "field 'ckbSelectAll' and method 'onClickCheckSelectAll'");
    target.ckbSelectAll = (CheckBox) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onClickCheckSelectAll();
        }
      });
  }

  /**
   * Only the field is cleared; the click listener set in inject stays on the checkbox.
   */
  public static void reset(co.mitera.mydlinkaccess.video.VideoFragment.EditRightNavView target) {
    target.ckbSelectAll = null;
  }
}
