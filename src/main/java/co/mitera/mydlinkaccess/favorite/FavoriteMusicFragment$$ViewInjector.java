/*
 * Binds the views of the favorite music fragment. inject looks up seven required views in source
 * by id, casts each to its field type and routes btnCancel's clicks to onClickCancel. reset sets
 * all seven fields back to null.
 */
package co.mitera.mydlinkaccess.favorite;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class FavoriteMusicFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.favorite.FavoriteMusicFragment target, Object source) {
    View view;
    // The description string names the field and method for the error raised when an id is
    // missing.
    view = finder.findRequiredView(source, R.id.listview, "field 'mTrackList'");
    // The cast throws ClassCastException if the view under that id has another class.
    target.mTrackList = (ListView) view;
    view = finder.findRequiredView(source, R.id.footer_edit_music, "field 'footer_edit_music'");
    target.footer_edit_music = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.footerConfirm, "field 'footerConfirm'");
    target.footerConfirm = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.btnConfirm, "field 'btnConfirm'");
    target.btnConfirm = (ImageButton) view;
    view = finder.findRequiredView(source, R.id.txtConfirm, "field 'txtConfirm'");
    target.txtConfirm = (TextView) view;
    view = finder.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'onClickCancel'");
    target.btnCancel = (ImageButton) view;
    // The listener captures the final target, so clicks reach the fragment that was injected even
    // after reset.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.onClickCancel();
        }
      });
    view = finder.findRequiredView(source, R.id.big_progress_bar, "field 'progressBar'");
    target.progressBar = (LinearLayout) view;
  }

  /**
   * Nothing here detaches the cancel listener.
   */
  public static void reset(co.mitera.mydlinkaccess.favorite.FavoriteMusicFragment target) {
    target.mTrackList = null;
    target.footer_edit_music = null;
    target.footerConfirm = null;
    target.btnConfirm = null;
    target.txtConfirm = null;
    target.btnCancel = null;
    target.progressBar = null;
  }
}
