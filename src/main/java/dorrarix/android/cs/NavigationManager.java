/*
 * Keeps one process-wide navigation history as static state shared by every screen. $viewStack
 * holds the visited intents and $viewIndex marks the current one; back and forward replay a
 * neighbouring entry and finish the current activity. startActivity launches a screen and records
 * it, and setPlayStack snapshots the history when playback starts so that showNowPlaying can
 * restore it. When the user drills past that snapshot into an artist, album or playlist, the
 * snapshot prefix is cut from the history and replaced by the top menu.
 */
package dorrarix.android.cs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import dorrarix.android.cs.depricated.TopMenuActivity;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.cloudskipper.R;

import java.util.ArrayList;
import java.util.List;

public class NavigationManager {
    protected static List<Intent> $viewStack;
    protected static List<Intent> $playStack;
    protected static int $viewIndex;
    protected static boolean $canGoBackToPlayStack = false;
	public static void startFirstActivity(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
       	intent.setClass(activity, TopMenuActivity.class);
       	startActivity(activity, intent);
	}
	public static void startActivity(Activity activity, Intent intent) {
    	MusicUtils.miniPlayer.onDestroy();
        // The flags are added to the same intent object that is stored below, so back and forward
        // also replay it with CLEAR_TOP.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
        
        Bundle bundle = intent.getExtras();
        boolean wentOneLevelDeeper = false;
        if (bundle != null && (bundle.get("artist") != null || bundle.get("album") != null || bundle.get("playlist") != null)) {
        	// new activity is one level deeper in hierarchy then now playing.
        	wentOneLevelDeeper = true;
        }
        boolean navigatedOutsideOfPlayStack = false;
        // List.equals compares element by element, and $playStack holds the very intents copied
        // from $viewStack, so the prefix matches only while those entries are untouched.
        if ($playStack != null && $viewStack != null && $viewStack.size() > $playStack.size()
        		&& $viewStack.subList(0, $playStack.size()).equals($playStack)) {
        	// The history still starts with the activities saved when playback started and has
        	// grown beyond them.
        	navigatedOutsideOfPlayStack = true;
        }
        if (wentOneLevelDeeper && $canGoBackToPlayStack && navigatedOutsideOfPlayStack) {
        	$canGoBackToPlayStack = false;
    		// Removing from the highest index down deletes the first $playStack.size() entries
    		// without shifting the ones still to be removed. For example, playStack [T, L] with
    		// history [T, L, X] leaves [X]; the top menu is then inserted to give [TopMenu, X]
    		// before the new intent is appended.
    		for (int i=$playStack.size()-1; i>=0; i--) {
        		// Remove the intents that are part of the playStack from viewStack.
        		$viewStack.remove(i);
        	}
    		$viewIndex = $viewStack.size()-1;
    		addTopMenuToHistory(activity);
        }

        addToHistory(intent);
	}
	
	protected static void addToHistory(Intent intent) {
		addToHistory(intent, -1);
	}
	protected static void addToHistory(Intent intent, int index) {
		if ($viewStack == null) {
			$viewStack = new ArrayList<Intent>();
		}
    	// Drops every entry after the current position, so adding after a back discards forward
    	// history. For example, [A, B, C] at index 0 plus D becomes [A, D] with index 1.
    	for(int i=$viewStack.size()-1; i>$viewIndex; i--) {
    		$viewStack.remove(i);
    	}
    	if (index < 0) {
    		$viewStack.add(intent);
    	}
    	else {
    		$viewStack.add(index, intent);
    	}
		$viewIndex = $viewStack.size()-1;		
	}
	/**
	 * Empties the history without touching $viewIndex; the next addToHistory then appends to the
	 * empty list and sets the index to 0.
	 */
	protected static void startNewHistory() {
		if ($viewStack != null) {
			$viewStack.clear();
		}
		else {
			$viewStack = new ArrayList<Intent>();
		}
	}
	protected static void addTopMenuToHistory(Activity activity) {
		Intent previousIntent = new Intent(Intent.ACTION_PICK);
		previousIntent.setClass(activity, TopMenuActivity.class);
		addToHistory(previousIntent, 0);
	}
	
	/**
	 * Requires a non-empty $viewStack, because it reads the last entry as the current screen.
	 */
	public static void setPlayStack(Activity activity) {
		$playStack = new ArrayList<Intent>();
		Intent intent = $viewStack.get($viewStack.size()-1);
		String intentType = intent.getType();
		String componentName = "";
		if (intent.getComponent() != null) {
			componentName = intent.getComponent().getClassName();
		}
		Bundle bundle = intent.getExtras();
        // For an unfiltered track list, keep only the top intent with the top menu below it.
        if ((componentName != null && componentName.contains("TrackBrowser") || "dorrarix.android.cs/track".equals(intentType)) && bundle == null) {
    		// Leaves the history as [TopMenu, top] with $viewIndex 1.
    		for (int i=$viewStack.size()-2; i>=0; i--) {
        		// Remove everything below the top intent.
        		$viewStack.remove(i);
        	}
    		$viewIndex = $viewStack.size()-1;
    		addTopMenuToHistory(activity);
        }
		// We don't want to create a deep copy.
		$playStack.addAll($viewStack);
		$canGoBackToPlayStack = true;
	}
	
	public static void back(Activity activity) {
		// At index 0 nothing happens, so a back press on the first screen neither navigates nor
		// closes the activity.
		if ($viewIndex > 0) {
			$viewIndex--;
			Intent intent = $viewStack.get($viewIndex);
			
	    	MusicUtils.miniPlayer.onDestroy();
	        activity.startActivity(intent);
	        activity.overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
	        activity.finish();
		}
	}
	public static void forward(Activity activity) {
		// At the end of the history, the player screen is opened on top without finishing the
		// current activity or changing the history.
		if ($viewIndex < $viewStack.size()-1) {
			$viewIndex++;
			Intent intent = $viewStack.get($viewIndex);
			
	    	MusicUtils.miniPlayer.onDestroy();
	        activity.startActivity(intent);
	        activity.finish();
		}
		else {
			// Fallback to now playing view if no forward history is available.
            Intent nowPlaying = new Intent(activity, AudioPlayerActivity.class);
            activity.startActivity(nowPlaying);
		}
	}
	public static void showNowPlaying(Activity activity) {
		// Replaces the whole history with the saved snapshot and jumps to its last entry;
		// $canGoBackToPlayStack keeps its value.
		if ($playStack != null && $playStack.size() > 0) {
			$viewStack.clear();
			$viewStack.addAll($playStack);
			$viewIndex = $viewStack.size()-1;
			Intent intent = $viewStack.get($viewIndex);
			
	    	MusicUtils.miniPlayer.onDestroy();
	        activity.startActivity(intent);
	        activity.finish();
		}
	}
}
