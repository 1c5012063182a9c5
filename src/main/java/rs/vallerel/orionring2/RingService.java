package rs.vallerel.orionring2;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.linphone.core.LinphoneCall;

import rs.vallerel.orionring2.notifications.PopUpDialogNotification;
import rs.vallerel.orionring2.notifications.PopUpNotification;
import rs.vallerel.orionring2.proprietary.EventlogHandler;
import rs.vallerel.orionring2.proprietary.PhoneStateMonitor;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.SimpleListener;
import rs.vallerel.orionring2.proprietary.UserPreferences;
import rs.vallerel.orionring2.services.ContactsService;
import rs.vallerel.orionring2.services.HistoryCallService;
import rs.vallerel.orionring2.services.StickerManageService;

/**
 * Foreground service that keeps the app alive: it creates {@link RingManager} (and with it the
 * linphone core), listens to network and phone-state changes and opens the incoming-call screen
 * with its notification. It starts the contacts, call history and sticker services.
 */
public class RingService extends Service implements SimpleListener.LinphoneOnCallStateChangedListener {

    private static final String TAG = "RingService";
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "NotificationRing";

    private static RingService instance;

    private Handler mHandler = new Handler();
    private NetworkManager mNetworkManager;
    private EventlogHandler mEventlogHandler;
    private PhoneStateMonitor mPhoneStateMonitor;
    private Class<? extends Activity> incomingReceivedActivity = IncomingCallActivity.class;

    /**
     * The settings screens' "phone_number_notif" and "ring_icon_notif": the notification is built
     * again with the changed setting.
     */
    private final BroadcastReceiver mNotificationSettings = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, createNotification());
        }
    };

    public static boolean isReady() {
        return instance != null;
    }

    public static RingService instance() {
        return instance;
    }

    /**
     * Stops the service and starts it again, so the core is created anew.
     */
    public static void restartService() {
        Context context = Ring.getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(context, RingService.class);
        context.stopService(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Ring.DEBUGGING) Ring.debug(TAG, "onCreate");

        startForeground(NOTIFICATION_ID, createNotification());
        IntentFilter notificationSettings = new IntentFilter("phone_number_notif");
        notificationSettings.addAction("ring_icon_notif");
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationSettings, notificationSettings);

        Ring.setLS(this);
        RingManager.createAndStart(this);
        RingManager.addListener(this);

        mNetworkManager = new NetworkManager();
        registerReceiver(mNetworkManager, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Sends the event logs whenever the network changes (it checks for a connection itself).
        mEventlogHandler = new EventlogHandler();
        registerReceiver(mEventlogHandler, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mPhoneStateMonitor = new PhoneStateMonitor(this);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateMonitor, PhoneStateListener.LISTEN_CALL_STATE);

        startService(new Intent(Intent.ACTION_MAIN).setClass(this, ContactsService.class));
        startService(new Intent(Intent.ACTION_MAIN).setClass(this, HistoryCallService.class));
        // fetches the stickers in the foreground, under this service's notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(new Intent(Intent.ACTION_MAIN).setClass(this, StickerManageService.class));
        else
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, StickerManageService.class));

        instance = this;
    }

    /**
     * The account's number is the text when UserPreferences.getPhoneNumber() is on. With
     * getRingIcon() off the priority is MIN, which keeps the icon out of the status bar up to
     * Android 7; from Android 8 a channel's importance decides, and Android keeps a foreground
     * service's notification at LOW at least (it raises a MIN channel), so its icon stays.
     */
    private Notification createNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Intent intent = new Intent(this, LauncherActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.r_plus_notification)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setContentText(UserPreferences.getPhoneNumber() ? UserPreferences.getUsername() : null)
                .setPriority(UserPreferences.getRingIcon() ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_MIN)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public void setActivityToLaunchOnIncomingReceived(Class<? extends Activity> activity) {
        incomingReceivedActivity = activity;
    }

    public void displayCustomToast(final String message, final int duration) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, duration).show();
            }
        });
    }

    @Override
    public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
        if (state == LinphoneCall.State.IncomingReceived) {
            Intent intent = new Intent().setClass(this, incomingReceivedActivity);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            String number = call.getRemoteAddress().getUserName();
            PendingIntent screen = PendingIntent.getActivity(this, 0, new Intent(this, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
            new PopUpNotification(this).forCall(PopUpDialogNotification.shouldDisplayPopup(), getString(R.string.notification_call), number,
                    R.drawable.call_chat, number, null, screen).start(PopUpNotification.NotificationId.ID_CALLS);
        } else if (state == LinphoneCall.State.CallEnd) {
            PopUpNotification.cancelNotif(PopUpNotification.NotificationId.ID_CALLS);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        instance = null;
        RingManager.removeListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationSettings);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateMonitor, PhoneStateListener.LISTEN_NONE);
        unregisterReceiver(mNetworkManager);
        unregisterReceiver(mEventlogHandler);
        RingManager.destroy();
        stopForeground(true);
        super.onDestroy();
    }
}
