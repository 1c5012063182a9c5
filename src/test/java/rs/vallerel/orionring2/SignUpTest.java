/*
 * Robolectric tests of sign-up, from the first start through the EULA, precheck, the
 * AutoProvisioning wizard, preferences and profile screens to a provisioned main screen. They also
 * cover refused input, account moves, and screens recreated mid-step. setUp makes each test a new
 * phone, with a line number from a static counter, an IMEI derived from it, a Google account and a
 * package signature. next() follows the app one screen at a time: it waits for an activity start,
 * checks its class, builds it, and keeps its controller in shown for recreation. Tests fill the
 * in-process Backend store beforehand and read it afterwards.
 */
package rs.vallerel.orionring2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.RequestQueue;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;
import backend.Store;
import rs.vallerel.orionring2.helper.Utils;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.proprietary.EulaActivity;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.provisioning.ApAccountUpdate;
import rs.vallerel.orionring2.provisioning.ApGmailNotice;
import rs.vallerel.orionring2.provisioning.ApPreferencesActivity;
import rs.vallerel.orionring2.provisioning.ApProfile;
import rs.vallerel.orionring2.provisioning.ApSGSMNFragment;
import rs.vallerel.orionring2.provisioning.AutoProvisioning;

/**
 * Jobs 2 to 4: sign-up from the app's first start, through its real screens, to the main screen.
 */
@RunWith(AppTestRunner.class)
public class SignUpTest {

    /**
     * Static, so it keeps counting across the test instances JUnit creates.
     */
    private static int devices;

    private final Application app = TestApp.app();
    private String imei;
    private String gmail;

    @Before
    public void setUp() {
        // Each test is a phone of its own, with a Google account and the app installed (signed).
        String line = "3816900000" + devices++;
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(line);
        // Derived with the app's own helper, so the tests know which IMEI the app will send and
        // can look for it.
        imei = Utils.generateIMEI(line);
        gmail = "user" + devices + "@example.com";
        shadowOf(AccountManager.get(app)).addAccount(new Account(gmail, "com.google"));
        // Changes the package info the package manager hands out, so it reports this one
        // signature.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0102030405")};
    }

    @After
    public void tearDown() {
        TestApp.stop();
    }

    /** The screen next() showed last, to recreate it as Android does. */
    private ActivityController<? extends Activity> shown;

    /** Follows the app to the screen it opens next, and shows it. */
    private <T extends Activity> T next(Class<T> screen) {
        // Waits first, because many screens are started only after a background request returns.
        TestApp.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs create, start, resume and makes the screen visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        shown = controller;
        return controller.get();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void answer(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a row of the drop-down list a SpinnerDropDownList opened. */
    private void pick(int row) {
        // The drop-down opens as a PopupWindow whose content view is the ListView; it may appear
        // only after a request returns.
        TestApp.waitFor(() -> shadowOf(app).getLatestPopupWindow() != null);
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, row, row);
    }

    /** Waits for the error dialog that shows the message. */
    private void errorShown(int message) {
        // String.valueOf turns a missing message into "null", so the comparison fails instead of
        // throwing while the dialog isn't up yet.
        TestApp.waitFor(() -> app.getString(message).equals(String.valueOf(shadowOf(dialog()).getMessage())));
        assertEquals(app.getString(message), String.valueOf(shadowOf(dialog()).getMessage()));
        assertTrue(dialog().isShowing());
    }

    /** Picks the file as the profile photo in the gallery. */
    private static void pickPhoto(ApProfile profile, File photo) {
        // Opens the photo menu and chooses the gallery. The gallery intent the screen started is
        // then answered with RESULT_OK and a file Uri.
        click(profile, R.id.image_holder);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_gellary_chat_menu).performClick();
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
    }

    /** The first start: EULA accepted, then the precheck decides the next screen. */
    private <T extends Activity> T firstStart(Class<T> screen) {
        // MainActivity, started from the launch intent, sends a first start on to the EULA.
        Robolectric.buildActivity(MainActivity.class, TestApp.launch()).setup();
        EulaActivity eula = next(EulaActivity.class);
        ((CheckBox) eula.findViewById(R.id.checkBox)).setChecked(true);
        click(eula, R.id.eulascreen_accept);
        // The precheck screen is only passed through; the screen it opens next is the one the
        // caller expects.
        next(PrecheckActivity.class);
        return next(screen);
    }

