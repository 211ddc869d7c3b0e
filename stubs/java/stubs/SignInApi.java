package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Stand-in for Google sign-in (a page that redirects with a code, a token endpoint), served by StubServer from stubs/data.
 * /o/oauth2/auth signs the one account in at once: it redirects to redirect_uri with ?code=...;
 * /o/oauth2/token swaps a code it issued (once) for an access and a refresh token, or a refresh
 * token it issued for a new access token, and refuses anything else (400 invalid_grant).
 * AccountApi accepts the access tokens issued here.
 */
public class SignInApi {

	private static final Map<Store, Set<String>> accessTokens = Collections.synchronizedMap(new WeakHashMap<Store, Set<String>>());

	static void register(HttpServer server, File dataDir, Store store) {
		final Set<String> codes = Collections.synchronizedSet(new HashSet<String>());
		final Set<String> refreshTokens = Collections.synchronizedSet(new HashSet<String>());
		final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
		accessTokens.put(store, tokens);
		server.createContext("/o/oauth2/auth", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = StubServer.parseForm(exchange.getRequestURI().getRawQuery() == null ? ""
						: exchange.getRequestURI().getRawQuery());
				String redirect = query.get("redirect_uri");
				if (StubServer.isEmpty(redirect) || !"code".equals(query.get("response_type"))) {
					StubServer.send(exchange, 400, "{\"error\":\"invalid_request\"}");
					return;
				}
				String code = "code-" + UUID.randomUUID();
				codes.add(code);
				exchange.getResponseHeaders().set("Location", redirect + "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8));
				exchange.sendResponseHeaders(302, -1);
				exchange.close();
			}
		});
		server.createContext("/o/oauth2/token", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = StubServer.parseForm(StubServer.readBody(exchange));
				String grant = form.get("grant_type");
				String refresh = null;
				if ("authorization_code".equals(grant) && codes.remove(form.get("code"))) {
					refresh = "refresh-" + UUID.randomUUID();
					refreshTokens.add(refresh);
				} else if (!"refresh_token".equals(grant) || !refreshTokens.contains(form.get("refresh_token"))) {
					StubServer.send(exchange, 400, "{\"error\":\"invalid_grant\"}");
					return;
				}
				String access = "access-" + UUID.randomUUID();
				tokens.add(access);
				StubServer.send(exchange, 200, "{\"access_token\":\"" + access + "\",\"token_type\":\"Bearer\",\"expires_in\":3600"
						+ (refresh == null ? "" : ",\"refresh_token\":\"" + refresh + "\"") + "}");
			}
		});
	}

	/** Whether the request bears an access token issued for this store's server. */
	static boolean authorized(Store store, HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		Set<String> tokens = accessTokens.get(store);
		return header != null && header.startsWith("Bearer ") && tokens != null && tokens.contains(header.substring(7));
	}
}
