/*
 * Builds request URLs and sends each request on a single background thread, so requests leave in
 * the order they were queued and callers never wait on the network. A request that throws or gets
 * an error status is logged and dropped, with no retry.
 */
package nornedex.android.sdk.common;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nornedex.android.sdk.TQ;

/**
 * Sends the queued requests to the analytics server in order, on one background thread.
 * The system property tq.host, when set, takes the place of the configured host.
 */
public class TQConnectionQueue {

	public enum RequestMethod { GET, POST }

	final private String TAG = TQConnectionQueue.class.getSimpleName();

	private static TQConnectionQueue sShared;

	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public static TQConnectionQueue shared() {
		if (sShared == null) {
			sShared = new TQConnectionQueue();
		}
		return sShared;
	}

	public void addToQueue(String controller, String action, String data, RequestMethod method) {
		addToQueue(controller, action, data, method, null);
	}

	/**
	 * The URL takes the form host/controller/action?app_key=KEY, with data added after an &. For
	 * example, host H with devices and custom-data gives H/devices/custom-data?app_key=KEY. data
	 * is appended as it is, so it must already be URL-encoded, as SAGeoEventQueue.events() returns
	 * it. The host and key are read when the request is queued, not when it is sent.
	 */
	public void addToQueue(String controller, String action, String data, RequestMethod method, String body) {
		String url = System.getProperty("tq.host", TQ.shared().getAppHost()) + "/" + controller + "/" + action
				+ "?app_key=" + TQ.shared().getAppKey() + (data != null ? "&" + data : "");
		mExecutor.execute(() -> send(url, method, body));
	}

	private void send(String url, RequestMethod method, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method.name());
			// A body is written only for POST with a non-null body; a GET carries its payload in
			// the query string alone.
			if (method == RequestMethod.POST && body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int code = connection.getResponseCode();
			// Any status of 400 or above is logged, and the response body is never read.
			if (code >= 400) {
				Log.e(TAG, "Request dropped: " + method + " " + url + " answered " + code);
			}
		} catch (IOException e) {
			Log.e(TAG, "Request dropped: " + method + " " + url, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
