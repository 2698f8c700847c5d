/*
 * Binds the sticky-header grid in a PhotoDateFragment layout to its gridView field through the
 * Finder, failing if the id is missing; reset clears that reference.
 */
package co.mitera.mydlinkaccess.photo;

import android.view.View;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

public class PhotoDateFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, PhotoDateFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.StickyHeaderGridView, "field 'gridView'");
    target.gridView = (StickyGridHeadersGridView) view;
  }

  public static void reset(PhotoDateFragment target) {
    target.gridView = null;
  }
}
