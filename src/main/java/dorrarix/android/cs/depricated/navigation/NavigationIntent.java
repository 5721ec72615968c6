/*
 * Wraps an Android Intent, passing every constructor straight to the superclass, and adds a public
 * list field that can hold further instances of the same type.
 */
package dorrarix.android.cs.depricated.navigation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

public class NavigationIntent extends Intent {

    public NavigationIntent() {
    }

    public NavigationIntent(Intent o) {
        super(o);
    }

    public NavigationIntent(String action, Uri uri) {
        super(action, uri);
    }

    public NavigationIntent(String action) {
        super(action);
    }

    public NavigationIntent(Context packageContext, Class<?> cls) {
        super(packageContext, cls);
    }

    public NavigationIntent(String action, Uri uri, Context packageContext, Class<?> cls) {
        super(action, uri, packageContext, cls);
    }

    /**
     * Public and never initialized here, so it stays null until a caller assigns it.
     */
    public List<NavigationIntent> list;

}
