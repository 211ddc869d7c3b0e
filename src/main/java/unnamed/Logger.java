/*
 * Writes an object's toString text to the error log under a fixed tag and ignores null.
 */
package unnamed;

import android.util.Log;

public class Logger {

	public static void logError(Object err) {
		if(err != null) {
			Log.e("---------------------", err.toString());
		}
	}
}
