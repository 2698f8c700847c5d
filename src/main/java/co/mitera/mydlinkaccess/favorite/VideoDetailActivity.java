/*
 * Shows one favorite video. onCreate reads a serialized Video from the launching intent's "video"
 * extra and puts its title in the nav bar. Only when the current device is local does it load the
 * thumbnail file into the image view. Tapping the image passes the same Video, under the same key,
 * on to VideoPlayActivity.
 */
package co.mitera.mydlinkaccess.favorite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.model.Video;
import co.mitera.mydlinkaccess.video.VideoPlayActivity;
import co.mitera.mydlinkaccess.widget.NavBar;

import com.bumptech.glide.Glide;
import com.obnonor.mydlinkaccess.nas.NasManager;

public class VideoDetailActivity extends Activity {
	@InjectView(R.id.navBar) NavBar navBar;
	@InjectView(R.id.imageView) ImageView imageView;

	private Video item;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videodetail);
		ButterKnife.inject(this);
		Bundle bundle = this.getIntent().getExtras();

		// With no extras the activity closes at once and item is never set.
		if (bundle == null) {
			this.finish();
		} else {
			item = (Video)bundle.getSerializable("video");
			navBar.setTitle(item.getTitle());
			// For a non-local device nothing is loaded into the image view here.
			if(NasManager.getInstance().getCurrentDevice().isLocal()) {
				Glide.with(this)
						.load("file://" + item.getThumbnail())
						.centerCrop()
						.placeholder(R.color.photo_item_bg)
						.crossFade()
						.into(imageView);
			}
		}
	}

	@OnClick(R.id.imageView)
	public void onClickImage() {
		// The extra key "video" must match the key VideoPlayActivity reads.
		Intent intent_dialog = new Intent(this, VideoPlayActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("video", item);
		intent_dialog.putExtras(bundle);

		startActivity(intent_dialog);
	}
}
