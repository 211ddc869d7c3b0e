package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The app's account state: the tokens of the Google sign-in, kept in the prefs file "account". The
 * app is signed in while an access token is stored. The app has no billing, so isPurchased always
 * answers unpaid.
 */
public class AccountManager {

	private Context context;
	private SharedPreferences prefs;

	public AccountManager(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
	}

	public boolean isPurchased() {
		return false;
	}

	public boolean isSignedIn() {
		return !TextUtils.isEmpty(getAccessToken());
	}

	public void saveRefreshToken(String refreshToken) {
		prefs.edit().putString("refresh_token", refreshToken).commit();
	}

	public String getRefreshToken() {
		return prefs.getString("refresh_token", "");
	}

	public void saveAccessToken(String accessToken) {
		prefs.edit().putString("access_token", accessToken).commit();
	}

	public String getAccessToken() {
		return prefs.getString("access_token", "");
	}

	/**
	 * Swaps the stored refresh token for a new access token and stores it. False when the token
	 * endpoint refuses or cannot be reached.
	 */
	public boolean refreshAccessToken() {
		try {
			String accessToken = new TokenClient().refreshToken(IntentActions.tokenEndpoint, getRefreshToken(),
					IntentActions.clientId, IntentActions.clientSecret).getString("access_token");
			saveAccessToken(accessToken);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Forgets the tokens and tells the screens the account is gone. */
	public void logout() {
		prefs.edit().clear().commit();
		context.sendBroadcast(new Intent("wotube.intent.logout.account"));
	}
}
