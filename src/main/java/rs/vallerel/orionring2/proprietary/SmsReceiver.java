/*
 * Handles the SMS Retriever broadcast. On success it tells ApSGSMNFragment, through a static call,
 * that the verification message has arrived. On timeout it only logs, and the message text itself
 * is neither parsed nor stored.
 */
package rs.vallerel.orionring2.proprietary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import rs.vallerel.orionring2.provisioning.ApSGSMNFragment;

/**
 * Receives the verification SMS from the SMS Retriever (SMS_RETRIEVED_ACTION). A retrieved
 * message sets the flag that the countdown in ApSGSMNFragment polls; a timeout is only logged,
 * because that countdown ends on its own.
 */
public class SmsReceiver extends BroadcastReceiver {

	private static final String TAG = "SmsReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action reach no code here and are ignored.
		if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

			// Status codes other than SUCCESS and TIMEOUT match no case and have no effect.
			switch (status.getStatusCode()) {
				case CommonStatusCodes.SUCCESS:
					// The full SMS text, including the app hash at its end.
					String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
					if (Ring.DEBUGGING)
						Ring.debug(TAG, "onReceive", "message = " + message);
					// Only the arrival counts: the message text read above is logged when
					// debugging and is not passed on.
					ApSGSMNFragment.ringMessageReceived();
					break;
				case CommonStatusCodes.TIMEOUT:
					// The retriever waits at most five minutes for the SMS.
					if (Ring.DEBUGGING)
						Ring.debug(TAG, "onReceive", "timeout");
					break;
			}
		}
	}

}