    /** Enters the number, confirms it, and gets the SMS code as the SMS Retriever hands it on. */
    private void verifyNumber(AutoProvisioning wizard, String number) {
        type(wizard, R.id.editTextAreaCode, "+381");
        type(wizard, R.id.editTextNumber, number);
        click(wizard, R.id.buttonNext);
        // Confirms the number in the dialog, after which the code request goes to the server in
        // the background.
        answer(DialogInterface.BUTTON_POSITIVE);
        // All leading zeros are stripped for the international form: "0641234567" becomes
        // "+381641234567", the key the backend stores the code under.
        String sent = "+381" + number.replaceFirst("^0*", "");
        TestApp.waitFor(() -> Backend.store.smsCodes.containsKey(sent));
        // Play services' part (Robolectric has none): the SMS Retriever started, then the SMS came.
        ((ApSGSMNFragment) wizard.getSupportFragmentManager().findFragmentById(R.id.fregment_container))
                .waitForResponseDialog();
        // The code is placed in the message text as the retriever would deliver it, and the
        // fragment reads the code out of that text.
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Ring+ code: " + Backend.store.smsCodes.get(sent)));
    }

    /** From the final number on: notification switches, then the profile screen. */
    private ApProfile profile(AutoProvisioning wizard, String number) {
        // Waits until the wizard reaches the number step, which shows the number grouped, e.g.
        // "3816 41 234567".
        TestApp.waitFor(() -> wizard.findViewById(R.id.textViewNumber) != null);
        assertEquals(number, ((TextView) wizard.findViewById(R.id.textViewNumber)).getText().toString());
        click(wizard, R.id.buttonNext);
        ApPreferencesActivity prefs = next(ApPreferencesActivity.class);
        click(prefs, R.id.next);
        return next(ApProfile.class);
    }

    /** Applies the profile and follows the app to its main screen, provisioned. */
    private void toMainScreen(ApProfile profile, String username) {
        // Apply leads through the launcher to the main screen. provStatus "OK" marks provisioning
        // as finished.
        click(profile, R.id.apply);
        next(LauncherActivity.class);
        next(MainActivity.class);
        TestApp.waitFor(() -> "OK".equals(Ring.provStatus));
        assertEquals("sip:" + username + "@sip.example", RingManager.getLc().getDefaultProxyConfig().getIdentity());
    }

