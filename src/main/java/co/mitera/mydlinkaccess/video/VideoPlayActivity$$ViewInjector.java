/*
 * Binds VideoPlayActivity's VideoView: inject stores the view found in source, failing with the
 * field description if it is absent, and reset clears it.
 */
package co.mitera.mydlinkaccess.video;

import android.view.View;
import android.widget.VideoView;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class VideoPlayActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.video.VideoPlayActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.videoView, "field 'videoView'");
    target.videoView = (VideoView) view;
  }

  public static void reset(co.mitera.mydlinkaccess.video.VideoPlayActivity target) {
    target.videoView = null;
  }
}
