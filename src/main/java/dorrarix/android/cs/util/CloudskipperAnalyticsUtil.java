package dorrarix.android.cs.util;

import dorrarix.util.AnalyticsUtil;

/**
 * Declares no members of its own; all behaviour comes from AnalyticsUtil.
 */
public class CloudskipperAnalyticsUtil extends AnalyticsUtil {
}
