/*
 * Ends the current call from a notification action. When the incoming-call screen is open, the
 * call is ended through that screen so the screen closes along with the call.
 */
package rs.vallerel.orionring2.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import rs.vallerel.orionring2.IncomingCallActivity;
import rs.vallerel.orionring2.RingManager;

/**
 * The call notification's Dismiss (extra "end_call"): ends the call and closes its screen.
 */
public class CallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.hasExtra("end_call")) return;
        if (IncomingCallActivity.isInstanciated()) {
            IncomingCallActivity.instance().finishCall();
        } else if (RingManager.isInstanciated()) {
            RingManager.getInstance().terminateCall();
        }
    }
}
