package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Stores the access token of a sign-in; it is the last token stored, so the screens waiting for the
 * sign-in are told here.
 */
public class TokenWriter {

	public static void writeAccessToken(Context context, String accessToken) {
		new AccountManager(context).saveAccessToken(accessToken);
		context.sendBroadcast(new Intent(IntentActions.ACTION_ACCOUNT_STATE));
	}
}
