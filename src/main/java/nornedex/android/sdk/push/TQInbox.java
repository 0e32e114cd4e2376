/*
 * Stores each received push message as JSON under its pid in private preferences, so a later
 * message with the same pid replaces the earlier one. A custom status is recorded by reading the
 * entry, adding the status and rewriting the whole entry.
 */
package nornedex.android.sdk.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * The received push messages, one SharedPreferences entry per pid holding its TQInboxMessage as JSON.
 */
public class TQInbox {

	private final SharedPreferences mPrefs;

	public TQInbox(Context context) {
		mPrefs = context.getSharedPreferences("tq_inbox", Context.MODE_PRIVATE);
	}

	public void addInboxMessage(TQInboxMessage message) {
		mPrefs.edit().putString(message.getPid(), new Gson().toJson(message)).apply();
	}

	public TQInboxMessage getInboxMessage(String pid) {
		String json = mPrefs.getString(pid, null);
		return json == null ? null : new Gson().fromJson(json, TQInboxMessage.class);
	}

	public void addCustomStatus(String pid, String status) {
		TQInboxMessage message = getInboxMessage(pid);
		// An unknown pid is ignored and nothing is stored for it.
		if (message != null) {
			message.mSentStatuses.add(status);
			addInboxMessage(message);
		}
	}
}
