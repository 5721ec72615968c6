/*
 * Declares the calls screens make on the playback service: opening one file or a queue of audio
 * ids, transport control, seeking, reading the loaded track's details and the queue, and the
 * shuffle, repeat and audio-session settings. Stub is a Binder that also implements the interface,
 * so the service's own binder object can be handed out and cast straight back to this type.
 */
package dorrarix.android.cs;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * The playback service's interface. The service runs in the app's own process, so the binder
 * handed to onServiceConnected is the service's Stub itself.
 */
public interface IMediaPlaybackService {
    void openFile(String path, boolean oneShot) throws RemoteException;
    void open(long[] list, int position) throws RemoteException;
    boolean isPlaying() throws RemoteException;
    void stop() throws RemoteException;
    void pause() throws RemoteException;
    void play() throws RemoteException;
    void prev() throws RemoteException;
    void next() throws RemoteException;
    long duration() throws RemoteException;
    long position() throws RemoteException;
    void seek(long pos) throws RemoteException;
    String getTrackName() throws RemoteException;
    String getAlbumName() throws RemoteException;
    long getAlbumId() throws RemoteException;
    String getArtistName() throws RemoteException;
    long getAudioId() throws RemoteException;
    String getPath() throws RemoteException;
    long[] getQueue() throws RemoteException;
    int getQueuePosition() throws RemoteException;
    void setShuffleMode(int shufflemode) throws RemoteException;
    int getShuffleMode() throws RemoteException;
    void setRepeatMode(int repeatmode) throws RemoteException;
    int getRepeatMode() throws RemoteException;
    int getAudioSessionId() throws RemoteException;

    public static abstract class Stub extends Binder implements IMediaPlaybackService {
        public static IMediaPlaybackService asInterface(IBinder obj) {
            // Returns the binder itself when it implements the interface, and null for any other
            // binder, such as a proxy to another process, so callers must check for null.
            return obj instanceof IMediaPlaybackService ? (IMediaPlaybackService) obj : null;
        }
    }
}
