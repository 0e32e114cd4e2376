/*
 * Keeps per-install values in the private tq_device_info preferences and builds the two maps that
 * device updates carry. getMetrics reads the platform, build fields, locale and the last fix held
 * by TQLocationInfo. getSettings reads the stored flags and the push token. Every write uses
 * apply(), so it returns before the value reaches disk.
 */
package nornedex.android.sdk.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import nornedex.android.sdk.TQ;

/**
 * Device id, settings flags and push token, kept in one SharedPreferences file, and the device's metrics.
 */
public class TQDeviceInfo {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("tq_device_info", Context.MODE_PRIVATE);
	}

	/**
	 * The first call creates a random UUID and stores it, and later calls return the stored one,
	 * so the id lasts until the app's data is cleared.
	 */
	public static String getDeviceId(Context context) {
		String id = prefs(context).getString("device_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs(context).edit().putString("device_id", id).apply();
		}
		return id;
	}

	public static boolean isLocationEnabled(Context context) {
		// A flag that was never set reads as true, so location counts as enabled until it is
		// turned off.
		return prefs(context).getBoolean("location_enabled", true);
	}

	public static void setLocationEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean("location_enabled", enabled).apply();
	}

	public static void setPushEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean("push_enabled", enabled).apply();
	}

	public static void setPushToken(Context context, String token) {
		prefs(context).edit().putString("push_token", token).apply();
	}

	public static Map<String, Object> getMetrics(Context context) {
		Map<String, Object> metrics = new HashMap<>();
		metrics.put("platform", TQ.shared().getPlatform());
		metrics.put("os_version", Build.VERSION.RELEASE);
		metrics.put("device", Build.MODEL);
		metrics.put("locale", Locale.getDefault().toString());
		Location location = TQLocationInfo.shared().getLastLocation();
		// The latitude and longitude keys are left out of the map entirely until a first fix has
		// arrived.
		if (location != null) {
			metrics.put("latitude", location.getLatitude());
			metrics.put("longitude", location.getLongitude());
		}
		return metrics;
	}

	public static Map<String, Object> getSettings(Context context) {
		Map<String, Object> settings = new HashMap<>();
		settings.put("location_enabled", isLocationEnabled(context));
		// push_enabled also defaults to true, and push_token stays null until a registration reply
		// stores one.
		settings.put("push_enabled", prefs(context).getBoolean("push_enabled", true));
		settings.put("push_token", prefs(context).getString("push_token", null));
		return settings;
	}
}
