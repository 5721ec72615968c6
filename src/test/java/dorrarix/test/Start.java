/*
 * Host.install sets up the media library, signing data, media player lengths and bound playback
 * service before Robolectric drives MainActivity through its lifecycle, and the main looper is
 * then idled so that posted work runs. The decor view is walked depth-first for non-empty visible
 * texts and drawn into a bitmap for the PNG. The test fails if the activity finished itself or if
 * no text was found.
 */
package dorrarix.test;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dorrarix.android.cs.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: opens the launcher activity the way the host does, on the music folder given by
 * -Dmusic.dir (the test music by default), prints the texts on the screen and writes a PNG of it
 * to -Dstart.png (target/start.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void startsMainActivity() throws Exception {
		File music = new File(System.getProperty("music.dir", "src/test/resources/music"));
		Host.install(RuntimeEnvironment.getApplication(), music);
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Advances the main looper's clock by 2 seconds and runs the tasks that fall due, such as
		// the onStartCommand calls that ShadowServices posts.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);

		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		for (String t : texts) System.out.println(t);

		// The size comes from the layout that setup() did; Bitmap.createBitmap throws if either
		// dimension is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("start.png", "target/start.png"));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + png.getAbsolutePath());

		assertFalse(activity.isFinishing());
		assertFalse(texts.isEmpty());
	}

	private static void collectTexts(View v, List<String> texts) {
		// A view that is not VISIBLE hides its whole subtree, so returning here also skips its
		// children.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), texts);
		}
	}
}
