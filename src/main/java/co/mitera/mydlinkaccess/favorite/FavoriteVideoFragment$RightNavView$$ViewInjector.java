/*
 * Binds the edit button of the video fragment's normal nav view and routes its clicks to
 * onClickEdit; reset clears only the field reference.
 */
package co.mitera.mydlinkaccess.favorite;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class FavoriteVideoFragment$RightNavView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.favorite.FavoriteVideoFragment.RightNavView target, Object source) {
    View view;
    // The lookup fails with this description if the inflated nav layout has no btnEdit.
    view = finder.findRequiredView(source, R.id.btnEdit, "field 'btnEdit' and method 'onClickEdit'");
    target.btnEdit = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClickEdit();
        }
      });
  }

  public static void reset(co.mitera.mydlinkaccess.favorite.FavoriteVideoFragment.RightNavView target) {
    target.btnEdit = null;
  }
}
