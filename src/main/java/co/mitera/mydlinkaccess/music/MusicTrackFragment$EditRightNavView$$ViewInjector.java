/*
 * Finds the select-all checkbox in the source view and stores it in the edit nav bar holder. reset
 * clears the field again.
 */
package co.mitera.mydlinkaccess.music;

import android.view.View;
import android.widget.CheckBox;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class MusicTrackFragment$EditRightNavView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.music.MusicTrackFragment.EditRightNavView target, Object source) {
    View view;
    // A required view, so a layout without ckbSelectAll fails here rather than later.
    view = finder.findRequiredView(source, R.id.ckbSelectAll, "field 'ckbSelectAll'");
    target.ckbSelectAll = (CheckBox) view;
  }
  public static void reset(co.mitera.mydlinkaccess.music.MusicTrackFragment.EditRightNavView target) {
    target.ckbSelectAll = null;
  }
}
