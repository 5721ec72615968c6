/*
 * Funnels every failure callback of an asynchronous Facebook request into one abstract onError,
 * after logging the error message under the "fb" tag with a prefix naming its kind. Subclasses
 * therefore implement only onComplete and onError.
 */
package dorrarix.android.cs.share;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Base class for cleaning up errors.
 */
public abstract class FBAsyncRequestListener implements AsyncFacebookRunner.RequestListener {

   public abstract void onComplete(String response, Object state);
   /**
    * Runs on whatever thread delivered the failure. Neither the error nor the state is passed on,
    * so a subclass can't tell which kind of failure occurred.
    */
   public abstract void onError();
   
   public void onFacebookError(FacebookError error, Object state) {
      Log.e("fb", "Facebook Error:" + error.getMessage());
      onError();
   }
   public void onFileNotFoundException(FileNotFoundException error, Object state) {
      Log.e("fb", "Resource not found:" + error.getMessage());
      onError();
   }
   public void onIOException(IOException error, Object state) {
      Log.e("fb", "Network Error:" + error.getMessage());
      onError();
   }
   public void onMalformedURLException(MalformedURLException error, Object state) {
      Log.e("fb", "Invalid URL:" + error.getMessage());
      onError();
   }
}
