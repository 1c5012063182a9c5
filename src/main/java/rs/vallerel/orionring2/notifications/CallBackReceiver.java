/*
 * Handles the call-back action on the missed-call notification. It always removes that
 * notification first, then places a call to the number only when the intent carries one and the
 * Ring manager is running.
 */
package rs.vallerel.orionring2.notifications;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import rs.vallerel.orionring2.RingManager;
import rs.vallerel.orionring2.proprietary.Ring;

/**
 * The missed-call notification's call back (extra "call_back"): calls the number back.
 */
public class CallBackReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String number = intent.getStringExtra("call_back");
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(PopUpNotification.NotificationId.ID_MISSED_CALL);
        // With no number, or with no running RingManager, the tap only clears the notification.
        if (number != null && RingManager.isInstanciated()) {
            Ring.makeCall(number, null, null, context);
        }
    }
}
