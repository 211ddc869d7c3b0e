package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's outside servers, on this machine (one HTTP server, port 80 by default,
 * since the push host's URL names no port). It serves from its own data folder (stubs/data):
 * the app config for a package name (/config/{package}, from config.json), the push registration
 * (GCMPost, answering StatusCode 1 for a complete form) and thumbnails (/thumbs/{file}).
 */
public class StubServer {

	public static final String PUSH_PATH = "/s8/api/Services/GCM/json/GCMPost";

	private final HttpServer server;
	private final File dataDir;
	/** The YouTube stand-in's catalogue and state. */
	public final Store store;
	/** The push registrations received, as their form fields. */
	public final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public StubServer(File dataDir, int port) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/config/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String pkg = exchange.getRequestURI().getPath().substring("/config/".length());
				JSONObject configs = readJson("config.json");
				JSONObject config = configs == null ? null : configs.optJSONObject(pkg);
				send(exchange, config == null ? 404 : 200, config == null ? "" : config.toString());
			}
		});
		server.createContext(PUSH_PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = parseForm(readBody(exchange));
				boolean complete = "POST".equals(exchange.getRequestMethod())
						&& !isEmpty(form.get("deviceId")) && !isEmpty(form.get("registrationGcmId"))
						&& !isEmpty(form.get("packageName"));
				if (complete) {
					registrations.add(form);
				}
				send(exchange, 200, "{\"StatusCode\":" + (complete ? 1 : 0) + "}");
			}
		});
		server.createContext("/thumbs/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(new File(dataDir, "thumbs"), new File(exchange.getRequestURI().getPath()).getName());
				if (!file.isFile()) {
					send(exchange, 404, "");
					return;
				}
				byte[] bytes = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		store = new Store(dataDir);
		store.register(server);
		YoutubeApi.register(server, dataDir, store);
		AccountApi.register(server, dataDir, store);
		SignInApi.register(server, dataDir, store);
		StreamApi.register(server, dataDir, store);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	JSONObject readJson(String name) throws IOException {
		File file = new File(dataDir, name);
		if (!file.isFile()) {
			return null;
		}
		try {
			return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	static String readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		byte[] bytes = in.readAllBytes();
		in.close();
		return new String(bytes, StandardCharsets.UTF_8);
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
		exchange.close();
	}
}
