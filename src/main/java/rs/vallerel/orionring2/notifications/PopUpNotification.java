/*
 * Builds and posts the app's status-bar notifications for new chat messages, calls and missed
 * calls, and turns the screen on when one is shown. A caller creates an instance, calls one of the
 * for... methods to fill its single NotificationCompat builder with text, icons, actions and
 * pending intents, then calls start with a NotificationId value to build and post it under that
 * id. The for... methods return the same instance so the two steps can be chained. The wake lock
 * is static and shared by every instance, and the ids passed to start and cancelNotif decide which
 * posted notification is replaced or removed.
 */
package rs.vallerel.orionring2.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import org.linphone.core.LinphoneCall;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.contacts.ContactsUtils;
import rs.vallerel.orionring2.database.DBAdapter;
import rs.vallerel.orionring2.models.MessageModel;
import rs.vallerel.orionring2.proprietary.AnswerCallActivity;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingApplication;
import rs.vallerel.orionring2.proprietary.RingUtils;
import rs.vallerel.orionring2.proprietary.UserPreferences;
import rs.vallerel.orionring2.services.ChatService;

public class PopUpNotification {

    private final static String TAG = "PopUpNotifications";
    /**
     * Holds the settings gathered by the for... methods until start builds them; addAction appends
     * rather than replaces, so reusing one instance for a second notification carries the first
     * one's actions over.
     */
    private NotificationCompat.Builder builder;
    /**
     * Shared by all instances; wakeupScreen releases any lock still held here before making a new
     * one, and sets it back to null when done.
     */
    private static PowerManager.WakeLock wakeLock = null;

    /**
     * Ids under which notifications are posted and cancelled; posting again under the same id
     * replaces the earlier notification instead of adding another.
     */
    public static class NotificationId {
        public static final int ID_APP = 1;
        public static final int ID_MESSAGE = 2;
        public static final int ID_CALLS = 3;
        public static final int ID_UPDATE = 4;
        public static final int ID_INFO = 5;
        public static final int ID_MISSED_CALL = 6;

    }

    public PopUpNotification(Context context) {
        builder = new NotificationCompat.Builder(context);
    }

