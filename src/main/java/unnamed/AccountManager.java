package unnamed;

import android.content.Context;

/**
 * The app's account state. The app has no billing, so isPurchased always answers unpaid.
 */
public class AccountManager {

	private Context context;

	public AccountManager(Context context) {
		this.context = context;
	}

	public boolean isPurchased() {
		return false;
	}
}
