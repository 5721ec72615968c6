/*
 * Shows a searchable, fast-scrolling list of friends drawn from the Facebook cache, Twitter or
 * both, as chosen by the "facebook" and "twitter" boolean extras of the launching intent. onCreate
 * loads each enabled source through setFriendList, which merges the lists and creates or refreshes
 * the single FriendAdapter on the UI thread. Typing in the search field filters that adapter. A
 * tap returns RESULT_OK with the friend's id, name and screen name as extras, then finishes the
 * activity. Small and normal screens are held in portrait.
 */
package dorrarix.android.cs.share;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import dorrarix.android.cs.global.CSEnvironment;
import dorrarix.cloudskipper.R;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendPicker extends ListActivity {
   private List<Friend> friendList;
   private EditText filterText = null;
   private FriendAdapter adapter = null;
   boolean shouldPostToFb = false;
   boolean shouldPostToTwitter = false;
   private Drawable facebookIcon;
   private Drawable twitterIcon;
   private FacebookHelper fbHelper;
   private Facebook fb;
   private Twitter twitter;
   /**
    * Same object as this, set first in onCreate so the anonymous classes reach the ListActivity
    * through it.
    */
   private ListActivity activity;
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      activity = this;
      super.onCreate(savedInstanceState);
      initScreenRotation();
      // getExtras returns null when the intent carries none, so the caller must always supply
      // these extras.
      Bundle extras = activity.getIntent().getExtras();
      shouldPostToFb = extras.getBoolean("facebook");
      shouldPostToTwitter = extras.getBoolean("twitter");
      // The content view must be set before findViewById and getListView below can find anything.
      setContentView(R.layout.activity_share_picker);
      filterText = (EditText) findViewById(R.id.picker_search_filter);
      filterText.addTextChangedListener(filterTextWatcher);
      Resources r = getResources();
      facebookIcon = r.getDrawable(R.drawable.ic_facebook);
      twitterIcon = r.getDrawable(R.drawable.ic_twitter);
      
      // Facebook friends come from the cache only; no request is made here, so an empty or stale
      // cache is shown as it is.
      if(shouldPostToFb){
         fbHelper = new FacebookHelper(this);
         setFriendList(fbHelper.getFriends());
      }
      // Twitter is loaded second, so with both flags set its friends are appended to the Facebook
      // list and the result is sorted.
      if(shouldPostToTwitter){
         twitter = new Twitter(this, null);
         setFriendList(twitter.getFriends());
      }
      
      activity.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            Intent i = new Intent();
            // pos indexes the adapter's current items, which reflect any active filter.
            Friend friend = adapter.getItem(pos);
            // A null friend still returns RESULT_OK, just without the extras.
            if (friend != null) {
               i.putExtra("id", friend.id);
               i.putExtra("name", friend.name);
               i.putExtra("screenName", friend.screenName);
            }
            FriendPicker.this.setResult(Activity.RESULT_OK, i);
            
            activity.finish();
         }

      });
   }
   
   
   /**
    * Locks normal and small screens to portrait and lets large screens follow the sensor
    */
   protected void initScreenRotation(){
       // determine screen size
       boolean mIsLargeScreen = 
           (this.getBaseContext().getResources().getConfiguration().screenLayout &
               Configuration.SCREENLAYOUT_SIZE_MASK) ==
               Configuration.SCREENLAYOUT_SIZE_LARGE;
       
       // Large and extra-large are checked separately because the masked size is a single value,
       // not a set of flags.
       boolean mIsXLargeScreen = 
           (this.getBaseContext().getResources().getConfiguration().screenLayout &
               Configuration.SCREENLAYOUT_SIZE_MASK) ==
               Configuration.SCREENLAYOUT_SIZE_XLARGE;

       //if this is a tablet form factor then follow the sensor.
       if(mIsLargeScreen || mIsXLargeScreen){
           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
       }else{
           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
       }
   }
   
   private TextWatcher filterTextWatcher = new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         // Before the adapter exists, typing has no effect.
         if(adapter != null) {
            adapter.getFilter().filter(s);
         }
      }
   };
   
   /**
    * Posts to the UI thread so it can be called from any thread. Called from onCreate, it runs at
    * once, since that is already the UI thread.
    */
   private void setFriendList(List<Friend> friends){
      final List<Friend> f = friends != null ? friends : new ArrayList<Friend>();
      activity.runOnUiThread(new Runnable() {
         public void run() {
            // A missing list counts as empty. The first list becomes the backing list itself;
            // later lists are appended into it.
            if(friendList == null) {
               friendList = f;
            } else {
               if(f != null) {
                  friendList.addAll(f);
                  // Sorting happens only on a merge, so a single source keeps the order it arrived
                  // in.
                  Collections.sort(friendList);
               }
            }
            if (adapter == null) {
               // The adapter wraps friendList itself, so a later addAll shows up once
               // notifyDataSetChanged runs.
               adapter = new FriendAdapter(activity, R.layout.list_item_track,friendList);
               activity.getListView().setFastScrollEnabled(true);
               if (adapter != null) {
                  activity.setListAdapter(adapter);
               }
            } else {
               adapter.notifyDataSetChanged();
            }
         }
      });
   }
   
   boolean twitterComplete = false;
   boolean fbComplete = false;
   /**
    * ListAdapter of friends.
    */
   private class FriendAdapter extends ArrayAdapter<Friend> implements SectionIndexer {

      /**
       * Maps an upper-cased first letter to the position of the first friend starting with it.
       */
      private HashMap<String, Integer> alphaIndexer;
      /**
       * The same letters as alphaIndexer's keys, sorted; these are the fast-scroll sections.
       */
      private String[] sections;
      
      public FriendAdapter(Context context, int textViewResourceId, List<Friend> items) {
         super(context, textViewResourceId, items);
         // The index is built here unless both sources are on; notifyDataSetChanged rebuilds it
         // either way.
         if(!shouldPostToFb || !shouldPostToTwitter){
         setIndexer();
         }
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         // Reuses a recycled row when given one, so every view below is set or hidden on each
         // call.
         View v = convertView;
         if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_track, null);
         }
         Friend friend = getItem(position);
         if (friend != null) {
            TextView line1 = (TextView) v.findViewById(R.id.line1);
            TextView line2 = (TextView) v.findViewById(R.id.line2);
            // The icon id comes from the library's R class, unlike the other row views.
            ImageView icon = (ImageView) v.findViewById(dorrarix.lib.R.id.icon);
            ImageView carot = (ImageView) v.findViewById(R.id.carot);

            if (line1 != null) {
               line1.setText(friend.name);
               // Facebook friends show the name only. Others show "@screenName" on the second line
               // and the Twitter icon.
               if (friend.isFacebook()) {
                  line2.setVisibility(View.GONE);
                  carot.setImageDrawable(facebookIcon);
               } else {
                  line2.setText("@" + friend.screenName);
                  line2.setVisibility(View.VISIBLE);
                  carot.setImageDrawable(twitterIcon);
               }
               // The picture is shown only for a non-empty URL; a recycled row hides the last one.
               if(friend.pictureUrl != null && !friend.pictureUrl.equals("")){
                  icon.setImageURI(Uri.parse(friend.pictureUrl));
                  icon.setVisibility(View.VISIBLE);
               } else {
                  icon.setVisibility(View.GONE);
               }
            }
         }
         return v;
      }
      
      @Override
      public void notifyDataSetChanged(){
         // Rebuilds the index before the list redraws, so fast scroll sees the new letters.
         setIndexer();
         super.notifyDataSetChanged();
      }
      
      /**
       * Sets the iterator over the list of friends indexed by their first letter
       */
      public void setIndexer(){
         // getCount and getItem follow the current filter, so after filtering the index covers
         // only the visible friends.
         alphaIndexer = new HashMap<String, Integer>();
         for(int i = this.getCount() - 1; i >= 0; i--)
         {
             Friend friend = getItem(i);
             // Needs a non-empty name. Walking back from the end, an earlier position overwrites a
             // later one, so each letter maps to its first position. For example, sorted
             // [Al, Ann, bob] gives A→0, B→2.
             alphaIndexer.put(friend.name.substring(0, 1).toUpperCase(), i);
         }
         Set<String> keys = alphaIndexer.keySet();

         Iterator<String> it = keys.iterator();
         ArrayList<String> keyList = new ArrayList<String>();

         while (it.hasNext())
         {
             String key = it.next();
             keyList.add(key);
         }
         // HashMap key order is unspecified, so the letters are sorted; for the example above,
         // sections becomes [A, B].
         Collections.sort(keyList);
         sections = new String[keyList.size()]; // simple conversion to an array
         keyList.toArray(sections);
      }

      public int getPositionForSection(int section)
      {

             String letter = sections[section];

             // For sections [A, B], section 1 gives "B" and then its first position, 2.
             return alphaIndexer.get(letter);
      }


         /**
          * Every position reports section 0.
          */
         public int getSectionForPosition(int position) {
              return 0;
         }

         public Object[] getSections() {
              return sections;
         }


   }
   @Override
   public void onDestroy() {
      // Detaches the watcher and clears the adapter before the superclass teardown runs.
      filterText.removeTextChangedListener(filterTextWatcher);
      setListAdapter(null);
      adapter = null;
      super.onDestroy();
   }
   private List<Friend> getFBFriends() throws FacebookError {
      List<Friend> friendList = new ArrayList<Friend>();
      fb = new Facebook(CSEnvironment.getFbAppKey(this));
      FBSessionStore.restore(fb,this);
      Bundle params = new Bundle();
      params.putString("fields", "id,name");
      try{
         Bundle bundle = new Bundle();
         bundle.putString("method", "fql.query");
         bundle.putString("query", "SELECT name, uid, pic_square FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1=me()) ORDER BY name");
         String response = fb.request(bundle);
         response = "{\"data\":" + response + "}";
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
      }
      return friendList;
   }
}
