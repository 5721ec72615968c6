/*
 * Loads album artwork on a low-priority background thread and delivers it to a Handler supplied by
 * the caller. getAlbumArt starts a Worker thread with its own Looper on first use and posts a
 * request to an AlbumArtHandler bound to that Looper, dropping any request still queued. The
 * handler posts a delayed placeholder message to the caller, decodes the artwork, and replaces the
 * placeholder with the bitmap when decoding succeeds. quit stops the worker's loop.
 */
package dorrarix.android.cs.albumart;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import dorrarix.android.cs.util.MusicUtils;

public class AlbumArtFetcher implements MusicUtils.Defs {

    public static final int DEFAULT_THUMB_SIZE = 50;

    private Context ctx;
    private Handler handler;
    private Worker albumArtWorker;
    private AlbumArtHandler albumArtHandler;

    /**
     * -1 means no size is set, and artwork is then fetched without dimensions; only the
     * three-argument constructor sets it.
     */
    private int thumbSize = -1;

    public AlbumArtFetcher(Context ctx, Handler handler) {
        this.ctx = ctx;
        this.handler = handler;
    }

    public AlbumArtFetcher(Context ctx, Handler handler, WindowManager winMngr) {
        this.ctx = ctx;
        this.handler = handler;
        DisplayMetrics metrics = new DisplayMetrics();
        winMngr.getDefaultDisplay().getMetrics(metrics);
        int dpi = metrics.densityDpi;
        // Scales the 50-pixel base by density relative to 160 dpi. For example, densityDpi 320
        // gives a scale of 2.0 and thumbSize 100, and densityDpi 240 gives 75.
        float dpiScale = dpi / 160.0f;
        thumbSize = (int) (DEFAULT_THUMB_SIZE * dpiScale);
    }

    public void getAlbumArt(long albumid, long songid) {
        // Both checks test the handler, so the worker and the handler are created together on the
        // first call only, and later calls reuse them.
        if (albumArtHandler == null)
            albumArtWorker = new Worker("album art worker");
        if (albumArtHandler == null)
            albumArtHandler = new AlbumArtHandler(albumArtWorker.getLooper());
        // message 3: fetch album art
        albumArtHandler.removeMessages(3);
        albumArtHandler.obtainMessage(3, new AlbumSongIdWrapper(
                albumid, songid)).sendToTarget();
    }

    public void quit() {
        if (albumArtWorker != null) {
            albumArtWorker.quit();
        }

    }

    public class AlbumArtHandler extends Handler {
        protected long mAlbumId = -1;
        protected long mSongId = -1;

        public AlbumArtHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            long albumid = ((AlbumSongIdWrapper) msg.obj).albumid;
            long songid = ((AlbumSongIdWrapper) msg.obj).songid;
            // Skips the work when the same song was already handled, unless the album id is
            // negative. For example, after song 42 has been shown, a second request for 42 with
            // album 7 does nothing.
            if (msg.what == 3
                    && (mSongId != songid || albumid < 0)) {
                // message 4 carries the decoded art; send an empty one first,
                // replaced if the artwork is decoded in time
                Message numsg = handler.obtainMessage(4, null);
                handler.removeMessages(4);
                // The 300 ms delay gives a decoded bitmap time to reach the caller first; on
                // success, the removeMessages below cancels this placeholder.
                handler.sendMessageDelayed(numsg, 300);
                Bitmap bm = null;
                if (thumbSize > 0)
                    bm = MusicUtils.getGoodArtwork(ctx, songid, albumid,
                            thumbSize, thumbSize);
                else
                    bm = MusicUtils.getGoodArtwork(ctx, songid, albumid);
                if (bm != null) {
                    numsg = handler.obtainMessage(4, bm);
                    handler.removeMessages(4);
                    handler.sendMessage(numsg);
                } else {
                    Log.w("cs", "Album art could not be decoded in NowPlaying");
                }
                // The ids are recorded even when decoding failed, so a repeat request for the same
                // song with a non-negative album id is not retried.
                mAlbumId = albumid;
                mSongId = songid;
            }
        }
    }

    protected static class AlbumSongIdWrapper {
        public long albumid;
        public long songid;

        AlbumSongIdWrapper(long aid, long sid) {
            albumid = aid;
            songid = sid;
        }

    }

    protected static class Worker implements Runnable {
        protected Looper mLooper;
        protected final Object mLock = new Object();

        Worker(String name) {
            // The new thread runs this Worker's run method, which prepares the Looper.
            Thread t = new Thread(null, this, name);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            // wait until the thread has prepared its looper
            synchronized (mLock) {
                // Blocks the constructing thread until run has published mLooper. The loop guards
                // against spurious wake-ups, and an interrupt just resumes waiting, so getLooper
                // does not return null after construction.
                while (mLooper == null) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        public Looper getLooper() {
            return mLooper;
        }

        public void run() {
            synchronized (mLock) {
                // Preparing and publishing the Looper under the lock, followed by notifyAll, pairs
                // with the constructor's wait. Looper.loop runs outside the lock, so the
                // constructor can go on.
                Looper.prepare();
                mLooper = Looper.myLooper();
                mLock.notifyAll();
            }
            Looper.loop();
        }

        public void quit() {
            // Stops the loop so that run returns and the thread ends; any messages still queued
            // are dropped.
            mLooper.quit();
        }
    }
}
