/*
 * Binds the playlist-detail fragment's views from an inflated layout and forwards clicks on four
 * buttons to the fragment's no-argument handlers. `inject` fills nine fields by id, and `reset`
 * clears the same nine references. `inject` can only succeed once the layout holding every listed
 * id has been inflated, which is why the fragment calls `ButterKnife.inject` right after inflating
 * in `onCreateView`.
 */
package co.mitera.mydlinkaccess.music;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class MusicPlaylistChildFragment$$ViewInjector {
  /**
   * Each id is looked up in `source` and cast to the field's declared widget type; if the layout's
   * widget at that id has another type, the cast throws `ClassCastException`. The quoted
   * description names the field and handler in the library's error when an id is absent.
   */
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.music.MusicPlaylistChildFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listview, "field 'mTrackList'");
    target.mTrackList = (ListView) view;
    view = finder.findRequiredView(source, R.id.line1, "field 'tPlaylistName'");
    target.tPlaylistName = (TextView) view;
    view = finder.findRequiredView(source, R.id.line2, "field 'tNumberOfTracks'");
    target.tNumberOfTracks = (TextView) view;
    // The edit button's handler is `onClickDelete`, which toggles edit mode rather than deleting
    // anything.
    view = finder.findRequiredView(source, R.id.btnEdit, "field 'btnEdit' and method 'onClickDelete'");
    target.btnEdit = (ImageButton) view;
    // The listener ignores the clicked view and calls the handler on the `final` captured target,
    // so the view keeps a reference to the fragment.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClickDelete();
        }
      });
    view = finder.findRequiredView(source, R.id.btnBack, "field 'btnBack' and method 'onClickBack'");
    target.btnBack = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClickBack();
        }
      });
    view = finder.findRequiredView(source, R.id.footerConfirm, "field 'footerConfirm'");
    target.footerConfirm = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.btnConfirm, "field 'btnConfirm' and method 'onClickConfirm'");
    target.btnConfirm = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClickConfirm();
        }
      });
    view = finder.findRequiredView(source, R.id.txtConfirm, "field 'txtConfirm'");
    target.txtConfirm = (TextView) view;
    view = finder.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'onClickCancel'");
    target.btnCancel = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClickCancel();
        }
      });
  }

  /**
   * Only the field references are nulled; the click listeners stay attached to the views
   * themselves.
   */
  public static void reset(co.mitera.mydlinkaccess.music.MusicPlaylistChildFragment target) {
    target.mTrackList = null;
    target.tPlaylistName = null;
    target.tNumberOfTracks = null;
    target.btnEdit = null;
    target.btnBack = null;
    target.footerConfirm = null;
    target.btnConfirm = null;
    target.txtConfirm = null;
    target.btnCancel = null;
  }
}
