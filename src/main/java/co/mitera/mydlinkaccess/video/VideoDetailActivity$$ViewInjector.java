/*
 * Binds each view of the VideoDetailActivity layout to the matching activity field, and wires the
 * delete, star, share, confirm and cancel buttons to their click methods. inject must run after
 * the layout is set, because every lookup goes through findRequiredView. reset clears all eleven
 * fields back to null.
 */
package co.mitera.mydlinkaccess.video;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.widget.NavBar;

public class VideoDetailActivity$$ViewInjector
{
	/**
	 * Each view is looked up by id in source through the ButterKnife Finder and cast to its
	 * field's type. The text argument names the field, and the method if one is bound, for the
	 * error ButterKnife raises when the id is absent.
	 */
	public static void inject(ButterKnife.Finder finder, final VideoDetailActivity target, Object source)
	{
		View view;
		view = finder.findRequiredView(source, R.id.navBar, "field 'navBar'");
		target.navBar = (NavBar) view;
		view = finder.findRequiredView(source, R.id.pager, "field 'viewPager'");
		target.viewPager = (ViewPager) view;
		view = finder.findRequiredView(source, R.id.btnDelete, "field 'btnDelete' and method 'onClickDelete'");
		target.btnDelete = (ImageButton) view;
		// The listener captures target, which is final, so each click calls the activity method
		// that stands for that button; the clicked view p0 is ignored.
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View p0)
			{
				target.onClickDelete();
			}
		});
		view = finder.findRequiredView(source, R.id.btnStar, "field 'btnStar' and method 'onClickStar'");
		target.btnStar = (ImageButton) view;
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View p0)
			{
				target.onClickStar();
			}
		});
		view = finder.findRequiredView(source, R.id.btnShare, "field 'btnShare' and method 'onClickShare'");
		target.btnShare = (ImageButton) view;
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View p0)
			{
				target.onClickShare();
			}
		});
		view = finder.findRequiredView(source, R.id.footerEditVideo, "field 'footerEditVideo'");
		target.footerEditVideo = (LinearLayout) view;
		view = finder.findRequiredView(source, R.id.footerConfirm, "field 'footerConfirm'");
		target.footerConfirm = (RelativeLayout) view;
		view = finder.findRequiredView(source, R.id.btnConfirm, "field 'btnConfirm' and method 'onClickConfirm'");
		target.btnConfirm = (ImageButton) view;
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View p0)
			{
				target.onClickConfirm();
			}
		});
		view = finder.findRequiredView(source, R.id.txtConfirm, "field 'txtConfirm'");
		target.txtConfirm = (TextView) view;
		view = finder.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'onClickCancel'");
		target.btnCancel = (ImageButton) view;
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View p0)
			{
				target.onClickCancel();
			}
		});
		// The id big_progress_bar fills the field progressBar, so the layout id and the field name
		// differ here.
		view = finder.findRequiredView(source, R.id.big_progress_bar, "field 'progressBar'");
		target.progressBar = (LinearLayout) view;
	}

	/**
	 * Only the eleven fields are nulled. The click listeners stay on the views themselves.
	 */
	public static void reset(VideoDetailActivity target)
	{
		target.navBar = null;
		target.viewPager = null;
		target.btnDelete = null;
		target.btnStar = null;
		target.btnShare = null;
		target.footerEditVideo = null;
		target.footerConfirm = null;
		target.btnConfirm = null;
		target.txtConfirm = null;
		target.btnCancel = null;
		target.progressBar = null;
	}
}
