/*
 * Builds URL-encoded form bodies for a token request and POSTs them to the given endpoint.
 * exchangeCode and refreshToken only assemble the fields, and post performs the request and turns
 * the whole response body into JSON. The connection is disconnected in every outcome.
 */
package unnamed;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The token endpoint's client: swaps an authorization code, or a refresh token, for tokens. Returns
 * the endpoint's JSON answer, or null when the request fails or is refused.
 */
public class TokenClient {

	public JSONObject exchangeCode(String tokenEndpoint, String code, String clientId, String clientSecret,
			String redirectUri, String grantType) {
		// Each value goes through encode, so a null argument is sent as an empty field, not the
		// text "null".
		return post(tokenEndpoint, "code=" + encode(code) + "&client_id=" + encode(clientId) + "&client_secret="
				+ encode(clientSecret) + "&redirect_uri=" + encode(redirectUri) + "&grant_type=" + encode(grantType));
	}

	public JSONObject refreshToken(String tokenEndpoint, String refreshToken, String clientId, String clientSecret) {
		// grant_type is fixed here, whereas exchangeCode takes it from the caller.
		return post(tokenEndpoint, "refresh_token=" + encode(refreshToken) + "&client_id=" + encode(clientId)
				+ "&client_secret=" + encode(clientSecret) + "&grant_type=refresh_token");
	}

	private JSONObject post(String endpoint, String form) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(endpoint).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			// Any status other than 200 returns before the body is read, so error bodies are never
			// parsed.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads 4096-byte chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String encode(String value) {
		try {
			// URLEncoder writes spaces as "+" and reserved characters as %XX, which is the
			// form-encoding that the Content-Type header declares.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
