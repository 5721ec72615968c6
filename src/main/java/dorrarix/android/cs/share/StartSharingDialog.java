/*
 * Asks the user to share through Facebook, Twitter or neither. It reports the choice once through
 * ShareStartDialogListener.onClose as FACEBOOK, TWITTER or SKIP, and then dismisses itself. Each
 * network's icon and caption share one click listener, so a tap on either gives the same result.
 */
package dorrarix.android.cs.share;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import dorrarix.cloudskipper.R;

public class StartSharingDialog extends Dialog {
   /**
    * Alias of this, used by the anonymous listeners to dismiss the dialog and by the lookups
    * below.
    */
   private Dialog dialog = this;
   public static final int ID = 0;
   public static final int FACEBOOK = 1;
   public static final int TWITTER = 2;
   /**
    * SKIP is 0, the same value as ID.
    */
   public static final int SKIP = 0;

   public StartSharingDialog(Context context, final ShareStartDialogListener listener) {
      super(context);
      // The layout must be set first, since every findViewById below searches it.
      setContentView(R.layout.dialog_start_sharing);
      
      View.OnClickListener fbListener = new View.OnClickListener() {
         public void onClick(View v) {
            if (listener != null) {
               listener.onClose(FACEBOOK);
            }
            // Dismissal follows the callback, so the listener runs while the dialog is still
            // showing.
            dialog.dismiss();
         }
      };
      ImageButton facebookBtn = (ImageButton) findViewById(R.id.facebookBtn);
      facebookBtn.setOnClickListener(fbListener);
      TextView facebookText = (TextView) findViewById(R.id.facebookText);
      facebookText.setOnClickListener(fbListener);
      
      View.OnClickListener twitterListener = new View.OnClickListener() {
         public void onClick(View v) {
            if (listener != null) {
               listener.onClose(TWITTER);
            }
            dialog.dismiss();
         }
      };
      ImageButton twitterBtn = (ImageButton) dialog.findViewById(R.id.twitterBtn);
      twitterBtn.setOnClickListener(twitterListener);
      TextView twitterText = (TextView) dialog.findViewById(R.id.twitterText);
      twitterText.setOnClickListener(twitterListener);
      
      TextView skipText = (TextView) dialog.findViewById(R.id.skipText);
      skipText.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            if (listener != null) {
               listener.onClose(SKIP);
            }
            dialog.dismiss();
         }
      });
      
   }
   /**
    * choice is one of FACEBOOK, TWITTER or SKIP; a null listener simply gets nothing.
    */
   public static interface ShareStartDialogListener {
      public void onClose(int choice);
   }

}
