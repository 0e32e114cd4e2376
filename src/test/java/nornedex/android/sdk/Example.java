/*
 * Walks an app through the SDK from end to end, sending its requests to the host given by tq.host.
 * It installs the host's pieces, initialises and starts the SDK, and simulates a push token and a
 * GPS fix. It then records analytics calls, receives and opens a push, and finally turns tracking
 * on and waits for the geo events to be flushed. Nothing is asserted: progress is printed here,
 * and the requests show up at the server.
 */
package nornedex.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app using the SDK: mvn -B test -Dtest=Example -Dtq.host=http://localhost:8080 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Fine location is granted before start so that the SDK registers its location listeners.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		TQTest.installHost(app);

		TQ.shared().init("example-key", "example-sender", app, TQ1Environment.QA);
		TQ.shared().start();
		System.out.println("Started, udid " + TQ.shared().getUdid());
		TQTest.broadcast(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "example-token"));
		TQTest.fix(app, 51.5, -0.12);

		TQAnalytics analytics = TQAnalytics.shared();
		analytics.recordEvent("purchase", Collections.singletonMap("item", "hat"), 1);
		analytics.addCustomData(Collections.singletonMap("tier", "gold"));
		analytics.recordSocial("fb-1", "f", 700000000);
		analytics.updateSettings(app, true, true);
		System.out.println("Recorded an event, custom data, social data and settings");

		TQTest.broadcast(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("pid", "p1").putExtra("message", "Hello"));
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		// The notification's own content intent is what a user opening it would deliver, carrying
		// fromPush and pid p1.
		analytics.openedPushStatus(shadowOf(notification.contentIntent).getSavedIntent(), app);
		analytics.sendActionChosen("p1", "accept", app);
		System.out.println("Opened push p1 and chose accept");

		TQ.shared().setTrackingState(activity, true);
		TQTest.fix(app, 48.85, 2.35);
		System.out.println("Tracking on, waiting for the geo event flush");
		// The sleep gives the periodic geo flush time to run before stop; TQTest allows up to 40 s
		// for the same request.
		Thread.sleep(35000);
		TQ.shared().stop();
		System.out.println("Stopped");
	}
}
