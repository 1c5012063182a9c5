/*
 * Robolectric tests for a signed-up user's settings screen, server push commands, payment screens,
 * about/disclaimer/exit and network changes. setUp adds the ANA account with appVersionCode "2" to
 * the in-process Backend store, marks the user signed up, starts the main screen and keeps the
 * running LinphoneCore. Results can then be checked both in UserPreferences and on the core.
 * Helpers open screens from the main menu, find and tap settings rows by title, answer the latest
 * alert dialog, and hand push payloads to a subclass of the push service. tearDown calls
 * TestApp.stop after every test.
 */
package rs.vallerel.orionring2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import backend.Backend;
import backend.Store;
import rs.vallerel.orionring2.contacts.ContactActivity;
import rs.vallerel.orionring2.database.DBAdapter;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.internet.Urls;
import rs.vallerel.orionring2.models.MessageModel;
import rs.vallerel.orionring2.models.UserDetail;
import rs.vallerel.orionring2.notifications.RegisterPopUp;
import rs.vallerel.orionring2.proprietary.AboutActivity;
import rs.vallerel.orionring2.proprietary.DisclaimerActivity;
import rs.vallerel.orionring2.proprietary.InfoActivity;
import rs.vallerel.orionring2.proprietary.OnlineStoreActivity;
import rs.vallerel.orionring2.proprietary.PaymentActivity;
import rs.vallerel.orionring2.proprietary.PreferenceActivity;
import rs.vallerel.orionring2.proprietary.ProvisioningActivity;
import rs.vallerel.orionring2.proprietary.ProvisioningSettings3GActivity;
import rs.vallerel.orionring2.proprietary.ProvisioningSettingsLocationActivity;
import rs.vallerel.orionring2.proprietary.ProvisioningSettingsWifiActivity;
import rs.vallerel.orionring2.proprietary.RegisterActivity;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.SitCardActivity;
import rs.vallerel.orionring2.proprietary.UserPreferences;
import rs.vallerel.orionring2.services.GcmIntentService;

/**
 * Jobs 18 to 22: settings, server push commands, payment, about / disclaimer / exit and network
 * changes.
 */
@RunWith(AppTestRunner.class)
public class SettingsTest {

    /** A contact of the user, with a Ring account whose phone runs a newer version of the app. */
    private static final String ANA = "381641112222";

    /**
     * JUnit makes a new instance for each test, so these fields are set again each time.
     */
    private final Application app = TestApp.app();
    /**
     * The main screen from setUp; the exit and restart tests check that it is finishing.
     */
    private MainActivity main;
    /**
     * Taken after the main screen started, so it is the core the app is running.
     */
    private LinphoneCore lc;

    @Before
    public void setUp() {
        // ANA goes into the store before the app starts, so the account is already there when the
        // main screen comes up.
        Store.Account ana = new Store.Account(ANA);
        ana.appVersionCode = "2";
        Backend.store.accounts.put(ANA, ana);
        TestApp.signedUp();
        main = TestApp.startMain();
        lc = RingManager.getLc();
    }

    @After
    public void tearDown() {
        TestApp.stop();
    }