    @Test
    public void newUserSignsUpToTheMainScreen() throws Exception {
        AutoProvisioning wizard = firstStart(AutoProvisioning.class);
        click(wizard, R.id.non_orion_user_button);
        click(wizard, R.id.buttonNext);
        verifyNumber(wizard, "0641234567");
        pick(1);
        // A create the server refuses (no Google account on the phone yet), then cancelled, leaves Next working.
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        click(wizard, R.id.buttonNext);
        answer(DialogInterface.BUTTON_POSITIVE);
        errorShown(R.string.error_orion_create);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(wizard.findViewById(R.id.buttonNext).isEnabled());
        shadowOf(AccountManager.get(app)).addAccount(new Account(gmail, "com.google"));
        click(wizard, R.id.buttonNext);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The +381 code and 0641234567 without its zero give 381641234567, shown grouped.
        ApProfile profile = profile(wizard, "3816 41 234567");

        File photo = new File(Environment.getExternalStorageDirectory(), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pickPhoto(profile, photo);
        type(profile, R.id.user_name, "Mika");
        toMainScreen(profile, "381641234567");

        // The server stores group "2", the nickname typed and a photo.
        Store.Account account = Backend.store.accounts.get("381641234567");
        assertEquals("2", account.group);
        assertEquals("Mika", account.nickname);
        assertNotNull(account.photo);
    }

    @Test
    public void orionUserSignsUpWithTheFixedNumber() {
        // Customer petar with password tajna and the number 381113334444. The account is made
        // under that number, not under the mobile number verified.
        Backend.store.orionCustomers.put("petar", new Store.OrionCustomer("tajna", "381113334444", true));
        AutoProvisioning wizard = firstStart(AutoProvisioning.class);
        click(wizard, R.id.orion_user_button);
        type(wizard, R.id.ap_username, "petar");
        type(wizard, R.id.ap_password, "tajna");
        click(wizard, R.id.buttonNext);
        // The number step appears only after the server answers the login.
        TestApp.waitFor(() -> wizard.findViewById(R.id.editTextNumber) != null);
        verifyNumber(wizard, "0651112223");
        toMainScreen(profile(wizard, "3811 13 334444"), "381113334444");
        // crm holds the login name the account was made with.
        assertEquals("petar", Backend.store.accounts.get("381113334444").crm);
    }

    @Test
    public void existingUserMovesTheAccountToThisPhone() {
        // The account has this phone's Gmail but another IMEI, so it can be moved here.
        Store.Account account = new Store.Account("381621112223");
        account.gmail = gmail;
        account.imei = "other phone";
        account.password = "secret";
        account.domain = "sip.example";
        account.group = "1";
        Backend.store.accounts.put(account.username, account);

        AutoProvisioning wizard = firstStart(AutoProvisioning.class);
        click(wizard, R.id.existing_user_button);
        // The existing-user button starts ApAccountUpdate for a result. The request is kept so the
        // result can be returned to the wizard below.
        Intent request = shadowOf(app).getNextStartedActivity();
        ApAccountUpdate update = Robolectric.buildActivity(ApAccountUpdate.class, request).setup().get();
        pick(0);
        click(update, R.id.buttonNext);
        ((EditText) shadowOf(dialog()).getView()).setText("0621112223");
        answer(DialogInterface.BUTTON_POSITIVE);
        // The screen finishes once the server has moved the account.
        TestApp.waitFor(update::isFinishing);
        assertEquals(imei, account.imei);
        // No log line may contain the IMEI or the Gmail address.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains(imei) || log.msg.contains(gmail));
        }

        // Hands the update's result back to the wizard, as Android would on return.
        shadowOf(wizard).receiveResult(request, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
        next(PrecheckActivity.class);
        next(LauncherActivity.class);
        next(MainActivity.class);
        TestApp.waitFor(() -> "OK".equals(Ring.provStatus));
        assertEquals("sip:381621112223@sip.example", RingManager.getLc().getDefaultProxyConfig().getIdentity());
    }

    @Test
    public void gmailNoticeDisablesTheOldAccountForANewOne() {
        // The account has this phone's IMEI but another Gmail, so the first start leads to the
        // Gmail notice.
        Store.Account account = new Store.Account("381637778889");
        account.gmail = "old@example.com";
        account.imei = imei;
        Backend.store.accounts.put(account.username, account);

        ApGmailNotice notice = firstStart(ApGmailNotice.class);
        assertEquals("o*d@example.com", ((TextView) notice.findViewById(R.id.txtGmail)).getText().toString());
        click(notice, R.id.buttonNewAccount);
        AutoProvisioning wizard = next(AutoProvisioning.class);
        // Choosing a new account disables the old one in the store.
        assertTrue(account.disabled);
        assertTrue(wizard.findViewById(R.id.non_orion_user_button).isShown());
    }

    @Test
    public void emptyOrInvalidNumberIsRefused() {
        AutoProvisioning wizard = firstStart(AutoProvisioning.class);
        click(wizard, R.id.non_orion_user_button);
        click(wizard, R.id.buttonNext);
        int sent = Backend.store.smsCodes.size();
        // Each number is refused with a dialog about a mobile phone number.
        for (String number : new String[] {"", "12", "0111234567"}) {
            type(wizard, R.id.editTextAreaCode, "381");
            type(wizard, R.id.editTextNumber, number);
            click(wizard, R.id.buttonNext);
            // Next stays disabled while the dialog is up and is enabled again after OK.
            assertFalse(wizard.findViewById(R.id.buttonNext).isEnabled());
            assertTrue(shadowOf(dialog()).getMessage().toString().contains("mobile phone number"));
            answer(DialogInterface.BUTTON_POSITIVE);
            assertTrue(wizard.findViewById(R.id.buttonNext).isEnabled());
        }
        // None of the refused numbers led to an SMS code.
        assertEquals(sent, Backend.store.smsCodes.size());
    }

    @Test
    public void wizardKeepsItsStepWhenRecreated() {
        firstStart(AutoProvisioning.class);
        // Choosing the non-Orion path moves the wizard to the terms step.
        click(shown.get(), R.id.non_orion_user_button);
        // e.g. the phone is turned while the terms show
        Activity wizard = shown.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wizard.findViewById(R.id.gtc_checkbox).isShown());
    }

