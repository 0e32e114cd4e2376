/*
 * Feeds GPS fixes into the shared geo event queue. startGeotriggerService registers one listener
 * with the system location manager, and stopGeotriggerService removes that same listener; both go
 * through the single shared() instance.
 */
package nornedex.android.sdk;

import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import nornedex.android.sdk.analytics.SAGeoEventQueue;

import static nornedex.android.sdk.analytics.TQLocationInfo.locationManager;

/**
 * Geotrigger monitoring: each GPS fix (about every 60 s or 50 m) goes into the geo event queue.
 */
public class TQGeotrigger {

	private static TQGeotrigger sShared;

	private final SAGeoEventQueue mGeoEventQueue = new SAGeoEventQueue();

	/**
	 * Kept as one field so that removeUpdates is given the exact object that was registered.
	 */
	private final LocationListener mListener = mGeoEventQueue::add;

	public static TQGeotrigger shared() {
		if (sShared == null) {
			sShared = new TQGeotrigger();
		}
		return sShared;
	}

	public void startGeotriggerService() {
		locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 50, mListener, Looper.getMainLooper());
	}

	public void stopGeotriggerService() {
		locationManager().removeUpdates(mListener);
	}
}
