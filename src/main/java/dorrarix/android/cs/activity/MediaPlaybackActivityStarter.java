package dorrarix.android.cs.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import dorrarix.android.cs.AudioPlayerActivity;

/** Opens the player (from the widgets) and closes itself. */
public class MediaPlaybackActivityStarter extends Activity {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        startActivity(new Intent(this, AudioPlayerActivity.class));
        finish();
    }
}
