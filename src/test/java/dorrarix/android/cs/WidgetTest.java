/*
 * Drives every home-screen widget size through Robolectric's ShadowAppWidgetManager against the
 * playback service, after installing the music folder and resetting the equalizer state. Each
 * widget is created from its class and layout, an album is started, and the main looper is idled
 * so the widget views are redrawn. text, press and art then read those views back. One test
 * follows the album thumbnail through a view rebuild and an art-change broadcast; the other checks
 * title, artist and the play, pause, next and prev buttons on all seven sizes.
 */
package dorrarix.android.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.view.View;
import android.widget.TextView;

import dorrarix.android.cs.util.MusicUtils;
import dorrarix.android.cs.util.MusicUtilsTest;
import dorrarix.android.cs.widgets.BasicWidget;
import dorrarix.android.cs.widgets.Widget1x1;
import dorrarix.android.cs.widgets.Widget2x1;
import dorrarix.android.cs.widgets.Widget2x2;
import dorrarix.android.cs.widgets.Widget4x1;
import dorrarix.android.cs.widgets.Widget4x1NoAlbum;
import dorrarix.android.cs.widgets.Widget4x2;
import dorrarix.android.cs.widgets.Widget4x4;
import dorrarix.cloudskipper.R;
import dorrarix.test.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * JUnit builds a new test instance for each test method, so these initialisers run again for
	 * every test.
	 */
	Application app = RuntimeEnvironment.getApplication();
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	String text(int widget, int id) {
		return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
	}

	/** Presses a widget's button, lets the service take the command and the widgets redraw. */
	void press(int widget, int id) {
		widgets.getViewFor(widget).findViewById(id).performClick();
		ShadowLooper.idleMainLooper(); // no time passes, so the track plays on
	}

	/** The art a widget's thumbnail shows, or null for the unknown-art default. */
	Bitmap art(int widget) {
		Drawable d = ((ImageView) widgets.getViewFor(widget).findViewById(R.id.albumThumb)).getDrawable();
		// The unknown-art default is recognised by the resource it was created from, and any other
		// drawable is cast to BitmapDrawable to read its bitmap.
		return shadowOf(d).getCreatedFromResId() == R.drawable.albumart_mp_unknown ? null : ((BitmapDrawable) d).getBitmap();
	}

	@Test
	public void theThumbnailKeepsTheTracksArtAndTakesNewArt() throws Exception {
		Host.install(app, new File("src/test/resources/music"));
		EqTest.resetEq();
		int id = widgets.createWidget(Widget4x2.class, R.layout.widget_4x2);
		MusicUtilsTest.playAlbum("Morning Light", 0);
		ShadowLooper.idleMainLooper();
		press(id, R.id.pause);
		// the home screen builds the widget anew from its last update, as after turning the phone
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
		// Even after pausing and rebuilding the view, the thumbnail must show the track's art and
		// not the default, so art returns non-null.
		assertNotNull(art(id));
		Bitmap newArt = Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888);
		// A 7x7 bitmap travels in the broadcast, addressed to this package. Once the looper runs,
		// a width of 7 proves the thumbnail took the new art.
		app.sendBroadcast(new Intent(BasicWidget.ALBUM_ART_CHANGE).setPackage(app.getPackageName()).putExtra("art", newArt));
		ShadowLooper.idleMainLooper();
		assertEquals(7, art(id).getWidth());
	}

	@Test
	public void everySizeShowsTheTrackAndDrivesTheService() throws Exception {
		Host.install(app, new File("src/test/resources/music"));
		EqTest.resetEq();
		Class<?>[] sizes = { Widget1x1.class, Widget2x1.class, Widget2x2.class, Widget4x1.class,
				Widget4x1NoAlbum.class, Widget4x2.class, Widget4x4.class };
		int[] ids = new int[sizes.length];
		for (int i = 0; i < sizes.length; i++) {
			// Each size is instantiated only to get its layout for createWidget.
			BasicWidget w = (BasicWidget) sizes[i].newInstance();
			ids[i] = widgets.createWidget(w.getClass(), w.getLayout());
		}
		MusicUtilsTest.playAlbum("Morning Light", 0);
		ShadowLooper.idleMainLooper();
		for (int id : ids) {
			// The title is read fresh for each widget. Each iteration's next and prev lead back to
			// the same title, so every widget starts on the same track.
			String title = MusicUtils.sService.getTrackName();
			assertEquals(title, text(id, R.id.title));
			assertEquals("Ada Lane", text(id, R.id.artist));
			press(id, R.id.pause);
			assertEquals(false, MusicUtils.sService.isPlaying());
			assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.play).getVisibility());
			press(id, R.id.play);
			assertEquals(true, MusicUtils.sService.isPlaying());
			// A widget whose layout has no next button gets null from findViewById and skips the
			// next/prev check.
			if (widgets.getViewFor(id).findViewById(R.id.next) != null) {
				press(id, R.id.next);
				assertNotEquals(title, text(id, R.id.title));
				press(id, R.id.prev);
				assertEquals(title, text(id, R.id.title));
			}
		}
	}
}
