/*
 * Registers for push with Play Services and handles both kinds of reply as a broadcast receiver. A
 * registration reply stores the token and triggers a settings update. A received message is saved
 * to the inbox and shown as a notification that opens the app's launch activity. shared(context,
 * senderId) must run before start() so that the context and sender id are set.
 */
package nornedex.android.sdk.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import nornedex.android.sdk.TQAnalytics;
import nornedex.android.sdk.analytics.TQDeviceInfo;

/**
 * Push registration and received messages, over the plain GCM intents of Play Services.
 */
public class TQPush extends BroadcastReceiver {

	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String CHANNEL = "tq_push";

	private static TQPush sShared;

	private Context mContext;
	private Context mRegisteredOn;
	private String mSenderId;

	public static TQPush shared(Context context, String senderId) {
		if (sShared == null) {
			sShared = new TQPush();
		}
		// Each call overwrites the context and the sender id. The application context is kept so
		// that nothing holds on to an activity that was passed in.
		sShared.mContext = context.getApplicationContext();
		sShared.mSenderId = senderId;
		return sShared;
	}

	public void start() {
		// The receiver is registered only once per context, so repeated start calls don't add it
		// twice. The REGISTER request, however, is sent on every call.
		if (mRegisteredOn != mContext) {
			IntentFilter filter = new IntentFilter(REGISTRATION);
			filter.addAction(RECEIVE);
			mContext.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
			mRegisteredOn = mContext;
		}

		Intent register = new Intent("com.google.android.c2dm.intent.REGISTER");
		register.setPackage("com.google.android.gms");
		register.putExtra("sender", mSenderId);
		// The app extra carries an immutable PendingIntent created from this package's context.
		register.putExtra("app", PendingIntent.getBroadcast(mContext, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		mContext.startService(register);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (REGISTRATION.equals(intent.getAction())) {
			TQDeviceInfo.setPushToken(context, intent.getStringExtra("registration_id"));
			TQAnalytics.shared().updateSettings();
		} else if (RECEIVE.equals(intent.getAction())) {
			String pid = intent.getStringExtra("pid");
			String message = intent.getStringExtra("message");
			new TQInbox(context).addInboxMessage(new TQInboxMessage(pid, message));
			showNotification(context, pid, message);
		}
	}

	private void showNotification(Context context, String pid, String message) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		launch.putExtra("fromPush", true);
		launch.putExtra("pid", pid);
		// Using pid.hashCode() as both the request code and the notification id gives each pid one
		// notification and one open intent. FLAG_UPDATE_CURRENT refreshes the extras when the same
		// pid arrives again.
		PendingIntent contentIntent = PendingIntent.getActivity(context, pid.hashCode(), launch,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager manager = context.getSystemService(NotificationManager.class);
		// Creating the same channel id again for each message leaves an existing channel in place.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
		Notification notification = new Notification.Builder(context, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		manager.notify(pid.hashCode(), notification);
	}
}
