/*
 * Listens to GSM call-state changes. When a GSM call starts ringing while IncomingCallActivity is
 * instanciated, or while Ring.isLC() holds and RingManager.getLc() has a current call, it ends
 * that call. It does this through hidden telephony methods reached by reflection, then posts a
 * missed-call notification with call-back and message actions. Every non-idle state that has a
 * non-empty number is also written to Ring.eventlog.
 */
package rs.vallerel.orionring2.proprietary;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import rs.vallerel.orionring2.IncomingCallActivity;
import rs.vallerel.orionring2.MainActivity;
import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.RingManager;

public class PhoneStateMonitor extends PhoneStateListener {
    private static final String TAG = "PhoneStateMonitor";
    Context context;
    /**
     * These action strings are set on the notification's intents: cancelNotif on the broadcast,
     * and missedCall on the three MainActivity intents.
     */
    public static String cancelNotif = "rs.vallerel.orionring2.CANCEL";
    public static String missedCall = "rs.vallerel.orionring2.MISSED_CALL";
    
    
    public PhoneStateMonitor(Context context) {
        this.context = context;
    }
    
    /**
     * Reaches the internal telephony service by reflection. First it calls the private
     * getITelephony on the TelephonyManager, then endCall on the object that call returns. Any of
     * the listed reflection failures is swallowed, and the GSM call keeps ringing.
     */
    public void prekiniRazgovor(){
        TelephonyManager tm = (TelephonyManager)Ring.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        Class<?> c;
        try {
            // getDeclaredMethod searches only the concrete runtime class named here, not its
            // superclasses.
            c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object telephonyService = m.invoke(tm); // Get the internal ITelephony object
            c = Class.forName(telephonyService.getClass().getName()); // Get its class
            m = c.getDeclaredMethod("endCall"); // Get the "endCall()" method
            m.setAccessible(true); // Make it accessible
            m.invoke(telephonyService); // invoke endCall()
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
        }
    }

    public static void missedCallNotif(String missed_number){       
        // Nothing is posted unless Ring.isLA() is true, because every intent and the
        // NotificationManager use Ring.laInstance.
        if(!Ring.isLA())
            return;


        Intent callIntent = new Intent(Ring.laInstance, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity at the top
        // instead of stacking a new one.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        callIntent.putExtra("missed_number", missed_number);
        // The code extra tells MainActivity which part was tapped: 899 for call back, 898 for send
        // message, 900 for the notification body. The same numbers serve as PendingIntent request
        // codes, so the FLAG_UPDATE_CURRENT intents stay separate and only refresh their extras.
        callIntent.putExtra("code", 899);
        callIntent.setAction(missedCall);
        PendingIntent pCallIntent = PendingIntent.getActivity(Ring.laInstance, 899, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent messageIntent = new Intent(Ring.laInstance, MainActivity.class);
        messageIntent.putExtra("missed_number", missed_number);
        messageIntent.putExtra("code", 898);
        messageIntent.setAction(missedCall);
        PendingIntent pMessageIntent = PendingIntent.getActivity(Ring.laInstance, 898, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        Intent intent = new Intent();
        intent.setAction(cancelNotif);
        // This broadcast and the content intent both use request code 900. One is a broadcast and
        // the other an activity PendingIntent, so they do not replace each other.
        PendingIntent pPendingIntent = PendingIntent.getBroadcast(Ring.laInstance, 900, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        Intent in = new Intent(Ring.laInstance, MainActivity.class);
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        in.putExtra("missed_number", missed_number);
        in.putExtra("code", 900);
        in.setAction(missedCall);
        PendingIntent pIn = PendingIntent.getActivity(Ring.laInstance, 900, in, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(Ring.laInstance);

        builder.setContentTitle(Ring.getApplicationContext().getResources().getString(R.string.notification_missed_call_title));
        builder.setContentText(Ring.getApplicationContext().getResources().getString(R.string.notification_missed_call_text) + " " + missed_number);
        builder.setSmallIcon(R.drawable.miss_call_notification);
        builder.setAutoCancel(true);

        builder.addAction(R.drawable.call_chat, Ring.getApplicationContext().getResources().getString(R.string.notification_call_back), pCallIntent);
        builder.addAction(R.drawable.notification_chat, Ring.getApplicationContext().getResources().getString(R.string.send_message), pMessageIntent);

        builder.setContentIntent(pIn);

        NotificationManager manager = (NotificationManager) Ring.laInstance.getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification id is always 900, so a second missed call replaces the first one's
        // notification instead of adding another.
        manager.notify(900, builder.build());

    }
    
    @Override
    public void onCallStateChanged(int state, String incomingNumber)
    {
        super.onCallStateChanged(state, incomingNumber);
        if(Ring.DEBUGGING) Ring.debug(TAG, "Phone State - " + state + " Incoming Number - " + incomingNumber);

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                if(Ring.DEBUGGING) Ring.debug(TAG, "Phone State is IDLE");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if(Ring.DEBUGGING) Ring.debug(TAG, "Phone State is OFFHOOK");
                break;
        
            case TelephonyManager.CALL_STATE_RINGING:
                if(Ring.DEBUGGING) Ring.debug(TAG, "Phone State is RINGING");
                try {
                    // Any exception from these checks, the reflection or the notification is
                    // swallowed, so a failure never escapes the telephony callback.
                    if(IncomingCallActivity.isInstanciated() || (Ring.isLC() && RingManager.getLc().getCurrentCall() != null))
                    {
                        if(Ring.DEBUGGING) Ring.debug(TAG, "Prekidamo razgovor");
                        prekiniRazgovor();
                        missedCallNotif(incomingNumber);
                    }
                } catch (Exception e) { }
                break;
        }

        // RINGING and OFFHOOK states are logged. A null or empty number is skipped.
        if (state!=TelephonyManager.CALL_STATE_IDLE && incomingNumber!=null && !incomingNumber.equals("")) {
            Ring.eventlog(Ring.EVENT_GSM_CALL_INCOMING, incomingNumber);
        }
    }
}
