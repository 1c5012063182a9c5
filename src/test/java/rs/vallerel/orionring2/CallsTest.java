/*
 * Robolectric tests of calling that drive the real activities and notifications, the LinphoneCore
 * that RingManager returns, and the backend server AppTestRunner starts. Each test begins with a
 * signed-up app and MainActivity running, and ends with TestApp.stop. Incoming calls come from
 * lc.receiveCall, and callerGivesUp turns one into a missed call. Work that finishes later is
 * awaited with TestApp.waitFor before asserting. Started activities are read from the application
 * shadow's queue, which tests clear before the step they check, and Backend.store and
 * CallEndpoints.invitations are read and changed directly because the server shares those classes.
 */
package rs.vallerel.orionring2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;


import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.android.internal.telephony.ITelephony;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.CallEndpoints;
import backend.Store;
import rs.vallerel.orionring2.notifications.PopUpDialogNotification;
import rs.vallerel.orionring2.notifications.PopUpNotification;
import rs.vallerel.orionring2.proprietary.CallLogActivity;
import rs.vallerel.orionring2.proprietary.RingApplication;
import rs.vallerel.orionring2.proprietary.UriActivity;
import rs.vallerel.orionring2.proprietary.UserPreferences;

/**
 * Jobs 5 to 8: calls from the dialer, incoming calls, the call history and tel: links.
 */
@RunWith(AppTestRunner.class)
public class CallsTest {

    /**
     * Its shadow records started activities, and its NotificationManager is inspected for posted
     * notifications.
     */
    private final Application app = TestApp.app();
    private MainActivity main;
    /**
     * Read only after startMain, so it is the core of the app running for the current test.
     */
    private LinphoneCore lc;

    @Before
    public void setUp() {
        // The app is put in the signed-up state before MainActivity starts, and lc is read only
        // once the app runs.
        TestApp.signedUp();
        main = TestApp.startMain();
        lc = RingManager.getLc();
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, even a failing one.
        TestApp.stop();
    }

    private void dial(String number) {
        ((TextView) main.findViewById(R.id.address)).setText(number);
        main.findViewById(R.id.call).performClick();
        // Returns only once the attempt has an outcome, either a call in the core or a refusal
        // dialog, so callers can assert on it right away.
        TestApp.waitFor(() -> lc.getCallsNb() > 0 || refusal() != null);
    }

