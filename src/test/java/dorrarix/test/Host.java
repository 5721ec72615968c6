package dorrarix.test;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import dorrarix.android.cs.service.MediaPlaybackService;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.standin.MediaDecoder;
import dorrarix.standin.MediaProvider;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Installs the host stand-ins that the start and the tests need. */
public class Host {
	public static MediaPlaybackService service;
	public static MediaProvider media;

	public static void install(Context ctx, File musicDir) {
		// media provider: the music folder is the storage's Music folder, scanned now; later scans
		// come from the media scanner stand-in (ShadowMediaScanner)
		final File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.getParentFile().mkdirs();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			if (!music.exists()) Files.createSymbolicLink(music.toPath(), musicDir.getAbsoluteFile().toPath());
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		media = Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY).get();
		media.scan(music);
		// signing: the package manager names the app's signing certificate, as a phone does
		Shadows.shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures =
				new android.content.pm.Signature[] { new android.content.pm.Signature("00") };
		// media player: a file's length comes from the file (no answer: the file can't be played)
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			int ms = MediaDecoder.durationOf((String) ReflectionHelpers.getField(ds, "dataSource"));
			return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
		});
		// playback service: created once, it answers bindService as the system would, and, as on a
		// phone, unbinding calls no onServiceDisconnected
		MusicUtils.sService = null;
		service = Robolectric.buildService(MediaPlaybackService.class).create().get();
		ShadowServices.running().put(MediaPlaybackService.class.getName(), service);
		ShadowApplication app = Shadows.shadowOf((Application) ctx.getApplicationContext());
		app.setComponentNameAndServiceForBindService(new ComponentName(ctx, MediaPlaybackService.class), service.onBind(null));
		app.setUnbindServiceCallsOnServiceDisconnected(false);
	}
}
