/*
 * Binds the music playback service while the fragment is resumed, and treats the fragment as shown
 * only once that binding is up. onResume starts the bind and keeps the token. onServiceConnected
 * sets _mBound and re-runs the visibility check, so onShow fires only when resumed, visible and
 * bound all hold. onPause clears the flag and unbinds with the saved token. Subclasses also get a
 * helper that registers one receiver for media-scanner and unmount broadcasts.
 */
package co.mitera.mydlinkaccess.music;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;

import co.mitera.mydlinkaccess.widget.SubFragment;

public abstract class MusicSubFragment extends SubFragment implements ServiceConnection{
	protected boolean _mBound = false;

	// Shown only while resumed, visible and bound to the music service
	@Override
    protected void determineVisibility() {
        // onShow and onHide fire only on a change of state, and _mShowed records the last state,
        // so repeated checks never call either twice in a row.
        if (_mResumed && _mVisible && _mBound) {
            if (!_mShowed) {
                _mShowed = true;
                onShow();
            }
        } else {
            if (_mShowed) {
                _mShowed = false;
                onHide();
            }
        }
	}
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The flag is set before the check, so the same call can trigger onShow if the fragment is
		// already resumed and visible.
		_mBound = true;
        determineVisibility();
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
    /**
     * Token from the bind in onResume, handed back in onPause to undo it.
     */
    private MusicUtils.ServiceToken mToken;

	/** Registers receiver for the media scanner's start and finish and for unmounts. */
	protected void registerScanListener(BroadcastReceiver receiver) {
		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// The scanner and unmount broadcasts carry a file URI, so a filter with no data scheme
		// would not match them.
		f.addDataScheme("file");
		getActivity().registerReceiver(receiver, f);
	}

	@Override
	public void onResume() {
		super.onResume();
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mToken = MusicUtils.bindToService(getActivity(), this);
	}
	@Override
	public void onPause() {
		// Cleared before super.onPause, so any visibility check reached from the parent during
		// pause finds the fragment unbound.
		_mBound = false;
		MusicUtils.unbindFromService(mToken);
		super.onPause();
	}
}
