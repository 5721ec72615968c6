/*
 * Declares an activity with no behavior beyond the platform Activity.
 */
package dorrarix.android.cs;

import android.app.Activity;

public class WeekSelector extends Activity {
}
