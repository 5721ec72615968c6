// Stand-in for the Twitter API: a small local server. See the class comment.
package twitterserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the Twitter API (OAuth 1.0a sign-in and REST 1.1), answering the calls the app's
 * share.Twitter client makes: oauth/request_token, oauth/authorize (signs in at once and
 * redirects to the app's callback), oauth/access_token, 1.1/statuses/update.json (keeps the
 * status in statuses, refuses one over 140 characters), 1.1/friendships/create.json (keeps the
 * name in follows) and 1.1/friends/list.json (the users it is given, in Twitter's user shape:
 * id, name, screen_name, profile_image_url). Signatures are not checked. Listens on 127.0.0.1.
 *
 * Start: java -cp CLASSPATH twitterserver.TwitterServer PORT [USERS_JSON_FILE]
 */
public class TwitterServer extends NanoHTTPD {
	public final List<String> statuses = new ArrayList<String>();
	public final List<String> follows = new ArrayList<String>();
	private final JsonArray users;
	private final Map<String, String> callbacks = new HashMap<String, String>();
	private int tokens;

	public TwitterServer(int port, String usersJson) {
		super("127.0.0.1", port);
		users = JsonParser.parseString(usersJson).getAsJsonArray();
	}

	public static void main(String[] args) throws IOException {
		String users = args.length > 1 ? new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8) : "[]";
		new TwitterServer(Integer.parseInt(args[0]), users).start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
		System.out.println("Twitter stand-in on 127.0.0.1:" + args[0]);
	}

	@Override
	public synchronized Response serve(IHTTPSession session) {
		Map<String, String> params;
		try {
			session.parseBody(new HashMap<String, String>());
			params = session.getParms();
		} catch (Exception e) {
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.toString());
		}
		String path = session.getUri();
		int n = ++tokens;
		if (path.equals("/oauth/request_token")) {
			callbacks.put("rt" + n, params.get("oauth_callback"));
			return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT,
					"oauth_token=rt" + n + "&oauth_token_secret=rs" + n + "&oauth_callback_confirmed=true");
		}
		if (path.equals("/oauth/authorize")) {
			String token = params.get("oauth_token");
			Response r = newFixedLengthResponse(Response.Status.REDIRECT, MIME_HTML, "");
			r.addHeader("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=v" + n);
			return r;
		}
		if (path.equals("/oauth/access_token")) {
			return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT,
					"oauth_token=1-at" + n + "&oauth_token_secret=as" + n + "&user_id=1&screen_name=me");
		}
		JsonObject json = new JsonObject();
		if (path.equals("/1.1/statuses/update.json")) {
			String status = params.get("status");
			if (status.codePointCount(0, status.length()) > 140) {
				return newFixedLengthResponse(Response.Status.FORBIDDEN, "application/json",
						"{\"errors\":[{\"code\":186,\"message\":\"Status is over 140 characters.\"}]}");
			}
			statuses.add(status);
			System.out.println("status: " + status);
			json.addProperty("id", n);
			json.addProperty("text", status);
		} else if (path.equals("/1.1/friendships/create.json")) {
			follows.add(params.get("screen_name"));
			json.addProperty("id", n);
			json.addProperty("screen_name", params.get("screen_name"));
		} else if (path.equals("/1.1/friends/list.json")) {
			json.add("users", users);
			json.addProperty("next_cursor", 0);
			json.addProperty("previous_cursor", 0);
		} else {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, path);
		}
		return newFixedLengthResponse(Response.Status.OK, "application/json", new Gson().toJson(json));
	}
}
