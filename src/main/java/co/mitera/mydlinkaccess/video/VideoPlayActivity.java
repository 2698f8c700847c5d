/*
 * Plays one Video passed in the launching intent. onCreate reads the item, shows a cancelable
 * progress dialog, and resolves the item's playable path from the current device on a background
 * thread. The result is applied to the VideoView through UiRunnable, and playback starts once the
 * player is prepared. One AsyncRequest carries cancellation between the dialog, the worker and
 * onDestroy. Cancelling the dialog or destroying the activity marks it, and the worker checks it
 * before the lookup and again before touching the views.
 */
package co.mitera.mydlinkaccess.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.model.Video;

import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.util.AsyncRequest;
import com.obnonor.mydlinkaccess.util.UiRunnable;

public class VideoPlayActivity extends Activity {
    /**
     * The extras key shared by newBundle and onCreate; the Video arrives only if both sides use
     * it.
     */
    private final static String BUNDLE_ITEM = "item";
    @InjectView(R.id.videoView) VideoView videoView;
    private AsyncRequest request;
    private ProgressDialog progressDialog;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Phones are locked to portrait, while tablets may rotate.
		if (!MyApplication.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // When the resources say the layout is not portrait, the title bar is dropped and the
        // window goes fullscreen. requestWindowFeature has to run before setContentView.
        boolean isPortLayout = getResources().getBoolean(R.bool.isPortLayout);
        if (!isPortLayout) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

		setContentView(R.layout.activity_videoplay);

        ButterKnife.inject(this);
		
		Bundle extras = getIntent().getExtras();
		// Without extras, or without a Video in them, the activity just closes.
		if (extras == null) {
			finish();
		} else {
            final Video item = (Video) extras.getSerializable(BUNDLE_ITEM);
            if (item == null) {
                finish();
                return;
            }

            final AsyncRequest aReq = new AsyncRequest();
            final ProgressDialog pd = ProgressDialog.show(this,
                getString(R.string.app_name), getString(R.string.loading));
            pd.setCancelable(true);
            // Kept in fields so onDestroy can cancel the lookup and close the dialog.
            request = aReq;
            progressDialog = pd;
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    aReq.cancel();
                }
            });

			(new Thread() {
                public void run() {
                    // This check skips the device lookup if the dialog was already cancelled. The
                    // second check, in the UI step, keeps a late result from touching a cancelled
                    // or destroyed activity.
                    if (aReq.isCanceled()) {
                        return;
                    }

                    final String path = NasManager.getInstance().getCurrentDevice()
                        .getPath(item.getPath());
                    (new UiRunnable() {
                        public void runOnUiThread() {
                            if (aReq.isCanceled()) {
                                return;
                            }
                            // Any exception from dismiss is dropped, so the video is still set up.
                            try {
                                pd.dismiss();
                            } catch (Exception e) {
                            }

                            videoView.setVideoPath(path);
                            MediaController mc = new MediaController(VideoPlayActivity.this);
                            videoView.setMediaController(mc);
                            videoView.requestFocus();
                            // Playback begins only in onPrepared, once the media at path is ready.
                            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                public void onPrepared(MediaPlayer mp) {
                                    videoView.start();
                                    mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                                        public void onVideoSizeChanged(MediaPlayer mp,
                                            int width, int height) {
                                        }
                                    });
                                }
                            });
                        }
                    }).run();
                }
            }).start();
		}
	}

    @Override
    protected void onDestroy() {
        // A pending path lookup must not touch this activity once it is gone.
        if (request != null) {
            request.cancel();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Wraps the item under BUNDLE_ITEM for the intent extras; putSerializable requires Video to be
     * Serializable.
     */
    public static Bundle newBundle(Video item) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_ITEM, item);
        return bundle;
    }
}
