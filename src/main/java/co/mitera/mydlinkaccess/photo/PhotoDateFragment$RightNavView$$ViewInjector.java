/*
 * Binds the search and type buttons of a PhotoDateFragment.RightNavView layout and forwards their
 * clicks to onClickSearch and onClickType. inject looks up each button as a required view by id,
 * casts it to ImageButton and attaches a listener that captures the final target. reset nulls both
 * button fields.
 */
package co.mitera.mydlinkaccess.photo;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class PhotoDateFragment$RightNavView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PhotoDateFragment.RightNavView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnSearch, "field 'btnSearch' and method 'onClickSearch'");
    target.btnSearch = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClickSearch();
        }
      });
    // The view temporary is reused here; the search button's listener is already attached, so
    // reassigning it is harmless.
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
  }

  public static void reset(PhotoDateFragment.RightNavView target) {
    target.btnSearch = null;
    target.btnType = null;
  }
}
