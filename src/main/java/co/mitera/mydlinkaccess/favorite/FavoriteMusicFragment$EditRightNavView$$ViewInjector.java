/*
 * Binds the done button of the favorite music fragment's edit nav bar to its holder, so a tap runs
 * onClickDone, which removes the checked tracks from favorites and leaves edit mode.
 */
package co.mitera.mydlinkaccess.favorite;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class FavoriteMusicFragment$EditRightNavView$$ViewInjector {
  /**
   * Binds btnDone and sends its clicks to onClickDone. findRequiredView fails if the id is
   * absent.
   */
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.favorite.FavoriteMusicFragment.EditRightNavView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnDone, "field 'btnDone' and method 'onClickDone'");
    target.btnDone = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.onClickDone();
        }
      });
  }

  /**
   * Only the field is cleared, and the view's listener keeps its reference to target.
   */
  public static void reset(co.mitera.mydlinkaccess.favorite.FavoriteMusicFragment.EditRightNavView target) {
    target.btnDone = null;
  }
}
