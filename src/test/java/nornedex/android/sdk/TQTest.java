/*
 * Robolectric tests that run the SDK against a MockWebServer and check each HTTP request it sends.
 * setUp points tq.host at the server, re-initialises the shared TQ with app key key, and drains
 * the static geo queue. tearDown stops the SDK and then the server. The SDK sends on a background
 * thread, so the checks wait in takeRequest instead of reading state directly. installHost,
 * broadcast and fix are static so that Example can reuse them.
 */
package nornedex.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import nornedex.android.sdk.analytics.SAGeoEventQueue;
import nornedex.android.sdk.analytics.TQDeviceInfo;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class TQTest {

	/**
	 * JUnit creates a new instance for each test, so each test gets its own server and request
	 * count.
	 */
	private final MockWebServer mServer = new MockWebServer();
	private Application mApp;
	private Activity mActivity;

	@Before
	public void setUp() throws Exception {
		((QueueDispatcher) mServer.getDispatcher()).setFailFast(new MockResponse());
		mServer.start();
		// The trailing slash is removed so that host + "/" + controller produces a single slash.
		System.setProperty("tq.host", mServer.url("").toString().replaceAll("/$", ""));
		mApp = RuntimeEnvironment.getApplication();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		TQ.shared().init("key", "sender", mApp, TQ1Environment.QA);
		// The geo event store is static, so emptying it here keeps fixes from an earlier test out
		// of this test's requests.
		new SAGeoEventQueue().events();
	}

	@After
	public void tearDown() throws Exception {
		TQ.shared().stop();
		mServer.shutdown();
	}

	/** The host's part: Play Services installed and a launcher activity. */
	static void installHost(Application app) {
		// A bare PackageInfo is enough, since GoogleApiAvailability only checks that
		// com.google.android.gms is installed.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
		// A launcher activity is needed so that getLaunchIntentForPackage in TQPush finds an
		// intent for the notification.
		ComponentName main = new ComponentName(app, "Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	static void broadcast(Application app, Intent intent) {
		app.sendBroadcast(intent);
		// Idling the main looper runs any pending onReceive before the helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void fix(Application app, double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The time is set so that the queued event's timestamp, getTime()/1000, is current
		// seconds.
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
		// The listeners were registered on the main looper, so idling it delivers the fix before
		// the helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Takes the next request, checks its method, path and app_key, and gives its JSON (body or data=). */
	private JsonElement take(String method, String path, long seconds) throws Exception {
		RecordedRequest request = mServer.takeRequest(seconds, TimeUnit.SECONDS);
		// Everything from the first & on is dropped before comparing, so GET
		// /i/social?app_key=key&data=… is checked as GET /i/social?app_key=key.
		assertEquals(method + " /" + path + "?app_key=key", request.getMethod() + " " + request.getPath().replaceAll("&.*", ""));
		// A GET carries its JSON in the data parameter, which queryParameter returns already
		// decoded; a POST carries it as the body.
		if (method.equals("GET")) return JsonParser.parseString(request.getRequestUrl().queryParameter("data"));
		assertEquals("application/json", request.getHeader("Content-Type"));
		return JsonParser.parseString(request.getBody().readUtf8());
	}

	private JsonObject take(String method, String path) throws Exception {
		return take(method, path, 5).getAsJsonObject();
	}

	private ShadowLocationManager locationManager() {
		return shadowOf(mApp.getSystemService(LocationManager.class));
	}

	@Test
	public void initPicksHostAndKeepsConfigurationOnMissingArgument() {
		TQ.shared().init("prod", "sender", mApp);
		assertEquals("https://analytics.example", TQ.shared().getAppHost());
		TQ.shared().init(null, "s", mApp, TQ1Environment.QA);
		TQ.shared().init("k", null, mApp, TQ1Environment.QA);
		TQ.shared().init("k", "s", mApp, null);
		assertEquals("prod", TQ.shared().getAppKey());
		TQ.shared().init("key", "sender", mApp, TQ1Environment.QA);
		assertEquals("https://analytics-staging.example", TQ.shared().getAppHost());
	}

	@Test
	public void startSendsDeviceUpdateOncePerStart() throws Exception {
		TQ.shared().start();
		JsonObject body = take("POST", "devices/update-device");
		assertEquals(TQ.shared().getUdid(), body.get("device_id").getAsString());
		assertEquals(TQVersion.Version, body.get("sdk_version").getAsString());
		assertEquals("android", body.getAsJsonObject("metrics").get("platform").getAsString());
		assertTrue(body.getAsJsonObject("settings").get("push_enabled").getAsBoolean());
		// A second start without a stop sends nothing, while a start after a stop sends again; the
		// count of 2 shows that the middle call added no request.
		TQ.shared().start();
		TQ.shared().stop();
		TQ.shared().start();
		take("POST", "devices/update-device");
		assertEquals(2, mServer.getRequestCount());
	}

	@Test
	public void analyticsCallsSendTheirPayloads() throws Exception {
		TQAnalytics analytics = TQAnalytics.shared();
		analytics.addCustomData(Collections.singletonMap("tier", "gold"), Arrays.asList("tier"));
		JsonObject body = take("POST", "devices/custom-data");
		assertEquals("gold", body.getAsJsonObject("custom").get("tier").getAsString());
		assertEquals("[\"tier\"]", body.getAsJsonObject("meta").get("ignore").toString());
		// Without an ignore list, custom data goes out with an empty meta.ignore array.
		analytics.addCustomData(Collections.singletonMap("tier", "gold"));
		assertEquals("[]", take("POST", "devices/custom-data").getAsJsonObject("meta").get("ignore").toString());

		// The two recordEvent calls yield a single events request, the one with count 2 and
		// segmentation, which the final total of six confirms.
		analytics.recordEvent("buy", null, 1);
		analytics.recordEvent("buy", Collections.singletonMap("item", "hat"), 2);
		body = take("POST", "events/events");
		assertEquals("buy", body.get("event_name").getAsString());
		assertEquals(2, body.get("count").getAsInt());
		assertEquals("hat", body.getAsJsonObject("segmentation").get("item").getAsString());

		// The birthday arrives as a string, and the id with a space in it decodes back unchanged.
		analytics.recordSocial("fb 1", "f", 700000000);
		body = take("GET", "i/social");
		assertEquals("fb 1", body.get("facebookId").getAsString());
		assertEquals("700000000", body.get("birthdayTimestamp").getAsString());
		// A null birthday leaves the birthdayTimestamp key out instead of sending null.
		analytics.recordSocial("fb 2", "f", null);
		assertFalse(take("GET", "i/social").has("birthdayTimestamp"));

		analytics.updateSettings(mApp, false, false);
		JsonObject settings = take("POST", "devices/update-device").getAsJsonObject("settings");
		assertFalse(settings.get("location_enabled").getAsBoolean());
		assertFalse(settings.get("push_enabled").getAsBoolean());
		assertEquals(6, mServer.getRequestCount());
	}

	@Test
	public void playServicesAndLocationPermission() {
		// Play Services reads as missing until installHost adds its package.
		assertFalse(TQ.shared().isGooglePlayServicesAvailable(mApp));
		installHost(mApp);
		assertTrue(TQ.shared().isGooglePlayServicesAvailable(mApp));

		// Asking for the permission only records the request; authorisation follows the grant.
		assertFalse(TQ.shared().isLocationAuthorized(mActivity));
		TQ.shared().askForLocationPermission(mActivity);
		assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
				shadowOf(mActivity).getLastRequestedPermission().requestedPermissions);
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		assertTrue(TQ.shared().isLocationAuthorized(mActivity));
	}

	@Test
	public void pushRegistrationReportsToken() throws Exception {
		installHost(mApp);
		TQ.shared().start();
		take("POST", "devices/update-device");
		// start also sends the REGISTER service intent to Play Services with the configured sender
		// id.
		Intent register = shadowOf(mApp).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gms", register.getPackage());
		assertEquals("sender", register.getStringExtra("sender"));

		broadcast(mApp, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "tok"));
		assertEquals("tok", take("POST", "devices/update-device").getAsJsonObject("settings").get("push_token").getAsString());
	}

	@Test
	public void pushStatusesAreSentOncePerMessage() throws Exception {
		installHost(mApp);
		TQ.shared().start();
		take("POST", "devices/update-device");
		broadcast(mApp, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("pid", "p1").putExtra("message", "Hi"));
		NotificationManager notifications = mApp.getSystemService(NotificationManager.class);
		android.app.Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Hi", notification.extras.getString(android.app.Notification.EXTRA_TEXT));
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();

		TQAnalytics analytics = TQAnalytics.shared();
		// An intent without fromPush and a status for an unknown pid send nothing, and of the two
		// opens only the first is sent. With the chosen action and the initial device update, that
		// makes three requests.
		analytics.openedPushStatus(new Intent(), mApp);
		analytics.updateStatus("unknown", "open", mApp);
		analytics.openedPushStatus(opened, mApp);
		analytics.openedPushStatus(opened, mApp);
		analytics.sendActionChosen("p1", "yes", mApp);
		JsonObject body = take("POST", "push/update-push-status");
		assertEquals("p1", body.get("push_id").getAsString());
		assertEquals("open", body.get("status").getAsString());
		// action is sent as the string false for the open status and true for a chosen action.
		assertEquals("false", body.get("action").getAsString());
		body = take("POST", "push/update-push-status");
		assertEquals("yes", body.get("status").getAsString());
		assertEquals("true", body.get("action").getAsString());
		assertEquals(3, mServer.getRequestCount());
	}

	@Test
	public void startRegistersLocationListenersOnlyWithPermission() throws Exception {
		installHost(mApp);
		TQ.shared().start();
		// Without fine location permission, start registers no GPS listener.
		assertEquals(0, locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		TQ.shared().stop();

		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		TQ.shared().start();
		// With the permission, start registers two GPS listeners and two device updates are sent
		// before any fix arrives.
		assertEquals(2, locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		take("POST", "devices/update-device");
		take("POST", "devices/update-device");
		// A fix triggers another device update whose metrics carry its coordinates.
		fix(mApp, 51.5, -0.12);
		JsonObject metrics = take("POST", "devices/update-device").getAsJsonObject("metrics");
		assertEquals(51.5, metrics.get("latitude").getAsDouble(), 1e-9);
		assertEquals(-0.12, metrics.get("longitude").getAsDouble(), 1e-9);
		TQ.shared().stop();
		// stop leaves one of the two GPS listeners registered.
		assertEquals(1, locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void trackingStateSendsGeoEventsAndStops() throws Exception {
		TQ.shared().start();
		take("POST", "devices/update-device");
		TQ.shared().setTrackingState(mActivity, true);
		fix(mApp, 48.85, 2.35);
		// The geo events request can take much longer than five seconds, so this take waits up to
		// 40; its data is a JSON array of events.
		JsonObject event = take("GET", "i/geo_events", 40).getAsJsonArray().get(0).getAsJsonObject();
		assertEquals(48.85, event.get("latitude").getAsDouble(), 1e-9);
		assertEquals(2.35, event.get("longitude").getAsDouble(), 1e-9);

		// Turning tracking off removes every GPS listener and stores location_enabled as false.
		TQ.shared().setTrackingState(mActivity, false);
		assertEquals(0, locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertFalse(TQDeviceInfo.isLocationEnabled(mApp));
	}
}
