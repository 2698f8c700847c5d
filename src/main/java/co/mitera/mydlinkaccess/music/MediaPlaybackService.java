/*
 * Keeps the queue as an array of ids plus a position into it. openCurrent turns the id at that
 * position into a path and names through the current NasManager device, then prepares a new
 * MediaPlayer asynchronously. play either starts a prepared player or sets mPlayWhenPrepared so
 * that onPrepared starts it. On completion, next moves on and plays. Every queue or track change
 * is broadcast, and bound clients call in through mBinder.
 */
package co.mitera.mydlinkaccess.music;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import co.mitera.mydlinkaccess.IMediaPlaybackService;

import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Plays a queue of track ids of the current device with MediaPlayer and broadcasts
 * META_CHANGED / QUEUE_CHANGED to the music screens.
 */
public class MediaPlaybackService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final String META_CHANGED = "co.mitera.mydlinkaccess.music.metachanged";
    public static final String QUEUE_CHANGED = "co.mitera.mydlinkaccess.music.queuechanged";
    public static final int SHUFFLE_NONE = 0;
    /**
     * next picks a random track for any mode other than SHUFFLE_NONE.
     */
    public static final int SHUFFLE_AUTO = 2;

    private long[] mPlayList = new long[0];
    /**
     * -1 exactly when the queue is empty; otherwise a valid index into mPlayList.
     */
    private int mPlayPos = -1;
    private MediaPlayer mPlayer;
    /**
     * Set by onPrepared for the current player and cleared by releasePlayer, so whenever it is
     * true mPlayer is not null; isPlaying relies on this.
     */
    private boolean mPrepared = false;
    private boolean mPlayWhenPrepared = false;
    private int mShuffleMode = SHUFFLE_NONE;
    private String mTrackName;
    private String mArtistName;
    private final Random mRandom = new Random();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    void open(long[] list, int position) {
        // The array is copied, so later changes by the caller don't touch the queue. An
        // out-of-range position falls back to 0: with 3 ids and position 5, playback starts at
        // index 0. An empty or null list gives -1.
        mPlayList = list == null ? new long[0] : list.clone();
        mPlayPos = (position >= 0 && position < mPlayList.length) ? position : (mPlayList.length > 0 ? 0 : -1);
        notifyChange(QUEUE_CHANGED);
        openCurrent();
    }

    private void openCurrent() {
        releasePlayer();
        mTrackName = null;
        mArtistName = null;
        if (mPlayPos < 0) {
            notifyChange(META_CHANGED);
            return;
        }
        long id = mPlayList[mPlayPos];
        BaseDevice device = NasManager.getInstance().getCurrentDevice();
        String path = null;
        try {
            path = device.getMusicPathForId(id);
            // Names come from columns 2 and 6 of the device's row for the id. A RuntimeException
            // from either lookup leaves the path or names null instead of stopping the method.
            Cursor c = device.getMusicCursorForId(id);
            if (c != null) {
                if (c.moveToFirst()) {
                    mTrackName = c.getString(2);
                    mArtistName = c.getString(6);
                }
                c.close();
            }
        } catch (RuntimeException e) {
        }
        // Names cached in MusicUtils.sTrackNames are used only when the device gave no track name.
        String[] known = MusicUtils.sTrackNames.get(id);
        if (mTrackName == null && known != null) {
            mTrackName = known[0];
            mArtistName = known[1];
        }
        // With no path no player is made, yet META_CHANGED still goes out so screens show the
        // names.
        if (path != null) {
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            try {
                // content: URIs need the Context overload; any other string is passed on as a path
                // or URL.
                if (path.startsWith("content:")) {
                    mPlayer.setDataSource(this, Uri.parse(path));
                } else {
                    mPlayer.setDataSource(path);
                }
                mPlayer.prepareAsync();
            } catch (Exception e) {
                releasePlayer();
            }
        }
        notifyChange(META_CHANGED);
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
        mPlayWhenPrepared = false;
    }

    void play() {
        if (mPlayer == null && mPlayPos >= 0) {
            openCurrent();
        }
        if (mPrepared) {
            mPlayer.start();
            notifyChange(META_CHANGED);
        } else {
            mPlayWhenPrepared = true;
        }
    }

    boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    long getAudioId() {
        return mPlayPos >= 0 ? mPlayList[mPlayPos] : -1;
    }

    void setShuffleMode(int mode) {
        mShuffleMode = mode;
        // Only an empty queue is filled: every track id of the current device is read from column
        // 0, shuffled, opened at 0 and played. When a queue is already in place, the mode only
        // changes how next picks.
        if (mode == SHUFFLE_AUTO && mPlayList.length == 0) {
            Cursor c = NasManager.getInstance().getCurrentDevice().getTrackCursor(this, null);
            ArrayList<Long> ids = new ArrayList<Long>();
            // Reads under the cursor's lock, so others that lock the same cursor can't move it
            // mid-loop.
            synchronized (c) {
                for (int i = 0; c.moveToPosition(i); i++) {
                    ids.add(c.getLong(0));
                }
            }
            if (ids.isEmpty()) {
                return;
            }
            Collections.shuffle(ids, mRandom);
            long[] list = new long[ids.size()];
            for (int i = 0; i < list.length; i++) {
                list[i] = ids.get(i);
            }
            open(list, 0);
            play();
        }
    }

    /**
     * Drops every copy of id and returns how many were removed. With queue [5, 7, 5, 9] at
     * position 2 and id 5, one copy sits before the position, so newPos becomes 1; the queue
     * becomes [7, 9], and index 1 is 9, the track that followed. Removing 7 from [5, 7, 9] at
     * position 2 keeps 9 playing at its new index 1.
     */
    int removeTrack(long id) {
        long current = getAudioId();
        int removed = 0;
        int newPos = mPlayPos;
        long[] list = new long[mPlayList.length];
        int n = 0;
        for (int i = 0; i < mPlayList.length; i++) {
            if (mPlayList[i] == id) {
                removed++;
                if (i < mPlayPos) {
                    newPos--;
                }
            } else {
                list[n++] = mPlayList[i];
            }
        }
        if (removed == 0) {
            return 0;
        }
        long[] trimmed = new long[n];
        System.arraycopy(list, 0, trimmed, 0, n);
        mPlayList = trimmed;
        // When the current track was removed, min keeps the position in range if the last tracks
        // went, and an emptied queue gives -1.
        mPlayPos = current == id ? (n == 0 ? -1 : Math.min(newPos, n - 1)) : newPos;
        notifyChange(QUEUE_CHANGED);
        if (current == id) {
            // Read before openCurrent, which releases the player and clears both flags.
            boolean wasPlaying = isPlaying() || mPlayWhenPrepared;
            openCurrent();
            if (wasPlaying && mPlayPos >= 0) {
                play();
            }
        }
        return removed;
    }

    /**
     * Moves one step forward, or to a random index in shuffle modes, which may repeat the same
     * track. At the end of an unshuffled queue it stops without wrapping and only broadcasts.
     */
    private void next() {
        if (mPlayList.length == 0) {
            return;
        }
        if (mShuffleMode != SHUFFLE_NONE) {
            mPlayPos = mRandom.nextInt(mPlayList.length);
        } else if (mPlayPos + 1 < mPlayList.length) {
            mPlayPos++;
        } else {
            notifyChange(META_CHANGED);
            return;
        }
        openCurrent();
        play();
    }

    private void notifyChange(String what) {
        Intent i = new Intent(what);
        i.putExtra("id", getAudioId());
        i.putExtra("track", mTrackName);
        i.putExtra("artist", mArtistName);
        i.putExtra("playing", isPlaying());
        sendBroadcast(i);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from any player other than the current one are ignored.
        if (mp != mPlayer) {
            return;
        }
        mPrepared = true;
        if (mPlayWhenPrepared) {
            mPlayWhenPrepared = false;
            mp.start();
            notifyChange(META_CHANGED);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == mPlayer) {
            next();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == mPlayer) {
            releasePlayer();
            notifyChange(META_CHANGED);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and skip to the next track.
        return true;
    }

    /**
     * Handed out by onBind; the names are read straight from the fields that openCurrent last set.
     */
    private final IBinder mBinder = new IMediaPlaybackService.Stub() {
        public void open(long[] list, int position) {
            MediaPlaybackService.this.open(list, position);
        }

        public void play() {
            MediaPlaybackService.this.play();
        }

        public long getAudioId() {
            return MediaPlaybackService.this.getAudioId();
        }

        public String getTrackName() {
            return mTrackName;
        }

        public String getArtistName() {
            return mArtistName;
        }

        public void setShuffleMode(int mode) {
            MediaPlaybackService.this.setShuffleMode(mode);
        }

        public int removeTrack(long id) {
            return MediaPlaybackService.this.removeTrack(id);
        }
    };
}
