package dorrarix.android.cs.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import dorrarix.android.cs.eq.EQPreset;
import dorrarix.android.cs.share.FBSessionStore;
import dorrarix.android.cs.share.Friend;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Static helpers over one private SharedPreferences file, PREFS_NAME. Each multi-value setting is
 * packed into a single string with its own separators, so the reader and the writer of each key
 * must change together.
 */
public class InternalPrefsUtil {

	public static final String PREFS_NAME = "cloudskipper-internal";
	public static final String PLAYLISTS_KEY = "playlists";
	public static final String PLAYSTACK_KEY = "playstack";

	
	/**
	 * Get's a list of the files of the currently synced/cached playlists
	 * @param context
	 * @return
	 */
	public static List<String> getSyncedPlaylists (Context context) {
		
		// Stays null when nothing has been saved, so callers can tell "never saved" apart from an
		// empty list.
		List<String> m3uFileList = null;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String m3uFiles = prefs.getString(PLAYLISTS_KEY, null);
			if (m3uFiles != null) {
				// The separator is escaped because split takes a regex. An empty saved string
				// gives a list holding one empty path.
				String[] m3uAry = m3uFiles.split("\\|");
				m3uFileList = new ArrayList<String>();
				for (String m3uFilePath : m3uAry) {
					m3uFileList.add(m3uFilePath);
				}
			}
		}
		
