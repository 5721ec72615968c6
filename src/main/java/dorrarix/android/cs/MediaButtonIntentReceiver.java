/*
 * Maps incoming broadcasts to command actions and forwards the chosen one to MediaPlaybackService
 * through startService, where onStartCommand carries it out. Audio becoming noisy and the pause
 * and stop keys become a pause, play-pause and the headset hook toggle, and next and previous step
 * the queue; other keys are ignored. The two static methods add and remove this receiver as the
 * audio manager's media-button target.
 */
package dorrarix.android.cs;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import dorrarix.android.cs.service.MediaPlaybackService;
import dorrarix.android.cs.widgets.BasicWidget;

/**
 * Turns headset and media keys (and headphones being pulled out) into playback service commands.
 * It gets the media keys while registered (preference defaultForHeadsetControls).
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String command = null;
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            command = MediaPlaybackService.PAUSE_ACTION;
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the key-down event is acted on, so one press yields one command rather than a
            // second one on release; a missing key event is dropped.
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return;
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                command = BasicWidget.TOGGLEPAUSE_ACTION;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                command = BasicWidget.NEXT_ACTION;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                command = BasicWidget.PREVIOUS_ACTION;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                command = MediaPlaybackService.PAUSE_ACTION;
                break;
            }
            // Stops an ordered broadcast from reaching other receivers, but only when a key was
            // matched, so keys this receiver ignores still reach them.
            if (command != null && isOrderedBroadcast()) abortBroadcast();
        }
        if (command != null) {
            context.startService(new Intent(command).setClass(context, MediaPlaybackService.class));
        }
    }

    public static void registerRemoteControl(Context ctx) {
        audio(ctx).registerMediaButtonEventReceiver(new ComponentName(ctx, MediaButtonIntentReceiver.class));
    }

    public static void unregisterRemoteControl(Context ctx) {
        audio(ctx).unregisterMediaButtonEventReceiver(new ComponentName(ctx, MediaButtonIntentReceiver.class));
    }

    private static AudioManager audio(Context ctx) {
        return (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    }
}
