package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the stream-info pages and endpoints that YoutubeStreams reads (hd/sd addresses of a known video), served by StubServer from stubs/data.
 *
 * stubs/data/streams.json names the catalogue videos (youtube.json) that have streams, the formats
 * of each (itag 22 is HD, 18 SD) and the page that carries its stream map ("watch", or only
 * "info"); "bytes" is the length of a stream per itag. Pages give the map as
 * "url_encoded_fmt_stream_map": "...", one entry per format (itag, url and its signature):
 * - GET /watch?v={id}: the watch page; its map signs each entry plainly (sig=).
 * - GET /get_video_info?video_id={id}: the info page of every video that has streams; its map
 *   gives each signature scrambled (s=, reversed).
 * - POST /stream/decode and /stream/decode_info (form field "content", a map): read the map into
 *   {"hd": ..., "sd": ...} addresses ("" for a missing format). decode reads plain signatures
 *   only, decode_info both kinds. A map that yields no address is refused (400).
 * - GET /videoplayback?id=&itag=&signature=: the stream bytes when the signature is the one
 *   issued for that video and format, else 403.
 * The app reaches the first three through AesDecryptor: the system properties WATCH_PAGE, DECODE
 * and DECODE_INFO below name them (http://127.0.0.1/watch?v=%s, http://127.0.0.1/stream/decode,
 * http://127.0.0.1/stream/decode_info); the info page is the config's "large" address.
 */
public class StreamApi {

	/** System property names: the hidden constants of YoutubeStreams. */
	public static final String WATCH_PAGE = "1zc/BWxi5w7TeqsbK3Vq/LruBY6tpVCaUmTguxilHZtr4owXaWr30vuGAHuYFJ27";
	public static final String DECODE = "/Q4ZL9RrydoWYGAAK1BYxKWA5uENM74Id5Cic1mUl8MbQwcWoEDHuVKIKy1D/ILV9QR6q5dXimeS5+34PEGx7c/XJkGa/gbd7V0RmZYAOyY=";
	public static final String DECODE_INFO = "/Q4ZL9RrydoWYGAAK1BYxKWA5uENM74Id5Cic1mUl8MbQwcWoEDHuVKIKy1D/ILV9QR6q5dXimeS5+34PEGx7fPxCkIcpSBIvz09h/68D4Y=";

	private static final String MAP_KEY = "url_encoded_fmt_stream_map";

	static void register(HttpServer server, File dataDir, final Store store) throws IOException {
		File file = new File(dataDir, "streams.json");
		final JSONObject streams;
		try {
			streams = new JSONObject(file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "{}");
		} catch (Exception e) {
			throw new IOException(e);
		}
		server.createContext("/watch", new Route() {
			@Override
			void serve(HttpExchange exchange) throws Exception {
				String id = query(exchange).get("v");
				JSONObject video = findVideo(store, id);
				if (video == null) {
					StubServer.send(exchange, 404, "");
					return;
				}
				JSONObject entry = streams(streams, id);
				String map = entry != null && "watch".equals(entry.optString("page")) ? map(exchange, id, entry, false) : null;
				StubServer.send(exchange, 200, page(id, video.getJSONObject("snippet").optString("title"), map,
						map == null ? "login_required" : "ok"));
			}
		});
		server.createContext("/get_video_info", new Route() {
			@Override
			void serve(HttpExchange exchange) throws Exception {
				String id = query(exchange).get("video_id");
				JSONObject video = findVideo(store, id);
				JSONObject entry = video == null ? null : streams(streams, id);
				String map = entry == null ? null : map(exchange, id, entry, true);
				StubServer.send(exchange, 200, page(id, video == null ? "" : video.getJSONObject("snippet").optString("title"),
						map, map == null ? "fail" : "ok"));
			}
		});
		server.createContext("/stream/decode", new Route() {
			@Override
			void serve(HttpExchange exchange) throws Exception {
				String path = exchange.getRequestURI().getPath();
				boolean info = path.equals("/stream/decode_info");
				if (!info && !path.equals("/stream/decode") || !"POST".equals(exchange.getRequestMethod())) {
					StubServer.send(exchange, 404, "");
					return;
				}
				String content = StubServer.parseForm(StubServer.readBody(exchange)).get("content");
				Map<String, String> addresses = decode(content == null ? "" : content, info);
				if (addresses.isEmpty()) {
					StubServer.send(exchange, 400, "");
					return;
				}
				JSONObject reply = new JSONObject();
				reply.put("hd", addresses.containsKey("22") ? addresses.get("22") : "");
				reply.put("sd", addresses.containsKey("18") ? addresses.get("18") : "");
				StubServer.send(exchange, 200, reply.toString());
			}
		});
		server.createContext("/videoplayback", new Route() {
			@Override
			void serve(HttpExchange exchange) throws Exception {
				Map<String, String> query = query(exchange);
				String id = query.get("id");
				String itag = query.get("itag");
				JSONObject entry = findVideo(store, id) == null ? null : streams(streams, id);
				if (entry == null || !hasItag(entry, itag) || !signature(id, itag).equals(query.get("signature"))) {
					StubServer.send(exchange, 403, "");
					return;
				}
				byte[] bytes = new byte[streams.getJSONObject("bytes").getInt(itag)];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = (byte) (i * 31 + id.hashCode());
				}
				exchange.getResponseHeaders().set("Content-Type", "video/mp4");
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
	}

	/** A handler whose failures answer 500. */
	abstract static class Route implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try {
				serve(exchange);
			} catch (Exception e) {
				StubServer.send(exchange, 500, "");
			}
		}

		abstract void serve(HttpExchange exchange) throws Exception;
	}

	private static Map<String, String> query(HttpExchange exchange) {
		String raw = exchange.getRequestURI().getRawQuery();
		return StubServer.parseForm(raw == null ? "" : raw);
	}

	private static JSONObject findVideo(Store store, String id) throws Exception {
		synchronized (store.data) {
			JSONArray videos = store.data.optJSONArray("videos");
			for (int i = 0; id != null && videos != null && i < videos.length(); i++) {
				if (id.equals(videos.getJSONObject(i).optString("id"))) {
					return videos.getJSONObject(i);
				}
			}
		}
		return null;
	}

	private static JSONObject streams(JSONObject streams, String id) throws Exception {
		JSONObject videos = streams.optJSONObject("videos");
		return videos == null ? null : videos.optJSONObject(id);
	}

	private static boolean hasItag(JSONObject entry, String itag) throws Exception {
		JSONArray itags = entry.getJSONArray("itags");
		for (int i = 0; i < itags.length(); i++) {
			if (String.valueOf(itags.getInt(i)).equals(itag)) {
				return true;
			}
		}
		return false;
	}

	/** The page as the app reads it: the map's value runs from 4 characters past its key to the next quote-comma. */
	private static String page(String id, String title, String map, String status) throws Exception {
		StringBuilder page = new StringBuilder("{\"video_id\": " + JSONObject.quote(id) + ", \"title\": " + JSONObject.quote(title) + ", ");
		if (map != null) {
			page.append("\"" + MAP_KEY + "\": \"" + map + "\", ");
		}
		return page.append("\"status\": \"" + status + "\"}").toString();
	}

	private static String map(HttpExchange exchange, String id, JSONObject entry, boolean scrambled) throws Exception {
		String host = exchange.getRequestHeaders().getFirst("Host");
		JSONArray itags = entry.getJSONArray("itags");
		StringBuilder map = new StringBuilder();
		for (int i = 0; i < itags.length(); i++) {
			String itag = String.valueOf(itags.getInt(i));
			String url = "http://" + host + "/videoplayback?id=" + id + "&itag=" + itag;
			String signature = signature(id, itag);
			map.append(i == 0 ? "" : ",").append("itag=" + itag + "&url=" + URLEncoder.encode(url, StandardCharsets.UTF_8)
					+ (scrambled ? "&s=" + new StringBuilder(signature).reverse() : "&sig=" + signature));
		}
		return map.toString();
	}

	/** itag to signed address, for the entries this endpoint can read. */
	private static Map<String, String> decode(String content, boolean info) {
		Map<String, String> addresses = new HashMap<String, String>();
		for (String part : content.trim().split(",")) {
			Map<String, String> fields = StubServer.parseForm(part);
			String signature = fields.get("sig");
			if (signature == null && info && fields.get("s") != null) {
				signature = new StringBuilder(fields.get("s")).reverse().toString();
			}
			if (fields.get("itag") != null && fields.get("url") != null && signature != null) {
				addresses.put(fields.get("itag"), fields.get("url") + "&signature=" + signature);
			}
		}
		return addresses;
	}

	private static String signature(String id, String itag) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest((id + ":" + itag + ":stream").getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < 8; i++) {
				hex.append(String.format("%02x", hash[i]));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
