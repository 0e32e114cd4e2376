package nornedex.android.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import nornedex.android.sdk.analytics.TQDeviceInfo;
import nornedex.android.sdk.analytics.TQLocationInfo;
import nornedex.android.sdk.push.TQPush;

/**
 * Process-wide SDK entry point. Configuration lives in static fields, so every instance sees the
 * values from the last successful init call.
 */
public class TQ {

	// configuration variables
	private static String sAppKey;
	private static String sAppHost;
	private static String sPlatform;
	private static String sSenderId;

	private static Context sContext;

	final private String TAG = TQ.class.getSimpleName();

	private boolean mStarted;

	// Lifecycle

	static private TQ sShared;

	static public TQ shared() {
		// Lazy creation without synchronization; two threads calling first at once can each build
		// an instance.
		if (sShared == null) {
			sShared = new TQ();
		}

		return sShared;
	}

	/**
	 * Package-private so callers outside the package go through shared().
	 */
	TQ() {
		setStarted(false);
	}

	// Getters and Setters

	public String getAppKey() {
		return sAppKey;
	}

	public String getAppHost() {
		return sAppHost;
	}

	/**
	 * Get the Device Id
	 * @return the device id or null if TQ1 isn't yet initialised
	 */
	public String getUdid() {
		// Returns null until init has stored a context; the id itself comes from TQDeviceInfo.
		return hasContext() ? TQDeviceInfo.getDeviceId(getContext()) : null;
	}

	public String getPlatform() {
		return sPlatform;
	}

	public Context getContext() {
		return sContext;
	}

	// public functions

	/**
	 * Initialize TQ1 SDK.
	 * Uses Production environment - sets the various host properties automatically
	 * @param aAppKey
	 * @param aSenderId
	 * @param aContext
	 */
	public void init(String aAppKey, String aSenderId, Context aContext) {
		init(aAppKey, aSenderId, aContext, TQ1Environment.PRODUCTION);
	}

	/**
	 * Initialize TQ1 SDK with the given environment
	 * @param aAppKey
	 * @param aSenderId
	 * @param aContext
	 * @param environment
	 */
	public void init(String aAppKey, String aSenderId, Context aContext, TQ1Environment environment) {
		// Each missing argument aborts init before any field is written, so a failed call leaves
		// earlier configuration untouched.
		if(environment == null) {
			Log.e(TAG, "TQ not initiated. Missing appHost parameter.");
			return;
		}
		if(aAppKey == null) {
			Log.e(TAG, "TQ not initiated. Missing appKey parameter.");
			return;
		}
		if(aSenderId == null) {
			Log.e(TAG, "TQ not initiated. Missing senderId parameter.");
			return;
		}

		// The three non-production environments all share one host; only PRODUCTION gets its own.
		switch(environment) {
			case DEVELOPMENT:
			case STAGING:
			case QA:
				sAppHost = "https://analytics-staging.example";
				break;
			case PRODUCTION:
				sAppHost = "https://analytics.example";
				break;
		}
		sAppKey = aAppKey;
		sPlatform = "android";
		sSenderId = aSenderId;
		// A null context is accepted here, but start() and getUdid() then stay inert.
		sContext = aContext;
	}

	public boolean hasContext() {
		return (sContext != null);
	}

	// public methods

	/**
	 * Starts analytics, push and, if authorised, the location services
	 */
	public void start() {
		// No-op before init or when already running, so repeated calls never start services twice.
		if (!hasContext()) return;
		if (isStarted()) return;
		// Marked started before the services run, so a re-entrant start() call returns early.
		setStarted(true);
		TQAnalytics.shared().start();

		// Push and both location services depend on Play Services; without it only analytics runs.
		if (isGooglePlayServicesAvailable(sContext)) {
			TQPush.shared(sContext, sSenderId).start();

			// only start the location services if the user has authorised it
			if (ActivityCompat.checkSelfPermission(sContext, Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
				// start the normal reporting (on significant update)
				if (TQLocationInfo.shared().isLocationEnabled()) {
					// Periodic reporting and geotrigger monitoring are gated on separate flags and
					// can run independently.
					TQLocationInfo.shared().startRetrievingLocation();
				}

				// start geotrigger monitoring
				if (TQDeviceInfo.isLocationEnabled(getContext())) {
					TQGeotrigger.shared().startGeotriggerService();
				}
			} else {
				Log.w("TQ1SDK", "Location is not authorized by user, will not start location services for TQ1");
			}
		}
	}

	/**
	 * Stops TQAnalytics and stop updating location.
	 */
	public void stop() {
		// Geotrigger monitoring is not stopped here; only setTrackingState(false) stops it.
		if (!isStarted()) return;
		setStarted(false);
		TQAnalytics.shared().stop();
		if (TQLocationInfo.shared().isLocationEnabled()) {
			TQLocationInfo.shared().stopUpdatingLocation();
		}
	}

	public void setStarted(boolean started) {
		mStarted = started;
	}

	public boolean isStarted() {
		return mStarted;
	}

	/**
	 * Check the device to make sure it has an up-to-date Google Play Services APK.
	 * Logs a warning and returns false if it doesn't.
	 */
	public boolean isGooglePlayServicesAvailable(Context context) {
		int resultCode =
				GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			Log.w("TQ1SDK", "Google Play Services is missing or is not updated");
			return false;
		}
		return true;
	}

	/**
	 * Persists the tracking flag and toggles geotriggers immediately, without checking the
	 * location permission.
	 */
	public void setTrackingState(Activity activity, boolean state) {
		TQDeviceInfo.setLocationEnabled(activity, state);

		if (state) {
			TQGeotrigger.shared().startGeotriggerService();
		} else {
			TQGeotrigger.shared().stopGeotriggerService();
		}
	}

	/** Check permissions to make sure they are in place for accessing location **/
	public boolean isLocationAuthorized(Activity activity) {
		return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Request code 0 comes back in the activity's onRequestPermissionsResult; the result is not
	 * read here.
	 */
	public void askForLocationPermission(Activity activity) {
		// prompt user for location permissions
		ActivityCompat.requestPermissions(activity,
				new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
				0);
	}
}
