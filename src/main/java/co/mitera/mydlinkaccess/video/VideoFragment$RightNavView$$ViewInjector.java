/*
 * Binds VideoFragment's normal-mode nav-bar buttons. inject finds btnEdit, btnSearch and btnType
 * in source, stores each in its field and sends each click to the matching handler on the
 * RightNavView. reset clears the three fields.
 */
package co.mitera.mydlinkaccess.video;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class VideoFragment$RightNavView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.video.VideoFragment.RightNavView target, Object source) {
    View view;
    // findRequiredView fails with this description if the inflated nav view lacks the id, so
    // lookups after it never run.
    view = finder.findRequiredView(source, R.id.btnEdit, "field 'btnEdit' and method 'onClickEdit'");
    target.btnEdit = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onClickEdit();
        }
      });
    view = finder.findRequiredView(source, R.id.btnSearch, "field 'btnSearch' and method 'onClickSearch'");
    target.btnSearch = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onClickSearch();
        }
      });
    view = finder.findRequiredView(source, R.id.btnType, "field 'btnType' and method 'onClickType'");
    target.btnType = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onClickType();
        }
      });
  }

  /**
   * Nulls only the fields; the click listeners from inject remain on the buttons.
   */
  public static void reset(co.mitera.mydlinkaccess.video.VideoFragment.RightNavView target) {
    target.btnEdit = null;
    target.btnSearch = null;
    target.btnType = null;
  }
}
