/*
 * Handles Firebase Cloud Messaging events. A refreshed token is stored in the Realtime Database
 * under "Tokens/<uid>", but only while a Firebase user is signed in. An incoming message is either
 * forwarded as work to GcmIntentService or posted as a chat notification. A chat notification is
 * skipped when its sender equals the "currentuser" entry in the "PREFS" preferences. Both
 * notification builders post on the channel id "EDMTDev", so they share one channel.
 */
package rs.vallerel.orionring2.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.chat.ChatActivity2;
import rs.vallerel.orionring2.services.GcmIntentService;

/**
 * Receives Firebase data messages and posts a chat notification that opens ChatActivity2. The
 * "user", "sented", "senderId", "title", "body" and "icon" fields are read from the data map.
 * Data without "user" is Ring's own push and goes to GcmIntentService.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(@NonNull String s) {
        // The token is saved only when someone is signed in, because updateToken keys the record
        // by the user's uid.
        super.onNewToken(s);
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            updateToken(s);
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Ring's own pushes (chat messages, groups, server commands) carry no "user": their data
        // goes to GcmIntentService as the intent extras it reads.
        if (remoteMessage.getData().get("user") == null) {
            // A fresh intent with no component is enough here; enqueueWork is handed the target
            // service, and every data entry becomes a string extra under the same key.
            Intent work = new Intent();
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                work.putExtra(entry.getKey(), entry.getValue());
            }
            GcmIntentService.enqueueWork(this, work);
            return;
        }

        String sented = remoteMessage.getData().get("user");
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // When no "currentuser" is stored, the fallback "noOne" is compared instead, so the
        // notification is shown unless the sender id is that exact string.
        SharedPreferences prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        String currentUser = prefs.getString("currentuser", "noOne");
         if(!currentUser.equals(sented)){
        if (remoteMessage.getData() != null) {
            sendNotifications(remoteMessage);
    }
        }
    }

    /**
     * Reads "title" and "content" rather than "body", and posts with the fixed id 1, so each call
     * replaces the notification left by the previous one.
     */
    private void sendNotify(RemoteMessage remoteMessage) {
        Map<String,String>data =  remoteMessage.getData();
        String title = data.get("title");
        String content = data.get("content");

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

         // Channels exist only from API 26 (O) on. Re-creating an existing channel id only updates
         // its name and description, so the lights and vibration set by whichever method created
         // "EDMTDev" first are the ones that stay.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

             NotificationChannel mChannel = new NotificationChannel("EDMTDev","EDMT Notification",NotificationManager.IMPORTANCE_HIGH);

             //Configure Notification Channel
                mChannel.setDescription("EDMTDev channel for app test FCM");
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.setVibrationPattern(new long[]{0,1000,500,1000});
                mChannel.enableVibration(true);

                notificationManager.createNotificationChannel(mChannel);
         }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"EDMTDev");
        builder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ring_icon)
                .setTicker("Hearty365")
                .setContentTitle(title)
                .setContentText(content)
                .setContentInfo("info");

        notificationManager.notify(1,builder.build());
    }


    /**
     * Only reached from onMessageReceived after "user" was found non-null, so the user.hashCode()
     * call below has a value to work on.
     */
    private void sendNotifications(RemoteMessage remoteMessage) {

        String user = remoteMessage.getData().get("user");
        String icon = remoteMessage.getData().get("icon");
        String body = remoteMessage.getData().get("body");
        String title = remoteMessage.getData().get("title");
        String sented = remoteMessage.getData().get("sented");
        String senderId = remoteMessage.getData().get("senderId");
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

                Random random = new Random();
                // A number of the sender's uid ("user"), whatever its characters; the sign bit is
                // dropped, so j is never negative.
                int j = user.hashCode() & Integer.MAX_VALUE;

                // The bundle hands the conversation to ChatActivity2 under the keys "number" (from
                // "sented"), "inChatWith" (the sender's uid) and "user1" (from "senderId").
                // CLEAR_TOP reuses an existing ChatActivity2 in the task instead of stacking
                // another one.
                Intent intent = new Intent(this, ChatActivity2.class);
                Bundle bundle = new Bundle();
                bundle.putString("number", sented);
                bundle.putString("inChatWith", user);
                bundle.putString("user1", senderId);
                Log.e("OVOKOJOMOJO",senderId);
                Log.e("STAJEOVO",sented);
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Log.e("OVOJENEKIID", String.valueOf(j));
                // Using j as the request code keeps a separate PendingIntent per sender; with one
                // shared code, each sender's extras would collide. FLAG_ONE_SHOT lets the intent
                // fire only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, j, intent, PendingIntent.FLAG_ONE_SHOT);

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    NotificationChannel mChannel = new NotificationChannel("EDMTDev", "RING message Notification", NotificationManager.IMPORTANCE_HIGH);

                    //Configure Notification Channel
                    mChannel.setDescription("Ring message channel for app test FCM");
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.RED);
                    mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    mChannel.enableVibration(true);
                    mChannel.setShowBadge(true);

                    notificationManager.createNotificationChannel(mChannel);
                }

                // The same bundle is also attached as notification extras, so the conversation
                // keys are readable from the posted notification itself.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "EDMTDev");
                builder.setDefaults(Notification.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.ring_icon)
                        .setTicker("Hearty365")
                        .setExtras(bundle)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setContentInfo("info")
                        .setContentIntent(pendingIntent);

                // The notification id is j, so a new message from the same sender replaces that
                // sender's notification.
                if(j>0){
                    notificationManager.notify(j,builder.build());
                } else{
                    // j is never negative, so this branch runs only when j is 0, and it posts
                    // under id 0 just as the other branch would.
                    notificationManager.notify(0,builder.build());
                }
    }

    /**
     * Overwrites any earlier token stored for this uid. It relies on the caller having checked for
     * a signed-in user, because getUid is called on the current user without a null check.
     */
    private void updateToken(String newToken) {

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("Tokens");

        Token token = new Token(newToken);
        databaseReference.child(firebaseUser.getUid()).setValue(token);
    }
}
