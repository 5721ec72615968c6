// Stand-in for the desktop sync server: a small local server. See the class comment.
package syncserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the desktop sync server that the phone syncs its "to go" playlists from. It serves
 * a folder of music: every .m3u file below it is a playlist of the tracks its lines name (relative
 * to the .m3u's folder). It answers /device/test/hi-from-device, /device/sync/file-list (the
 * playlists as XML) and /files/PATH (the bytes of the track at PATH), and starts a sync by calling
 * the phone's /test/hi-from-server and /sync/start with its own ip and port. Everything is on
 * 127.0.0.1.
 *
 * Start: java -cp target/classes:nanohttpd-2.3.1.jar syncserver.DesktopSyncServer MUSIC_DIR PORT [PHONE_PORT]
 * With PHONE_PORT it asks the phone to sync once and exits, else it serves until stopped.
 */
public class DesktopSyncServer extends NanoHTTPD {
	public static final String HOST = "127.0.0.1";

	private final File root;

	public DesktopSyncServer(File root, int port) {
		super(HOST, port);
		this.root = root.getAbsoluteFile();
	}

	public static void main(String[] args) throws Exception {
		DesktopSyncServer server = new DesktopSyncServer(new File(args[0]), Integer.parseInt(args[1]));
		server.start(SOCKET_READ_TIMEOUT, args.length > 2);
		System.out.println("Serving " + server.root + " on " + HOST + ":" + server.getListeningPort());
		if (args.length > 2) {
			int phonePort = Integer.parseInt(args[2]);
			System.out.println("hi-from-server: " + server.callPhone(phonePort, "/test/hi-from-server"));
			System.out.println("sync/start: " + server.callPhone(phonePort, "/sync/start"));
			server.stop();
		}
	}

	/**
	 * Calls the phone's listener at path with this server's ip and port, and returns the body of
	 * its answer (the error body when it fails).
	 */
	public String callPhone(int phonePort, String path) throws IOException {
		URL url = new URL("http://" + HOST + ":" + phonePort + path + "?ip=" + HOST + "&port=" + getListeningPort());
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	@Override
	public Response serve(IHTTPSession session) {
		String uri = session.getUri();
		try {
			if (uri.equals("/device/test/hi-from-device")) {
				return newFixedLengthResponse("ok");
			} else if (uri.equals("/device/sync/file-list")) {
				return newFixedLengthResponse(Response.Status.OK, "text/xml; charset=UTF-8", fileList());
			} else if (uri.startsWith("/files/")) {
				File file = new File(root, uri.substring(7));
				if (file.isFile() && isInRoot(file)) {
					return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(uri), new FileInputStream(file), file.length());
				}
			}
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + uri);
		} catch (IOException e) {
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
		}
	}

	/**
	 * The playlists as <playlists><playlist name persistentId path><track name persistentId
	 * devicePath serverPath size/></playlist></playlists>.
	 */
	protected String fileList() throws IOException {
		List<File> m3us;
		try (Stream<java.nio.file.Path> paths = Files.walk(root.toPath())) {
			m3us = paths.map(java.nio.file.Path::toFile).filter(f -> f.getName().toLowerCase().endsWith(".m3u")).sorted().collect(Collectors.toList());
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<playlists>\n");
		for (File m3u : m3us) {
			String folder = relative(m3u.getParentFile());
			String name = m3u.getName().substring(0, m3u.getName().length() - 4);
			xml.append("<playlist").append(attrs("name", name, "persistentId", id(relative(m3u)), "path", folder.isEmpty() ? "/" : "/" + folder + "/")).append(">\n");
			for (String line : Files.readAllLines(m3u.toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				File track = new File(line).isAbsolute() ? new File(line) : new File(m3u.getParentFile(), line);
				if (!track.isFile() || !isInRoot(track)) {
					System.err.println("Skipping " + line + " in " + m3u);
					continue;
				}
				String path = relative(track);
				String trackName = track.getName().replaceFirst("\\.[^.]*$", "");
				xml.append("  <track").append(attrs("name", trackName, "persistentId", id(path), "devicePath", "/" + path,
						"serverPath", "/files/" + path, "size", String.valueOf(track.length()))).append("/>\n");
			}
			xml.append("</playlist>\n");
		}
		return xml.append("</playlists>\n").toString();
	}

	private boolean isInRoot(File file) throws IOException {
		return file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
	}

	private String relative(File file) throws IOException {
		return root.getCanonicalFile().toPath().relativize(file.getCanonicalFile().toPath()).toString().replace(File.separatorChar, '/');
	}

	private static String id(String path) {
		return String.format("%08X", path.hashCode());
	}

	private static String attrs(String... namesAndValues) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			String v = namesAndValues[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
			s.append(' ').append(namesAndValues[i]).append("=\"").append(v).append('"');
		}
		return s.toString();
	}
}
