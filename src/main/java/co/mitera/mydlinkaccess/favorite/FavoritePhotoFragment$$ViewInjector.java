/*
 * Binds the grid view of the favorite photo fragment from an inflated layout and clears that
 * binding again; inject must run before the fragment touches its grid.
 */
package co.mitera.mydlinkaccess.favorite;

import android.view.View;
import android.widget.GridView;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class FavoritePhotoFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.favorite.FavoritePhotoFragment target, Object source) {
    View view;
    // The description names the field in the error ButterKnife raises when the layout has no
    // grid_view.
    view = finder.findRequiredView(source, R.id.grid_view, "field 'gridView'");
    target.gridView = (GridView) view;
  }

  public static void reset(co.mitera.mydlinkaccess.favorite.FavoritePhotoFragment target) {
    target.gridView = null;
  }
}
