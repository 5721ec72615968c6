package dorrarix.android.cs.share;

/**
 * A Facebook or Twitter friend. Only Twitter friends have a screen name, so a friend without one
 * is a Facebook friend. Sorted and shown by name.
 */
public class Friend implements Comparable<Friend> {
	public String id;
	public String name;
	public String screenName;
	public String pictureUrl;

	public boolean isFacebook() {
		return screenName == null;
	}

	public boolean isTwitter() {
		return screenName != null;
	}

	@Override
	public int compareTo(Friend another) {
		return name.compareToIgnoreCase(another.name);
	}

	@Override
	public String toString() {
		return name;
	}
}
