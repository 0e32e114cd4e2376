/*
 * Holds the latest GPS fix for device metrics and triggers a settings update on each new fix. The
 * shared instance owns one listener, which startRetrievingLocation registers and
 * stopUpdatingLocation removes. locationManager() is also used by TQGeotrigger.
 */
package nornedex.android.sdk.analytics;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import nornedex.android.sdk.TQ;
import nornedex.android.sdk.TQAnalytics;

/**
 * Normal location reporting: on each significant move the fix is kept and reported with the device settings.
 */
public class TQLocationInfo {

	private static TQLocationInfo sShared;

	private Location mLastLocation;

	/**
	 * Runs on the main looper. The fix is stored before updateSettings so that the report it
	 * triggers already carries the new coordinates.
	 */
	private final LocationListener mListener = location -> {
		mLastLocation = location;
		TQAnalytics.shared().updateSettings();
	};

	public static TQLocationInfo shared() {
		if (sShared == null) {
			sShared = new TQLocationInfo();
		}
		return sShared;
	}

	public static LocationManager locationManager() {
		return (LocationManager) TQ.shared().getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getLastLocation() {
		return mLastLocation;
	}

	public boolean isLocationEnabled() {
		return locationManager().isLocationEnabled();
	}

	public void startRetrievingLocation() {
		// There is no minimum time between updates, only a minimum distance of 500 m.
		locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 500, mListener, Looper.getMainLooper());
	}

	public void stopUpdatingLocation() {
		locationManager().removeUpdates(mListener);
	}
}
