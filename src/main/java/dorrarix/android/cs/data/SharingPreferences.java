/*
 * Declares a single public string constant, KEY.
 */
package dorrarix.android.cs.data;

public class SharingPreferences {

	public static final String KEY = "cloudskipper";
}
