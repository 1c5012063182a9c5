/*
 * Builds system Notification objects with Notification.Builder.build(), which needs API level 16.
 * Message notifications get their title and text from the sender and the message count, and then
 * LED, sound and vibration are set directly on the built Notification's public fields. Those
 * settings follow three boolean keys in the default SharedPreferences. Update and in-call
 * notifications use fixed resources, and there is one listener-removal helper.
 */
package rs.vallerel.orionring2.compatibility;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.ViewTreeObserver;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.contacts.ContactsUtils;
import rs.vallerel.orionring2.proprietary.AnswerCallActivity;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingApplication;
import rs.vallerel.orionring2.proprietary.RingUtils;

public class ApiSixteenPlus {

    /**
     * This static field is shared by all calls and is overwritten on every branch of
     * createMessageNotification before it is used as the content text.
     */
    private static String poruka;

    public static Notification createMessageNotification(Context context, int messageCount, String subject, String message, Bitmap largeIcon, PendingIntent intent) {
        String title;
        // Only a count of exactly one names the sender; zero, negative and larger counts all take
        // the generic "%i" title.
        if (messageCount == 1) {
            if (Ring.DEBUGGING)
                Ring.debug("ApiSixteenPlus", "createMessageNotification", "msgSender=" + subject);
            title = RingApplication.getAppContext().getString(R.string.unread_message_from);
            // The address is converted to international form before the username is taken from it,
            // so both the special-sender check and the contact lookup see that form.
            subject = RingUtils.sipToInternationalNumber(subject);
            String subjectUsername = RingUtils.getUsernameFromAddress(subject);
            String subjectDisplayable = "";
            // The comparison is exact and case-sensitive; only this sender puts the message body
            // into the notification text, and all others show an empty text.
            if (subjectUsername.equals("OrionSMS")) {
                subjectDisplayable = RingApplication.getAppContext().getString(R.string.orion_telekom);
                poruka = message;
            } else {
                // If no contact name is found, whether null or empty, the title falls back to the
                // formatted phone number.
                subjectDisplayable = ContactsUtils.getNameByNumber(subject);
                if (subjectDisplayable == null || subjectDisplayable.equals(""))
                    subjectDisplayable = RingUtils.displayInternationalPhoneNumber(subjectUsername);
                poruka = "";
            }
            // String.replace swaps every literal "%s" in the resource string; this is not
            // format-string handling.
            title = title.replace("%s", subjectDisplayable);
        } else {
            // For example, a count of 5 turns each "%i" in the resource text into "5".
            title = RingApplication.getAppContext().getString(R.string.unread_messages).replace("%i", String.valueOf(messageCount));
            poruka = "";
        }
        // The largeIcon argument is always replaced here with the bundled chat bitmap.
        largeIcon = BitmapFactory.decodeResource(Ring.getApplicationContext().getResources(), R.drawable.notification_chat);
        Notification notify;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        // Each of the three preferences defaults to true when it has never been stored.
        boolean notificationLedPref = pref.getBoolean("pref_notif_led_key", true);
        boolean notificationSoundPref = pref.getBoolean("pref_notif_sound_key", true);
        boolean notificationVibrationPref = pref.getBoolean("pref_notif_vibration_key", true);
        notify = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(poruka)
                .setSmallIcon(R.drawable.main_chat)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(largeIcon)
                .build();
        // The content intent is set on the built Notification's field instead of through the
        // builder.
        notify.contentIntent = intent;

        if (notificationLedPref) {
            // The LED blinks white, 1000 ms on and 3000 ms off, but only when the LED preference
            // is on.
            notify.flags |= Notification.FLAG_SHOW_LIGHTS;
            notify.ledARGB = Ring.getApplicationContext().getResources().getColor(R.color.white);
            notify.ledOnMS = 1000;
            notify.ledOffMS = 3000;
        }
        // When sound is turned off, the sound field is cleared rather than just leaving
        // DEFAULT_SOUND out.
        if (notificationSoundPref) {
            notify.defaults |= Notification.DEFAULT_SOUND;
        } else
            notify.sound = null;
        if (notificationVibrationPref) {
            notify.defaults |= Notification.DEFAULT_VIBRATE;
        }

        return notify;
    }

    /**
     * The update notice uses fixed title and text resources, with the default lights and the same
     * update icon as both the small and the large icon.
     */
    public static Notification createUpdateNotification(Context context, PendingIntent intent) {
        Bitmap largeIcon = BitmapFactory.decodeResource(Ring.getApplicationContext().getResources(), R.drawable.notification_update);
        Notification notify = new Notification.Builder(context)
                .setContentTitle(context.getString(R.string.ring_new_version_title))
                .setContentText(context.getString(R.string.ring_new_version_text))
                .setSmallIcon(R.drawable.notification_update)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(largeIcon)
                .build();
        notify.contentIntent = intent;
        return notify;
    }

    public static Notification createInCallNotification(Context context, String message, String subject, int iconId, Bitmap largeIcon, String contentTitle, PendingIntent intent) {
        // The "Dismiss" action opens AnswerCallActivity through a PendingIntent with request code
        // 0 and no flags.
        Intent receivedIntent = new Intent(context, AnswerCallActivity.class);
        PendingIntent receivedPendingIntent = PendingIntent.getActivity(context, 0, receivedIntent, 0);
        Notification notify = new Notification.Builder(context)
                .setContentTitle(contentTitle)
                .setContentText(subject)
                .setSmallIcon(iconId)
                .setAutoCancel(false)
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(largeIcon)
                .setAutoCancel(true)
                .addAction(R.drawable.call_over_notify, "Dismiss", receivedPendingIntent)
                .build();
        notify.contentIntent = intent;
        return notify;
    }

    /**
     * removeOnGlobalLayoutListener exists only from API 16, which is why this wrapper sits in this
     * class.
     */
    public static void removeGlobalLayoutListener(ViewTreeObserver viewTreeObserver, ViewTreeObserver.OnGlobalLayoutListener listener) {
        viewTreeObserver.removeOnGlobalLayoutListener(listener);
    }
}
