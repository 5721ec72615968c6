/*
 * An empty subclass that exposes AnalyticsUtil's inherited members under this name.
 */
package dorrarix.android.cs.util;

public class CloudskipperAnalyticsUtil extends AnalyticsUtil {
}
