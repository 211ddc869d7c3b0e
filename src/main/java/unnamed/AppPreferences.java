package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The players' own settings: the player volume (0..1) and the floating player's state (whether
 * its host activity runs, whether the service is on, the window's size mode, whether the screen
 * went off while it played).
 */
public class AppPreferences {

	private SharedPreferences preferences;

	public AppPreferences(Context context) {
		preferences = context.getSharedPreferences("player", Context.MODE_PRIVATE);
	}

	public float getVolume() {
		return preferences.getFloat("volume", 1f);
	}

	public void setVolume(float volume) {
		preferences.edit().putFloat("volume", volume).commit();
	}

	public boolean isActivityRunning() {
		return preferences.getBoolean("activityRunning", false);
	}

	public void setActivityRunning(boolean running) {
		preferences.edit().putBoolean("activityRunning", running).commit();
	}

	public boolean isServicesEnabled() {
		return preferences.getBoolean("servicesEnabled", false);
	}

	public void setServicesEnabled(boolean enabled) {
		preferences.edit().putBoolean("servicesEnabled", enabled).commit();
	}

	public int getFloatStatus() {
		return preferences.getInt("floatStatus", 0);
	}

	public void setFloatStatus(int status) {
		preferences.edit().putInt("floatStatus", status).commit();
	}

	public boolean isScreenOff() {
		return preferences.getBoolean("screenOff", false);
	}

	public void setScreenOff(boolean screenOff) {
		preferences.edit().putBoolean("screenOff", screenOff).commit();
	}
}
