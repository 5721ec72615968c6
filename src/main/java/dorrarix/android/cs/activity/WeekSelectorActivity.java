/*
 * Empty activity with no behaviour beyond Activity's own.
 */
package dorrarix.android.cs.activity;

import android.app.Activity;

public class WeekSelectorActivity extends Activity{
}