    private Intent next() {
        // Pops one recorded activity start, or returns null when none is left; each call consumes
        // one.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens a screen from the main menu. */
    private <T extends Activity> T open(int menuItem, Class<T> screen) {
        // Cleared first, so the intent read below is the one this menu click started and not an
        // older one.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(menuItem);
        Intent intent = next();
        // If the click started nothing, intent is null and this throws NullPointerException rather
        // than an assertion.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private PreferenceActivity settings(boolean debugging) {
        // Set before the screen opens. The tests that reach the video size, encryption,
        // calibration and provisioning rows pass true.
        UserPreferences.setDebugging(debugging);
        return open(R.id.menu_settings, PreferenceActivity.class);
    }

    /** The position of the settings row titled title. */
    private static int row(ListView list, int title) {
        for (int i = 0; i < list.getCount(); i++) {
            // Each row view is built fresh from the adapter, with no convertView, and matched on
            // its R.id.item text. Rows without that view are skipped, and AssertionError is thrown
            // when no title matches.
            TextView item = list.getAdapter().getView(i, null, list).findViewById(R.id.item);
            if (item != null && item.getText().toString().equals(list.getContext().getString(title))) return i;
        }
        throw new AssertionError("no row " + list.getContext().getString(title));
    }

    /** Taps the switch of the settings row titled title. */
    private static void toggle(ListView list, int title) {
        int position = row(list, title);
        // setSelection plus idle scrolls the row on screen and lays it out, so getChildAt can
        // reach it. Children count from the first visible row: position 12 with first visible 9 is
        // child 3.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.switch1).performClick();
        // Idles again so the work the switch listener posted is done before the test reads
        // preferences or the core.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // Returns the latest AlertDialog, so callers must act right after the step that shows the
        // intended dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so what the button's listener posted on the main looper has run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the preference with the key on a provisioning settings screen. */
    private static void tap(android.preference.PreferenceActivity screen, int key) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Matches on the Preference key, not the title; every list item must be a Preference
            // or the cast fails. The click passes a null view and uses the position as the id.
            if (screen.getString(key).equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no preference " + screen.getString(key));
    }

    @Test
    public void settingsAreStoredAndAppliedToTheCore() {
        ListView list = settings(true).findViewById(R.id.list);

        list.performItemClick(null, row(list, R.string.pref_preferred_video_size), 0);
        // The index of "qvga" is looked up in the core's own list, so the row picked follows the
        // order the core reports.
        int qvga = Arrays.asList(lc.getSupportedVideoSizes()).indexOf("qvga");
        dialog().getListView().performItemClick(null, qvga, qvga);
        ok();
        assertEquals("qvga", UserPreferences.getVideoSize());
        assertEquals("qvga", lc.getConfig().getString("video", "size", null));
        // Choosing qvga also writes 380 to the core's net upload_bw setting.
        assertEquals(380, lc.getConfig().getInt("net", "upload_bw", 0));

        // A single tap on the encryption switch selects ZRTP, both as the stored preference and on
        // the core.
        toggle(list, R.string.pref_media_encryption);
        assertEquals(app.getString(R.string.media_encryption_zrtp), UserPreferences.getCallEncryption());
        assertEquals(LinphoneCore.MediaEncryption.ZRTP, lc.getMediaEncryption());
        // The SMS switch is flipped once here and read back after the screen is opened again
        // below.
        toggle(list, R.string.pref_gsm_sms);

        list.performItemClick(null, row(list, R.string.pref_echo_canceller_calibration), 0);
        // Calibration shows this dialog; after the looper runs, it must have been dismissed by the
        // calibration's result.
        AlertDialog calibrating = dialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(calibrating.isShowing());

        // opened again, the settings show the SMS switch as it was left
        ListView again = settings(true).findViewById(R.id.list);
        // The row view is built anew from the new screen's adapter, so it shows the stored state
        // and not a view from the first screen.
        assertTrue(((SwitchCompat) again.getAdapter().getView(row(again, R.string.pref_gsm_sms), null, again).findViewById(R.id.switch1)).isChecked());
    }

    @Test
    public void notificationSettingsChangeTheServiceNotification() {
        // Notification id 1 is the service notification; by default it shows the user's number at
        // default priority.
        Notification service = TestApp.notification(1);
        assertEquals(TestApp.USER, service.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.PRIORITY_DEFAULT, service.priority);

        ListView list = settings(false).findViewById(R.id.list);
        toggle(list, R.string.pref_notif_phone_number_title);
        // The notification is fetched again because the app posts a new one after the switch
        // changes.
        assertNull(TestApp.notification(1).extras.getCharSequence(Notification.EXTRA_TEXT));
        toggle(list, R.string.pref_notif_ring_icon_title);
        assertEquals(Notification.PRIORITY_MIN, TestApp.notification(1).priority);
    }

    @Test
    public void callForwardingDialsTheForwardCodeAndIgnoresAnEmptyNumber() {
        ListView list = settings(false).findViewById(R.id.list);
        int forwarding = row(list, R.string.call_forwarding);

        // OK with the number field left empty stores an empty forwarding number and places no
        // call.
        list.performItemClick(null, forwarding, 0);
        ok();
        assertEquals("", UserPreferences.getCallForwarding());
        assertEquals(0, lc.getCallsNb());

        list.performItemClick(null, forwarding, 0);
        ((EditText) dialog().findViewById(R.id.phoneNumber)).setText("0641234567");
        ok();
        assertEquals("0641234567", UserPreferences.getCallForwarding());
        // A number makes the app dial *72 followed by it. The call is ended so the next dial
        // starts with no call up.
        assertEquals("*72*0641234567", lc.getCurrentCall().getRemoteAddress().getUserName());
        RingManager.getInstance().terminateCall();

        list.performItemClick(null, forwarding, 0);
        // The neutral button cancels forwarding: the stored number is cleared and *73 is dialled.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", UserPreferences.getCallForwarding());
        assertEquals("*73", lc.getCurrentCall().getRemoteAddress().getUserName());
    }

    @Test
    public void chatBackupIsZippedAndShared() throws Exception {
        // nanoTime makes the text unique, so a match can't come from a message an earlier test
        // left in the database.
        String text = "backup " + System.nanoTime();
        MessageModel message = new MessageModel();
        message.setMessage(text);
        message.setMessageType(1);
        message.setUserID(TestApp.USER);
        message.setFriendId(ANA);
        message.setTime("2026-12-01 10:00:00");
        UserDetail ana = new UserDetail();
        ana.setUserId(ANA);
        ana.setName("Ana");
        // ANA and one message are written straight into the app's database and closed before the
        // settings screen exports them.
        DBAdapter db = new DBAdapter(app);
        db.openDatabase();
        db.insertOrUpdateUser(ana);
        db.insertMessage(message);
        db.close();

        ListView list = settings(false).findViewById(R.id.list);
        shadowOf(app).clearNextStartedActivities();
        list.performItemClick(null, row(list, R.string.pref_backup_chat), 0);
        // The backup finishes off the main thread, so this polls until an activity start is
        // recorded.
        TestApp.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The started intent wraps the real ACTION_SEND intent in EXTRA_INTENT, as a chooser does.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        try (ZipFile zip = new ZipFile(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
            // Reads only the first zip entry, as UTF-8 CSV, and expects the message text in double
            // quotes.
            String csv = new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(csv.contains("\"" + text + "\""));
        }
    }

    @Test
    public void provisioningSettingsOpenTheWifi3gAndLocationScreens() {
        ListView list = settings(true).findViewById(R.id.list);
        shadowOf(app).clearNextStartedActivities();
        list.performItemClick(null, row(list, R.string.pref_provisioning), 0);
        // The provisioning screen stays built and is tapped three times; each tap's screen intent
        // is popped with next().
        ProvisioningActivity provisioning = Robolectric.buildActivity(ProvisioningActivity.class, next()).setup().get();

        tap(provisioning, R.string.pref_wifi_key);
        Intent screen = next();
        assertEquals(ProvisioningSettingsWifiActivity.class.getName(), screen.getComponent().getClassName());
        tap(Robolectric.buildActivity(ProvisioningSettingsWifiActivity.class, screen).setup().get(), R.string.pref_wifi_orion_key);
        assertEquals(false, UserPreferences.getIsCheckedWifiOrion());

        tap(provisioning, R.string.pref_3g_key);
        screen = next();
        assertEquals(ProvisioningSettings3GActivity.class.getName(), screen.getComponent().getClassName());
        Robolectric.buildActivity(ProvisioningSettings3GActivity.class, screen).setup();

        tap(provisioning, R.string.pref_home_location_key);
        screen = next();
        assertEquals(ProvisioningSettingsLocationActivity.class.getName(), screen.getComponent().getClassName());
        Activity location = Robolectric.buildActivity(ProvisioningSettingsLocationActivity.class, screen).setup().get();
        // The location permission and network provider are set after the screen is built. The
        // simulated fix at 44.8, 20.46 must be in place before button1 is clicked.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(44.8);
        here.setLongitude(20.46);
        shadowOf(locationManager).simulateLocation(here);
        location.findViewById(R.id.button1).performClick();
        // The coordinates are stored as strings, so 44.8 is read back as "44.8".
        assertEquals("44.8", UserPreferences.getLocationLatitude());
        assertEquals("20.46", UserPreferences.getLocationLongitude());
    }

    /** The app's push service, handed a push of "gcm" data as the push arrives. */
    public static class Push extends GcmIntentService {
        void handle(String gcm) {
            onHandleWork(new Intent().putExtra("gcm", gcm));
        }
    }

    private static void push(String gcm) {
        // Each push builds and creates a new service and handles the payload synchronously on the
        // test thread.
        Robolectric.buildService(Push.class).create().get().handle(gcm);
    }

    private Intent notificationIntent(int id) {
        // The intent the notification's PendingIntent would fire. It throws if no notification
        // with that id is posted.
        return shadowOf(TestApp.notification(id).contentIntent).getSavedIntent();
    }

    /** Ana sets a new profile photo: the app's own icon, uploaded as her phone does. */
    private void anaUploadsAPhoto() throws Exception {
        byte[] png;
        try (InputStream in = app.getResources().openRawResource(R.drawable.ring_icon)) {
            png = in.readAllBytes();
        }
        // The Base64 text is URL-encoded because Base64 uses + and /, which a form body would
        // otherwise change.
        String form = "phone_number=" + ANA + "&name=" + ANA + ".png&content="
                + URLEncoder.encode(Base64.getEncoder().encodeToString(png), "UTF-8");
        HttpURLConnection upload = (HttpURLConnection) new URL("https://photos.example/user_photos/upload_user_photo_alpha.php").openConnection();
        upload.setDoOutput(true);
        try (OutputStream out = upload.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Opening the response stream makes the upload complete before the push that names the
        // photo is sent.
        upload.getInputStream().close();
    }

    @Test
    public void pushNoticesShowAndOpenTheirScreens() throws Exception {
        // at the start a newer version on the server is announced
        TestApp.waitFor(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2) != null);
        // Before any push, the update notification (id 2) opens the store page for this package.
        assertEquals("market://details?id=" + app.getPackageName(), notificationIntent(2).getDataString());
        // An update push retargets the same notification to the push's url.
        push("[{\"type\":\"update\",\"url\":\"https://vendor.example/ring.apk\"}]");
        assertEquals("https://vendor.example/ring.apk", notificationIntent(2).getDataString());

        TestApp.mainScreen.pause().stop().destroy(); // pushes usually arrive with the main screen closed
        // Info fields come as separate one-key objects in one array. Notification id 3 opens
        // InfoActivity, whose web view loads the image address.
        push("[{\"type\":\"info\"},{\"title\":\"News\"},{\"text\":\"Read on\"},{\"image\":\"https://vendor.example/news.png\"}]");
        Intent info = notificationIntent(3);
        WebView page = Robolectric.buildActivity(InfoActivity.class, info).setup().get().findViewById(R.id.webViewInfo);
        assertEquals("https://vendor.example/news.png", shadowOf(page).getLastLoadedUrl());
        push("[{\"type\":\"info\"},{\"title\":\"More news\"},{\"text\":\"Read on\"},{\"image\":\"https://vendor.example/more.png\"}]");
        // A second info push replaces the url extra of the same notification 3.
        assertEquals("https://vendor.example/more.png", notificationIntent(3).getStringExtra("url"));

        // Ana's Ring number is a fixed line, which her card lacks
        String newContact = "[{\"type\":\"new_R_contact\",\"GSM\":\"+" + ANA + "\",\"Ring\":\"381115556666\"}]";
        // With no address book contact holding ANA's GSM number, nothing is posted at id 4.
        push(newContact); // not in the address book
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4));
        // The returned id is the raw contact id that the query below filters on.
        String ana = TestApp.contact("Ana", "+" + ANA);
        push(newContact);
        assertEquals(ContactActivity.class.getName(), notificationIntent(4).getComponent().getClassName());
        // The Ring number must be added to that contact as a phone row carrying the app's address
        // book label.
        try (Cursor ring = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {Phone.NUMBER},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + Phone.LABEL + " = ?", new String[] {ana, app.getString(R.string.addressbook_label)}, null)) {
            assertTrue(ring.moveToFirst());
            // Spaces are removed because the stored number may be formatted.
            assertTrue(ring.getString(0).replace(" ", "").endsWith("381115556666"));
        }

        // Cleared so the popup the push opens is the next recorded start.
        shadowOf(app).clearNextStartedActivities();
        push("[{\"type\":\"register_popup\",\"text\":\"Please register\"}]");
        RegisterPopUp popUp = Robolectric.buildActivity(RegisterPopUp.class, next()).setup().get();
        assertEquals("Please register", ((TextView) popUp.findViewById(R.id.register_textView)).getText().toString());
        popUp.findViewById(R.id.buttonRegister).performClick();
        page = Robolectric.buildActivity(RegisterActivity.class, next()).setup().get().findViewById(R.id.sit_card_payment_id);
        // The page address carries {"ring":"<user>"} URL-encoded, plus android=1.
        assertEquals(Urls.REGISTRATION + "?json=%7B%22ring%22%3A%22" + TestApp.USER + "%22%7D&android=1", shadowOf(page).getLastLoadedUrl());

        // Set to "0" first, so the push is what turns it to "1".
        UserPreferences.setRegistration("0");
        push("[{\"type\":\"registration_completed\"}]");
        assertEquals("1", UserPreferences.getRegistration());

        // The photo has to be on the server before the push names its path; the app then saves it
        // under Ring+/User Photos on external storage.
        anaUploadsAPhoto();
        push("[{\"type\":\"profile_picture_changed\",\"Ring\":\"" + ANA + "\",\"path\":\"https://photos.example/" + ANA + ".png\"}]");
        File photo = new File(Environment.getExternalStorageDirectory(), "Ring+/User Photos/" + ANA + ".png");
        TestApp.waitFor(photo::exists);
        assertTrue(photo.length() > 0);
    }

