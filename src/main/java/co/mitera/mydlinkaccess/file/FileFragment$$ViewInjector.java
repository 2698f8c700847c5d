/*
 * Binds FileFragment's views from a layout source. inject looks up each required view id, casts it
 * into the matching field on the target and, for the buttons, sets a click listener that calls the
 * target's handler. reset later clears those fields. inject must run before the fragment touches
 * any of these fields. The buttons btnConfirm and btnCancel get listeners only, so they never
 * appear in reset.
 */
package co.mitera.mydlinkaccess.file;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class FileFragment$$ViewInjector {
  /**
   * Each findRequiredView call looks up the id in source and fails with the given description if
   * the view is absent. If one id is missing, injection stops at that view and any fields set
   * before it stay assigned.
   */
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.file.FileFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listView, "field 'listView'");
    target.listView = (ListView) view;
    view = finder.findRequiredView(source, R.id.footer_edit_files, "field 'footer_edit_files'");
    target.footer_edit_files = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.footerConfirm, "field 'footerConfirm'");
    target.footerConfirm = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.txtConfirm, "field 'txtConfirm'");
    target.txtConfirm = (TextView) view;
    // The listener captures the final target, so a click on this button calls onClickShare on the
    // injected fragment even after reset has cleared btnShare.
    view = finder.findRequiredView(source, R.id.btnShare, "field 'btnShare' and method 'onClickShare'");
    target.btnShare = (ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onClickShare();
        }
      });
    view = finder.findRequiredView(source, R.id.btnTrans, "field 'btnTrans' and method 'onClickTrans'");
    target.btnTrans = (ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onClickTrans();
        }
      });
    view = finder.findRequiredView(source, R.id.btnStar, "field 'btnStar' and method 'onClickStar'");
    target.btnStar = (ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onClickStar();
        }
      });
    view = finder.findRequiredView(source, R.id.btnDelete, "field 'btnDelete' and method 'onClickDelete'");
    target.btnDelete = (ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onClickDelete();
        }
      });
    view = finder.findRequiredView(source, R.id.btnRename, "field 'btnRename' and method 'onClickRename'");
    target.btnRename = (ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onClickRename();
        }
      });
    // btnConfirm is looked up only to attach a listener; no target field holds it, so reset has
    // nothing to clear for it.
    view = finder.findRequiredView(source, R.id.btnConfirm, "method 'onClickConfirm'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onClickConfirm();
        }
      });
    view = finder.findRequiredView(source, R.id.btnCancel, "method 'onClickCancel'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onClickCancel();
        }
      });
  }
  /**
   * Only the fields are nulled; the click listeners that inject set remain on the views.
   */
  public static void reset(co.mitera.mydlinkaccess.file.FileFragment target) {
    target.listView = null;
    target.footer_edit_files = null;
    target.footerConfirm = null;
    target.txtConfirm = null;
    target.btnShare = null;
    target.btnTrans = null;
    target.btnStar = null;
    target.btnDelete = null;
    target.btnRename = null;
  }
}
