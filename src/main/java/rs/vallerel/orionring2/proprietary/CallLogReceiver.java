/*
 * A static-only helper, not a receiver itself, that posts an in-app broadcast with ACTION; the
 * private constructor stops anyone from creating instances.
 */
package rs.vallerel.orionring2.proprietary;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Tells the history tab that the call logs changed, so it reloads them.
 */
public final class CallLogReceiver {

	public static final String ACTION = "rs.vallerel.orionring2.HISTORY_UPDATE";

	private CallLogReceiver() {
	}

	public static void sendHistoryBroadcast() {
		// LocalBroadcastManager keeps the broadcast inside this app's process.
		LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(new Intent(ACTION));
	}
}
