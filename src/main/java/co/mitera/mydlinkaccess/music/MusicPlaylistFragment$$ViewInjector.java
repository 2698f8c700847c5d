/*
 * Connects MusicPlaylistFragment to the views of its layout. inject looks up each id in source
 * through the Finder, which fails when a required view is missing, and casts the view to the type
 * of its field. Three of the six views also get click listeners that call the fragment's handlers.
 * reset nulls the same six fields once the fragment's views are gone.
 */
package co.mitera.mydlinkaccess.music;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class MusicPlaylistFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.music.MusicPlaylistFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'listView'");
    target.listView = (ListView) view;
    // One view lookup both fills createPlaylistLayout and gets the listener, so the field and the
    // onNewAlubmClick handler always refer to the same widget.
    view = finder.findRequiredView(source, R.id.create_playlist_layout, "field 'createPlaylistLayout' and method 'onNewAlubmClick'");
    target.createPlaylistLayout = (RelativeLayout) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onNewAlubmClick();
        }
      });
    // footerConfirm and txtConfirm are only assigned, with no listener, because the fragment only
    // changes their visibility and text.
    target.footerConfirm = (RelativeLayout) finder.findRequiredView(source, R.id.footerConfirm, "field 'footerConfirm'");
    view = finder.findRequiredView(source, R.id.btnConfirm, "field 'btnConfirm' and method 'deleteConfirm'");
    target.btnConfirm = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.deleteConfirm();
        }
      });
    target.txtConfirm = (TextView) finder.findRequiredView(source, R.id.txtConfirm, "field 'txtConfirm'");
    view = finder.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'deleteCancel'");
    target.btnCancel = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.deleteCancel();
        }
      });
  }
  /**
   * Clears every field that inject assigned. The listeners stay on the views, but the fragment no
   * longer holds any of them.
   */
  public static void reset(co.mitera.mydlinkaccess.music.MusicPlaylistFragment target) {
    target.listView = null;
    target.createPlaylistLayout = null;
    target.footerConfirm = null;
    target.btnConfirm = null;
    target.txtConfirm = null;
    target.btnCancel = null;
  }
}
