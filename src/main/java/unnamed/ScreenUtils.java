/*
 * Reads the default display's size in pixels from an Activity and holds a shared bitmap map.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;

public class ScreenUtils {
	/**
	 * Process-wide and unbounded. HashMap has no locking of its own, so use from several threads
	 * needs outside synchronization.
	 */
	public static HashMap<String, Bitmap> bitmapCache = new HashMap<>();


	/**
	 * The context must be an Activity, or the cast throws ClassCastException.
	 */
	public static int getScreenWidth(Context context) {
		return ((Activity) context).getWindowManager().getDefaultDisplay()
				.getWidth();
	}

	public static int getScreenHeight(Context context) {
		return ((Activity) context).getWindowManager().getDefaultDisplay()
				.getHeight();
	}

}
