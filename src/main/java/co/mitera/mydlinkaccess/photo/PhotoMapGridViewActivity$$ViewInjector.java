/*
 * Finds the required R.id.grid_view view in the source and stores it in the activity's gridView
 * field during inject, and sets the field back to null in reset.
 */
package co.mitera.mydlinkaccess.photo;

import android.view.View;
import android.widget.GridView;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class PhotoMapGridViewActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PhotoMapGridViewActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.grid_view, "field 'gridView'");
    target.gridView = (GridView) view;
  }

  public static void reset(PhotoMapGridViewActivity target) {
    target.gridView = null;
  }
}
