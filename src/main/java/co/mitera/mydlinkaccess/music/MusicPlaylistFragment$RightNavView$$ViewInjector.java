/*
 * Binds the three buttons of RightNavView's inflated nav bar to its fields. Each button gets a
 * listener that calls the matching handler: edit, search or type. reset nulls the fields but
 * leaves the listeners on the views.
 */
package co.mitera.mydlinkaccess.music;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class MusicPlaylistFragment$RightNavView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.music.MusicPlaylistFragment.RightNavView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnEdit, "field 'btnEdit' and method 'onClickEdit'");
    target.btnEdit = (ImageButton) view;
    // The anonymous listener captures target, which is why the parameter is final. A click reaches
    // onClickEdit only while that RightNavView instance is alive.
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
  public static void reset(co.mitera.mydlinkaccess.music.MusicPlaylistFragment.RightNavView target) {
    target.btnEdit = null;
    target.btnSearch = null;
    target.btnType = null;
  }
}
