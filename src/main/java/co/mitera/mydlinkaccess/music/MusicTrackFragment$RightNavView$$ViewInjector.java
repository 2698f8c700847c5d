/*
 * Fills the nav bar holder's edit, search and type buttons from the inflated source. Each button's
 * click is forwarded to the holder's matching handler. reset nulls the three fields.
 */
package co.mitera.mydlinkaccess.music;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class MusicTrackFragment$RightNavView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.music.MusicTrackFragment.RightNavView target, Object source) {
    View view;
    // The description string names both the field and the handler, for the failure message when
    // the view is missing.
    view = finder.findRequiredView(source, R.id.btnEdit, "field 'btnEdit' and method 'onClickEdit'");
    target.btnEdit = (ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          // Forwards to the holder, whose handler toggles edit mode on the outer fragment.
          target.onClickEdit();
        }
      }
    );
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
      }
    );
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
      }
    );
  }
  /**
   * Only the fields are cleared; the listeners stay on the old views.
   */
  public static void reset(co.mitera.mydlinkaccess.music.MusicTrackFragment.RightNavView target) {
    target.btnEdit = null;
    target.btnSearch = null;
    target.btnType = null;
  }
}
