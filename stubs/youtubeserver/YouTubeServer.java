// Stand-in for the YouTube search API (GData v2): a small local server. See the class comment.
package youtubeserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the YouTube video search (GData v2, alt=jsonc) that api/youtube/YouTube calls.
 * It answers GET ?q=...&max-results=N with {"apiVersion", "data": {"totalItems", "items"}},
 * the items being the videos it is given (JSON objects: id, title, thumbnail.sqDefault, ...)
 * whose title holds every word of q; with none, data has no items, as the API answered.
 * Listens on 127.0.0.1.
 *
 * Start: java -cp CLASSPATH youtubeserver.YouTubeServer PORT VIDEOS_JSON_FILE
 */
public class YouTubeServer extends NanoHTTPD {
	private final JsonArray videos;

	public YouTubeServer(int port, String videosJson) {
		super("127.0.0.1", port);
		videos = JsonParser.parseString(videosJson).getAsJsonArray();
	}

	public static void main(String[] args) throws IOException {
		String videos = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
		new YouTubeServer(Integer.parseInt(args[0]), videos).start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
		System.out.println("YouTube stand-in on 127.0.0.1:" + args[0]);
	}

	@Override
	public Response serve(IHTTPSession session) {
		Map<String, String> params = session.getParms();
		String[] words = params.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\s+");
		String max = params.get("max-results");
		int left = max == null ? 25 : Integer.parseInt(max);
		JsonArray items = new JsonArray();
		for (JsonElement video : videos) {
			String title = video.getAsJsonObject().get("title").getAsString().toLowerCase(Locale.ROOT);
			boolean all = true;
			for (String word : words) {
				all &= title.contains(word);
			}
			if (all && left-- > 0) {
				items.add(video);
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("totalItems", items.size());
		if (items.size() > 0) {
			data.add("items", items);
		}
		JsonObject feed = new JsonObject();
		feed.addProperty("apiVersion", 2.1);
		feed.add("data", data);
		return newFixedLengthResponse(Response.Status.OK, "application/json", feed.toString());
	}
}
