/*
 * Loads the signed-in user's Facebook friends through an asynchronous FQL query and keeps them in
 * internal preferences. It refreshes only when the cache is older than twelve hours, is missing,
 * or a refresh is forced. The helper wraps either a supplied session or one built from the app key
 * and restored from FBSessionStore. cacheFriends calls the listener's onStart or onSkipped at once
 * on the caller's thread. Once the request finishes, onComplete or onError follows on the UI
 * thread. getFriends reads whatever the cache holds.
 */
package dorrarix.android.cs.share;

import android.app.Activity;
import android.os.Bundle;

import dorrarix.android.cs.data.InternalPrefsUtil;
import dorrarix.android.cs.global.CSEnvironment;
import dorrarix.util.L;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A helper class for using facebook. Friends are cached in the internal preferences
 * and the cache listener is notified on the UI thread.
 */
public class FacebookHelper {
   
   public static final String TAG="FacebookHelper";
   private Facebook fb;
   private Activity activity;
 
   /**
    * Uses the given session as it is; nothing is restored into it here.
    */
   public FacebookHelper(Activity activity, Facebook facebook) {
      this.activity = activity;
      this.fb = facebook;
   }
   
   public FacebookHelper(Activity activity) {
      this.activity = activity;
      // Builds a session from the app key, then lets FBSessionStore restore saved state into it
      // before any request uses it.
      fb = new Facebook(CSEnvironment.getFbAppKey(activity));
      FBSessionStore.restore(fb, activity);
   }
   
   public boolean isSessionValid() {
      return fb.isSessionValid();
   }

   /**
    * The listener may be null, and every call into it is guarded. A true force skips the freshness
    * check.
    */
   public void cacheFriends(final FacebookFriendsCacheListener listener, boolean force) {
      
      //First check cache validity.
      long saveTime = InternalPrefsUtil.getFBFriendsSaveTime(activity);
      boolean cachedFileExists = InternalPrefsUtil.areFBFriendsStored(activity);
      long curTime = (new Date()).getTime();
      long cacheTimeoutMS = 12 * 60 * 60 * 1000L;  //12 hours
      // Stale when saveTime + 43,200,000 ms < now. A cache saved at time 0 is reused at 43,200,000
      // ms and refetched at 43,200,001 ms. A missing stored file always refetches.
      if (saveTime + cacheTimeoutMS < curTime || !cachedFileExists || force == true) {
         if (listener != null) {
            listener.onStart();
         }
         Bundle params = new Bundle();
         params.putString("fields", "id,name");
         
         Bundle bundle = new Bundle();
         bundle.putString("method", "fql.query");
         // Selects each friend's name, uid and square picture, ordered by name; onComplete reads
         // exactly these three keys.
         bundle.putString("query", "SELECT name, uid, pic_square FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1=me()) ORDER BY name");
         
         AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(fb);
         // Callbacks run on the runner's worker thread, so every path hops to the UI thread before
         // calling the listener.
         mAsyncRunner.request(bundle, new AsyncFacebookRunner.RequestListener() {
            
            @Override
            public void onMalformedURLException(MalformedURLException error, Object state) {
                if(listener != null) {
                    activity.runOnUiThread(listener::onError);
                }
            }
            @Override
            public void onIOException(IOException error, Object state) {
                if(listener != null) {
                    activity.runOnUiThread(listener::onError);
                }
            }
            @Override
            public void onFileNotFoundException(FileNotFoundException error, Object state) {
                if(listener != null) {
                    activity.runOnUiThread(listener::onError);
                }
            }
            @Override
            public void onFacebookError(FacebookError error, Object state) {
                if(listener != null) {
                    activity.runOnUiThread(listener::onError);
                }
            }

            @Override
            public void onComplete(String response, Object state) {
               List<Friend> friendList = new ArrayList<Friend>();
               try {
                  // The response is wrapped under a "data" key so it parses as a JSON object and
                  // the array can be read back with getJSONArray("data").
                  response = "{\"data\":" + response + "}";
                  L.d(TAG, " response :"+response);
                  JSONObject responseObj = Util.parseJson(response);
                  JSONArray array = responseObj.getJSONArray("data");
                  int nodeCount = array.length();
                  for (int i = 0; i < nodeCount; i++) {
                     JSONObject nodeObj = array.getJSONObject(i);
                     Friend friend = new Friend();
                     friend.id = nodeObj.getString("uid");
                     friend.name = nodeObj.getString("name");
                     friend.pictureUrl = nodeObj.getString("pic_square");
                     friendList.add(friend);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
                  if(listener != null) {
                      activity.runOnUiThread(listener::onError);
                  }
                  return;
               }
               // The cache is written on the worker thread before onComplete is posted to the UI
               // thread.
               InternalPrefsUtil.saveFBFriends(activity, friendList);
               activity.runOnUiThread(new Runnable() {
                  public void run() {
                     if (listener != null) {
                        listener.onComplete(friendList);
                     }
                  }
               });
            }
         });         
      } else {
         if (listener != null) {
            listener.onSkipped();
         }
      }
   }
   
   /**
    * A caller receives either onSkipped alone, or onStart followed later by onComplete or onError.
    */
   public static interface FacebookFriendsCacheListener {
      public void onStart();
      public void onSkipped();
      public void onComplete(List<Friend> friendList);
      public void onError();
   }
   
   /**
    * Reads the cache only and makes no request, so it returns whatever was last saved.
    */
   public List<Friend> getFriends() {
      return InternalPrefsUtil.getFBFriends(activity);
   }

}