    /**
     * Builds the notification from the builder, applies the user's light, sound and vibration
     * preferences only when id is ID_MESSAGE, posts it under id, then wakes the screen. The built
     * Notification is returned to the caller.
     */
    public Notification start(int id) {
        Notification notification = builder.build();

        if (id == NotificationId.ID_MESSAGE) {
            if (UserPreferences.getLed()) {
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                // The LED is on for 1000 ms and off for 3000 ms, so one blink cycle lasts four
                // seconds.
                notification.ledOnMS = 1000;
                notification.ledOffMS = 3000;
                Resources res = Ring.getApplicationContext().getResources();
                notification.ledARGB = res.getColor(R.color.white);
            }
            if(UserPreferences.getSound()) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }else {
                // Clearing sound drops any sound set on the builder, so message notifications stay
                // silent when the preference is off.
                notification.sound = null;
            }
            if (UserPreferences.getVibration()) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            } else {
                // A pattern of zero delay and zero vibration length, so nothing vibrates even if
                // the builder set a pattern.
                notification.vibrate = new long[] { 0L, 0L };
            }
        }


        ((NotificationManager)Ring.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
        // Runs after notify so the screen turns on for the notification that was just posted.
        wakeupScreen();
        return notification;
    }

    /**
     * Removes the notification posted under the given id.
     */
    public static void cancelNotif(int id) {
        ((NotificationManager)Ring.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    //TODO implement
    public PopUpNotification forRing() {
        // Returns the instance with the builder unchanged.
        return this;
    }

    /**
     * Reads every unread message from the database and fills the builder with a summary: one
     * message gets a big-text body, several get an inbox list. With popUp true a full-screen
     * intent opens PopUpDialogNotification; in each non-empty case the content intent starts
     * ChatService with a "number" extra. The posted message notification is cancelled at the end,
     * and start(ID_MESSAGE) then posts the new one.
     */
    public PopUpNotification forMessage(boolean popUp) {

        ArrayList<MessageModel> unreadMessages;

        Intent notificationIntent;
        DBAdapter dbAdapter = new DBAdapter(Ring.getApplicationContext());
        // The database is opened only for this read and closed straight away; the group-name
        // lookups below reopen and close it each time.
        dbAdapter.openDatabase();

        unreadMessages = dbAdapter.getUnreadMessages();
        dbAdapter.close();

        Intent chatServices = new Intent(Ring.getApplicationContext(), ChatService.class);

        if(popUp) {
            notificationIntent = new Intent(Ring.getApplicationContext(), PopUpDialogNotification.class);

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra("MESSAGE", true);
        } else {
            // Stays null when popUp is false; each later use of it is guarded by popUp.
            notificationIntent = null;
        }

        // With no unread messages the method returns before touching the builder, setting any
        // intent or cancelling the posted message notification.
        if (unreadMessages.size() == 0) {
            if (Ring.DEBUGGING)
                Ring.debug(TAG, "forMessage", "unreadMessage size = 0");
            return this;
        }
        else if (unreadMessages.size() == 1) {
            if (Ring.DEBUGGING)
                Ring.debug(TAG, "forMessage", "unreadMessage size = 1");

            MessageModel message = unreadMessages.get(0);

            String messageText = "";
            // Types 1 and 9 show the message text and types 2, 4 and 5 show a localized label; any
            // other type leaves the text empty.
            switch (message.getMessageType()) {
                case 1:
                    messageText = message.getMessage();
                    break;
                case 2:
                    messageText =  Ring.getApplicationContext().getResources().getString(R.string.image_message);
                    break;
                case 4:
                    messageText =  Ring.getApplicationContext().getResources().getString(R.string.location);
                    break;
                case 9:
                    messageText = message.getMessage();
                    break;
                case 5:
                    messageText =  Ring.getApplicationContext().getResources().getString(R.string.sticker);
                    break;
            }


            String messageNotif;
            String from;

            // When getWho is 1 the name comes from dbAdapter.getGroupName; otherwise it is looked
            // up in the phone contacts.
            if(message.getWho() == 1) {
                dbAdapter.openDatabase();
                from = dbAdapter.getGroupName(message.getUserID());
                dbAdapter.close();

            } else {
                from = ContactsUtils.getContactName(Ring.getApplicationContext(), message.getUserID());
            }

            // With no name found, the user id is shown in international format instead.
            if (from == null) {
                messageNotif = RingUtils.formatInternational(message.getUserID());
            }
            else {
                messageNotif = from;
            }

            // The sender is shown in bold; the text follows after " : " only when the user allows
            // message text in notifications, so with that preference off the body is the bold name
            // alone.
            CharSequence notifText = Html.fromHtml("<b>" + messageNotif + "</b>");

            if(UserPreferences.getShowMessageText()) {
                notifText = TextUtils.concat(notifText, " : ", messageText);
            }

            builder.setSmallIcon(R.drawable.notification_chat)
                    .setContentTitle(Ring.getApplicationContext().getResources().getString(R.string.app_name))
                    .setNumber(unreadMessages.size())
                    .setContentText("")
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notifText))
                    .setContentText(notifText)
                    .setAutoCancel(true);
            if(popUp) {
                notificationIntent.putExtra("number", message.getUserID());
            }

            // ChatService receives the sender's id under "number", the same value given to the
            // pop-up intent.
            chatServices.putExtra("number", message.getUserID());

        } else if (unreadMessages.size() > 1){
            if (Ring.DEBUGGING)
                Ring.debug(TAG, "forMessage", "unreadMessage size > 1");

            // The first unread message supplies the id put in the pop-up and ChatService intents
            // below.
            MessageModel message = unreadMessages.get(0);

            boolean singleContact = true;
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            for (int i = 0; i < unreadMessages.size(); i++) {
                String msgCont;

                // Stays true only while all unread messages come from the same user
                if (singleContact) {

                    for (int j = 0; j < unreadMessages.size(); j++) {
                        if (!unreadMessages.get(i).getUserID().equals(unreadMessages.get(j).getUserID())) {
                            singleContact = false;
                            break;
                        }
                    }

                }

                // Types 1 and 9 show their text, 2 and 4 a localized label, and any other type an
                // empty body.
                switch (unreadMessages.get(i).getMessageType()) {
                    case 1:
                        msgCont = unreadMessages.get(i).getMessage();
                        break;
                    case 2:
                        msgCont =  Ring.getApplicationContext().getResources().getString(R.string.image_message);
                        break;
                    case 4:
                        msgCont =  Ring.getApplicationContext().getResources().getString(R.string.location);
                        break;
                    case 9:
                        msgCont = unreadMessages.get(i).getMessage();
                        break;
                    default:
                        msgCont = "";
                        break;
                }
                String num;
                String name;

                if (message.getWho() == 1) {
                    dbAdapter.openDatabase();
                    name = dbAdapter.getGroupName(unreadMessages.get(i).getUserID());
                    dbAdapter.close();
                } else {
                    name = ContactsUtils.getContactName(Ring.getApplicationContext(), unreadMessages.get(i).getUserID());
                }

                if (name == null) {
                    num = RingUtils.formatInternational(unreadMessages.get(i).getUserID());
                } else {
                    num = name;
                }
                CharSequence line = Html.fromHtml("<b>" + num + "</b>");
                if(UserPreferences.getShowMessageText()) {
                    line = TextUtils.concat(line, " : ", msgCont);
                }
                // Only the first three messages get their own line and a fourth line of "..."
                // stands for the rest; with five unread messages the list shows three lines, then
                // "...", and setNumber shows 5.
                if (i < 3) {
                    inboxStyle.addLine(line);
                } else if (i == 3) {
                    inboxStyle.addLine("...");
                }

            }


            builder.setSmallIcon(R.drawable.notification_chat)
                    .setContentTitle(Ring.getApplicationContext().getResources().getString(R.string.app_name))
                    .setNumber(unreadMessages.size())
                    .setStyle(inboxStyle)
                    .setContentText("")
                    .setAutoCancel(true);

            builder.setDefaults(16);
            if(popUp) {
                notificationIntent.putExtra("number", message.getUserID());
            }

            // When every message has the same sender ChatService gets that sender's id; mixed
            // senders send the literal "chatlist" instead.
            if (singleContact) {
                chatServices.putExtra("number", message.getUserID());
            } else {
                chatServices.putExtra("number", "chatlist");
            }

        }
        if(popUp) {
            if (Ring.DEBUGGING) {
                Ring.debug(TAG, "forMessage", "is popup");
            }
            chatServices.putExtra("from_notif", true);
            // forCall asks for a pending intent to the same activity under the same request code 0
            // with FLAG_CANCEL_CURRENT, and extras do not count when pending intents are matched,
            // so whichever is built later cancels the other's pending intent.
            PendingIntent pi = PendingIntent.getActivity(
                    Ring.getApplicationContext(),
                    0, notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setFullScreenIntent(pi, true);
        }
        // forMissedCall asks for its ChatService intent under another request code, so neither
        // cancels the other's pending intent. FLAG_UPDATE_CURRENT gives the new extras to the one
        // pending intent, which another message's notice, built at the same time, keeps using.
        PendingIntent pi2 = PendingIntent.getService(Ring.getApplicationContext(), 0, chatServices, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pi2);

        // Removes the currently posted message notification; start is what posts the new one.
        cancelNotif(NotificationId.ID_MESSAGE);
        return this;
    }

    /**
     * Sets up a call notification with the given title, text, icon and large image, the caller's
     * pendingIntent as content intent, and a Dismiss action that broadcasts to CallReceiver. With
     * popUp true it also adds a full-screen intent opening PopUpDialogNotification with the CALL
     * extra. The posted call notification is cancelled so start(ID_CALLS) posts this one fresh.
     */
    public PopUpNotification forCall(boolean popUp, String notifTitle, String notifMsg, int icon, String intentMsg, Bitmap img, PendingIntent pendingIntent) {
        Intent popUpIntent = new Intent(Ring.getApplicationContext(), PopUpDialogNotification.class);
        popUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        popUpIntent.putExtra("CALL", true);
        PendingIntent pi = PendingIntent.getActivity(Ring.getApplicationContext(),
                0, popUpIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );

        Intent answerIntent = new Intent(Ring.getApplicationContext(), AnswerCallActivity.class);
        PendingIntent pi3 = PendingIntent.getActivity(Ring.getApplicationContext(), 0, answerIntent, 0);

        Intent endCallIntent = new Intent(Ring.getApplicationContext(), CallReceiver.class);
        // CallReceiver gets end_call set to 3, and request code 3 keeps this broadcast pending
        // intent apart from those made with code 0.
        endCallIntent.putExtra("end_call", 3);
        PendingIntent pi2 = PendingIntent.getBroadcast(Ring.getApplicationContext(), 3, endCallIntent, 0);

        builder.setContentTitle(notifTitle);
        builder.setContentText(notifMsg);
        builder.setSmallIcon(icon);
        // Auto-cancel is off, so tapping the notification does not remove it.
        builder.setAutoCancel(false);
        builder.setWhen(System.currentTimeMillis());
        builder.setLargeIcon(img);
        // The same broadcast runs when the user swipes the notification away and when Dismiss is
        // pressed.
        builder.setDeleteIntent(pi2);
        // Dismiss is added exactly once whichever branch runs; only the pop-up branch adds the
        // full-screen intent.
        if(!popUp) {
            builder.addAction(R.drawable.call_over_notify, "Dismiss", pi2);
        }
        if(popUp) {
            builder.setFullScreenIntent(pi, true);
            builder.addAction(R.drawable.call_over_notify, "Dismiss", pi2);
        }
        builder.setContentIntent(pendingIntent);

        cancelNotif(NotificationId.ID_CALLS);
        return this;
    }

    /**
     * Builds a missed-call notification titled from resources, with text naming the caller's
     * contact or, failing that, the international number. Its two actions broadcast a call back to
     * CallBackReceiver and start ChatService with the number and the missed_notif flag. It cancels
     * nothing and leaves posting to start.
     */
    public PopUpNotification forMissedCall(LinphoneCall call) {
        if (Ring.DEBUGGING)
            Ring.debug(TAG, "forMissedCall", "call " + call.getRemoteAddress().asStringUriOnly());

        // The SIP user name is turned into an international number; the same conversion is
        // repeated below for the message intent, the contact lookup and the text.
        String num = RingUtils.sipToInternationalNumber(call.getRemoteAddress().getUserName());

        Intent callBack = new Intent(Ring.getApplicationContext(), CallBackReceiver.class);

        callBack.putExtra("call_back", num);
        if (Ring.DEBUGGING) {
            Ring.debug(TAG, "forMissedCall", "call " + num);
        }
        PendingIntent callBackPending = PendingIntent.getBroadcast(Ring.getApplicationContext(), 0, callBack, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent resultIntent = new Intent(Ring.getApplicationContext(), ChatService.class);
        // getNumberForMessage is applied only for the ChatService intent; the call-back intent
        // carries the plain international number.
        resultIntent.putExtra("number" , RingUtils.getNumberForMessage(RingUtils.sipToInternationalNumber(call.getRemoteAddress().getUserName())));
        resultIntent.putExtra("missed_notif", true);

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code and
        // intent, so only the newest missed call's number is delivered.
        PendingIntent resultPending = PendingIntent.getService(Ring.getApplicationContext(), NotificationId.ID_MISSED_CALL, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        String from = ContactsUtils.getContactName(Ring.getApplicationContext(), RingUtils.sipToInternationalNumber(call.getRemoteAddress().getUserName()));


        Resources res = RingApplication.getAppContext().getResources();
        // The text is the resource phrase, a space, and the contact name or, if none is saved, the
        // number.
        String messageNotif = res.getString(R.string.notification_missed_call_text) + " " + (from == null ? RingUtils.sipToInternationalNumber(call.getRemoteAddress().getUserName()) : from);

               builder.setContentTitle(res.getString(R.string.notification_missed_call_title));
               builder.setContentText("");
               builder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageNotif))
                .setContentText(messageNotif)
                .setAutoCancel(true);
        builder.setSmallIcon(R.drawable.miss_call_notification);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        // Actions appear in the order added, so call back shows before message.
        builder.addAction(R.drawable.notification_call_back, res.getString(R.string.notification_call), callBackPending);
        builder.addAction(R.drawable.notification_message_back, res.getString(R.string.message), resultPending);

        return this;
    }

    /**
     * Releases any leftover lock, then creates a full wake lock whose ACQUIRE_CAUSES_WAKEUP flag
     * turns the screen on when acquired. It is acquired with a 1000 ms timeout and released right
     * away; ON_AFTER_RELEASE lets the screen stay on briefly after release. Any exception is
     * caught and logged only when Ring.DEBUGGING is set, so a failure never reaches the caller of
     * start.
     */
    public void wakeupScreen() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            PowerManager pm = (PowerManager) Ring.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "WakeLockScreen");
            wakeLock.acquire(1000);
            if(wakeLock != null)
                wakeLock.release();
            wakeLock = null;
        } catch (Exception e) {
            if (Ring.DEBUGGING)
                Ring.debug(TAG, "wakeupScreen", "error: " + e.getLocalizedMessage());
        }
    }
}
