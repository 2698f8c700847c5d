/*
 * Binds the full-screen photo viewer's layout views to its fields and wires its buttons to its
 * click methods, following the ButterKnife injector convention. inject looks up each view by
 * resource id through the finder, casts it to the field's declared type and stores it on the
 * target. Clickable buttons also get an anonymous listener that calls the matching activity
 * method. reset sets the same eighteen fields back to null, in the same order inject filled them.
 */
package co.mitera.mydlinkaccess.photo;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class FullImageViewActivity$$ViewInjector {
  /**
   * target is final so the anonymous listeners below can call back into it. findRequiredView
   * searches source for the id, and the description string names the field and method so that a
   * missing view can be reported against them. Each cast must match the field's declared type, or
   * injection fails with a ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.photo.FullImageViewActivity target, Object source) {
    View view;
    // overlay is kept as a plain View, so no cast is needed; setData in the activity shows and
    // hides it on each image tap.
    view = (View) finder.findRequiredView(source, R.id.overlay, "field 'overlay'");
    target.overlay = view;
    view = (View) finder.findRequiredView(source, R.id.pager, "field 'viewPager'");
    target.viewPager = (ViewPager) view;
    view = (View) finder.findRequiredView(source, R.id.btnBack, "field 'btnBack' and method 'onClickBack'");
    target.btnBack = (ImageButton) view;
    // The listener ignores the clicked view p0 and delegates straight to the activity, so every
    // handler method it calls takes no arguments.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickBack();
        }
      }
    );
    view = (View) finder.findRequiredView(source, R.id.txtTitle, "field 'txtTitle'");
    target.txtTitle = (TextView) view;
    view = (View) finder.findRequiredView(source, R.id.btnSetting, "field 'btnSetting' and method 'onClickSetting'");
    target.btnSetting = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickSetting();
        }
      }
    );
    view = (View) finder.findRequiredView(source, R.id.btnShare, "field 'btnShare' and method 'onClickShare'");
    target.btnShare = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickShare();
        }
      }
    );
    view = (View) finder.findRequiredView(source, R.id.btnStar, "field 'btnStar' and method 'onClickStar'");
    target.btnStar = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickStar();
        }
      }
    );
    view = (View) finder.findRequiredView(source, R.id.btnPlay, "field 'btnPlay' and method 'onClickPlay'");
    target.btnPlay = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickPlay();
        }
      }
    );
    // The id here is R.id.btnRename while the field and method are btnEdit and onClickEdit. The id
    // decides which layout view is bound; the names decide where it is stored and what runs on
    // click.
    view = (View) finder.findRequiredView(source, R.id.btnRename, "field 'btnEdit' and method 'onClickEdit'");
    target.btnEdit = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickEdit();
        }
      }
    );
    // header_edit_photo, footerEditPhoto and footerConfirm are bound without listeners; the
    // activity switches the two footers' visibility to move between edit and confirm modes.
    view = (View) finder.findRequiredView(source, R.id.header_edit_photo, "field 'header_edit_photo'");
    target.header_edit_photo = (LinearLayout) view;
    view = (View) finder.findRequiredView(source, R.id.footerEditPhoto, "field 'footerEditPhoto'");
    target.footerEditPhoto = (LinearLayout) view;
    view = (View) finder.findRequiredView(source, R.id.footerConfirm, "field 'footerConfirm'");
    target.footerConfirm = (RelativeLayout) view;
    view = (View) finder.findRequiredView(source, R.id.btnDelete, "field 'btnDelete' and method 'onClickDelete'");
    target.btnDelete = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickDelete();
        }
      }
    );
    view = (View) finder.findRequiredView(source, R.id.btnRotate, "field 'btnRotate' and method 'onClickRotate'");
    target.btnRotate = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickRotate();
        }
      }
    );
    view = (View) finder.findRequiredView(source, R.id.btnConfirm, "field 'btnConfirm' and method 'onClickConfirm'");
    target.btnConfirm = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickConfirm();
        }
      }
    );
    view = (View) finder.findRequiredView(source, R.id.txtConfirm, "field 'txtConfirm'");
    target.txtConfirm = (TextView) view;
    view = (View) finder.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'onClickCancel'");
    target.btnCancel = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickCancel();
        }
      }
    );
    // progressBar is bound as a LinearLayout, matching the field type in the activity, and the
    // activity shows or hides it as a whole.
    view = (View) finder.findRequiredView(source, R.id.big_progress_bar, "field 'progressBar'");
    target.progressBar = (LinearLayout) view;
  }
  /**
   * Each field inject set is cleared, so the activity no longer refers to the views. The click
   * listeners added in inject are not removed and stay attached to the view objects.
   */
  public static void reset(co.mitera.mydlinkaccess.photo.FullImageViewActivity target) {
    target.overlay = null;
    target.viewPager = null;
    target.btnBack = null;
    target.txtTitle = null;
    target.btnSetting = null;
    target.btnShare = null;
    target.btnStar = null;
    target.btnPlay = null;
    target.btnEdit = null;
    target.header_edit_photo = null;
    target.footerEditPhoto = null;
    target.footerConfirm = null;
    target.btnDelete = null;
    target.btnRotate = null;
    target.btnConfirm = null;
    target.txtConfirm = null;
    target.btnCancel = null;
    target.progressBar = null;
  }
}
