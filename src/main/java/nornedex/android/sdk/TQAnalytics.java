package nornedex.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import nornedex.android.sdk.analytics.SAGeoEventQueue;
import nornedex.android.sdk.analytics.TQDeviceInfo;
import nornedex.android.sdk.common.TQConnectionQueue;
import nornedex.android.sdk.push.TQInbox;
import nornedex.android.sdk.push.TQInboxMessage;

/**
 * Singleton that builds analytics payloads and hands them to TQConnectionQueue.
 */
public class TQAnalytics {

    private static TQAnalytics sShared;
    final private String TAG = TQAnalytics.class.getSimpleName();
    private String mController;
    private SAGeoEventQueue mGeoEventQueue;

    private boolean mIsVisible;

	/**
     *
     * Static method to get a shared instance of TQAnalytics.
     *
     * @return an instance of TQAnalytics.
	 */
	public static TQAnalytics shared() {
		// Lazy and unsynchronized, like TQ.shared(); a race could build two instances, each with
		// its own timer.
		if (sShared == null) {
			sShared = new TQAnalytics();
		}

        return sShared;
	}

    /*
     * Constructor. It creates a timer that fires every 30 seconds to flush
     * the stored geo events.
     */
    private TQAnalytics() {
		mController = "i";
        mGeoEventQueue = new SAGeoEventQueue();

		// Adds a new timer
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                TQAnalytics.this.onTimer();
            }
        }, 30000, 30000);
        // Starts hidden, so timer ticks do nothing until start() is called.
        mIsVisible = false;
    }

    public void start() {
        mIsVisible = true;
        updateDevice();
	}

	public void stop() {
        mIsVisible = false;
	}

    /*
     * Method that reports the user's device information back to the AnalyticsServer.
     */
    private void updateDevice() {
        HashMap<Object, Object> bodyMap = new HashMap<Object, Object>();
        bodyMap.put("metrics", TQDeviceInfo.getMetrics(TQ.shared().getContext()));
        bodyMap.put("settings", TQDeviceInfo.getSettings(TQ.shared().getContext()));
		bodyMap.put("sdk_version", TQVersion.Version);
        bodyMap.put("device_id", TQ.shared().getUdid());

        // Epoch seconds; for example 1500000000123 ms becomes 1500000000.
        bodyMap.put("timestamp", (long) (System.currentTimeMillis() / 1000.0));

        TQConnectionQueue.shared().addToQueue("devices", "update-device", null, TQConnectionQueue.RequestMethod.POST,
                new Gson().toJson(bodyMap));
	}

    /*
     * Method that if there are any geo events stored, adds them
     * to the Connection Queue.
     */
    private void addGeoEventToConnectionQueue() {
        // SAGeoEventQueue.events() empties the queue, so no event is sent twice.
        if (mGeoEventQueue.size() > 0) {
            String data = "data=" + mGeoEventQueue.events();
            TQConnectionQueue.shared().addToQueue(mController, "geo_events", data, TQConnectionQueue.RequestMethod.GET);
        }
	}

	/**
     *
     * Method that sends the given custom data of the device to the Server.
     *
     * @see     TQConnectionQueue
     * @param   customData
     * @return  void
	 */
	public void addCustomData(Map<String, String> customData) {
		// Convenience overload that sends an empty ignore list.
		addCustomData(customData, new ArrayList<String>());
	}

	/**
	 *
	 * Method that sends the given custom data of the device to the Server,
	 * together with the keys to be ignored.
	 *
	 * @see     TQConnectionQueue
	 * @param   customData
	 * @return  void
	 */
	public void addCustomData(Map<String, String> customData, List<String> keysToIgnore) {
		if (customData == null)
        {
            Log.e(TAG, "CustomData not added. Missing customData parameter.");
			return;
		}

		HashMap<Object, Object> bodyMap = new HashMap<Object, Object>();
		HashMap<Object, Object> meta = new HashMap<Object, Object>();
		// A null ignore list is sent as an empty JSON array, never as a missing key.
		if(keysToIgnore != null) {
			meta.put("ignore", keysToIgnore);
		}
		else {
			meta.put("ignore", new ArrayList<String>());
		}

		bodyMap.put("custom", customData);
		bodyMap.put("meta", meta);
		bodyMap.put("device_id", TQ.shared().getUdid());

		bodyMap.put("timestamp", (long) (System.currentTimeMillis() / 1000.0));

		TQConnectionQueue.shared().addToQueue("devices", "custom-data", null, TQConnectionQueue.RequestMethod.POST,
				new Gson().toJson(bodyMap));
	}

	/**
     *
     * Method that sends a call to the Server
     * to store indicated event.
     *
     * @param   event
     * @param   segmentation
     * @param   count
	 */
	public void recordEvent(String event, Map<String, String> segmentation, int count) {
		HashMap<Object, Object> bodyMap = new HashMap<Object, Object>();

        // The body map is built before validation, but it is discarded when an argument is
        // missing.
        if (event == null)
        {
            Log.e(TAG, "Event not added. Missing event parameter.");
            return;
        }

        if (segmentation == null)
        {
            Log.e(TAG, "Event not added. Missing segmentation parameter.");
            return;
        }

		bodyMap.put("device_id", TQ.shared().getUdid());
		bodyMap.put("event_name", event);
		// The count is sent unchanged; zero and negative values are not rejected.
		bodyMap.put("count", count);
		bodyMap.put("segmentation", segmentation);
        bodyMap.put("timestamp", (long)(System.currentTimeMillis() / 1000.0));

        TQConnectionQueue.shared().addToQueue("events", "events", null, TQConnectionQueue.RequestMethod.POST, 
                new Gson().toJson(bodyMap));
	}

	/**
     * Method exposed to the user to record social information.
     *
     * @param   facebookId
     * @param   birthdayTimestamp
     * @return  void
	 */
	public void recordSocial(String facebookId, String gender, Integer birthdayTimestamp) {
        try
        {
            
            HashMap dataMap = new HashMap();
            dataMap.put("facebookId", facebookId);
            dataMap.put("gender", gender);
            // A null birthdayTimestamp is left out of the JSON, like a null facebookId or gender.
            dataMap.put("birthdayTimestamp", birthdayTimestamp == null ? null : birthdayTimestamp.toString());

            String result = new Gson().toJson(dataMap);
            // URL-encoded because the JSON travels in a GET query string.
            result = URLEncoder.encode(result, "UTF-8");

            String data = "data=" + result;

            TQConnectionQueue.shared().addToQueue(mController, "social", data, TQConnectionQueue.RequestMethod.GET);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
	}

    /**
     * Method exposed to the user to send the device's current settings information.
     */
    public void updateSettings() {
		updateDevice();
	}

	public void updateSettings(Context context, boolean geoTrackingEnabled, boolean pushEnabled) {
        TQDeviceInfo.setLocationEnabled(context, geoTrackingEnabled);
        TQDeviceInfo.setPushEnabled(context, pushEnabled);

		updateDevice();
	}

	/**
	 * Method exposed to the user to mark a push notification message as opened
	 * when the app was launched from it.
	 */
	public void openedPushStatus(Intent intentOfLaunch, Context context) {
		// Launch intents without the fromPush extra default to false and report nothing.
		boolean launchedFromPush = intentOfLaunch.getBooleanExtra("fromPush", false);

		if(launchedFromPush) {
			String pid = intentOfLaunch.getStringExtra("pid");
			updateStatus(pid, "open", context);
		}

    }

	public void updateStatus(String pid, String status, Context context) {
        if (pid == null) {
            Log.e(TAG, "Status not updated. Missing pid parameter.");
			return;
		}

        if (status == null) {
            Log.e(TAG, "Status not updated. Missing status parameter.");
            return;
        }

		// Plain status updates send action=false; button choices send true.
		sendStatus(pid, status, false, context);
    }

	/**
	 * Method exposed to the user to send the action chosen on a push notification message.
	 */
	public void sendActionChosen(String pid, String buttonChosen, Context context)
	{
		if (pid == null) {
			Log.e(TAG, "Action not sent. Missing pid parameter.");
			return;
		}

		if (buttonChosen == null) {
			Log.e(TAG, "Action not sent. Missing buttonChosen parameter.");
			return;
		}

		sendStatus(pid, buttonChosen, true, context);
	}

	private void sendStatus(String pid, String status, Boolean action, Context context)
	{
		// Reads inbox state from the caller's context, not from the TQ context.
		TQInbox inbox = new TQInbox(context);
		// get the TQInboxMessage object so we don't send duplicate statuses
		TQInboxMessage msg = inbox.getInboxMessage(pid);

		HashMap<Object, Object> bodyMap = new HashMap<Object, Object>();

		// Statuses for pids not in the local inbox are dropped silently.
		if (msg == null) {
			return;
		}

		// Each status is sent at most once per message, as tracked in the inbox.
		if (msg.isCustomStatusSent(status)) {
			return;
		}

		// populates the body
		bodyMap.put("device_id", TQ.shared().getUdid());
		bodyMap.put("timestamp", (long) (System.currentTimeMillis() / 1000.0));
		bodyMap.put("push_id", pid);
		bodyMap.put("status", status);

		// Sent as the strings "true" or "false", not as JSON booleans.
		bodyMap.put("action", action ? "true" : "false");

		TQConnectionQueue.shared().addToQueue("push", "update-push-status", null, TQConnectionQueue.RequestMethod.POST,
				new Gson().toJson(bodyMap));

		// add to TQInboxMessage action taken info
		inbox.addCustomStatus(pid, status);
	}

	/**
     * Called periodically by the timer; flushes the geo events while visible.
     *
     * @return  void
	 */
	private void onTimer() {
        // Runs on the timer thread and reads mIsVisible without synchronization.
        if (!mIsVisible) {
			return;
		}

        addGeoEventToConnectionQueue();
	}
}
