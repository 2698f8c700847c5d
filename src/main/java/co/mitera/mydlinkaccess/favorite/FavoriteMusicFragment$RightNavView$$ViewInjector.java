/*
 * Binds the three buttons of the favorite music fragment's right nav bar, edit, search and type,
 * each to its field and to the matching click method on the target. All three ids must be present
 * in source, even though the holder hides search and type right after injection.
 */
package co.mitera.mydlinkaccess.favorite;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class FavoriteMusicFragment$RightNavView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.favorite.FavoriteMusicFragment.RightNavView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnEdit, "field 'btnEdit' and method 'onClickEdit'");
    target.btnEdit = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.onClickEdit();
        }
      });
    // Search clicks go to onClickSearch, which starts a search and updates the now-playing view.
    view = finder.findRequiredView(source, R.id.btnSearch, "field 'btnSearch' and method 'onClickSearch'");
    target.btnSearch = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.onClickSearch();
        }
      });
    // Type clicks go to onClickType, which calls gotoNext.
    view = finder.findRequiredView(source, R.id.btnType, "field 'btnType' and method 'onClickType'");
    target.btnType = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.onClickType();
        }
      });
  }

  /**
   * Nulls all three fields and leaves the click listeners in place.
   */
  public static void reset(co.mitera.mydlinkaccess.favorite.FavoriteMusicFragment.RightNavView target) {
    target.btnEdit = null;
    target.btnSearch = null;
    target.btnType = null;
  }
}