		return m3uFileList;
	}
	
	
	/**
	 * Save
	 * @param context
	 * @param m3uFiles
	 */
	public static void saveSyncedPlaylists (Context context, List<File> m3uFiles) {
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String m3uStr = "";
		for (File m3uFile : m3uFiles) {
			// A separator goes before every path except the first, so the string never starts or
			// ends with "|".
			if (!m3uStr.equals("")) {
				m3uStr += "|";
			}
			m3uStr += m3uFile.getAbsolutePath();
		}
		editor.putString(PLAYLISTS_KEY, m3uStr);
		editor.commit();
		
	}
	
	
	/**
	 * Get the application's play stack, make a list of the intents that can be rebuilt and replayed
	 */
	public static List<Intent> getPlayStack (Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String intentsStr = prefs.getString(PLAYSTACK_KEY, null);
			if (intentsStr != null && !intentsStr.equals("")) {
				String[] intentsAry = intentsStr.split("\\n");
				if (intentsAry != null && intentsAry.length != 0) {
					List<Intent> list = new ArrayList<Intent>();
					for (String intentLine : intentsAry) {
						// The line format is action::key:value,key:value, with keys and values
						// URI-encoded.
						String[] intentAry = intentLine.split("::");
						String action = intentAry[0];
						Intent intent = new Intent(action);
						if (intentAry.length > 1) {
							String extrasStr = intentAry[1];
							String[] extrasAry = extrasStr.split(",");
							for (String extraStr : extrasAry) {
								String[] extraAry = extraStr.split(":", -1);
								String key = Uri.decode(extraAry[0]);
								String value = Uri.decode(extraAry[1]);
								// numAlbums is turned back into an Integer and isMixes into a
								// Boolean. Every other extra comes back as a String.
								if (key.equals("numAlbums")) {
									intent.putExtra(key, Integer.valueOf(value));
								} else if (key.equals("isMixes")) {
									intent.putExtra(key, Boolean.valueOf(value));
								} else {
									intent.putExtra(key, value);
								}
							}
						}
						list.add(intent);
					}
					return list;
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Save application's play stack to prefs
	 * @param playStack
	 */
	public static void savePlayStack (Context context, List<Intent> playStack) {
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String prefStr = "";
		// must capture the play stack
		// first get all the actions with their extras
		boolean firstintent = true;
		for (Intent intent : playStack) {
			if (!firstintent) {
				prefStr += "\n";
			} else {
				firstintent = false;
			}
			
			prefStr += intent.getAction();
			Bundle extras = intent.getExtras();
			if (extras != null) {
				Set<String> keys = extras.keySet();
				boolean firstkey = true;
				for (String key : keys) {
					// Null keys and values are left out, so they are not restored.
					if (key != null && extras.get(key) != null) { // skip null keys and values
						if (firstkey) {
							prefStr += "::";
							firstkey = false;
						} else {
							prefStr += ",";
						}
						String val = extras.get(key).toString();
						// Uri.encode escapes ':', ',' and newlines inside keys and values, so they
						// cannot be mistaken for the separators getPlayStack splits on.
						prefStr += Uri.encode(key)+":"+Uri.encode(val);
					}
				}
			}
		}
		
		editor.putString(PLAYSTACK_KEY, prefStr);
		editor.commit();
		
	}
	
	
	/**
	 * Sets on/off state of FB and twitter sharing features, null leaves a state unchanged
	 * @param context
	 * @param fb
	 * @param twitter
	 * @return
	 */
	public static boolean saveShareState (Context context, Boolean fb, Boolean twitter) {
		boolean sharingState = false;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		if (fb != null) {
			e.putBoolean("share-fb", fb);
		}
		if (twitter != null) {
			e.putBoolean("share-twitter", twitter);
		}
		sharingState = e.commit();
		
		return sharingState;
	}
	
	
	/**
	 * Gets on/off state of fb sharing feature
	 * @param context
	 * @return
	 */
	public static boolean getFBShareState (Context context) {
		boolean state = false;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		state = prefs.getBoolean("share-fb", false);
		return state;
	}
	
	
	/**
	 * Clear FB internal prefs
	 * @param context
	 */
	public static boolean clearFB(Context context) {
		boolean success = false;
		
		// The session store is cleared first; the prefs commit's result is what gets returned.
		FBSessionStore.clear(context);
		
		// then clear all internal prefs
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean("share-fb", false);
		e.putLong("fb-friends-save-time", 0L);
		// A null string removes the key, so areFBFriendsStored is false and getFBFriends returns
		// null afterwards.
		e.putString("fb-friends", null);
		success = e.commit();
		
		return success;
	}
	
	
	/**
	 * Get time when FB friends were stored
	 * @param context
	 * @return
	 */
	public static long getFBFriendsSaveTime (Context context) {
		
		long saveTime  = 0L;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		saveTime = prefs.getLong("fb-friends-save-time", 0L);
		
		return saveTime;
	}
	
	
	/**
	 * Save fb friends
	 * @param context
	 * @param friends
	 */
	public static boolean saveFBFriends (Context context, List<Friend> friends) {
		// A null or empty list returns false and leaves the stored friends and save time
		// untouched.
		boolean success = false;
		
		if (friends == null || friends.size() == 0) {
			return success;
		}
		
		String friendsStr = "";
		for (Friend friend : friends) {
			// id|name|pictureurl
			friendsStr += friend.id + "|" + friend.name + "|" + friend.pictureUrl + "\n";
		}
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putString("fb-friends", friendsStr);
		e.putLong("fb-friends-save-time", new Date().getTime());
		success = e.commit();
		
		return success;
	}
	
	
	/**
	 * Return stored list of facebook friends
	 * @param context
	 * @return
	 */
	public static List<Friend> getFBFriends (Context context) {
		
		// Null when nothing is stored; otherwise a list, possibly empty when every line was
		// malformed.
		List<Friend> friends = null;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String friendsStr = prefs.getString("fb-friends", null);
		if (friendsStr != null) {
			friends = new ArrayList<Friend>();
			// id|name|pictureurl
			String[] friendsA = friendsStr.split("\n");
			for (String s : friendsA) {
				String[] friendA = s.split("\\|", -1);
				if (friendA != null && friendA.length == 3) {
					Friend friend = new Friend();
					friend.id = friendA[0];
					friend.name = friendA[1];
					friend.pictureUrl = friendA[2];
					friends.add(friend);
				} else {
					Log.e("cs", "Problem getting from from internal storage");
				}
			}
		}
		
		return friends;
	}
	
	
	/**
	 * Tells if fb friends are stored or not
	 * @param context
	 * @return
	 */
	public static boolean areFBFriendsStored (Context context) {
		
		String friendsStr = null;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		friendsStr = prefs.getString("fb-friends", null);
		
		// False both when the key is missing and when it holds an empty string.
		return (friendsStr != null && !friendsStr.equals("") && friendsStr.length() > 0 ? true : false);
	}
	
	
	/**
	 * Gets on/off state of twitter sharing feature
	 * @param context
	 * @return
	 */
	public static boolean getTwitterShareState (Context context) {
		boolean state = false;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		state = prefs.getBoolean("share-twitter", false);
		return state;
	}
	
	
	/**
	 * Gets twitter oauth token
	 * @param context
	 * @return
	 */
	public static String getTwitterOauthToken (Context context) {
		String oauthToken = null;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		oauthToken = prefs.getString("twitter-oauth-token", null);
		return oauthToken;
	}
	
	
	/**
	 * Gets twitter oauth token secret
	 * @param context
	 * @return
	 */
	public static String getTwitterOauthTokenSecret (Context context) {
		String oauthTokenSecret = null;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		oauthTokenSecret = prefs.getString("twitter-oauth-token-secret", null);
		return oauthTokenSecret;
	}
	
	
	/**
	 * Clear twitter info
	 * @param context
	 * @return
	 */
	public static boolean clearTwitter(Context context) {
		boolean success = false;
		
		// clear all twitter internal prefs
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean("share-twitter", false);
		// Null removes each key, so the token getters return null afterwards.
		e.putString("twitter-oauth-token", null);
		e.putString("twitter-oauth-token-secret", null);
		e.putLong("twitter-friends-save-time", 0L);
		e.putString("twitter-friends", null);
		success = e.commit();
		
		return success;
	}
	
	
	/**
	 * Save twitter oauth credentials
	 * @param token
	 * @param tokenSecret
	 */
	public static boolean saveTwitterOauthCredentials (Context context, String token, String tokenSecret) {
		// Null arguments keep the stored value, so a token and its secret can be updated
		// separately.
		boolean success = false;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		// only update if not null
		if (token != null) {
			e.putString("twitter-oauth-token", token);
		}
		if (tokenSecret != null) {
			e.putString("twitter-oauth-token-secret", tokenSecret);
		}
		
		success = e.commit();
		
		return success;
	}
	
	
	
	/**
	 * Get time when twitter friends were stored
	 * @param context
	 * @return
	 */
	public static long getTwitterFriendsSaveTime (Context context) {
		
		long saveTime  = 0L;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		saveTime = prefs.getLong("twitter-friends-save-time", 0L);
		
		return saveTime;
	}
	
	
	/**
	 * Save twitter friends
	 * @param context
	 * @param friends
	 */
	public static boolean saveTwitterFriends (Context context, List<Friend> friends) {
		boolean success = false;
		
		if (friends == null || friends.size() == 0) {
			return success;
		}
		
		String friendsStr = "";
		
		// Sorts the caller's list in place, so Friend must be Comparable. The stored lines come
		// out in sorted order.
		Collections.sort(friends);
		for (Friend friend : friends) {
			// id|name|screenname|pictureurl
			friendsStr += friend.id + "|" + friend.name + "|" + friend.screenName + "|" + friend.pictureUrl + "\n";
		}
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putString("twitter-friends", friendsStr);
		e.putLong("twitter-friends-save-time", new Date().getTime());
		success = e.commit();
		
		return success;
	}
	
	
	/**
	 * Return stored list of twitter friends
	 * @param context
	 * @return
	 */
	public static List<Friend> getTwitterFriends (Context context) {
		
		List<Friend> friends = null;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String friendsStr = prefs.getString("twitter-friends", null);
		if (friendsStr != null) {
			friends = new ArrayList<Friend>();
			// id|name|screenname|pictureurl
			String[] friendsA = friendsStr.split("\n");
			for (String s : friendsA) {
				String[] friendA = s.split("\\|", -1);
				if (friendA != null && friendA.length == 4) {
					Friend friend = new Friend();
					friend.id = friendA[0];
					friend.name = friendA[1];
					friend.screenName = friendA[2];
					friend.pictureUrl = friendA[3];
					friends.add(friend);
				} else {
					Log.e("cs", "Problem getting friend from from internal storage");
				}
			}
		}
		
		return friends;
	}
	
	
	/**
	 * Tells if twitter friends are stored or not
	 * @param context
	 * @return
	 */
	public static boolean areTwitterFriendsStored (Context context) {
		
		String friendsStr = null;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		friendsStr = prefs.getString("twitter-friends", null);
		
		return (friendsStr != null && !friendsStr.equals("") && friendsStr.length() > 0 ? true : false);
	}
	
	
	/**
	 * Saves the youtube attach state, null leaves it unchanged
	 */
	public static boolean saveYouTubeAttachState(Context context, Boolean yt) {
		boolean attachState = false;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		if (yt != null) {
			e.putBoolean("youtube-attach", yt);
		}
		attachState = e.commit();
		
		return attachState;
	}
	
	
	/**
	 * Returns the youtube attach state, defaults to true
	 * @return
	 */
	public static Boolean getYTAttachState(Context context) {
		// When the key has never been written the result is true, not the false this variable
		// starts with.
		boolean state = false;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		state = prefs.getBoolean("youtube-attach", true);
		return state;
	}
	
	
	/**
	 * Lock screen long click prompt
	 * @return
	 */
	public static boolean getLockScreenLongClickPrompt(Context context) {
		return getBoolean(context, "lockScreenLongClickPref", true);
	}
	
	
	/**
	 * Save lock screen prompt, always turns the prompt off
	 * @param checked
	 */
	public static void saveLockScreenLongClickPrompt(Context context, boolean checked) {
		// The argument is ignored; once saved, getLockScreenLongClickPrompt returns false.
		putBoolean(context, "lockScreenLongClickPref", false);
	}
	
	
	/**
	 * Returns the id of the current mix or -1
	 * @return
	 */
	public static long getCurrentMixId(Context context) {
		// -1 means no current mix.
		return getLong(context, "currentMixId", -1);
	}
	
	
	/**
	 * Saves the current mix
	 * pass -1 in to set to none
	 * @param playlistId
	 */
	public static void saveCurrentMixId(Context context, long playlistId) {
		putLong(context, "currentMixId", playlistId);
	}
	
	
	/**
	 * Returns the list of mix ids
	 * @return
	 */
	public static List<Long> getMixIds(Context context) {
		// Never returns null; an unsaved key gives an empty list.
		List<Long> mixIds = new ArrayList<Long> ();
		String mixesStr = getString(context, "mixes", null);
		if (mixesStr != null) {
			String[] mixesAry = mixesStr.split("\\|");
			for (String mixStr : mixesAry) {
				// an empty list is saved as an empty string
				if (mixStr.length() > 0) {
					// A non-numeric entry throws NumberFormatException.
					mixIds.add(Long.valueOf(mixStr));
				}
			}
		}
		return mixIds;
	}
	
	
	/**
	 * Sets mix ids that have been created
	 * @param mixIds
	 */
	public static void saveMixIds(Context context, List<Long> mixIds) {
		// Each id is followed by "|", e.g. [3, 7] becomes "3|7|". The trailing empty field is
		// dropped by split on read.
		String mixesStr = "";
		for (Long mixId : mixIds) {
			mixesStr += mixId.toString() + "|";
		}
		putString(context, "mixes", mixesStr);
	}
	
	
	/**
	 * Adds mix id if not already stored
	 * @param context
	 * @param mixId
	 */
	public static void addMixId(Context context, Long mixId) {
		List<Long> mixIds = getMixIds(context);
		for (Long mId : mixIds) {
			// Compared with equals, so two Long objects holding the same value count as
			// duplicates.
			if (mixId.equals(mId)) {
				return;
			}
		}
		mixIds.add(mixId);
		saveMixIds(context, mixIds);
	}
	
	
	/**
	 * Removes mix id
	 * @param context
	 * @param mixId
	 */
	public static void removeMixId(Context context, Long mixId) {
		List<Long> mixIds = getMixIds(context);
		for (Long mId : mixIds) {
			if (mixId.equals(mId)) {
				// mId is a Long, so this calls remove(Object) by value, not remove(int) by index.
				// The break stops the loop before the modified list is iterated again.
				mixIds.remove(mId);
				break;
			}
		}
		// Written even when the id was not found, which rewrites the same list.
		saveMixIds(context, mixIds);
	}
	
	
	/**
	 * Get the last notified version for notification dialog
	 * @param ctx
	 * @return
	 */
	public static int getLastNotifiedVersion(Context ctx) {
		return getInt(ctx, "lastNotifiedVersion", 0);
	}
	
	
	/**
	 * Saves the last notified version
	 * @param ctx
	 * @param version
	 */
	public static void saveLastNotifiedVersion(Context ctx, int version) {
		putInt(ctx, "lastNotifiedVersion", version);
	} 
	
	
	/**
	 * Gets the last time updates were checked for
	 * @param ctx
	 * @return
	 */
	public static long getLastCheckedForUpdates(Context ctx) {
		return getLong(ctx, "lastCheckedForUpdates", 0);
	}
	
	
	/**
	 * Save last time updates were checked
	 * @param ctx
	 * @param date
	 */
	public static void saveLastCheckedForUpdates(Context ctx, long date) {
		putLong(ctx, "lastCheckedForUpdates", date);
	}
	
	
	/**
	 * Gets the last time user was notified about upgrading
	 * @param ctx
	 * @return
	 */
	public static long getLastNotifiedTime(Context ctx) {
		return getLong(ctx, "lastNotifiedTime", 0);
	}
	
	
	/**
	 * Saves the last time the user was notified about upgrading
	 * @param ctx
	 * @param date
	 */
	public static void saveLastNotifiedTime(Context ctx, long date) {
		putLong(ctx, "lastNotifiedTime", date);
	}
	
	
	// **** following is for generic eq preset stuff
	/**
	 * Get on/off state of EQ
	 * @param ctx
	 * @return
	 */
	public static boolean getEqState(Context ctx) {
		return getBoolean(ctx, "eqState", false);
	}
	
	
	/**
	 * Set on/off state of eq
	 * @param isOn
	 */
	public static void saveEqState(Context ctx, boolean isOn) {
		putBoolean(ctx, "eqState", isOn);
	}
	
	
	/**
	 * Get eq current manual preset
	 * @param ctx
	 * @return
	 */
	public static short[] getEqManualPreset(Context ctx, short numBands) {
		String presetStr = getString(ctx, "eqCustomPreset", null);
		short[] preset = null;
		if (presetStr != null) {
			preset = new short[numBands];
			String[] split = presetStr.split(",");
			for (int i = 0; i < split.length && i < numBands; i++) {
				preset[i] = Short.parseShort(split[i]);
			}
		}
		return preset;
	}
	
	
	/**
	 * Save set of manually set eq frequency levels
	 * @param ctx
	 * @param bandLevels
	 */
	public static void saveEQManualPreset(Context ctx, short[] bandLevels) {
		
		// A null or empty array keeps the previously saved preset.
		if (bandLevels == null || bandLevels.length <= 0) {
			return;
		}
		
		String presetStr = null;
		
		// just brute force it, make a big, comma separated string
		for (short level : bandLevels) {
			if (presetStr == null) {
				presetStr = level + "";
			} else {
				presetStr += ","+level;
			}
		}
		
		putString(ctx, "eqCustomPreset", presetStr);
		
	}
	
	
	/**
	 * Store id of current eq preset
	 * @param ctx
	 * @param id
	 */
	public static void saveEQCurrentPreset(Context ctx, String id) {
		putString(ctx, "eqCurrentPreset", id);
	}
	
	
	/**
	 * Get current preset
	 * @param ctx
	 * @return
	 */
	public static String getEQCurrentPreset(Context ctx) {
		return getString(ctx, "eqCurrentPreset", null);
	}
	
	
	/**
	 * Saves eq user presets
	 * @param ctx
	 * @param presets
	 */
	public static void saveEQUserPresets(Context ctx, ArrayList<EQPreset> presets) {
		
		String saveStr = "";
		// Example: id "u1", name "Rock", levels {100, -200} gives the line "u1|Rock|100,-200". A
		// name containing "|" or a newline would break parsing on read.
		for (EQPreset preset : presets) {
			short[] bandLevels = preset.bandLevels;
			// only user presets (source 1) are stored
			if (bandLevels == null || bandLevels.length <= 0 || preset.source != 1) {
				continue;
			}
			String presetStr = preset.id+"|"+preset.name+"|";
			// brute force, all in one comma separated string
			for (short level : bandLevels) {
				// The string still equals its prefix only before the first level has been
				// appended, so no comma precedes the first level.
				if (presetStr.equals(preset.id+"|"+preset.name+"|")) {
					presetStr += level;
				} else {
					presetStr += ","+level;
				}
			}
			saveStr += presetStr + "\n";
		}
		
		// An empty list, or one with no source-1 presets, is stored as an empty string.
		putString(ctx, "eqUserPresets", saveStr);
		
	}
	
	
	/**
	 * Get eq user presets
	 * @param ctx
	 * @return
	 */
	public static ArrayList<EQPreset> getEQUserPreset(Context ctx, int numBands) {
		
		ArrayList<EQPreset> presets = new ArrayList<EQPreset>();
		String presetsStr = getString(ctx, "eqUserPresets", null);
		if (presetsStr != null) {
			String[] presetsAry =  presetsStr.split("\\n");
			for (String presetStr : presetsAry) {
				// no user presets are saved as an empty string
				if (presetStr.length() == 0) {
					continue;
				}
				String[] split1 = presetStr.split("\\|");
				String id = split1[0];
				String name = split1[1];
				String levelsStr = split1[2];
				short[] levels = new short[numBands];
				String[] split2 = levelsStr.split(",");
				for (int i = 0; i < split2.length && i < numBands; i++) {
					levels[i] = Short.parseShort(split2[i]);
				}
				EQPreset preset = new EQPreset(name, id, levels, 1);
				presets.add(preset);
			}
		}
		
		return presets;
	}
	
	
	/**
	 * Save bass boost level
	 * @param value
	 */
	public static void saveEQBassBoostLevel(Context ctx, short value) {
		// Widened to int for storage; the value came from a short, so the cast back to short in
		// the getter restores it exactly.
		putInt(ctx, "bassBoostLevel", value);
	}
	
	
	/**
	 * Get the saved bass boost value
	 * @param ctx
	 * @return
	 */
	public static short getEQBassBoostLevel(Context ctx) {
		return (short) getInt(ctx, "bassBoostLevel", 0);
	}
	
	
	/**
	 * Save virtualizer value
	 * @param ctx
	 * @param value
	 */
	public static void saveEQVirtualizerLevel(Context ctx, short value) {
		putInt(ctx, "virtualizerLevel", value);
	}
	
	
	/**
	 * Get saved virtualizer level
	 * @param ctx
	 * @return
	 */
	public static short getEQVirtualizerLevel(Context ctx) {
		return (short) getInt(ctx, "virtualizerLevel", 0);
	}
	
	
	/**
	 * Save reverb preset
	 * @param ctx
	 * @param value
	 */
	public static void saveEQReverbPreset(Context ctx, short value) {
		putInt(ctx, "reverbPreset", value);
	}
	
	
	/**
	 * Get saved reverb preset
	 * @param ctx
	 * @return
	 */
	public static short getEQReverbPreset(Context ctx) {
		return (short) getInt(ctx, "reverbPreset", 0);
	}
	
	
	/**
	 * Save to shared prefs
	 * @param preference
	 * @param value
	 */
	public static void putInt(Context context, String preference, int value) {
		// commit writes synchronously, and its result is ignored.
		SharedPreferences customSharedPreference = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = customSharedPreference.edit();
		editor.putInt(preference, value);
		editor.commit();
	}


	/**
	 * Get from shared prefs
	 * @param preference
	 * @param defaultValue
	 * @return
	 */
	public static int getInt(Context ctx, String preference, int defaultValue) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return pref.getInt(preference, defaultValue);
	}
	
	
	/**
	 * Save to shared prefs
	 * @param preference
	 * @param value
	 */
	public static void putBoolean(Context context, String preference, boolean value) {
		SharedPreferences customSharedPreference = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = customSharedPreference.edit();
		editor.putBoolean(preference, value);
		editor.commit();
	}


	/**
	 * Get from shared prefs
	 * @param preference
	 * @param defaultValue
	 * @return
	 */
	public static boolean getBoolean(Context ctx, String preference, boolean defaultValue) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return pref.getBoolean(preference, defaultValue);
	}
	
	
	/**
	 * Save to shared prefs
	 * @param preference
	 * @param value
	 */
	public static void putLong(Context context, String preference, long value) {
		SharedPreferences customSharedPreference = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = customSharedPreference.edit();
		editor.putLong(preference, value);
		editor.commit();
	}


	/**
	 * Get from shared prefs
	 * @param preference
	 * @param defaultValue
	 * @return
	 */
	public static long getLong(Context ctx, String preference, long defaultValue) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return pref.getLong(preference, defaultValue);
	}
	
	
	/**
	 * put string pref
	 * @param context
	 * @param preference
	 * @param value
	 */
	public static void putString(Context context, String preference, String value) {
		SharedPreferences customSharedPreference = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = customSharedPreference.edit();
		editor.putString(preference, value);
		editor.commit();
	}
	
	
	/**
	 * Get a string
	 * @param context
	 * @param preference
	 * @param defaultVal
	 * @return
	 */
	public static String getString(Context context, String preference, String defaultVal) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getString(preference, defaultVal);
	}

}
