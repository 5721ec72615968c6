/*
 * Keeps a home-screen music widget in step with playback broadcasts. onReceive passes the standard
 * widget lifecycle actions to the default dispatch. For completion, metadata, play-state,
 * album-art and explicit update broadcasts, it collects the target widget ids and calls
 * performUpdate. performUpdate reads track details from the intent extras and picks the play or
 * pause button, then either an error line or the song text, then the artwork. linkButtons then
 * attaches the click intents, and pushUpdate sends the finished RemoteViews to AppWidgetManager.
 * onUpdate and onEnabled draw an empty default state first and broadcast WIDGET_ON_UPDATE so that
 * current details can arrive.
 */
package dorrarix.android.cs.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import dorrarix.android.cs.activity.MediaPlaybackActivityStarter;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.cloudskipper.R;
import dorrarix.util.ExceptionLogger;

/**
 * Base provider for every widget size: subclasses override only getWidgetClass and getLayout, and
 * the component name, the widget ids and all drawing follow from those two.
 */
public class BasicWidget extends AppWidgetProvider {

    /**
     * Names this base provider by a fixed package and class; getComponentName builds its name from
     * getWidgetClass instead, so subclasses resolve to their own provider.
     */
    static final ComponentName THIS_APPWIDGET = new ComponentName("dorrarix.cloudskipper",
            "dorrarix.android.cs.widgets.BasicWidget");

    public static final String CMDAPPWIDGETUPDATE      = "appwidgetupdate";


    /**
     * QUEUE_CHANGED is not among the actions onReceive redraws for; PLAYBACK_COMPLETE is.
     */
    public static final String QUEUE_CHANGED = "dorrarix.cloudskipper.queuechanged";
    public static final String PLAYBACK_COMPLETE = "dorrarix.cloudskipper.playbackcomplete";
    /**
     * Sent to the playback service by the next and previous buttons, wired in linkButtons.
     */
    public static final String NEXT_ACTION = "dorrarix.cloudskipper.musicservicecommand.next";
    public static final String PREVIOUS_ACTION = "dorrarix.cloudskipper.musicservicecommand.previous";
    public static final String PLAYSTATE_CHANGED = "dorrarix.cloudskipper.playstatechanged";
    public static final String ASYNC_OPEN_COMPLETE   = "dorrarix.cloudskipper.asyncopencomplete";


    /**
     * Lets other code ask for a redraw; onReceive treats it like a metadata change and uses
     * EXTRA_APPWIDGET_IDS from it when present.
     */
    public static final String UPDATE_WIDGET           = "dorrarix.cloudskipper.updatewidget";
    

    /**
     * TOGGLEPAUSE_ACTION goes to the service from the play and pause buttons;
     * WIDGET_TOGGLEPAUSE_ACTION is what onReceive answers by redrawing with the opposite of the
     * last known play state.
     */
    public static final String TOGGLEPAUSE_ACTION = "dorrarix.cloudskipper.musicservicecommand.togglepause";
    public static final String WIDGET_TOGGLEPAUSE_ACTION = "dorrarix.cloudskipper.musicservicecommand.widget_togglepause";
    
    /**
     * Broadcast by onUpdate after a delay and by onEnabled to ask for fresh track details;
     * onReceive does not itself redraw for this action.
     */
    public static final String WIDGET_ON_UPDATE = "dorrarix.android.cs.WIDGET_ON_UPDATE";
    
    /**
     * Both trigger a redraw; an "art" bitmap extra on the intent replaces the current artwork.
     */
    public static final String META_CHANGED  = "dorrarix.cloudskipper.metachanged";
    public static final String ALBUM_ART_CHANGE  = "dorrarix.cloudskipper.albumartchange";
    
    /**
     * Class name of the service the buttons target, paired with the package name in linkButtons.
     */
    public static final String MEDIA_PLAYBACK_SERVICE = "dorrarix.android.cs.service.MediaPlaybackService";

