/*
 * Binds the done button of the video fragment's edit-mode nav view and routes its clicks to
 * onClickDone; reset clears only the field and leaves the listener attached.
 */
package co.mitera.mydlinkaccess.favorite;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class FavoriteVideoFragment$EditRightNavView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.favorite.FavoriteVideoFragment.EditRightNavView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnDone, "field 'btnDone' and method 'onClickDone'");
    target.btnDone = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          // Each click calls onClickDone on the nav view that was injected, captured through the
          // final parameter.
          target.onClickDone();
        }
      });
  }

  public static void reset(co.mitera.mydlinkaccess.favorite.FavoriteVideoFragment.EditRightNavView target) {
    target.btnDone = null;
  }
}