    @Test
    public void orionLoginTurnedBeforeItsReplyThenLeftWithBack() {
        firstStart(AutoProvisioning.class);
        click(shown.get(), R.id.orion_user_button);
        AtomicBoolean answered = new AtomicBoolean();
        // Set when any request finishes, so the test knows the login reply came in after the
        // recreation.
        RequestQueue.RequestFinishedListener<Object> listener = request -> answered.set(true);
        AHttpRequest.mRequestQueue.addRequestFinishedListener(listener);
        type(shown.get(), R.id.ap_username, "petar");
        type(shown.get(), R.id.ap_password, "tajna");
        shown.get().findViewById(R.id.buttonNext).performClick();
        // the phone is turned before the server answers: the reply comes to the login screen that was left
        AutoProvisioning wizard = (AutoProvisioning) shown.recreate().get();
        TestApp.waitFor(answered::get);
        AHttpRequest.mRequestQueue.removeRequestFinishedListener(listener);
        // The recreated wizard still shows the login fields after the reply.
        assertTrue(wizard.findViewById(R.id.ap_username).isShown());

        // one press of Back goes to the welcome screen once
        AtomicInteger welcomes = new AtomicInteger();
        // Counts only the fragments created from here on: one means Back put up the welcome
        // fragment exactly once.
        wizard.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager manager, Fragment fragment, Bundle state) {
                welcomes.incrementAndGet();
            }
        }, false);
        View login = wizard.getSupportFragmentManager().findFragmentById(R.id.fregment_container).getView();
        // Back is sent as a key down and a key up to the login fragment's view, where the app
        // listens for it.
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wizard.findViewById(R.id.orion_user_button).isShown());
        assertEquals(1, welcomes.get());
    }

    @Test
    public void accountUpdateWithoutNumbersStaysOpen() {
        // An empty rings extra: with no numbers to offer, the screen must still be open after 2 s
        // of looper time.
        ApAccountUpdate update = Robolectric.buildActivity(ApAccountUpdate.class,
                new Intent(app, ApAccountUpdate.class).putExtra("rings", "")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(update.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profilePhotoThatCannotBeSentShowsTheError() throws Exception {
        // Starts from a signed-up user, so the profile screen is opened directly.
        TestApp.signedUp();
        ApProfile profile = Robolectric.buildActivity(ApProfile.class).setup().get();
        File notAPhoto = new File(Environment.getExternalStorageDirectory(), "notes.jpg");
        // The text in a .jpg file can't be sent as a photo, so apply shows the try-again dialog
        // and Negative dismisses it.
        Files.write(notAPhoto.toPath(), "notes".getBytes());
        pickPhoto(profile, notAPhoto);
        click(profile, R.id.apply);
        errorShown(R.string.try_again_dialog);
        answer(DialogInterface.BUTTON_NEGATIVE);

        // a photo whose name has no extension, picked while the phone is offline, then sent online
        File photo = new File(Environment.getExternalStorageDirectory(), "me");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pickPhoto(profile, photo);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Mobile network info set to null makes the phone look offline, so the send fails. The
        // info is put back before Retry.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        click(profile, R.id.apply);
        errorShown(R.string.try_again_dialog);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // Positive retries. With the network back, the photo is sent and the app moves on to the
        // launcher.
        answer(DialogInterface.BUTTON_POSITIVE);
        next(LauncherActivity.class);
        assertNotNull(Backend.store.accounts.get(TestApp.USER).photo);
    }
}
