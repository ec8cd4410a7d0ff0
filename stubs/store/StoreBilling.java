/*
 * Stand-in for the app store's billing service, which cannot be had here. It answers "not
 * subscribed" and refuses every purchase; only a test's own call to setSubscribed changes that.
 */
package store;

public class StoreBilling {
	private static boolean subscribed = false;

	public static boolean isSubscribed(String product) {
		return subscribed;
	}

	public static boolean purchase(String product) {
		return false;
	}

	public static void setSubscribed(boolean subscribed) {
		StoreBilling.subscribed = subscribed;
	}
}
