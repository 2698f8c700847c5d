/*
 * Binds the edit button of the favorites file fragment's right nav bar. inject finds the required
 * btnEdit view in source, stores it on the target and routes each click to onClickEdit, while
 * reset drops the field.
 */
package co.mitera.mydlinkaccess.favorite;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class FavoriteFileFragment$RightNavView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.favorite.FavoriteFileFragment.RightNavView target, Object source) {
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
  }

  /**
   * Clears the field only, so the listener installed by inject still points at this target.
   */
  public static void reset(co.mitera.mydlinkaccess.favorite.FavoriteFileFragment.RightNavView target) {
    target.btnEdit = null;
  }
}
