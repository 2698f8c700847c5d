/*
 * Binds the views of a VideoDetailActivity. inject looks up the required navBar and imageView
 * views in the source, stores them in the activity's fields and routes taps on the image to
 * onClickImage. reset clears both fields again.
 */
package co.mitera.mydlinkaccess.favorite;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.widget.NavBar;

public class VideoDetailActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.favorite.VideoDetailActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.navBar, "field 'navBar'");
    target.navBar = (NavBar) view;
    view = finder.findRequiredView(source, R.id.imageView, "field 'imageView' and method 'onClickImage'");
    target.imageView = (ImageView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClickImage();
        }
      });
  }

  /**
   * After reset both fields are null, so inject must run again before the activity touches its
   * views.
   */
  public static void reset(co.mitera.mydlinkaccess.favorite.VideoDetailActivity target) {
    target.navBar = null;
    target.imageView = null;
  }
}
