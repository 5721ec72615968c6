/*
 * Static helpers for the app's Android glue: reading streams and HTTP bodies into strings,
 * checking network state, comparing Intents, locking screen orientation, showing centered toasts,
 * reading the app's version, locating Music folders and deciding whether prime is enabled. The
 * methods share no state and can be called in any order. An orientation set by lockOrientation
 * stays in force until unlockOrientation or another setRequestedOrientation call replaces it.
 * Several helpers absorb failures and return a fallback such as null, an empty string or false,
 * while getDeviceSerial and the HTTP helpers pass exceptions to the caller.
 */
package dorrarix.android.cs.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import dorrarix.android.cs.data.PrefsUtil;
import dorrarix.billing.PrimeDataStore;
import dorrarix.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.protocol.HTTP;

public class CloudskipperUtil{
  /**
   * Reads the stream line by line in the platform default charset and rejoins the lines with \n.
   * CRLF endings therefore become LF, and a final newline follows the last line. An IOException
   * ends reading and returns what was read so far.
   */
  public static String convertToString(InputStream is) {
    StringBuffer sb = new StringBuffer();
     
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
 
    String line = null;
     
    try {
        while ((line = reader.readLine()) != null)
        {
            sb.append(line + "\n");
        }
    } catch (IOException e) {
    }
 
    return sb.toString();
  }
 
