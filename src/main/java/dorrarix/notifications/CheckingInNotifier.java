/*
 * Decides from a stored app-open counter when to show a rating prompt, then drives a short chain
 * of dialogs: the first asks whether the user is enjoying the app, "yes" leads to a store-review
 * dialog and "no" leads to a feedback dialog. The counters and the hasRated flag live in one
 * SharedPrefDataStore under a fixed name. The notifications-enabled switch lives in a separate
 * Prefs store named by the caller, and shouldShow reads both. Each outcome is reported to the
 * optional listener as popupShown, popupNotShown or a buttonClicked category and action pair.
 */
package dorrarix.notifications;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import dorrarix.lib.R;
import dorrarix.util.L;
import dorrarix.util.SharedPrefDataStore;

public class CheckingInNotifier implements IUserPreference {


    /**
     * The name is fixed, so every instance, whatever prefsName it gets, reads and writes the same
     * counters and hasRated flag.
     */
    public static final String DATA_STORE_NAME = "checking-in-notifier-ds";

    /** The app open count at which the popup is first shown */
    protected int mFirstOpenCount = 10;
    /**
     * Interval, in counted opens, between later showings; a value of zero makes the modulo in
     * attemptToShowPopup throw ArithmeticException once the count reaches mFirstOpenCount.
     */
    protected int mAfterFirstMod = 50;
    /** The number of times shown before the 'don't show again' check box shows up */
    protected int mShowShowAgainCBCount = 1;
    protected int mOldUserRand = 10;

    /**
     * Optional; every callback site checks it for null.
     */
    protected CheckingInNotiferListener mListener;

    /**
     * Holds the open and shown counters plus the hasRated and possiblyNegative flags.
     */
    protected SharedPrefDataStore mDataStore;

    /**
     * Separate store for the user's notifications-enabled switch, which the dialog's check box
     * toggles.
     */
    protected Prefs mPrefs;




    /**
     * Uses the field defaults of 10, 50 and 1 for the show schedule and the check box threshold.
     */
    public CheckingInNotifier(Context ctx, CheckingInNotiferListener listener, String prefsName) {
        this.mListener = listener;
        this.mDataStore = new SharedPrefDataStore(ctx, DATA_STORE_NAME);
        this.mPrefs = new Prefs(ctx, prefsName);
    }

    /**
     * Sets the schedule explicitly; the fields are assigned after the delegated constructor, which
     * reads none of them.
     */
    public CheckingInNotifier(Context ctx, CheckingInNotiferListener listener,
            int firstOpenCount,
            int afterFirstMod, int showShowAgainCBCount, String prefsName) {
        this(ctx, listener, prefsName);
        this.mFirstOpenCount = firstOpenCount;
        this.mAfterFirstMod = afterFirstMod;
        this.mShowShowAgainCBCount = showShowAgainCBCount;
    }

    /**
     * The popup appears when the stored count reaches mFirstOpenCount and again every
     * mAfterFirstMod counts after it. Starting from 0 with the defaults of 10 and 50, the 11th
     * eligible call reads 10 and shows it, the 61st reads 60 and shows it again.
     */
    public void attemptToShowPopup(Context ctx, String appName, boolean isNewUser) {
        // If the user has rated or disabled notifications, nothing is counted and only
        // popupNotShown is reported.
        if (shouldShow()) {
            int activityOpenCount = getAcitivtyOpenCount();

            // With the defaults, a count of 35 gives 25 % 50 = 25, so it falls through to
            // popupNotShown.
            if (activityOpenCount >= this.mFirstOpenCount
                    && (activityOpenCount - this.mFirstOpenCount) % this.mAfterFirstMod == 0) {
                // existing users never get the popup and the open count stays put
                if (!isNewUser) {
                    if (mListener != null) {
                        mListener.popupNotShown();
                    }
                    return;
                }
                this.showPopup(ctx, appName);
            } else {
                if (mListener != null) {
                    mListener.popupNotShown();
                }
            }

            // Reached by off-schedule calls and by new users after the popup, so the counter
            // advances once per eligible call.
            this.saveAcitivtyOpenCount(activityOpenCount + 1);
        } else {
            if (mListener != null) {
                mListener.popupNotShown();
            }
        }
    }

