/*
 * Fills EditRightNavView.header_album_return from its inflated view as a required view with no
 * click handler, and reset clears that one field again.
 */
package co.mitera.mydlinkaccess.music;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class MusicPlaylistFragment$EditRightNavView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, co.mitera.mydlinkaccess.music.MusicPlaylistFragment.EditRightNavView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.header_album_return, "field 'header_album_return'");
    target.header_album_return = (ImageButton) view;
  }
  public static void reset(co.mitera.mydlinkaccess.music.MusicPlaylistFragment.EditRightNavView target) {
    target.header_album_return = null;
  }
}
