package dorrarix.android.cs.sync;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.Properties;

import fi.iki.elonen.NanoHTTPD;

/**
 * Listens for the desktop server's requests and hands each one to RequestGateway. The port is
 * DEFAULT_PORT unless the system property PORT_PROPERTY names another.
 */
public class SyncListener extends NanoHTTPD {
	public static final int DEFAULT_PORT = 8686;
	public static final String PORT_PROPERTY = "cloudskipper.sync.port";

	private static SyncListener sListener;

	protected RequestGateway $gateway;

	public SyncListener(Context context, int port) {
		super(port);
		this.$gateway = new RequestGateway(context);
	}

	/**
	 * Starts the process's one listener, in place of any started before.
	 */
	public static void start(Context context) {
		if (sListener != null) {
			sListener.stop();
		}
		sListener = new SyncListener(context, Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
		try {
			sListener.start();
		} catch (Exception e) {
			Log.e("cs", "Could not start the sync listener", e);
		}
	}

	@Override
	public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {
		Properties params = new Properties();
		// without a query NanoHTTPD lists QUERY_STRING with no value, which Properties can't hold
		for (Map.Entry<String, String> p : parms.entrySet()) {
			if (p.getValue() != null) params.put(p.getKey(), p.getValue());
		}
		try {
			return newFixedLengthResponse($gateway.handleRequestFromServer(uri, method.name(), params));
		} catch (Exception e) {
			Log.e("cs", "Request failed: " + uri, e);
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
		}
	}
}
