/*
 * Tests the Ring contacts sync, the contact cards and profile editing. setUp writes three
 * address-book contacts through TestApp.contact and registers two matching server accounts, one of
 * whose gsmn differs from its key. It then empties the app's Ring-contact table, signs up, and
 * starts MainActivity. Tests drive the sync adapter the way the system sync manager does. They
 * then check the contacts list, ContactActivity and EditMe, and look in Backend.store for what
 * reached the server. tearDown removes both accounts.
 */
package rs.vallerel.orionring2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import backend.Backend;
import backend.Store;
import rs.vallerel.orionring2.contacts.ContactActivity;
import rs.vallerel.orionring2.contacts.ContactsUtils;
import rs.vallerel.orionring2.contacts.EditMe;
import rs.vallerel.orionring2.contacts.FetchRingContacts;
import rs.vallerel.orionring2.helper.UserPrefrence;
import rs.vallerel.orionring2.helper.Utils;
import rs.vallerel.orionring2.internet.HttpRequest;
import rs.vallerel.orionring2.notifications.GCMNotifications;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.CallLogReceiver;
import rs.vallerel.orionring2.services.ContactsService;
import rs.vallerel.orionring2.services.SyncAdapterService;

/**
 * Jobs 9 to 11: the Ring contacts sync, a contact's card, and the own card with the profile edit.
 * The address book holds Ana and Bojan, who use Ring (Bojan under his fixed line, which the server
 * knows by his mobile), and Ceca, who does not.
 */
@RunWith(AppTestRunner.class)
public class ContactsTest {

    private static final String ANA = "381641112222";
    /**
     * The card shows this account key as the contact's Ring number, even though the contact's own
     * phone is a different number.
     */
    private static final String BOJAN = "381112223333";

    private final Application app = TestApp.app();
    private MainActivity main;
    /**
     * These hold the contact ids returned by TestApp.contact, used to open cards and to check
     * isRingContact.
     */
    private String bojan;
    private String ceca;

    @Before
    public void setUp() {
        TestApp.contact("Ana Petrovic", "064 111 2222");
        bojan = TestApp.contact("Bojan Jovic", "064 222 3333", "bojan@example.com");
        // This contact has two phones and an email, which the card test expects as Mobile, Home
        // and one email row.
        ceca = TestApp.contact("Ceca Ilic", "064 333 4444", "011 333 4444", "ceca@example.com");
        Backend.store.accounts.put(ANA, new Store.Account(ANA));
        Store.Account orion = new Store.Account(BOJAN);
        // gsmn links the server account to a number other than its key. That is how the second
        // contact's phone is matched during sync.
        orion.gsmn = "+381642223333";
        Backend.store.accounts.put(BOJAN, orion);
        // the app's database outlives a run: no Ring contacts are known yet
        ContactsUtils.contactsDB().emptyUserTable();
        // Signing up and starting the main screen happen only after the store and the table are
        // ready.
        TestApp.signedUp();
        main = TestApp.startMain();
    }

    @After
    public void tearDown() {
        TestApp.stop();
        // Accounts are removed by key, so other tests do not find these two numbers registered.
        Backend.store.accounts.remove(ANA);
        Backend.store.accounts.remove(BOJAN);
    }

    /** What Android's sync manager does for the account: binds the app's sync adapter and starts it. */
    private static void sync(Account account) throws Exception {
        Intent intent = new Intent("android.content.SyncAdapter");
        // The adapter's binder is obtained from SyncAdapterService and wrapped as ISyncAdapter,
        // just as the system binds it.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.setupService(SyncAdapterService.class).onBind(intent));
        // The calling uid is set to the system uid for startSync only. reset then restores it, so
        // later binder calls carry the default uid.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(null, ContactsContract.AUTHORITY, account, new Bundle());
        ShadowBinder.reset();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // A fresh view is built for the position with no recycled view, so it always reflects the
        // current adapter data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String title(ContactActivity card) {
        return text(card.getSupportActionBar().getCustomView(), R.id.contactName);
    }

    private ContactActivity card(String contact) {
        // The contact extra is a contact id. The own card uses an empty string, as
        // ownCardAndEditMeChangeNicknameAndPhoto shows.
        return Robolectric.buildActivity(ContactActivity.class, new Intent(app, ContactActivity.class).putExtra("contact", contact)).setup().get();
    }

