/*
 * Wraps the default SharedPreferences of App.context in static calls, fetching them again on each
 * call, so App.onCreate must have set App.context first. Setters use apply(), so a value is
 * readable at once while its write to disk is queued.
 */
package yuku.afw.storage;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import yuku.afw.App;

/**
 * Static access to the app's default shared preferences.
 */
public class Preferences {
	private static SharedPreferences get() {
		return PreferenceManager.getDefaultSharedPreferences(App.context);
	}

	public static boolean contains(String key) {
		return get().contains(key);
	}

	public static String getString(String key) {
		// Returns null when the key is absent.
		return get().getString(key, null);
	}

	public static String getString(String key, String def) {
		return get().getString(key, def);
	}

	public static void setString(String key, String val) {
		get().edit().putString(key, val).apply();
	}

	public static void setBoolean(String key, boolean val) {
		get().edit().putBoolean(key, val).apply();
	}

	public static int getInt(String key, int def) {
		return get().getInt(key, def);
	}

	public static void setInt(String key, int val) {
		get().edit().putInt(key, val).apply();
	}
}
