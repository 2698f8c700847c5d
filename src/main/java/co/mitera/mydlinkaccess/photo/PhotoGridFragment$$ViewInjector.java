/*
 * Connects PhotoGridFragment to the views of its inflated layout. inject looks up eleven views by
 * id and stores each one in the matching fragment field. It also attaches click listeners that
 * forward seven of the buttons to the fragment's onClick handlers. reset sets the same eleven
 * fields back to null. inject has to run before any fragment code reads these fields, and the
 * source must be the root that contains every id listed here.
 */
package co.mitera.mydlinkaccess.photo;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class PhotoGridFragment$$ViewInjector {
  /**
   * Each lookup goes through ButterKnife's Finder, which fails with the quoted description when a
   * required id is not in the source view tree. Each cast also fails if the layout uses a
   * different widget class for that id. The single local view is reused for every lookup, so each
   * listener is attached right after its field is assigned.
   */
  public static void inject(ButterKnife.Finder finder, final PhotoGridFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.grid_view, "field 'gridView'");
    target.gridView = (GridView) view;
    view = finder.findRequiredView(source, R.id.footer_edit_photos, "field 'footer_edit_photos'");
    target.footer_edit_photos = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.btnShare, "field 'btnShare' and method 'onClickShare'");
    target.btnShare = (ImageButton) view;
    // The listener ignores the clicked view and calls the handler on the captured target, so the
    // fragment instance bound here receives every later click on this button.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickShare();
        }
      });
    view = finder.findRequiredView(source, R.id.btnTrans, "field 'btnTrans' and method 'onClickTrans'");
    target.btnTrans = (ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickTrans();
        }
      });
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
      });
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
      });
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
      });
    view = finder.findRequiredView(source, R.id.footerConfirm, "field 'footerConfirm'");
    target.footerConfirm = (RelativeLayout) view;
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
      });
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
      });
  }

  /**
   * After this the fragment's view fields stay null until inject runs again; the click listeners
   * already set remain on the view objects.
   */
  public static void reset(PhotoGridFragment target) {
    target.gridView = null;
    target.footer_edit_photos = null;
    target.btnShare = null;
    target.btnTrans = null;
    target.btnAddTo = null;
    target.btnStar = null;
    target.btnDelete = null;
    target.footerConfirm = null;
    target.btnConfirm = null;
    target.txtConfirm = null;
    target.btnCancel = null;
  }
}
