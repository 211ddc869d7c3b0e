package unnamed;

/**
 * The sign-in constants (Google's OAuth 2.0 endpoints for installed apps, the app's client and the
 * YouTube scope) and the action of the broadcast sent once sign-in has stored the tokens. Each
 * endpoint takes an override from one system property.
 */
public class IntentActions {

	public static final String authUrl = System.getProperty("oauth.auth.url",
			"https://accounts.google.com/o/oauth2/auth");
	public static final String tokenEndpoint = System.getProperty("oauth.token.url",
			"https://accounts.google.com/o/oauth2/token");
	public static final String redirectUri = "http://localhost";
	public static final String clientId = "YOUR_CLIENT_ID.apps.googleusercontent.com";
	public static final String clientSecret = "YOUR_CLIENT_SECRET";
	public static final String scope = "https://www.googleapis.com/auth/youtube";
	public static final String grantType = "authorization_code";

	/** Sent once the tokens of a sign-in are stored. */
	public static final String ACTION_ACCOUNT_STATE = "wotube.intent.connected.account";
}