    /**
     * Shows the enjoying question with a message built from localized strings plus the app name,
     * then reports popupShown and increments the shown counter. The count is read before showing,
     * so the increment is based on the pre-show value.
     */
    protected void showPopup(final Context ctx, String appName) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx);

        alertBuilder.setCancelable(true);

        alertBuilder.setTitle(R.string.checking_in_title);

        int dialogShownCount = getDialogShownCount();

        LayoutInflater vi = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout supplies a message TextView and a check box; the check box stays hidden
        // unless the shown-count test below passes.
        LinearLayout cbLayout = (LinearLayout) vi.inflate(
                R.layout.dialog_message_and_checkbox, null);

        // add emoji, built in checking you messaging
        // and then append the app name to the message too
        // (so we don't have custom app name language translated)
        String message = "\n" + ctx.getString(R.string.checking_in_message_emoji)
                + "\n\n" + ctx.getString(R.string.checking_in_message)
                + " " + appName + "?\n";

        TextView messageTV = (TextView) cbLayout.findViewById(R.id.message);
        messageTV.setText(message);

        alertBuilder.setView(cbLayout);

        CheckBox dontShowAgainCB = (CheckBox) cbLayout.findViewById(R.id.checkbox);

        // With the default threshold of 1, the check box first appears on the third showing, when
        // the stored shown count reads 2.
        if (this.getDialogShownCount() > this.mShowShowAgainCBCount) {
            // setup checkbox
            dontShowAgainCB.setText(R.string.checking_in_dont_show_again_message);
            dontShowAgainCB.setVisibility(View.VISIBLE);
            dontShowAgainCB
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean isChecked) {
                            // Checking the box disables notifications, which makes shouldShow
                            // false; unchecking it enables them again.
                            CheckingInNotifier.this.mPrefs.setNotificationsEnabled(!isChecked);
                        }
                    });

        } else {
            dontShowAgainCB.setVisibility(View.GONE);
        }



        // Declining opens the not-enjoying dialog before this one is dismissed.
        alertBuilder.setNegativeButton(ctx.getString(R.string.checking_in_no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                CheckingInNotifier.this.showNotEnjoyingDialog(ctx);

                if (CheckingInNotifier.this.mListener != null) {
                    CheckingInNotifier.this.mListener.buttonClicked("checking-in", ENJOYING_NO);
                }

                dialog.dismiss();
            }
        });

        alertBuilder.setPositiveButton(ctx.getString(R.string.checking_in_yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                CheckingInNotifier.this.showRateUsDialog(ctx);

                if (CheckingInNotifier.this.mListener != null) {
                    CheckingInNotifier.this.mListener.buttonClicked("checking-in", ENJOYING_YES);
                }

                dialog.dismiss();
            }
        });

        // Cancelling only reports to the listener and sets no flag, so the popup can return at the
        // next scheduled count.
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (CheckingInNotifier.this.mListener != null) {
                    CheckingInNotifier.this.mListener.buttonClicked("checking-in", ENJOYING_CANCELLED);
                }
            }
        });

        AlertDialog dialog = alertBuilder.create();
        // A touch outside the dialog counts as a cancel and fires the cancel listener.
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();

        if (this.mListener != null) {
            this.mListener.popupShown();
        }
        // Saved after show, so the next showing sees a count one higher in the check box test.
        this.saveDialogShownCount(dialogShownCount + 1);
    }

    /**
     * Asks for a store review. Choosing to write one, or cancelling, sets hasRated and ends future
     * popups; declining only sets possiblyNegative, so the checking-in popup can still come back.
     */
    protected void showRateUsDialog(final Context ctx) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx);

        alertBuilder.setCancelable(true);

        // add emoji, built in checking you messaging
        // and then append the heart icon
        String message = "\n" + ctx.getString(R.string.rate_us_message_emoji)
                + "\n\n" + ctx.getString(R.string.rate_us_message)
                + " " + ctx.getString(R.string.heart_icon) + "\n";
        alertBuilder.setMessage(message);

        alertBuilder.setTitle(R.string.rate_us_title);

        alertBuilder.setNegativeButton(ctx.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface alert, int which) {

                if (CheckingInNotifier.this.mListener != null) {
                    CheckingInNotifier.this.mListener.buttonClicked("checking-in", "rate-us:no");
                }

                mDataStore.putBoolean(Notifier.DataStoreKeys.possiblyNegative, true);

                alert.dismiss();
            }
        });

        alertBuilder.setPositiveButton(ctx.getString(R.string.write_review), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface alert, int which) {
                mDataStore.putBoolean(Notifier.DataStoreKeys.hasRated, true);

                // go to the market
                Uri uri = Uri.parse("market://details?id=" + ctx.getPackageName());
                try {
                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    L.e("No app store to open %s", uri);
                }

                if (CheckingInNotifier.this.mListener != null) {
                    CheckingInNotifier.this.mListener.buttonClicked("checking-in", "rate-us:yes");
                }

                alert.dismiss();
            }
        });

        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface alert) {
                if (CheckingInNotifier.this.mListener != null) {
                    CheckingInNotifier.this.mListener.buttonClicked("checking-in", "rate-us:cancelled");
                }
                mDataStore.putBoolean(Notifier.DataStoreKeys.hasRated, true);
            }
        });

        AlertDialog dialog = alertBuilder.create();
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    /**
     * Offers to send feedback; yes, no and cancel all set hasRated, which stops further
     * checking-in popups until the flag is cleared.
     */
    protected void showNotEnjoyingDialog(final Context ctx) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx);

        alertBuilder.setCancelable(true);

        // add emoji, built in not enjoying messaging
        String message = "\n" + ctx.getString(R.string.not_enjoying_message_emoji)
                + "\n\n" + ctx.getString(R.string.not_enjoying_message)
                + "\n";
        alertBuilder.setMessage(message);

        alertBuilder.setTitle(R.string.not_enjoying_title);

        alertBuilder.setNegativeButton(ctx.getString(R.string.not_enjoying_no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface alert, int which) {

                alert.dismiss();

                if (CheckingInNotifier.this.mListener != null) {
                    CheckingInNotifier.this.mListener.buttonClicked("checking-in", "not-enjoying:no");
                }

                mDataStore.putBoolean(Notifier.DataStoreKeys.hasRated, true);

            }
        });

        alertBuilder.setPositiveButton(ctx.getString(R.string.not_enjoying_yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface alert, int which) {

                if (CheckingInNotifier.this.mListener != null) {
                    // Feedback handling is left entirely to the listener; with none set, the tap
                    // is only logged.
                    CheckingInNotifier.this.mListener.sendFeedbackClicked();
                } else {
                    L.e("CheckingInDialog listener is null");
                }

                if (CheckingInNotifier.this.mListener != null) {
                    CheckingInNotifier.this.mListener.buttonClicked("checking-in", "not-enjoying:yes");
                }

                mDataStore.putBoolean(Notifier.DataStoreKeys.hasRated, true);

                alert.dismiss();
            }
        });

        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface alert) {
                if (CheckingInNotifier.this.mListener != null) {
                    CheckingInNotifier.this.mListener.buttonClicked("checking-in", "not-enjoying:cancelled");
                }
                mDataStore.putBoolean(Notifier.DataStoreKeys.hasRated, true);
            }
        });

        AlertDialog dialog = alertBuilder.create();
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }



    /**
     * Empties the counter store, which resets the open and shown counts and the rated flags; the
     * Prefs switch is left untouched.
     */
    protected void clear() {
        this.mDataStore.clear();
    }

    protected void saveAcitivtyOpenCount(int value) {
        this.mDataStore.putInt(activityOpenCount, value);
    }

    protected int getAcitivtyOpenCount() {
        // A missing key reads as 0, so counting starts from zero on first use.
        return this.mDataStore.getInt(activityOpenCount, 0);
    }

    protected void saveDialogShownCount(int value) {
        this.mDataStore.putInt(dialogShownCount, value);
    }

    protected int getDialogShownCount() {
        return this.mDataStore.getInt(dialogShownCount, 0);
    }

    protected boolean shouldShow() {
        // A switch that was never set counts as enabled.
        return !this.mDataStore.getBoolean(Notifier.DataStoreKeys.hasRated, false) && this.mPrefs.isNotificationsEnabled();
    }

    /**
     * Lets callers set or reset the flag that shouldShow checks; for example, false allows the
     * popup again.
     */
    public void saveHasRated(boolean hasRated) {
        this.mDataStore.putBoolean(Notifier.DataStoreKeys.hasRated, hasRated);
    }

    @Override
    public Prefs getPrefs(Context ctx) {
        return mPrefs;
    }

    /**
     * Inner class backed by the caller-named store; unlike Notifier.Prefs, its enabled default is
     * fixed at true.
     */
    public class Prefs extends SharedPrefDataStore {
        public Prefs(Context ctx, String prefName) {
            super(ctx, prefName);
        }

        public void setNotificationsEnabled(boolean notificationsEnabled) {
            this.putBoolean(Notifier.UserPrefs.notificationsEnabled, notificationsEnabled);
        }

        public boolean isNotificationsEnabled() {
            return this.getBoolean(Notifier.UserPrefs.notificationsEnabled, true);
        }
    }

    /**
     * Receives outcomes; buttonClicked is always called with category "checking-in" and an action
     * such as enjoying-yes or rate-us:no.
     */
    public interface CheckingInNotiferListener {

        public void popupShown();
        public void popupNotShown();
        public void buttonClicked(String category, String action);
        public void sendFeedbackClicked();
    }

    /** app open count */
    protected static final String activityOpenCount = "activityOpenCount";
    /** number of times the dialog has been shown */
    protected static final String dialogShownCount = "dialogShownCount";

    /**
     * Action strings reported for the cancel, no and yes choices of the first dialog.
     */
    private static final String ENJOYING_CANCELLED = "enjoying-cancelled";

    private static final String ENJOYING_NO = "enjoying-no";

    private static final String ENJOYING_YES = "enjoying-yes";

}