    /** What Ana's own app does when she sets her photo. */
    private static void anaSendsPhoto() throws Exception {
        // Posts through the app's own HttpRequest a base64 8x8 bitmap named ana.jpg for the first
        // account. Posting twice replaces the file under the same name.
        new HttpRequest().postData("https://photos.example/user_photos/upload_user_photo_alpha.php", List.of(
                new BasicNameValuePair("content", Utils.encodeToBase64(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))),
                new BasicNameValuePair("name", "ana.jpg"), new BasicNameValuePair("phone_number", ANA)));
    }

    @Test
    public void syncMarksAndListsTheRingContacts() throws Exception {
        anaSendsPhoto();
        ListView list = (ListView) main.findViewById(R.id.contacts_list);
        // The list starts empty because the Ring-contact table was emptied and no sync has run
        // yet.
        assertEquals(0, list.getCount());

        Account account = AccountManager.get(app).getAccountsByType(app.getPackageName())[0];
        assertEquals(TestApp.USER, account.name);
        // Sign-up leaves one account named by the user number, marked syncable for the contacts
        // authority.
        assertEquals(1, ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY));
        sync(account);
        TestApp.waitFor(() -> list.getCount() == 2);
        // After sync, only the two contacts with accounts are listed, in name order. The first
        // one's photo is then downloaded to Ring+/User Photos.
        assertEquals("Ana Petrovic", text(row(list, 0), android.R.id.text1));
        assertEquals("Bojan Jovic", text(row(list, 1), android.R.id.text1));
        File photo = new File(Environment.getExternalStorageDirectory(), "Ring+/User Photos/ana.jpg");
        TestApp.waitFor(photo::exists);
        assertTrue(photo.exists());
        // the address book went to the server, not to the log
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("Ceca Ilic")));

        // Ana's new photo under the same name, announced by push, is kept
        anaSendsPhoto();
        // A one-element array lets the anonymous receiver set a flag the lambda below can read.
        boolean[] changed = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changed[0] = true;
            }
        }, new IntentFilter("profile_image"));
        // A profile_picture_changed push for the first contact triggers a profile_image broadcast.
        // The photo file must still exist afterwards.
        GCMNotifications.manageNotification(new JSONArray().put(new JSONObject().put("type", "profile_picture_changed")
                .put("Ring", "+" + ANA).put("path", "https://photos.example/ana.jpg")).toString(), app);
        TestApp.waitFor(() -> changed[0]);
        assertTrue(photo.exists());

        // an answer that is not a list keeps the stored Ring contacts
        FetchRingContacts.contactsResponseJSON("Service Unavailable");
        // A non-JSON answer to the contacts fetch must leave the stored Ring marks untouched.
        assertTrue(ContactsUtils.contactsDB().isRingContact(bojan));

        ((EditText) main.findViewById(R.id.contacts_search)).setText("bo");
        // Typing "bo" filters the list down to the second contact, and clicking it opens that
        // contact's card.
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(bojan, open.getStringExtra("contact"));

        // Bojan's Ring number was added to his contact and comes first
        ContactActivity card = Robolectric.buildActivity(ContactActivity.class, open).setup().get();
        // The Ring number is listed first, labelled Ring+ and with invite disabled. The contact's
        // own phone follows.
        ListView phones = (ListView) card.findViewById(R.id.phone_list);
        assertEquals("+381112223333", text(row(phones, 0), R.id.contact_row_one));
        assertEquals("Ring+", text(row(phones, 0), R.id.contact_row_two));
        assertFalse(row(phones, 0).findViewById(R.id.invite).isEnabled());
        assertEquals("064 222 3333", text(row(phones, 1), R.id.contact_row_one));
    }

    @Test
    public void contactCardShowsNumbersAndEmailCallsAndInvites() {
        ContactActivity card = card(ceca);
        assertEquals("Ceca Ilic", title(card));
        ListView phones = (ListView) card.findViewById(R.id.phone_list);
        // Two phones, the mobile first, each labelled by its type.
        assertEquals(2, phones.getCount());
        View mobile = row(phones, 0);
        assertEquals("064 333 4444", text(mobile, R.id.contact_row_one));
        assertEquals("Mobile", text(mobile, R.id.contact_row_two));
        assertEquals("Home", text(row(phones, 1), R.id.contact_row_two));
        assertEquals("ceca@example.com", text(row((ListView) card.findViewById(R.id.email_list), 0), R.id.contact_row_one));

        LinphoneCore lc = RingManager.getLc();
        // Calling from the mobile row dials it in international form, +381643334444 for "064 333
        // 4444". The call is ended so later steps start with no call.
        mobile.findViewById(R.id.call).performClick();
        TestApp.waitFor(() -> lc.getCallsNb() > 0);
        assertEquals("+381643334444", lc.getCurrentCall().getRemoteAddress().getUserName());
        RingManager.getInstance().terminateCall();

        // with no network nothing is sent; a later invite that is sent says so
        int connectivity = Ring.connectivity;
        // The current value is saved above and restored after the offline part. With it at 0,
        // confirming an invite shows the no-network dialog and nothing is sent.
        Ring.connectivity = 0;
        mobile.findViewById(R.id.invite).performClick();
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offline);
        AlertDialog noNetwork = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.connectivity_no_network), shadowOf(noNetwork).getMessage().toString());
        noNetwork.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ring.connectivity = connectivity;

        // Back online, a confirmed invite ends with the invite_sms_information dialog.
        mobile.findViewById(R.id.invite).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals(app.getString(R.string.invite_sms_information), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void addressBookEditsSecondsApartAreEachFetched() {
        int[] refreshes = {0};
        // Counts the CallLogReceiver.ACTION broadcasts that the contacts service sends after each
        // fetch.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes[0]++;
            }
        }, new IntentFilter(CallLogReceiver.ACTION));
        Robolectric.buildService(ContactsService.class).create().startCommand(0, 1);
        // two edits a moment apart, each of which Android tells the app's address-book observer of
        for (int edit = 1; edit <= 2; edit++) {
            // Each edit adds a contact and notifies the vCard URI. The count must reach the edit
            // number before the next edit, so the second edit needs its own fetch and is not
            // merged into the first.
            TestApp.contact("Dara " + edit, "064 444 555" + edit);
            app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_VCARD_URI, null);
            int fetched = edit;
            TestApp.waitFor(() -> refreshes[0] == fetched);
        }
        assertEquals(2, refreshes[0]);
    }

    @Test
    public void ownCardAndEditMeChangeNicknameAndPhoto() throws Exception {
        main.findViewById(R.id.contacts_me).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        // The own card is opened with an empty contact extra. It is titled Me and lists the user's
        // number first.
        assertEquals("", open.getStringExtra("contact"));
        ActivityController<ContactActivity> card = Robolectric.buildActivity(ContactActivity.class, open).setup();
        assertEquals("Me", title(card.get()));
        assertEquals("+381111234567", text(row((ListView) card.get().findViewById(R.id.phone_list), 0), R.id.contact_row_one));
        card.get().getSupportActionBar().getCustomView().findViewById(R.id.edit_contact).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();

        // a nickname and a photo picked from the gallery
        EditMe editMe = Robolectric.buildActivity(EditMe.class, edit).setup().get();
        ((EditText) editMe.findViewById(R.id.et_my_name)).setText("Mika");
        // The gallery pick is answered with a 64x64 PNG written to the cache dir.
        editMe.findViewById(R.id.iv_my_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_photo).performClick();
        File picture = new File(app.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(editMe).receiveResult(shadowOf(editMe).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // Applying sends the nickname and photo to the server account. The photo name then ends in
        // ".png", and the card shows the new name after resuming.
        editMe.findViewById(R.id.iv_apply).performClick();
        TestApp.waitFor(editMe::isFinishing);
        Store.Account me = Backend.store.accounts.get(TestApp.USER);
        assertEquals("Mika", me.nickname);
        assertTrue(me.photo.endsWith(".png"));
        card.pause().resume();
        assertEquals("Mika", title(card.get()));

        // the photo removed; an empty nickname is not sent
        EditMe again = Robolectric.buildActivity(EditMe.class, edit).setup().get();
        // The editor starts with the stored nickname. Clearing it means no nickname is sent, so
        // the server keeps "Mika".
        assertEquals("Mika", ((EditText) again.findViewById(R.id.et_my_name)).getText().toString());
        ((EditText) again.findViewById(R.id.et_my_name)).setText("");
        again.findViewById(R.id.iv_my_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_photo).performClick();
        // offline the removal fails with a retry, which goes through once back online
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The mobile network is saved first so it can be restored for the retry.
        NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // With both networks removed, removing the photo fails and shows the try-again dialog.
        // Restoring only mobile and pressing its positive button retries, and this time it
        // succeeds.
        again.findViewById(R.id.iv_apply).performClick();
        String retry = app.getString(R.string.try_again_dialog);
        TestApp.waitFor(() -> retry.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(retry, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(again::isFinishing);
        assertNull(me.photo);
        assertEquals("Mika", me.nickname);

        // a camera picture reaches the own card though Android recreated it meanwhile
        card.get().findViewById(R.id.layout_header_image).performClick();
        // The camera writes a JPEG to the EXTRA_OUTPUT URI.
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_photo).performClick();
        Intent camera = shadowOf(card.get()).getNextStartedActivityForResult().intent;
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // A new ContactActivity, created and started but not resumed, receives the result in place
        // of the one that asked. Once resumed, the photo reaches the server with a ".jpg" name and
        // is stored in the user preferences.
        ActivityController<ContactActivity> recreated = Robolectric.buildActivity(ContactActivity.class, open).create().start();
        shadowOf(recreated.get()).receiveResult(camera, Activity.RESULT_OK, new Intent());
        recreated.resume();
        TestApp.waitFor(() -> me.photo != null);
        assertTrue(me.photo.endsWith(".jpg"));
        assertTrue(new UserPrefrence(app).getDetail().getImage().endsWith(me.photo));
    }
}