    /**
     * Created lazily by getInstance; synchronizing that method keeps two threads from creating
     * separate instances.
     */
    private static BasicWidget sInstance;
    protected ImageView albumThumb;
    /**
     * Last track id seen, starting at 0; performUpdate compares it with its previous value to
     * decide whether to look up artwork again.
     */
    private long audioId;    
    /**
     * Current artwork, replaced only by a lookup after an id change or by an "art" extra.
     */
    private Bitmap albumArt;
    /**
     * While null and storage is mounted, the widget shows the empty-playlist text instead of song
     * info.
     */
    private String titleName;
    private String artistName;
    public static boolean carMode = true;
    public static boolean reflection = false;
    /**
     * Cached by getComponentName on first use.
     */
    protected ComponentName componentName = null;
    /**
     * Play state from the last performUpdate; the widget toggle action redraws with its opposite.
     */
    protected boolean playing = false;
    
    
    

    public BasicWidget() {
    }

    /**
     * Overridden by each size variant, so the component name and the widget ids resolve to that
     * provider.
     */
    public Class<?> getWidgetClass() {
        return BasicWidget.class;
    }

    /**
     * Layout used for every RemoteViews this class builds.
     */
    public int getLayout() {
        return R.layout.widget_4x2;
    }

    /**
     * Built once per instance from getWidgetClass; later calls return the cached name, whatever
     * Context they pass.
     */
    public ComponentName getComponentName(Context c) {
        if(componentName == null) {
            componentName = new ComponentName(c, getWidgetClass());
        }
        return componentName;
    }

