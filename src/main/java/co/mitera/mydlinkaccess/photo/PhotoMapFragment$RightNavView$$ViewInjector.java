/*
 * Wires the map fragment's navigation bar. inject stores the btnType button in the target and
 * sends clicks on btnType and btnSearch to onClickType and onClickSearch, while reset only clears
 * btnType.
 */
package co.mitera.mydlinkaccess.photo;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class PhotoMapFragment$RightNavView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PhotoMapFragment.RightNavView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnType, "field 'btnType' and method 'onClickType'");
    target.btnType = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClickType();
        }
      });
    // btnSearch is looked up only to attach its click listener, so no field holds it and reset has
    // nothing to clear for it.
    view = finder.findRequiredView(source, R.id.btnSearch, "method 'onClickSearch'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClickSearch();
        }
      });
  }

  public static void reset(PhotoMapFragment.RightNavView target) {
    target.btnType = null;
  }
}
