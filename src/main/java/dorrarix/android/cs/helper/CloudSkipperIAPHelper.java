/*
 * Sets up IAPBaseHelper for this app by passing the public key, the broadcast action for prime
 * state changes and the single product ID.
 */
package dorrarix.android.cs.helper;

import android.content.Context;

import dorrarix.android.cs.global.CloudskipperConstants;
import dorrarix.billing.IAPBaseHelper;

public class CloudSkipperIAPHelper extends IAPBaseHelper {

    /**
     * Action string handed to the base class; any receiver must use exactly this value to match.
     */
    public static final String PRIME_STATE_CHANGED = "dorrarix.android.cs.PRIME_STATE_CHANGED";
    private static final String PRODUCT_PRIME = "cloudskipper_prime";
    public static final String TAG = CloudSkipperIAPHelper.class.getSimpleName();

    public CloudSkipperIAPHelper(Context ctx) {
        super(ctx, CloudskipperConstants.BASE64_PUBLIC_KEY_FREE, PRIME_STATE_CHANGED, PRODUCT_PRIME);
    }

}
