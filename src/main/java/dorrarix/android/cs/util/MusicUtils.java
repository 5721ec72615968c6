/*
 * Holds the playback service handle in sService, which the connections built by bindToService set
 * and clear. Those connections are tracked per Context, so unbindFromService releases all of one
 * Context's bindings at once. Playback helpers do nothing, or return -1, when sService is null or
 * the remote call fails. Song-list helpers turn MediaStore cursors into arrays of audio ids, which
 * playAll and addToPlaylist take. Artwork helpers try the track's embedded art, then MediaStore
 * album art, and getArtwork can fall back to a bundled image.
 */
package dorrarix.android.cs.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.widget.TextView;

import dorrarix.android.cs.IMediaPlaybackService;
import dorrarix.android.cs.player.MiniPlayer;
import dorrarix.android.cs.service.MediaPlaybackService;
import dorrarix.cloudskipper.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static helpers shared by the screens: the connection to the playback service (one sService for
 * the whole process), queries over MediaStore, playlists and album art.
 */
public class MusicUtils {
    public interface Defs {
    }

    public static IMediaPlaybackService sService = null;
    public static MiniPlayer miniPlayer;
    /**
     * Set only by updateViewId.
     */
    public static int sViewId;
    /**
     * Each entry stays until unbindFromService is called with the same Context.
     */
    private static final HashMap<Context, ArrayList<ServiceConnection>> sConnections =
            new HashMap<Context, ArrayList<ServiceConnection>>();
    /**
     * An album id is appended to this URI to reach that album's art.
     */
    private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

    /**
     * Starts the service (so music outlives the screens) and binds to it; sService is set before
     * the caller's own callback runs. False when the service can't be bound.
     */
    public static boolean bindToService(Context context, final ServiceConnection callback) {
        Intent intent = new Intent(context, MediaPlaybackService.class);
        // The service is started as well as bound, so it keeps running after every binding is
        // released.
        context.startService(intent);
        ServiceConnection conn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Set before the caller's callback runs, so the callback can use sService at once.
                sService = IMediaPlaybackService.Stub.asInterface(service);
                if (callback != null) callback.onServiceConnected(name, service);
            }

