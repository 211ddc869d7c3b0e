package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The YouTube stand-in's state and its routing: the catalogue of stubs/data/youtube.json, loaded
 * once per server and changed in memory by the account's actions (callers synchronize on data), and
 * the handlers of /youtube/v3/{resource}, one per "METHOD resource" (e.g. "GET search").
 *
 * youtube.json holds YouTube Data API v3 resources: "videos" (id, snippet, contentDetails,
 * statistics), "channels", "playlists" (each with its video ids in "items" and "mine" for the
 * account's own), "categories", "comments" (comment threads by video id) and "account" (the signed-in
 * user's state).
 */
public class Store {

	public final JSONObject data;
	private final Map<String, HttpHandler> routes = new ConcurrentHashMap<String, HttpHandler>();

	Store(File dataDir) throws IOException {
		File file = new File(dataDir, "youtube.json");
		try {
			data = new JSONObject(file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "{}");
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	void route(String methodAndResource, HttpHandler handler) {
		routes.put(methodAndResource, handler);
	}

	void register(HttpServer server) {
		server.createContext("/youtube/v3/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String resource = exchange.getRequestURI().getPath().substring("/youtube/v3/".length());
				HttpHandler handler = routes.get(exchange.getRequestMethod() + " " + resource);
				if (handler == null) {
					StubServer.send(exchange, 404, "{\"error\":{\"code\":404}}");
				} else {
					handler.handle(exchange);
				}
			}
		});
	}
}
