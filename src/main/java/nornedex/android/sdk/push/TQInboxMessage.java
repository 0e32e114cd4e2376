package nornedex.android.sdk.push;

import java.util.ArrayList;
import java.util.List;

/**
 * A received push message and the statuses already sent for it.
 */
public class TQInboxMessage {

	private final String mPid;
	private final String mMessage;
	/**
	 * Package-private so TQInbox can add statuses; stored in the JSON with the message.
	 */
	final List<String> mSentStatuses = new ArrayList<>();

	public TQInboxMessage(String pid, String message) {
		mPid = pid;
		mMessage = message;
	}

	public String getPid() {
		return mPid;
	}

	public boolean isCustomStatusSent(String status) {
		return mSentStatuses.contains(status);
	}
}