            public void onServiceDisconnected(ComponentName name) {
                sService = null;
                if (callback != null) callback.onServiceDisconnected(name);
            }
        };
        // A failed bind is not recorded, so unbindFromService never tries to unbind it.
        if (!context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) return false;
        ArrayList<ServiceConnection> list = sConnections.get(context);
        // Repeated binds from one Context pile up in its list, and they are all undone together.
        if (list == null) sConnections.put(context, list = new ArrayList<ServiceConnection>());
        list.add(conn);
        return true;
    }

    public static void unbindFromService(Context context) {
        // The list is removed first, so a second unbind for the same Context returns at once.
        ArrayList<ServiceConnection> list = sConnections.remove(context);
        if (list == null) return;
        for (ServiceConnection conn : list) context.unbindService(conn);
    }

    /** Replaces the service's queue with list and plays it from position. */
    public static void playAll(Context context, long[] list, int position) {
        // A null or empty list, or no service, makes this a no-op.
        if (list == null || list.length == 0 || sService == null) return;
        try {
            sService.open(list, position);
            sService.play();
        } catch (RemoteException ex) {
        }
    }

    public static long getCurrentAudioId() {
        try {
            if (sService != null) return sService.getAudioId();
        } catch (RemoteException ex) {
        }
        // -1 means there is no service or the remote call failed.
        return -1;
    }

    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        try {
            return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ex) {
            return null;
        }
    }

    /** The audio ids of a cursor's rows: playlist members carry them in audio_id, other rows in _id. */
    public static long[] getSongListForCursor(Cursor cursor) {
        if (cursor == null) return new long[0];
        int col = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        // Throws if the cursor has neither column.
        if (col < 0) col = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        long[] list = new long[cursor.getCount()];
        // Rewinds to before the first row, so the whole cursor is read whatever its current
        // position.
        cursor.moveToPosition(-1);
        for (int i = 0; cursor.moveToNext(); i++) list[i] = cursor.getLong(col);
        return list;
    }

    public static long[] getSongListForArtist(Context context, long id) {
        // An artist's songs are grouped by album and then ordered by track number.
        return getSongList(context, MediaStore.Audio.Media.ARTIST_ID, id,
                MediaStore.Audio.Media.ALBUM_KEY + "," + MediaStore.Audio.Media.TRACK);
    }

    public static long[] getSongListForAlbum(Context context, long id) {
        return getSongList(context, MediaStore.Audio.Media.ALBUM_ID, id, MediaStore.Audio.Media.TRACK);
    }

    private static long[] getSongList(Context context, String column, long id, String order) {
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID }, column + "=?",
                new String[] { String.valueOf(id) }, order);
        // A null cursor from query gives an empty array.
        long[] list = getSongListForCursor(c);
        if (c != null) c.close();
        return list;
    }

    /** Appends the tracks to the end of the playlist. */
    public static void addToPlaylist(Context context, long[] ids, long playlistId) {
        if (ids == null) return;
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor c = query(context, uri, new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID },
                null, null, null);
        // New members go after the existing ones. With 5 present, adding 2 ids gives them play
        // orders 5 and 6. A null cursor starts the numbering at 0.
        int base = c == null ? 0 : c.getCount();
        if (c != null) c.close();
        ContentValues[] values = new ContentValues[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = new ContentValues();
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
        }
        // All rows go in with one bulk insert.
        context.getContentResolver().bulkInsert(uri, values);
    }

    public static void deletePlaylist(Context context, long playlistId) {
        context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists._ID + "=?", new String[] { String.valueOf(playlistId) });
    }

    /** The id of the playlist a MediaStore insert returned, or -1 when the insert failed. */
    public static long getPlaylistId(Uri uri) {
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    /** The art embedded in the track's file, else the album's MediaStore art; null if neither. */
    public static Bitmap getGoodArtwork(Context context, long song, long album) {
        // A negative song id skips the embedded-art lookup. Passing -1, -1 to getArtworkQuick
        // leaves the bitmap unscaled.
        Bitmap bm = song < 0 ? null : AlbumArtUtil.getAlbumArt(context, song);
        return bm != null ? bm : getArtworkQuick(context, album, -1, -1);
    }

    public static Bitmap getGoodArtwork(Context context, long song, long album, int w, int h) {
        Bitmap bm = song < 0 ? null : AlbumArtUtil.getAlbumArt(context, song, w, h);
        return bm != null ? bm : getArtworkQuick(context, album, w, h);
    }

    public static Bitmap getArtwork(Context context, long song, long album, boolean allowDefault) {
        Bitmap bm = getGoodArtwork(context, song, album);
        if (bm == null && allowDefault) {
            // The bundled image is used only when allowDefault is true.
            bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.albumart_mp_unknown);
        }
        return bm;
    }

    /** The album's MediaStore art, scaled to w x h when w is positive; null if there is none. */
    public static Bitmap getArtworkQuick(Context context, long album, int w, int h) {
        // A negative album id means there is no album to look up.
        if (album < 0) return null;
        try {
            InputStream in = context.getContentResolver().openInputStream(ContentUris.withAppendedId(sArtworkUri, album));
            Bitmap bm = BitmapFactory.decodeStream(in);
            in.close();
            // Scales only when w is positive; h is used as given.
            return bm == null || w <= 0 ? bm : Bitmap.createScaledBitmap(bm, w, h, true);
        } catch (Exception ex) {
            return null;
        }
    }

    /** The image with a fading mirror of its lower half beneath it. */
    public static Bitmap createReflection(Bitmap original) {
        // The reflection starts 4 px below the image.
        int w = original.getWidth(), h = original.getHeight(), gap = 4;
        Matrix m = new Matrix();
        m.preScale(1, -1);
        // The lower half is flipped vertically. A 100x100 image gives a 100x50 reflection and a
        // 100x154 result.
        Bitmap reflection = Bitmap.createBitmap(original, 0, h / 2, w, h / 2, m, false);
        Bitmap out = Bitmap.createBitmap(w, h + gap + h / 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(original, 0, 0, null);
        canvas.drawBitmap(reflection, 0, h + gap, null);
        Paint paint = new Paint();
        // The gradient runs from alpha 0x70 (about 44%) at the image's bottom edge to 0 at the
        // result's bottom.
        paint.setShader(new LinearGradient(0, h, 0, out.getHeight(), 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
        // DST_IN keeps the pixels already drawn but scales their alpha by the gradient, which
        // makes the fade.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, h, w, out.getHeight(), paint);
        return out;
    }

    /** m:ss, or h:mm:ss from an hour on. */
    public static String makeTimeString(Context context, long secs) {
        // For example, 125 gives 2:05 and 3725 gives 1:02:05, since 3725/3600 = 1, 3725/60%60 = 2
        // and 3725%60 = 5.
        return secs < 3600 ? String.format("%d:%02d", secs / 60, secs % 60)
                : String.format("%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
    }

    public static void setTitleBarTitle(Activity activity, String title) {
        TextView view = (TextView) activity.findViewById(R.id.title);
        // Screens without a title view are left as they are.
        if (view != null) view.setText(title);
    }

    /** Remembers which view (by its title's string id) the old screens show. */
    public static void updateViewId(Activity activity, int viewId) {
        sViewId = viewId;
    }
}
