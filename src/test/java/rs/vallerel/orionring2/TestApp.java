/*
 * Prepares what a test needs to start the app as Android would: new temporary folders for Ring's
 * files, a signed-up account in the backend store and the preferences, content providers
 * Robolectric does not start itself, and the chain from launcher to service to screen.
 * Asynchronous work is awaited with waitFor, which sleeps and advances the main looper until a
 * condition holds. Tests call signedUp before launch or startMain so that the app finds the
 * account. They call stop after each test to destroy the service and reset static state that tests
 * share (Ring.provStatus, LocalBroadcastManager's instance).
 */
package rs.vallerel.orionring2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.android.providers.contacts.ContactsProvider2;
import com.android.providers.media.MediaProvider;
import com.google.firebase.provider.FirebaseInitProvider;

import backend.Backend;
import backend.Store;
import rs.vallerel.orionring2.helper.Utils;
import rs.vallerel.orionring2.proprietary.Ring;

/**
 * Starts the app as Android does and lets the main looper and the backend's replies run.
 */
final class TestApp {

    /**
     * The phone number used as the key in Backend.store, as the SIP user name and as the user part
     * of the identity StartTest expects.
     */
    static final String USER = "381111234567";

    static {
        // The app keeps its databases and stickers in fixed device folders (Ring.path_db,
        // Ring.path_assets_stickers): on this machine each test run gets its own, which no other run shares.
        try {
            Ring.path_db = Files.createTempDirectory("ring-db") + File.separator;
            Ring.path_assets_stickers = Files.createTempDirectory("ring-stickers") + File.separator;
        } catch (IOException e) {
            // A failure here fails the class's static initialization, so every test that uses
            // TestApp errors.
            throw new UncheckedIOException(e);
        }
    }

    private TestApp() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The state sign-up leaves: the account on the server, and on the device the EULA accepted,
     * the SIP account and the Google account that owns it.
     */
    static void signedUp() {
        Store.Account account = new Store.Account(USER);
        account.password = "secret";
        account.domain = "sip.example";
        account.group = "1";
        account.gmail = "user@example.com";
        // Computed by the app's own Utils.generateIMEI from the line number that TelephonyManager
        // reports in this environment.
        account.imei = Utils.generateIMEI(app().getSystemService(TelephonyManager.class).getLine1Number());
        // Stored under USER, the key CallEndpoints also uses to look up accounts (phone_number,
        // from, gsm).
        Backend.store.accounts.put(USER, account);
        // commit() writes synchronously, so the preferences are in place before anything starts
        // the app.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(app().getString(R.string.apEula), true)
                .putString("pref_username_key", USER)
                .putString("pref_passwd_key", "secret")
                .putString("pref_domain_key", "sip.example")
                // no sound for a sent message (the settings' switch): its player would outlive the test
                .putBoolean("pref_notif_sound_key", false)
                .commit();
        // Robolectric's shadow adds a Google account for the gmail address stored above.
        shadowOf(AccountManager.get(app())).addAccount(new Account("user@example.com", "com.google"));
    }

    /** The phone's address book (its contacts provider), set up once for a test. */
    static void addressBook() {
        // This call returns null when no provider is registered for the authority. The provider is
        // then registered once, and a client that is found is only released, so repeated calls
        // keep the same provider and its rows.
        ContentProviderClient client = app().getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY);
        if (client == null) {
            Robolectric.setupContentProvider(ContactsProvider2.class, ContactsContract.AUTHORITY);
        } else {
            client.close();
        }
    }

    /** Adds an address-book contact with its numbers and e-mail addresses; returns its id. */
    static String contact(String name, String... rows) {
        addressBook();
        ContentResolver cr = app().getContentResolver();
        // An empty raw-contact row; its id, parsed from the returned URI, links the data rows
        // below.
        long raw = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        data(raw, StructuredName.CONTENT_ITEM_TYPE, name, 0);
        for (String row : rows) {
            // A row that contains '@' becomes an e-mail and any other row a phone number; numbers
            // that start with 06 are typed mobile and the rest home, e.g. "0641234567" is mobile
            // and "0111234567" is home.
            data(raw, row.contains("@") ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE, row, row.startsWith("06") ? Phone.TYPE_MOBILE : Phone.TYPE_HOME);
        }
        // The raw contact's id, as a string.
        return String.valueOf(raw);
    }

    /**
     * Inserts one Data row of the given mimetype under the raw contact, with the value in DATA1
     * and the type number in DATA2.
     */
    private static void data(long raw, String mimetype, String value, int type) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        values.put(ContactsContract.Data.DATA1, value);
        values.put(ContactsContract.Data.DATA2, type);
        app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** Starts the launcher and the service it asks for, and returns the activity it opens next. */
    static Intent launch() {
        // Registered first, so the address book exists before the launcher runs.
        addressBook();
        // the manifest's Firebase provider, which Android starts with the app (Robolectric does not)
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "rs.vallerel.orionring2.firebaseinitprovider");
        // the phone's media provider, which hands a camera a content URI for the app's file
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // setup() runs the launcher through create, start and resume; the service it started is
        // read and checked next.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // getNextStartedService takes the intent off Robolectric's record of started services.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(RingService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run a started service on its own, so the test creates it and calls
        // onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(RingService.class, service).create().startCommand(0, 1);
        // the system's sticky connectivity broadcast, which a receiver gets when it registers
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The next screen is opened asynchronously. The peek leaves the intent in place for the
        // get below. If nothing starts in time, get returns null and the caller's assertions fail.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The main screen startMain opened, to close it as Android does. */
    static ActivityController<MainActivity> mainScreen;

    /** Starts the app up to its main screen, and lets provisioning receive the account's settings. */
    static MainActivity startMain() {
        // The controller is kept in mainScreen.
        mainScreen = Robolectric.buildActivity(MainActivity.class, launch()).setup();
        // waitFor does not fail when time runs out, so a test that never reaches "OK" goes on and
        // fails on its own assertions.
        waitFor(() -> "OK".equals(Ring.provStatus));
        return mainScreen.get();
    }

    /**
     * The notification posted under the id, which Android 8 and later show only in a channel the app
     * created or, from an app that targets below 26, without one.
     */
    static Notification notification(int id) {
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // For an id that was never posted this is null, and the next line throws
        // NullPointerException.
        Notification notification = shadowOf(notifications).getNotification(id);
        // With no channel id, the app must target below 26; with one, the app must have created
        // that channel.
        assertTrue(notification.getChannelId() == null ? app().getApplicationInfo().targetSdkVersion < 26
                : notifications.getNotificationChannel(notification.getChannelId()) != null);
        return notification;
    }

    /** Runs the main looper (and the time it waits for) until the condition holds, 10 s at most. */
    static void waitFor(BooleanSupplier condition) {
        // At most 200 rounds of 50 ms real sleep, which gives the 10 s. Each round also moves the
        // looper's clock on by 500 ms, so up to 100 s of scheduled work can run. The condition is
        // checked before each round, so a condition that already holds returns at once.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                // The real sleep lets the app's other threads finish and post their results to the
                // main looper.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    static void stop() {
        // Only a service that became ready is torn down, by calling onDestroy on it directly.
        if (RingService.isReady()) RingService.instance().onDestroy();
        // Reset because startMain waits for this to become "OK"; a leftover "OK" would end the
        // next test's wait before provisioning ran.
        Ring.provStatus = null;
        // LocalBroadcastManager is one per process: the next test's app starts with a new one, so
        // that no receiver of this test's screens answers its broadcasts
        try {
            // With mInstance set to null, the next LocalBroadcastManager.getInstance builds a new
            // manager.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
