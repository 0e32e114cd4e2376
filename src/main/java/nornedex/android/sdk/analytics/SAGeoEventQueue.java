package nornedex.android.sdk.analytics;

import android.location.Location;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Geo events waiting to be sent. Every instance shares one store, so what the geotrigger adds reaches the
 * instance that TQAnalytics flushes.
 */
public class SAGeoEventQueue {

	/**
	 * Static, so every instance shares it; all access locks on the list itself.
	 */
	private static final List<Map<String, Object>> sEvents = new ArrayList<>();

	public void add(Location location) {
		Map<String, Object> event = new HashMap<>();
		event.put("latitude", location.getLatitude());
		event.put("longitude", location.getLongitude());
		// getTime is in milliseconds and the event holds seconds, so 90500 becomes 90.
		event.put("timestamp", location.getTime() / 1000);
		synchronized (sEvents) {
			sEvents.add(event);
		}
	}

	public int size() {
		synchronized (sEvents) {
			return sEvents.size();
		}
	}

	/**
	 * @return the events as a URL-encoded JSON array; the queue is emptied so that none is sent twice.
	 */
	public String events() {
		String json;
		// Serialising and clearing under one lock means an event added meanwhile is neither lost
		// nor sent twice.
		synchronized (sEvents) {
			json = new Gson().toJson(sEvents);
			sEvents.clear();
		}
		try {
			// Encoded to go into a query string as the data parameter.
			return URLEncoder.encode(json, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
