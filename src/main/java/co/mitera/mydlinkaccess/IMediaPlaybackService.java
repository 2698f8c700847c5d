/*
 * Lets in-process clients reach the music playback service through a Binder: the service returns a
 * Stub from onBind, and callers turn that IBinder back into this interface with asInterface, after
 * which calls go straight to the Stub's methods.
 */
package co.mitera.mydlinkaccess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Interface of the music playback service, shaped like an AIDL interface. In-process only: the
 * Stub is handed back as is, there is no proxy.
 */
public interface IMediaPlaybackService extends IInterface {
    void open(long[] list, int position) throws RemoteException;
    void play() throws RemoteException;
    long getAudioId() throws RemoteException;
    String getTrackName() throws RemoteException;
    String getArtistName() throws RemoteException;
    void setShuffleMode(int shufflemode) throws RemoteException;
    int removeTrack(long id) throws RemoteException;

    abstract class Stub extends Binder implements IMediaPlaybackService {
        private static final String DESCRIPTOR = "co.mitera.mydlinkaccess.IMediaPlaybackService";

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface on it returns it.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and for any binder with no local interface of this type,
         * such as one from another process.
         */
        public static IMediaPlaybackService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMediaPlaybackService) {
                return (IMediaPlaybackService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
