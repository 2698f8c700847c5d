/*
 * Binds MusicPlaylistSelectionFragment's list and its return button to their fields. The return
 * button's listener calls headerCancel. reset nulls both fields but leaves the listener on the
 * button.
 */
package co.mitera.mydlinkaccess.music;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class MusicPlaylistSelectionFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.music.MusicPlaylistSelectionFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'listView'");
    target.listView = (ListView) view;
    // One lookup both assigns header_album_return and wires its click to headerCancel.
    view = finder.findRequiredView(source, R.id.header_album_return, "field 'header_album_return' and method 'headerCancel'");
    target.header_album_return = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.headerCancel();
        }
      });
  }
  public static void reset(co.mitera.mydlinkaccess.music.MusicPlaylistSelectionFragment target) {
    target.listView = null;
    target.header_album_return = null;
  }
}
