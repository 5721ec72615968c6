/*
 * One MediaPlayer is reused for every track: load resets it, fills the track fields from a
 * MediaStore row found by id or path, and prepares it, so callers can then start it. ServiceStub
 * holds the command logic used by bound screens and by onStartCommand, which maps the widget and
 * media-button actions onto it. The queue is an array of audio ids with mPos as the index of the
 * loaded one; saveQueue writes it, the position, seek point and modes to the Music preferences,
 * and onCreate reads them back.
 */
package dorrarix.android.cs.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import dorrarix.android.cs.IMediaPlaybackService;
import dorrarix.android.cs.eq.CSEqualizer;
import dorrarix.android.cs.widgets.BasicWidget;

import java.util.ArrayList;
import java.util.Random;

/**
 * Plays a queue of MediaStore audio ids, or one file, with one MediaPlayer (so one audio session
 * for the equalizer). Commands come in through startService (widgets, media buttons); every
 * change goes out as a broadcast carrying the extras the widgets read. The queue is saved, so a
 * new start of the service reloads where the last one stopped.
 */
public class MediaPlaybackService extends Service {
    public static final String PAUSE_ACTION = "dorrarix.cloudskipper.musicservicecommand.pause";
    /**
     * Column order matters: load reads the row by index, 0 the id through 5 the album id.
     */
    private static final String[] COLS = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID };

    private MediaPlayer mPlayer;
    private SharedPreferences mPrefs;
    private long[] mQueue = new long[0];
    /**
     * An empty queue with position -1 means nothing is queued.
     */
    private int mPos = -1;
    /**
     * Positions left by shuffled next steps, popped by prev to walk back.
     */
    private final ArrayList<Integer> mHistory = new ArrayList<Integer>();
    private final Random mRandom = new Random();
    private String mPath, mTrack, mArtist, mAlbum;
    private long mAudioId = -1, mAlbumId = -1;
    private boolean mPlaying, mOneShot;
    /**
     * Shuffle is on when non-zero; repeat 1 repeats the track and 2 the whole queue.
     */
    private int mShuffle, mRepeat;
    private final ServiceStub mBinder = new ServiceStub();

    private final BroadcastReceiver mWidgetListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A widget asking for an update gets the current state as an UPDATE_WIDGET broadcast.
            notifyChange(BasicWidget.UPDATE_WIDGET);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // A one-shot file stops at its end, repeat 1 restarts the same track, and
                // otherwise the queue advances as a track end rather than a user's next.
                if (mOneShot) {
                    mPlaying = false;
                    notifyChange(BasicWidget.PLAYBACK_COMPLETE);
                } else if (mRepeat == 1) {
                    mBinder.seek(0);
                    mPlayer.start();
                } else {
                    mBinder.next(false);
                }
            }
        });
        registerReceiver(mWidgetListener, new IntentFilter(BasicWidget.WIDGET_ON_UPDATE));
        mPrefs = getSharedPreferences("Music", MODE_PRIVATE);
        mShuffle = mPrefs.getInt("shufflemode", 0);
        mRepeat = mPrefs.getInt("repeatmode", 0);
        String[] ids = mPrefs.getString("queue", "").split(",");
        // Splitting an empty string gives one empty element, which marks no saved queue; a saved
        // string such as 12,7,30 becomes the ids 12, 7 and 30.
        if (ids[0].length() > 0) {
            mQueue = new long[ids.length];
            for (int i = 0; i < ids.length; i++) mQueue[i] = Long.parseLong(ids[i]);
            mPos = mPrefs.getInt("curpos", 0);
            // The saved seek point is restored only when the track loads, and playback is not
            // started.
            if (loadCurrent()) mBinder.seek(mPrefs.getLong("seekpos", 0));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart may deliver a null intent, which matches no action and just keeps the
        // service alive.
        String action = intent == null ? null : intent.getAction();
        if (BasicWidget.TOGGLEPAUSE_ACTION.equals(action)) {
            if (mPlaying) mBinder.pause(); else mBinder.play();
        } else if (BasicWidget.NEXT_ACTION.equals(action)) {
            mBinder.next(true);
        } else if (BasicWidget.PREVIOUS_ACTION.equals(action)) {
            mBinder.prev();
        } else if (PAUSE_ACTION.equals(action)) {
            mBinder.pause();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Saved before release, since the seek point is read from the player.
        saveQueue();
        unregisterReceiver(mWidgetListener);
        CSEqualizer eq = CSEqualizer.getInstance(this);
        if (eq != null) eq.onStop(this);
        mPlayer.release();
        super.onDestroy();
    }

    private void saveQueue() {
        StringBuilder q = new StringBuilder();
        for (long id : mQueue) q.append(q.length() > 0 ? "," : "").append(id);
        mPrefs.edit().putString("queue", q.toString()).putInt("curpos", mPos)
                .putLong("seekpos", Math.max(0, mBinder.position()))
                .putInt("shufflemode", mShuffle).putInt("repeatmode", mRepeat).apply();
    }

    private Cursor query(String column, String value) {
        return getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLS,
                column + "=?", new String[] { value }, null);
    }

    private boolean loadCurrent() {
        return load(query(MediaStore.Audio.Media._ID, String.valueOf(mQueue[mPos])), null);
    }

    /**
     * Takes the track's details from its MediaStore row, if any, and prepares the player on its
     * file. On failure nothing stays loaded (getPath() is null).
     */
    private boolean load(Cursor c, String path) {
        // The reset clears the previous source, which setDataSource needs, and all fields are
        // defaulted first so no detail of the last track survives.
        mPlayer.reset();
        mAudioId = mAlbumId = -1;
        mArtist = mAlbum = MediaStore.UNKNOWN_STRING;
        // Without a MediaStore row the name falls back to the path's last segment.
        mTrack = path == null ? null : Uri.parse(path).getLastPathSegment();
        if (c != null) {
            if (c.moveToFirst()) {
                mAudioId = c.getLong(0);
                // A matching row's file path replaces the one passed in.
                path = c.getString(1);
                mTrack = c.getString(2);
                mArtist = c.getString(3);
                mAlbum = c.getString(4);
                mAlbumId = c.getLong(5);
            }
            c.close();
        }
        mPath = path;
        try {
            mPlayer.setDataSource(path);
            // Prepares synchronously, so on return the track is ready for start, seek and
            // duration.
            mPlayer.prepare();
        } catch (Exception e) {
            Log.w("MediaPlaybackService", "can't open " + path + ": " + e);
            mPlayer.reset();
            mPath = null;
            mAudioId = -1;
            mPlaying = false;
            notifyChange(BasicWidget.PLAYSTATE_CHANGED);
            return false;
        }
        notifyChange(BasicWidget.META_CHANGED);
        return true;
    }

    private void notifyChange(String what) {
        Intent i = new Intent(what);
        // Limits the broadcast to this app's own receivers.
        i.setPackage(getPackageName());
        i.putExtra("id", mAudioId);
        i.putExtra("albumId", mAlbumId);
        i.putExtra("track", mTrack);
        i.putExtra("artist", mArtist);
        i.putExtra("album", mAlbum);
        i.putExtra("playing", mPlaying);
        sendBroadcast(i);
    }

    private class ServiceStub extends IMediaPlaybackService.Stub {
        public void openFile(String path, boolean oneShot) {
            mOneShot = oneShot;
            Uri uri = Uri.parse(path);
            // A content URI is matched by its last segment as the _ID, so one ending in 42 loads
            // id 42; anything else is matched as a file path in DATA, and a file outside
            // MediaStore still plays under its file name.
            boolean media = "content".equals(uri.getScheme());
            load(query(media ? MediaStore.Audio.Media._ID : MediaStore.Audio.Media.DATA,
                    media ? uri.getLastPathSegment() : path), path);
            // The queue becomes just this track, or empty when it has no MediaStore id, with mPos
            // 0 or -1 to match.
            mQueue = mAudioId < 0 ? new long[0] : new long[] { mAudioId };
            mPos = mQueue.length - 1;
            mHistory.clear();
            // A one-shot file leaves the saved queue as it was.
            if (!oneShot) saveQueue();
        }

        public void open(long[] list, int position) {
            mOneShot = false;
            // A copy, so later changes to the caller's array do not reach the queue.
            mQueue = list.clone();
            mHistory.clear();
            // A negative position starts at 0; the track is loaded but not played.
            go(Math.max(0, position), false);
        }

        private void go(int pos, boolean play) {
            mPos = pos;
            // The queue is saved even when the track fails to load.
            if (loadCurrent() && play) play();
            saveQueue();
        }

        public boolean isPlaying() {
            return mPlaying;
        }

        public void stop() {
            mPlayer.reset();
            mPath = null;
            mAudioId = -1;
            mPlaying = false;
            CSEqualizer eq = CSEqualizer.getInstance(MediaPlaybackService.this);
            if (eq != null) eq.onStop(MediaPlaybackService.this);
            notifyChange(BasicWidget.PLAYSTATE_CHANGED);
        }

        public void pause() {
            if (!mPlaying) return;
            mPlayer.pause();
            mPlaying = false;
            CSEqualizer eq = CSEqualizer.getInstance(MediaPlaybackService.this);
            if (eq != null) eq.onPause(MediaPlaybackService.this);
            saveQueue();
            notifyChange(BasicWidget.PLAYSTATE_CHANGED);
        }

        public void play() {
            if (mPath == null) return;
            mPlayer.start();
            // The equalizer is attached to the player's audio session on every play.
            CSEqualizer eq = CSEqualizer.getInstance(MediaPlaybackService.this, getAudioSessionId());
            if (eq != null) eq.onPlay(MediaPlaybackService.this, getAudioSessionId());
            // Broadcasts only on a real change from paused to playing.
            if (!mPlaying) {
                mPlaying = true;
                notifyChange(BasicWidget.PLAYSTATE_CHANGED);
            }
        }

        public void prev() {
            if (mQueue.length == 0) return;
            // With shuffle on and a history, steps back to the last position left; otherwise one
            // back, wrapping from 0 to the last index.
            if (mShuffle != 0 && !mHistory.isEmpty()) go(mHistory.remove(mHistory.size() - 1), true);
            else go(mPos > 0 ? mPos - 1 : mQueue.length - 1, true);
        }

        public void next() {
            next(true);
        }

        /** At the end of the queue a user's next wraps round; the end of a track wraps only with repeat all. */
        void next(boolean user) {
            if (mQueue.length == 0) return;
            // The draw repeats until it differs from the current position, which needs at least
            // two tracks; the position left is pushed for prev.
            if (mShuffle != 0 && mQueue.length > 1) {
                int pos;
                do pos = mRandom.nextInt(mQueue.length); while (pos == mPos);
                mHistory.add(mPos);
                go(pos, true);
            } else if (mPos + 1 < mQueue.length) {
                go(mPos + 1, true);
            } else if (user || mRepeat == 2) {
                go(0, true);
            } else {
                mPlaying = false;
                saveQueue();
                notifyChange(BasicWidget.PLAYBACK_COMPLETE);
            }
        }

        public long duration() {
            return mPath == null ? -1 : mPlayer.getDuration();
        }

        public long position() {
            return mPath == null ? -1 : mPlayer.getCurrentPosition();
        }

        public void seek(long pos) {
            // Clamped to the track: with a 60000 ms track, 90000 seeks to 60000 and -5 to 0.
            if (mPath != null) mPlayer.seekTo((int) Math.max(0, Math.min(pos, duration())));
        }

        public String getTrackName() {
            return mTrack;
        }

        public String getAlbumName() {
            return mAlbum;
        }

        public long getAlbumId() {
            return mAlbumId;
        }

        public String getArtistName() {
            return mArtist;
        }

        public long getAudioId() {
            return mAudioId;
        }

        public String getPath() {
            return mPath;
        }

        public long[] getQueue() {
            // A copy, so callers cannot change the queue through it.
            return mQueue.clone();
        }

        public int getQueuePosition() {
            return mPos;
        }

        public void setShuffleMode(int shufflemode) {
            mShuffle = shufflemode;
            // The history belongs to the old mode's steps, so it is dropped.
            mHistory.clear();
            saveQueue();
        }

        public int getShuffleMode() {
            return mShuffle;
        }

        public void setRepeatMode(int repeatmode) {
            mRepeat = repeatmode;
            saveQueue();
        }

        public int getRepeatMode() {
            return mRepeat;
        }

        public int getAudioSessionId() {
            return mPlayer.getAudioSessionId();
        }
    }
}
