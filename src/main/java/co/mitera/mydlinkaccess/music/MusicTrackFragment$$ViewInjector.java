/*
 * Looks up each required view of MusicTrackFragment in the inflated source and stores it in the
 * fragment's matching field. Each button also gets a click listener that forwards to a no-argument
 * handler on the fragment. inject must run before any of those fields are used. reset sets every
 * field back to null, so views from a destroyed layout are not kept.
 */
package co.mitera.mydlinkaccess.music;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class MusicTrackFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.music.MusicTrackFragment target, Object source) {
    View view;
    // findRequiredView fails when the id is absent, and the description string names the field,
    // and the method where there is one, in that failure message.
    view = finder.findRequiredView(source, R.id.listview, "field 'mTrackList'");
    target.mTrackList = (ListView) view;
    view = finder.findRequiredView(source, R.id.footer_edit_music, "field 'footer_edit_music'");
    target.footer_edit_music = (LinearLayout) view;
    // Each button needs its field assigned and its listener set; the listener captures target, so
    // clicks reach the fragment that was injected.
    view = finder.findRequiredView(source, R.id.btnTrans, "field 'btnTrans' and method 'onClickTrans'");
    target.btnTrans = (ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          // The clicked view p0 is ignored, because each handler already knows which button it
          // belongs to.
          target.onClickTrans();
        }
      }
    );
    view = finder.findRequiredView(source, R.id.btnStar, "field 'btnStar' and method 'onClickStar'");
    target.btnStar = (ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickStar();
        }
      }
    );
    view = finder.findRequiredView(source, R.id.btnAddTo, "field 'btnAddTo' and method 'onClickAddTo'");
    target.btnAddTo = (ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickAddTo();
        }
      }
    );
    view = finder.findRequiredView(source, R.id.btnDelete, "field 'btnDelete' and method 'onClickDelete'");
    target.btnDelete = (ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickDelete();
        }
      }
    );
    // footerConfirm and txtConfirm are only stored; the confirm and cancel buttons inside that
    // footer carry the handlers.
    view = finder.findRequiredView(source, R.id.footerConfirm, "field 'footerConfirm'");
    target.footerConfirm = (RelativeLayout) view;
    // btnConfirm leads to the delete action, and btnCancel leads back out of edit mode.
    view = finder.findRequiredView(source, R.id.btnConfirm, "field 'btnConfirm' and method 'onClickConfirm'");
    target.btnConfirm = (ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickConfirm();
        }
      }
    );
    view = finder.findRequiredView(source, R.id.txtConfirm, "field 'txtConfirm'");
    target.txtConfirm = (TextView) view;
    view = finder.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'onClickCancel'");
    target.btnCancel = (ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickCancel();
        }
      }
    );
  }
  /**
   * Nulls all ten fields set in inject, including the plain views that have no listener.
   */
  public static void reset(co.mitera.mydlinkaccess.music.MusicTrackFragment target) {
    target.mTrackList = null;
    target.footer_edit_music = null;
    target.btnTrans = null;
    target.btnStar = null;
    target.btnAddTo = null;
    target.btnDelete = null;
    target.footerConfirm = null;
    target.btnConfirm = null;
    target.txtConfirm = null;
    target.btnCancel = null;
  }
}
