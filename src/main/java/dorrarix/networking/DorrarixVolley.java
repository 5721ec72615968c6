/*
 * Volley subclass whose getCacheDir override hands the choice of cache directory for a context and
 * name to Util.getCacheDir.
 */
package dorrarix.networking;

import android.content.Context;

import dorrarix.util.Util;

import com.android.volley.toolbox.Volley;

import java.io.File;

public class DorrarixVolley extends Volley {

    @Override
    public File getCacheDir(Context ctx, String name) {
        return Util.getCacheDir(ctx, name);
    }

}
