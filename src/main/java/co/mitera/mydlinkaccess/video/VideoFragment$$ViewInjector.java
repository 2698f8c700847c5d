/*
 * Binds VideoFragment's views from its inflated layout. inject looks up each required view in
 * source by resource id, casts it into the matching fragment field, and attaches click listeners
 * that forward to the fragment's handler methods. reset later nulls the view fields. inject needs
 * the layout to exist already, because every view is searched for inside source.
 */
package co.mitera.mydlinkaccess.video;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class VideoFragment$$ViewInjector {
  /**
   * The description string is what findRequiredView reports when the id is absent, naming the
   * field and handler that needed it. Views are looked up, cast and wired in the listed order, so
   * a view of the wrong widget type fails at its own cast.
   */
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.video.VideoFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listView, "field 'listView'");
    target.listView = (ListView) view;
    view = finder.findRequiredView(source, R.id.footer_edit_videos, "field 'footer_edit_videos'");
    target.footer_edit_videos = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.footerConfirm, "field 'footerConfirm'");
    target.footerConfirm = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.txtConfirm, "field 'txtConfirm'");
    target.txtConfirm = (TextView) view;
    view = finder.findRequiredView(source, R.id.btnShare, "field 'btnShare' and method 'onClickShare'");
    target.btnShare = (ImageButton) view;
    // The clicked view is ignored and the handler is called on target, which is final so the
    // anonymous listener can capture it.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onClickShare();
        }
      });
    view = finder.findRequiredView(source, R.id.btnTrans, "field 'btnTrans' and method 'onClickTrans'");
    target.btnTrans = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onClickTrans();
        }
      });
    view = finder.findRequiredView(source, R.id.btnStar, "field 'btnStar' and method 'onClickStar'");
    target.btnStar = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onClickStar();
        }
      });
    view = finder.findRequiredView(source, R.id.btnDelete, "field 'btnDelete' and method 'onClickDelete'");
    target.btnDelete = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onClickDelete();
        }
      });
    // btnConfirm and btnCancel get only a click listener and no field, so reset has nothing to
    // clear for them.
    view = finder.findRequiredView(source, R.id.btnConfirm, "method 'onClickConfirm'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onClickConfirm();
        }
      });
    view = finder.findRequiredView(source, R.id.btnCancel, "method 'onClickCancel'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onClickCancel();
        }
      });
  }

  /**
   * Clears the eight fields inject set, so the fragment keeps no view references once its layout
   * goes; the click listeners stay attached to the views themselves.
   */
  public static void reset(co.mitera.mydlinkaccess.video.VideoFragment target) {
    target.listView = null;
    target.footer_edit_videos = null;
    target.footerConfirm = null;
    target.txtConfirm = null;
    target.btnShare = null;
    target.btnTrans = null;
    target.btnStar = null;
    target.btnDelete = null;
  }
}