    /**
     * Always creates a BasicWidget, never a subclass, so this instance draws with the widget_4x2
     * layout.
     */
    public static synchronized BasicWidget getInstance() {
        if (sInstance == null) {
            sInstance = new BasicWidget();
        }
        return sInstance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Lifecycle actions skip the custom handling and go straight to the default dispatch,
        // which calls onUpdate, onEnabled and the related callbacks.
        if (shouldOnReceiveContinue(intent, context, action)) {

            // Update the widgets on some relevant events.
            try {
                // Only these five actions redraw here; any other action falls through to the
                // default dispatch and the toggle check below.
                if (PLAYBACK_COMPLETE.equals(action)
                        || META_CHANGED.equals(action)
                        || PLAYSTATE_CHANGED.equals(action)
                        || ALBUM_ART_CHANGE.equals(action)
                        || UPDATE_WIDGET.equals(action)) {
                    // Ids come from the intent's EXTRA_APPWIDGET_IDS when set, otherwise from
                    // every placed widget of this provider.
                    final int[] appWidgetIds = getAppWidgetIds(context, getComponentName(context), intent);
                    // Only update when there are App Widgets.
                    if (appWidgetIds != null && appWidgetIds.length != 0) {
                        performUpdate(context, intent, appWidgetIds);
                    }
                }
            } catch (Exception e) {
                // A failure while redrawing is logged and does not stop the default dispatch
                // below.
                ExceptionLogger.log(e);
            }
            
            // Also runs for the custom actions; the base class ignores actions it does not
            // recognise.
            super.onReceive(context, intent);
            
            // Example: if the last update left playing false, the intent gets playing=true, so
            // performUpdate hides play and shows pause.
            if (WIDGET_TOGGLEPAUSE_ACTION.equals(action)) {
                Log.i("cs","****** special responsiveness update *****");
        		RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());
    	    	if (playing == false){      	    		
    	    		views.setViewVisibility(R.id.play, View.GONE);
    	    		views.setViewVisibility(R.id.pause, View.VISIBLE);
    	    	} else {
    	    		views.setViewVisibility(R.id.play, View.VISIBLE);
    	    		views.setViewVisibility(R.id.pause, View.GONE);
    	    	}
            	// Redraws from this intent's extras; without a "playing" extra performUpdate would
            	// treat playback as stopped, so the toggled state goes in as that extra.
            	intent.putExtra("playing", !playing);
            	final int[] appWidgetIds = getAppWidgetIds(context, getComponentName(context), intent);
            	// performUpdate also stores the flipped value in playing, so a second toggle
            	// broadcast flips it back.
            	performUpdate(context, intent, appWidgetIds);
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * Intent ids take precedence; a null intent or a missing extra falls back to all ids for the
     * given component, which can be an empty array.
     */
    public int[] getAppWidgetIds(Context context, ComponentName thisAppWidget, Intent intent) {
        int[] appWidgetIds = null;
        if(intent != null) {
            appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        }

        if (appWidgetIds == null) {
            final AppWidgetManager gm = AppWidgetManager.getInstance(context);
            appWidgetIds = gm.getAppWidgetIds(thisAppWidget);
        }

        return appWidgetIds;
    }

    /**
     * Builds a complete RemoteViews from the intent extras and pushes it. Track id, title, artist
     * and album art are kept in this instance's fields, so missing extras reuse earlier values.
     * Playing and albumId are not kept and default to false and -1.
     */
    void performUpdate(Context context, Intent intent, int[] appWidgetIds) {
        final Resources res = context.getResources();
        final RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());
        // Saved before the extras are read, so a change of track can be detected further down.
        long oldAudioId = audioId;
        // Treated as stopped when the intent carries no playing extra.
        boolean playing = false;
        // -1 when no albumId extra is given; passed as is to the artwork lookup.
        long albumId = -1;
        CharSequence errorState = null;
        Bitmap bitmapExtra = null;

        final Bundle extras = intent.getExtras();
        if(intent != null && extras != null) {
            if(intent.hasExtra("id")) {
                audioId = extras.getLong("id");
            }
            if(intent.hasExtra("albumId")) {
                albumId = extras.getLong("albumId");
            }
            if(intent.hasExtra("track")) {
                titleName = extras.getString("track");
            }
            if(intent.hasExtra("artist")) {
                artistName = extras.getString("artist");
            }
            if(intent.hasExtra("playing")) {
                playing = extras.getBoolean("playing");
            }
            if(intent.hasExtra("art")) {
                // Bitmap sent with the broadcast; it takes precedence over any artwork looked up
                // below.
                bitmapExtra = intent.getParcelableExtra("art");
            }
        }
        Log.i("cs","Updating widget for: "+audioId);
        // Stored so that a later widget toggle can flip it.
        this.playing = playing;
    	// Stopped shows the play button and playing shows pause; exactly one of the two is
    	// visible.
    	if (playing == false){    	    		
    		views.setViewVisibility(R.id.play, View.VISIBLE);
    		views.setViewVisibility(R.id.pause, View.GONE);
    	} else {
    		views.setViewVisibility(R.id.play, View.GONE);
    		views.setViewVisibility(R.id.pause, View.VISIBLE);
    	}

        // Storage state is checked before the title: shared or unmounted gives the busy text and
        // removed gives the missing text. In any other storage state, a null title gives the
        // empty-playlist text.
        final String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_SHARED) || status.equals(Environment.MEDIA_UNMOUNTED)) {
            errorState = res.getText(R.string.sdcard_busy_title);
        } else if (status.equals(Environment.MEDIA_REMOVED)) {
            errorState = res.getText(R.string.sdcard_missing_title);
        } else if (titleName == null) {
            errorState = res.getText(R.string.emptyplaylist);
        }

        // The error text goes into the artist field while the title view is hidden.
        if (errorState != null) {
            // Show error message
            views.setViewVisibility(R.id.title, View.GONE);
            views.setTextViewText(R.id.artist, errorState);
        } else {
            // no error message
            views.setViewVisibility(R.id.title, View.VISIBLE);
            // show the song info
            views.setTextViewText(R.id.title, titleName);               
            views.setTextViewText(R.id.artist, artistName);               
        }
        // Look up album art when the track changed
        if (oldAudioId != audioId) {
            // Looked up only when the id changed, and kept: each push replaces the whole layout,
            // so the same track's art is set again.
            albumArt = MusicUtils.getArtwork(context, audioId, albumId, false);
        }
        // Art sent with the broadcast is the current track's new artwork.
        if (bitmapExtra != null) {
            albumArt = bitmapExtra;
        }
        // The unknown-art drawable stands in when no artwork is found.
        if (albumArt != null) {
            views.setImageViewBitmap(R.id.albumThumb, albumArt);
        } else {
            views.setImageViewResource(R.id.albumThumb, R.drawable.albumart_mp_unknown);
        }