    private static List<byte[]> logs(String kind) {
        // Logs uploaded so far, by kind, or an empty list. Tests compare counts before and after,
        // because the store keeps uploads from earlier tests.
        return Backend.store.logs.getOrDefault(kind, List.of());
    }

    /** The name of the first file in a zip. */
    private static String zipped(byte[] zip) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Assumes at least one entry: getNextEntry returns null for an empty zip and getName
            // would then throw.
            return in.getNextEntry().getName();
        }
    }

    @Test
    public void pushSystemCommandsUploadLogsReprovisionAndRestart() throws Exception {
        int eventlogs = logs("eventlog").size();
        int logcats = logs("logcat").size();
        push("[{\"type\":\"system_eventlog\"}]");
        push("[{\"type\":\"system_logcat\"}]");
        TestApp.waitFor(() -> logs("eventlog").size() > eventlogs && logs("logcat").size() > logcats);
        // Each uploaded zip's entry name ends in 14 digits. The eventlog name has a dot before the
        // digits and the logcat name has none.
        assertTrue(zipped(logs("eventlog").get(eventlogs)).matches("eventlog\\.[0-9]{14}"));
        assertTrue(zipped(logs("logcat").get(logcats)).matches("logcat[0-9]{14}"));

        // Codecs are changed on the server and provStatus is reset, so waiting for "OK" waits for
        // this provisioning run, which must bring PCMU into preferences.
        Backend.store.accounts.get(TestApp.USER).codecs = "PCMU";
        Ring.provStatus = null;
        push("[{\"type\":\"system_prov\"}]");
        TestApp.waitFor(() -> "OK".equals(Ring.provStatus));
        assertEquals("PCMU", UserPreferences.getCodecs());

        shadowOf(app).clearNextStartedActivities();
        // Lets every permission check through except System.exit, which becomes an exception so
        // the JVM running the tests survives. The empty checkPermission also allows the manager to
        // be removed afterwards.
        SecurityManager refuseExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(refuseExit);
        try {
            push("[{\"type\":\"system_restart\"}]");
            fail("the process goes on");
        } catch (SecurityException e) {
            // The restart command exits with status 2.
            assertEquals("exit 2", e.getMessage());
        } finally {
            // Removed in finally so the tests that follow run without it.
            System.setSecurityManager(null);
        }
        // Before exiting, the app started the launcher and finished the main screen.
        assertEquals(LauncherActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void paymentListOpensTheTopUpPageWithTheBalance() {
        // A server balance of 250 appears as kredit=250.0 in the top-up address.
        Backend.store.accounts.get(TestApp.USER).balance = 250;
        ListView list = open(R.id.menu_payment, PaymentActivity.class).findViewById(R.id.elements_list);
        // Idles so the payment list is filled before its rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getCount());
        assertEquals(app.getString(R.string.pref_sit_card_payment), list.getItemAtPosition(0));

        shadowOf(list).performItemClick(0);
        Intent topUp = next();
        assertEquals(SitCardActivity.class.getName(), topUp.getComponent().getClassName());
        WebView page = Robolectric.buildActivity(SitCardActivity.class, topUp).setup().get().findViewById(R.id.sit_card_payment_id);
        // The page is loaded after asynchronous work, so this waits until some address has been
        // loaded.
        TestApp.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals("https://topup.telecom.example/msit1/logindo.asp?username=&telefon=" + TestApp.USER + "&android=1&kredit=250.0",
                shadowOf(page).getLastLoadedUrl());

        // the online shop is posted its login: its one-time password stays out of the page's address
        List<String> finished = new CopyOnWriteArrayList<>();
        AHttpRequest.mRequestQueue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished.add(request.getUrl());
        });
        shadowOf(list).performItemClick(1);
        WebView shop = Robolectric.buildActivity(OnlineStoreActivity.class, next()).setup().get().findViewById(R.id.sit_card_payment_id);
        TestApp.waitFor(() -> finished.contains("https://api.provider.example/prov/getPass.php"));
        // Once the password request has finished, the shop's web view has loaded no address at
        // all.
        assertNull(shadowOf(shop).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsTheVersionAndExitCloses() {
        DisclaimerActivity disclaimer = open(R.id.menu_disclaimer, DisclaimerActivity.class);
        disclaimer.findViewById(R.id.disclaimer_pas4).performClick();
        assertEquals("http://vendor.example/terms/ringplusterms.pdf", next().getDataString());

        AboutActivity about = open(R.id.menu_about, AboutActivity.class);
        // The about text is the about_text format filled with version "1.0".
        assertEquals(String.format(app.getString(R.string.about_text), "1.0"), ((TextView) about.findViewById(R.id.AboutText)).getText().toString());
        // Exit finishes both About and the main screen and stops RingService.
        shadowOf(about).clickMenuItem(R.id.about_exit);
        assertTrue(about.isFinishing());
        assertTrue(main.isFinishing());
        assertEquals(RingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void networkChangeReRegistersAndSendsTheEventLog() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The listener is added only after this first broadcast is handled, so it records nothing
        // from it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // as on registering: the phone is on mobile data
        shadowOf(Looper.getMainLooper()).idle();
        List<LinphoneCore.RegistrationState> states = new ArrayList<>();
        lc.addListener(new LinphoneCoreListenerBase() {
            @Override
            public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
                states.add(state);
            }
        });
        int eventlogs = logs("eventlog").size();

        // Switching the active network to connected wifi and broadcasting makes the core register
        // again. The listener must see exactly progress, then OK.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(LinphoneCore.RegistrationState.RegistrationProgress, LinphoneCore.RegistrationState.RegistrationOk), states);
        // The event log is uploaded in the background; the count is checked again after the wait.
        TestApp.waitFor(() -> logs("eventlog").size() > eventlogs);
        assertTrue(logs("eventlog").size() > eventlogs);
    }
}
