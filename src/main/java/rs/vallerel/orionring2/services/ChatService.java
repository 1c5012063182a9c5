/*
 * Started service that, given a number extra, opens either the chat list or a chat with that
 * number, after first acting on the from_notif and missed_notif flags. The chat path runs
 * startChat, which refreshes the contact's stored UserDetail on a background thread and then opens
 * ChatActivity2.
 */
package rs.vallerel.orionring2.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import rs.vallerel.orionring2.MainActivity;
import rs.vallerel.orionring2.database.DBAdapter;
import rs.vallerel.orionring2.models.UserDetail;
import rs.vallerel.orionring2.notifications.PopUpDialogNotification;
import rs.vallerel.orionring2.notifications.PopUpNotification;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingUtils;

public class ChatService extends Service {

    private static final String TAG = "ChatService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A restarted sticky service can be handed a null intent; that case and a start without a
        // number end without work and ask not to be restarted.
        if (intent == null) return Service.START_NOT_STICKY;

        if (intent.getStringExtra("number") == null) return Service.START_NOT_STICKY;

        final String number = intent.getStringExtra("number");

        boolean isFromPopup = intent.getBooleanExtra("from_notif", false);
        boolean isFromChatList = intent.getBooleanExtra("missed_notif", false);

        // from_notif opens PopUpDialogNotification with UMRI set, in a new task because a service
        // has no task of its own; missed_notif cancels the missed-call notification. Both flags
        // can apply on the same start.
        if (isFromPopup) {

            Intent i = new Intent(ChatService.this, PopUpDialogNotification.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("UMRI", true);
            startActivity(i);
        }
        if (isFromChatList) {

            PopUpNotification.cancelNotif(PopUpNotification.NotificationId.ID_MISSED_CALL);
        }


        // The literal chatlist, in any letter case, means the chat list rather than a phone
        // number.
        if (number.equalsIgnoreCase("chatlist")) {

            goToChatList();


        } else {


            startChat(number);
        }
        return START_STICKY;
    }

    private void goToChatList() {

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("GoToChat", "chatlist");
        startActivity(intent);
    }

    public void startChat(final String number) {

        // The database read and write run off the main thread; the activity starts only after the
        // write, so ChatActivity2 opens on the updated record.
        new Thread(new Runnable() {

            @Override
            public void run() {

                DBAdapter dbAdapter = new DBAdapter(getApplicationContext());
                dbAdapter.openDatabase();
                UserDetail detail = dbAdapter.getUserDetail(number);
                dbAdapter.close();

                // An unknown number gets a fresh record, so a chat can open with someone never
                // stored before.
                if (detail == null) {

                    detail = new UserDetail();
                }

                if (Ring.DEBUGGING) Ring.debug(TAG, "user detail", "lastmessage= " + detail.getLastMessage());
                detail.setUserId(number);
                // A group keeps its stored name; anyone else is named by the internationally
                // formatted number, replacing any stored name.
                detail.setName(
                        detail.isGroup() ? detail.getName() :
                        RingUtils.formatInternational(number)
                );
                detail.setStatus(RingUtils.getNumberInternational(number));
                dbAdapter.openDatabase();
                int intUpdate = dbAdapter.insertOrUpdateUser(detail);
                dbAdapter.close();
                if (Ring.DEBUGGING) Ring.debug(TAG, "user detail", "lastmessage= " + detail.getLastMessage());
                if (Ring.DEBUGGING) Ring.debug(TAG, "user detail", "rows updated or id in database= " + intUpdate);
                startActivity(new Intent(ChatService.this, rs.vallerel.orionring2.chat.ChatActivity2.class).putExtra("number", number).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }
}