    /**
     * Returns the first non-loopback address found across all interfaces, in the order the system
     * lists them, so it may be IPv4 or IPv6; returns null when there is none or the interfaces
     * cannot be listed.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration< NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) { 
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }
  
    /**
     * True whenever ConnectivityManager reports any active network; the network's type is not
     * examined, so a mobile connection also yields true.
     */
    public static Boolean isWifiEnabled(Context context) {
        return getNetworkInfo(context) != null ? true : false;
    }
    
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no default network is active, and the callers
        // treat that as no connection.
        return connMgr.getActiveNetworkInfo();
    }
    
    public static Boolean isWifiActive(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context); 
        Boolean networkIsActive = false;
        
        if (networkInfo != null) {
            Log.d("cs", "Network state: " + networkInfo.getState().toString());
            // Only CONNECTED counts; CONNECTING, DISCONNECTED and the other states give false.
            networkIsActive = networkInfo.getState() == NetworkInfo.State.CONNECTED ?
                    true : false;
        } else {
            Log.d("cs", "Wifi is not enabled");
        }
        
        return networkIsActive;
    }
    
    public static String getDeviceSerial() throws Exception {
        // Use reflection to get system properties that are set via
        // ro.XXX in the build.prop
        Class<?> c = Class.forName("android.os.SystemProperties");
        Method get = c.getMethod("get", String.class);
        // SystemProperties.get is static, so the receiver passed to invoke is ignored; any
        // reflection failure propagates to the caller.
        String serial = (String)get.invoke(c, "ro.serialno");
        return serial;
    }
    
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5.
        return (int)(dp * density + 0.5f);
    }
    
    /**
     * The actions must match. When both intents have extras, each value of intent1 must appear
     * under the same key in intent2; keys that exist only in intent2 are ignored.
     */
    public static boolean areIntentsTheSame(Intent intent1, Intent intent2) {
        boolean same = true;
        
        // Are the intent action the same?
        if (TextUtils.equals(intent1.getAction(), intent2.getAction())) {
            Bundle extras1 = intent1.getExtras();
            Bundle extras2 = intent2.getExtras();
            
            // True exactly when one intent has extras and the other does not.
            if ((extras1 != null || extras2 != null)
                    && ((extras1 == null && extras2 != null)
                            || (extras1 != null && extras2 == null))) {
                same = false;
            } else if (extras1 != null) {
                Set<String> keySet = extras1.keySet();
                
                // Are all the current keys and values equal?
                for (String key : keySet) {
                    // Null keys and null values in intent1 are skipped rather than compared.
                    if (key == null || extras1.get(key) == null) {
                        continue;
                    }
                    
                    if (!extras2.containsKey(key)) {
                        same = false;
                        break;
                    }
                    
                    // Values are compared by their string form, so an Integer 5 and a String "5"
                    // count as the same.
                    if (extras2.get(key) == null || !extras1.get(key).toString()
                            .equals(extras2.get(key).toString())) {
                        same = false;
                        break;
                    }
                }
            }
        } else {
            same = false;
        }
        
        return same;
    }
    
    public static void unregisterReceiverSafe(Activity activity, 
            BroadcastReceiver receiver) {
        try {
            activity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Thrown if receiver was never registered
        }
    }
    
    public static void lockOrientation(Activity activity) {
        int currentOrientation = activity.getResources().
                getConfiguration().orientation;
        int newOrientation;
        
        // Any orientation other than landscape, including undefined, locks to portrait.
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        
        Log.d("cs", "Orientation locked " + newOrientation);
        activity.setRequestedOrientation(newOrientation);
    }
    
    public static void unlockOrientation(Activity activity) {
        // SENSOR lets the device sensor choose the orientation; it does not restore whatever was
        // requested before lockOrientation.
        activity.setRequestedOrientation(
        		ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
    
    public static void makeToast(Activity activity, int stringResource, 
            int duration) {
        // activity has static type Activity, so this calls the Activity overload below and the
        // toast is posted to the UI thread.
        makeToast(activity, activity.getString(stringResource), duration);
    }
    
    public static void makeToast(Context ctx, int stringResource, int duration) {
        final String s = ctx.getString(stringResource);
    	
        makeToast(ctx, s, duration);
    }
    
    public static void makeToast(Context ctx, String string, int duration) {
        // Unlike the Activity overload, this builds and shows the toast on the calling thread, so
        // the caller must be on a thread with a Looper, normally the UI thread.
        Toast toastView = Toast.makeText(ctx, string, duration);
        
        toastView.setGravity(Gravity.CENTER, 0, 0);
        toastView.show();
    }
    
    public static void makeToast(final Activity activity, 
            final String string, final int duration) {
        // runOnUiThread runs the Runnable at once when already on the UI thread and otherwise
        // posts it, so this overload can be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toastView = Toast.makeText(activity, string, duration);

                toastView.setGravity(Gravity.CENTER, 0, 0);
                toastView.show();
            }
        });
    }
    
    public static String getHttpResponseBody(HttpResponse httpResponse) 
            throws IOException, ParseException {        
        final HttpEntity entity = httpResponse.getEntity();
        
        // A missing entity is treated as a caller error, while a missing content stream instead
        // yields an empty body.
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
                
        final InputStream instream = entity.getContent();
        final int BUFFER_SIZE = 1024;
        String body = null;
        
        if (instream == null) {
            body = "";
        } else {
            // getContentLength is -1 when the length is unknown, which passes this check; only a
            // declared length beyond int range is rejected before reading.
            if (entity.getContentLength() > Integer.MAX_VALUE) {
                throw new IllegalArgumentException (
                        "HTTP entity too large to be buffered in memory");
            }
            
            String charset = getContentCharSet(entity);
            if (charset == null){
                charset = HTTP.DEFAULT_CONTENT_CHARSET; // Default to ISO-8859-1
            }
            
            Reader reader = new InputStreamReader(instream, charset);
            StringBuilder buffer = new StringBuilder();
            
            try {            
                char[] tmp = new char[BUFFER_SIZE];
                int l;
                
                // Reads in 1024-char chunks until the end of the stream; the reader, and with it
                // the entity stream, is closed even if reading fails.
                while ((l = reader.read(tmp)) != -1) {
                    buffer.append(tmp, 0, l);
                }
            } finally {
                reader.close();
            }
            
            body = buffer.toString();
        }
        
        return body;
    }
  
    protected static String getContentCharSet(final HttpEntity entity) 
            throws ParseException {        
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
            
        String charset = null;        
        
        if (entity.getContentType() != null) {
            // Only the first element of Content-Type is examined, e.g. "text/html; charset=UTF-8"
            // gives "UTF-8"; with no charset parameter the result is null.
            HeaderElement values[] = entity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        
        return charset;
    }
    
    /**
     * Equal when both are null, or the actions are equal (or both absent) and either both intents
     * have no extras, or both have the same number of extras and every key of i1 has a non-null
     * value in both. Boolean, Long and Integer values are compared through the typed getters, any
     * other value by equals().
     */
    public static boolean areIntentsEqual(Intent i1, Intent i2) {
        boolean isEqual = false;
        
        if (i1 == null || i2 == null) {
            // True only when both are null.
            isEqual = i1 == i2;
        } else if (!TextUtils.equals(i1.getAction(), i2.getAction())) {
            isEqual = false;
        } else {
            Bundle extra1 = i1.getExtras();
            Bundle extra2 = i2.getExtras();
            
            if ((extra1 == null && extra2 == null)) {
                isEqual = true;
            } else if (extra1 == null || extra2 == null) {
                isEqual = false;
            } else if (extra1.size() != extra2.size()) {
                isEqual = false;
            } else {
                Set<String> keys = extra1.keySet();
                String key;
                
                isEqual = true;
                
                for (Iterator<String> i = keys.iterator(); i.hasNext();) { 
                    key = i.next();
                    Object value1 = extra1.get(key);
                    Object value2 = extra2.get(key);
                    
                    if (value1 == null || value2 == null) {
                        isEqual = false;
                        break;
                    } else {
                        Class<?> objectType = value1.getClass();
                        
                        // Matches on the end of the class name, e.g. java.lang.String.
                        if (objectType.getName().endsWith("String")) {
                            isEqual = ((String)value1).equals(value2);
                        } else if (objectType.getName().endsWith("Boolean")) {
                            isEqual = extra1.getBoolean(key) == 
                                    extra2.getBoolean(key);
                        } else if (objectType.getName().endsWith("Long")){ 
                            isEqual = extra1.getLong(key) == 
                                    extra2.getLong(key);
                        } else if (objectType.getName().endsWith("Integer")) {
                        	isEqual = extra1.getInt(key) == 
                        			extra2.getInt(key);
                        } else {
                            isEqual = value1.equals(value2);
                        }
                    }
                    
                    if (!isEqual) {
                        break;
                    }
                }
            }
        }
        
        return isEqual;
    }
    
    public static int getAppVersionCode(Context context) {
        // Falls back to 100000 when this package cannot be found.
        int versionCode = 100000;
        
        try {
            PackageInfo pinfo = context.getPackageManager()
            		.getPackageInfo(context.getPackageName(), 0);
            
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }            

        return versionCode;
    }

    public static String getAppVersion(Context context) {
        String strVersion = "";
        
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            
            // The parts are joined as name, " - r", code; e.g. versionName 2.1 and versionCode 45
            // give "2.1 - r45". Any failure leaves the empty string.
            strVersion = pinfo.versionName + " - r" + pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return strVersion;
    }
    
    /**
     * Returns the Music directory under the root from Util.getExternalStorage, or null when that
     * root is null or Music is not an existing directory; nothing is created.
     */
    public static File getExternalMusicFolder(Context context) {
        File musicFile = null;
        File sdcardFile = Util.getExternalStorage(context);
        
        if (sdcardFile != null) {
            musicFile = new File(sdcardFile, "Music");

            if (musicFile == null || !musicFile.isDirectory()) {
                musicFile = null;
            }
        }
        
        return musicFile;
    }
    
    public static boolean isSdcardPath(File file) {
        // Paths under /sdcard count as internal unless external storage is removable
    	boolean isSdcard = false;
    	
    	// Traced: removable storage gives true for any path; otherwise /sdcard/Music gives false
    	// and /storage/x/Music gives true. The prefix test is on the raw string, so /sdcard2 also
    	// matches.
    	if (Environment.isExternalStorageRemovable()) {
    		isSdcard = true;
    	} else if (file.getAbsolutePath().startsWith("/sdcard")) {
    		isSdcard = false;
    	} else {
    		isSdcard = true;
    	}
    	
    	return isSdcard;
    }
    
    /**
     * Same lookup as getExternalMusicFolder, rooted at Util.getInternalStorage instead.
     */
    public static File getInternalMusicFolder(Context context) {
        File musicFile = null;
        File deviceFile = Util.getInternalStorage(context);
        
        if (deviceFile != null) {
            musicFile = new File(deviceFile, "Music");
            
            if (musicFile == null || !musicFile.isDirectory()) {
                musicFile = null;
            }
        }

        return musicFile;
    }
    
    public static boolean isPrimeEnabled(Context ctx) {
        PrimeDataStore ds = new PrimeDataStore(ctx);
        boolean primeEnabled;
        
            
        // In development mode the stored show-prime preference decides; otherwise the
        // PrimeDataStore's upgrade flag does. The data store is constructed in both cases.
        if (Util.isInDevelopmentMode(ctx)) {
            primeEnabled = PrefsUtil.getShowPrimePref(ctx);
        } else {
            primeEnabled = ds.isPrimeUpgraded();
        }
         
        return primeEnabled;
    }
}