    /** The dialog a refused call shows (the provisioning progress dialog aside). */
    private static AlertDialog refusal() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so it has to be filtered out explicitly; null then
        // means no refusal was shown.
        return dialog instanceof ProgressDialog ? null : dialog;
    }

    private String next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Takes one entry off the queue of started activities and returns null when the queue is
        // empty.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void dialerCallShowsPriceAndHangsUp() {
        dial("0641234567");
        assertEquals(1, lc.getCallsNb());
        assertEquals("0641234567", lc.getCurrentCall().getRemoteAddress().getUserName());
        // The price arrives later, so the test waits for any text before comparing it.
        TestApp.waitFor(() -> ((TextView) main.findViewById(R.id.price)).length() > 0);
        assertEquals("3.50 RSD/min", ((TextView) main.findViewById(R.id.price)).getText().toString());
        // Drops activities the call started, so later reads of the queue see only what follows.
        shadowOf(app).clearNextStartedActivities();

        // Built directly; its hangup button acts on the call already in lc.
        InCallActivity inCall = Robolectric.buildActivity(InCallActivity.class).setup().get();
        inCall.findViewById(R.id.hangup).performClick();
        assertEquals(0, lc.getCallsNb());
        assertTrue(inCall.isFinishing());
        // Index 0 is the newest log entry, which here is the call just ended.
        assertEquals(CallDirection.Outgoing, lc.getCallLogs()[0].getDirection());

        // an empty field takes the last outgoing number back
        ((TextView) main.findViewById(R.id.address)).setText("");
        // There is no wait here, because refilling the field happens within the click itself.
        main.findViewById(R.id.call).performClick();
        assertEquals("0641234567", ((TextView) main.findViewById(R.id.address)).getText().toString());
    }

    @Test
    public void ussdCodeGoesToTheServer() {
        ((TextView) main.findViewById(R.id.address)).setText("*100#");
        main.findViewById(R.id.call).performClick();
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The toast shows the exact balance string the server returns for this fresh account.
        assertEquals("Stanje: 0.0 RSD", ShadowToast.getTextOfLatestToast());
        assertEquals(0, lc.getCallsNb());
    }

    @Test
    public void gsmCallByDefaultGoesToThePhoneDialer() {
        // With this preference the click hands the number to the system dialer as an ACTION_CALL
        // tel: intent, and no VoIP call is placed.
        UserPreferences.setGSMCall(true);
        shadowOf(app).clearNextStartedActivities();
        ((TextView) main.findViewById(R.id.address)).setText("0641234567");
        main.findViewById(R.id.call).performClick();
        Intent gsm = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, gsm.getAction());
        assertEquals("tel:0641234567", gsm.getDataString());
        assertEquals(0, lc.getCallsNb());
    }

    @Test
    public void networkNotAllowedRefusesTheCall() {
        // commit writes synchronously; with both network switches off no connection is allowed for
        // calls.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_wifi_orion_key", false).putBoolean("pref_3g_orion_key", false).commit();
        dial("0641234567");
        assertEquals(0, lc.getCallsNb());
        // Only the presence of the string is checked, because the dialog message may carry more
        // text around it.
        assertTrue(shadowOf(refusal()).getMessage().toString()
                .contains(app.getString(R.string.not_allowed_orion)));
    }

    @Test
    public void incomingCallIsAnsweredOrMissed() {
        // The incoming call starts IncomingCallActivity, which is read off the queue before the
        // activity is built.
        LinphoneCall call = lc.receiveCall("381601112222");
        assertEquals(IncomingCallActivity.class.getName(), next());
        IncomingCallActivity incoming = Robolectric.buildActivity(IncomingCallActivity.class).setup().get();
        incoming.findViewById(R.id.answer).performClick();
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
        assertEquals(InCallActivity.class.getName(), next());
        // Ends the answered call before the missed-call half of the test.
        RingManager.getInstance().terminateCall();

        // The caller hangs up before any answer, which logs the call as Missed and posts the
        // missed-call notification.
        lc.callerGivesUp(lc.receiveCall("381601113333"));
        assertEquals(LinphoneCallLog.CallStatus.Missed, lc.getCallLogs()[0].getStatus());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(PopUpNotification.NotificationId.ID_MISSED_CALL) != null);
    }

    /** With the app in the background, a call rings in the pop-up the ringing notification opens. */
    private PopUpDialogNotification callPopUp(String from) {
        // The full-screen intent of the ringing notification is replayed, so the pop-up is built
        // from the same intent it would be launched with.
        lc.receiveCall(from);
        Notification ringing = TestApp.notification(PopUpNotification.NotificationId.ID_CALLS);
        return Robolectric.buildActivity(PopUpDialogNotification.class, shadowOf(ringing.fullScreenIntent).getSavedIntent()).setup().get();
    }

    @Test
    public void callPopUpAnswersOrDeclines() {
        RingApplication.activityPaused(); // the user left the app, as MainActivity.onPause tells it
        // Accepting in the pop-up moves the call to StreamsRunning.
        callPopUp("381601112222").findViewById(R.id.imageViewAcceptCall).performClick();
        assertEquals(LinphoneCall.State.StreamsRunning, lc.getCurrentCall().getState());
        RingManager.getInstance().terminateCall();

        // Declining in the pop-up removes the call from the core instead of leaving it ringing.
        callPopUp("381601113333").findViewById(R.id.imageViewDeclineCall).performClick();
        assertEquals(0, lc.getCallsNb());
    }

    @Test
    public void callNotificationDeclinesAndMissedCallCallsBack() throws Exception {
        lc.receiveCall("381601112222");
        Notification ringing = TestApp.notification(PopUpNotification.NotificationId.ID_CALLS);
        // actions[0] of the ringing notification declines the call; sending it takes effect later,
        // hence the wait.
        ringing.actions[0].actionIntent.send();
        TestApp.waitFor(() -> lc.getCallsNb() == 0);
        assertEquals(0, lc.getCallsNb());
        assertEquals(LinphoneCallLog.CallStatus.Declined, lc.getCallLogs()[0].getStatus());
        // A declined call does not count as missed, so no missed-call notification may exist.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(PopUpNotification.NotificationId.ID_MISSED_CALL));

        lc.callerGivesUp(lc.receiveCall("381601112222"));
        Notification missed = TestApp.notification(PopUpNotification.NotificationId.ID_MISSED_CALL);
        // actions[0] of the missed-call notification calls back, and the number returns in +381
        // form: 381601112222 becomes +381601112222.
        missed.actions[0].actionIntent.send();
        TestApp.waitFor(() -> lc.getCallsNb() > 0);
        assertEquals("+381601112222", lc.getCurrentCall().getRemoteAddress().getUserName());
    }

    @Test
    public void historyOpensTheCallDetails() {
        // One missed call gives the history list exactly one row to click.
        lc.callerGivesUp(lc.receiveCall("381601112222"));
        main.changeTab(MainActivity.TAB_HISTORY);
        ListView list = (ListView) main.findViewById(R.id.history_list);
        TestApp.waitFor(() -> list.getCount() > 0);
        shadowOf(app).clearNextStartedActivities();
        shadowOf(list).performItemClick(0);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(CallLogActivity.class.getName(), details.getComponent().getClassName());
        // The details intent carries the call data in a bundle named content, and its CallStatus
        // is the text Missed.
        assertEquals("Missed", details.getBundleExtra("content").getString("CallStatus"));
        CallLogActivity log = Robolectric.buildActivity(CallLogActivity.class, details).setup().get();
        // Reporting a problem with the call goes to the server, and the toast confirms that the
        // server accepted it.
        log.findViewById(R.id.prijaviProblemSaPozivom).performClick();
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.call_problem_sent_successfully), ShadowToast.getTextOfLatestToast());
        // the number has meanwhile become a Ring user, so it is not invited; once it is no longer one, it is
        Supplier<String> shown = () -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The store is the same object the running server reads, because AppTestRunner shares the
        // backend package.
        Backend.store.accounts.put("381601112222", new Store.Account("381601112222"));
        log.findViewById(R.id.invite_contact).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> shown.get().equals(app.getString(R.string.invite_not_sent)));
        Backend.store.accounts.remove("381601112222");
        // Counts the invitations first, so the new one can be found by index afterwards.
        int invited = CallEndpoints.invitations.size();
        log.findViewById(R.id.invite_contact).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> shown.get().equals(app.getString(R.string.invite_sms_information)));
        assertEquals(app.getString(R.string.invite_sms_information), shown.get());
        // The invitation sent to the server carries the number under the key gsm.
        assertEquals("381601112222", CallEndpoints.invitations.get(invited).get("gsm"));
        log.findViewById(R.id.callBackRow).performClick();
        TestApp.waitFor(() -> lc.getCallsNb() > 0);
        assertEquals(1, lc.getCallsNb());
    }

    /** A phone whose telephony service refuses an app's request to end the GSM call, as Android does. */
    @Implements(TelephonyManager.class)
    public static class TelephonyRefusingEndCall extends ShadowTelephonyManager {
        /**
         * Every call throws, so the app cannot end the ringing GSM call itself and turns to
         * posting a notification instead.
         */
        @Implementation
        protected static ITelephony getITelephony() {
            throw new SecurityException("MODIFY_PHONE_STATE");
        }
    }

    @Test
    @Config(shadows = TelephonyRefusingEndCall.class)
    public void gsmCallDuringAVoipCallIsTurnedAwayAndCalledBack() {
        dial("0641234567");
        // Makes a GSM call ring on the telephony service RingService uses while the VoIP call from
        // dial is still active.
        shadowOf(RingService.instance().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "0601234567");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification with id 900 is posted later, so the test waits for it before reading
        // it.
        TestApp.waitFor(() -> shadowOf(notifications).getNotification(900) != null);
        Notification missed = TestApp.notification(900);
        RingManager.getInstance().terminateCall();

        // The saved intent of the call-back action is delivered to MainActivity by hand; the local
        // 0601234567 becomes +381601234567 in the new call.
        Intent callBack = shadowOf(missed.actions[0].actionIntent).getSavedIntent();
        main.onNewIntent(callBack);
        TestApp.waitFor(() -> lc.getCallsNb() > 0);
        assertEquals("+381601234567", lc.getCurrentCall().getRemoteAddress().getUserName());
    }

    @Test
    public void telLinkCallsTheNumber() {
        Robolectric.buildActivity(UriActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0641234567"))).setup();
        // Picking item 0 of the dialog that the link opens places the VoIP call.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestApp.waitFor(() -> lc.getCallsNb() > 0);
        assertEquals("0641234567", lc.getCurrentCall().getRemoteAddress().getUserName());
    }

    @Test
    public void contactsNumberOffersThatContactsNumbers() {
        TestApp.contact("Ana", "0641111111");
        // contact returns the raw contact id, which is used below to find one of this contact's
        // phone rows.
        String bo = TestApp.contact("Bo", "0642222222", "0112222222");
        Uri number;
        // Builds a content URI for the first Phone row of that contact, the kind of item a contact
        // number opens with.
        try (Cursor phone = app.getContentResolver().query(Phone.CONTENT_URI, new String[] {Phone._ID}, Phone.RAW_CONTACT_ID + " = ?", new String[] {bo}, null)) {
            phone.moveToFirst();
            number = ContentUris.withAppendedId(Phone.CONTENT_URI, phone.getLong(0));
        }
        Robolectric.buildActivity(UriActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(number, Phone.CONTENT_ITEM_TYPE)).setup();
        ListView offered = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Both numbers of the contact are offered, not only the one whose row was opened.
        assertEquals(2, offered.getCount());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestApp.waitFor(() -> lc.getCallsNb() > 0);
        // Item 0 is 0642222222, which is dialed in +381 form.
        assertEquals("+381642222222", lc.getCurrentCall().getRemoteAddress().getUserName());
    }

    @Test
    public void refusedTelLinkWithNoScreenOpenShowsWhyInAToast() {
        // With the main screen paused there is no screen open, so the refusal is shown as a toast
        // instead of a dialog.
        TestApp.mainScreen.pause();
        Robolectric.buildActivity(UriActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:06412345678901234"))).setup();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.able_to_call), ShadowToast.getTextOfLatestToast());
        // The refused number leaves no call in the core.
        assertEquals(0, lc.getCallsNb());
    }
}
