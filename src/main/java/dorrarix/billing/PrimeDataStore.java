package dorrarix.billing;

import android.content.Context;

import dorrarix.util.SharedPrefDataStore;

/**
 * The recorded purchase state of prime. Unpaid until a purchase is recorded under KEY_UPGRADED.
 */
public class PrimeDataStore extends SharedPrefDataStore {
	public static final String NAME = "prime";
	public static final String KEY_UPGRADED = "primeUpgraded";

	public PrimeDataStore(Context ctx) {
		super(ctx, NAME);
	}

	public boolean isPrimeUpgraded() {
		return getBoolean(KEY_UPGRADED, false);
	}
}