        // The shortcut opens the player while playing and the library otherwise.
        linkButtons(context, views, playing);

        // Sent to the given ids, or to every widget of this provider when ids is null.
        pushUpdate(context, appWidgetIds, views);
    }


    /**
     * False for the standard app widget lifecycle actions (update, enabled,
     * disabled, deleted), which are left to the default handling.
     * True: otherwise.
     * @param intent
     * @param action
     * @return
     */
    protected boolean shouldOnReceiveContinue(Intent intent, Context context, String action)
    {
        return (!AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)
                && !AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)
                && !AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)
                && !AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action));
    }

    /**
     * Draws the default state at once so new widgets are not blank, then asks for real details one
     * second later.
     */
    @Override
    public void onUpdate(final Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i("cs","onUpdate");
        defaultAppWidget(ctx, appWidgetIds);
        /*
         * Broadcast a widget update request after a short delay
         */
        Handler handler = new Handler();
        // Handler() binds to the looper of the thread running onUpdate, so that thread must have
        // one.
        handler.postDelayed(new Runnable() {
			public void run() {
				// Uses the Context passed to onUpdate, which the runnable holds until it runs 1000
				// ms later.
				ctx.sendBroadcast(new Intent(WIDGET_ON_UPDATE));
			}
        }, 1000);
        
    }


    @Override
    public void onEnabled(Context context) {
    	// Asks for track details when the first widget of this provider is placed.
    	context.sendBroadcast(new Intent(WIDGET_ON_UPDATE));
    }

    /**
     * Initialize given widgets to default state: empty playlist text and the
     * button links for an inactive player.
     */
    private void defaultAppWidget(Context context, int[] appWidgetIds) {
        final Resources res = context.getResources();
        final RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());
        views.setViewVisibility(R.id.title, View.GONE);
        views.setTextViewText(R.id.artist, res.getText(R.string.emptyplaylist));
        // False makes the shortcut open the library.
        linkButtons(context, views, false);
        pushUpdate(context, appWidgetIds, views);
    }

    /**
     * Update all active widget instances by pushing changes
     * @param context
     * @param appWidgetIds
     * @param views
     */
    private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
        final AppWidgetManager gm = AppWidgetManager.getInstance(context);
        // A null array updates every widget of this provider through its component name.
        if (appWidgetIds != null) {
            gm.updateAppWidget(appWidgetIds, views);
        } else {
            gm.updateAppWidget(getComponentName(context), views);
        }
    }

    /**
     * The same three service intents are attached in every state; only the shortcut target depends
     * on playerActive.
     */
    private void linkButtons(final Context context, RemoteViews views, boolean playerActive) {

        // Associate widget button presses with appropriate actions
        final ComponentName serviceName = new ComponentName("dorrarix.cloudskipper", MEDIA_PLAYBACK_SERVICE);
        PendingIntent pendingIntent;

        if (playerActive) {
            Intent intent = new Intent(context, MediaPlaybackActivityStarter.class);
            // Reorder-to-front brings an existing player activity forward instead of starting
            // another on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.widget_shortcut, pendingIntent);
        } else {
            //We have nothing going on so just go to the library
            Intent intent = new Intent("dorrarix.android.cs.browse.LIBRARY_FROM_WIDGET");
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // FLAG_UPDATE_CURRENT keeps a matching existing PendingIntent but replaces its extras
            // with this intent's.
            pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_shortcut, pendingIntent);
        }

        // Connect up various buttons and touchpoints, if they exist

        Intent intent = new Intent(TOGGLEPAUSE_ACTION);
        // An explicit component sends the command to the playback service in that package.
        intent.setComponent(serviceName);
        // All three service intents share request code 0 but stay distinct PendingIntents because
        // their actions differ.
        pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.pause, pendingIntent);
        // Play and pause share one toggle intent, and only one of them is visible at a time.
        views.setOnClickPendingIntent(R.id.play, pendingIntent);

        intent = new Intent(PREVIOUS_ACTION);
        intent.setComponent(serviceName);
        pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.prev, pendingIntent);

        intent = new Intent(NEXT_ACTION);
        intent.setComponent(serviceName);
        pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.next, pendingIntent);

    }
}
