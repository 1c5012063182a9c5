/*
 * Drives the main screen's chats tab, the chat screen and the sticker picker against a Firebase
 * database that the test writes to directly. Other accounts exist only as the user records and
 * messages that signIn and send put there. setUp signs this app up, gives two numbers backend
 * accounts and adds three contacts in different number formats. It then shows MainActivity and
 * waits for provisioning to report OK. Helpers wait on asynchronous work through TestApp.waitFor
 * and read results from views, the database or the backend's store. tearDown discards each test's
 * state with TestApp.stop.
 */
package rs.vallerel.orionring2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import backend.Backend;
import backend.Store;
import rs.vallerel.orionring2.chat.ChatActivity2;
import rs.vallerel.orionring2.models.MessageModel;
import rs.vallerel.orionring2.notifications.MyFirebaseMessagingService;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.StickerActivity;
import rs.vallerel.orionring2.proprietary.UserPreferences;
import rs.vallerel.orionring2.services.ChatService;
import rs.vallerel.orionring2.services.StickerManageService;

/**
 * Jobs 16 and 17: the recent chats over Firebase and stickers. The other accounts' apps are played
 * by writing to the Firebase database what they write: their user and number records and their
 * messages.
 */
@RunWith(AppTestRunner.class)
public class RecentChatsTest {

    /**
     * OTHER and THIRD get backend accounts in setUp; the third contact's number gets none, which
     * contactWithoutTheAppGetsTheWarning depends on.
     */
    private static final String OTHER = "381112223333";
    private static final String THIRD = "381113334444";

    private final Application app = TestApp.app();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        TestApp.signedUp();
        for (String number : new String[] {OTHER, THIRD}) Backend.store.accounts.put(number, new Store.Account(number));
        TestApp.contact("Ana", "+" + OTHER);
        // saved in national form
        TestApp.contact("Bob", "011 3334444");
        TestApp.contact("Cara", "+381114445555");
        // the main screen as shown, with the window focus its new-chat field's suggestions need
        controller = Robolectric.buildActivity(MainActivity.class, TestApp.launch()).setup().windowFocusChanged(true);
        main = controller.get();
        // Tests begin only after provisioning reports OK, because they go on to read the current
        // Firebase user and the provisioned number.
        TestApp.waitFor(() -> "OK".equals(Ring.provStatus));
    }

    @After
    public void tearDown() {
        TestApp.stop();
    }

    /** Another account's app: signed in under its uid and found by its number (its record's is international). */
    private static String signIn(String number) {
        // The uid comes from the number's hashCode in hex, so within a run the same number always
        // maps to the same uid, and signing in twice rewrites the same records.
        String uid = Integer.toHexString(number.hashCode());
        Map<String, Object> user = new HashMap<>();
        user.put("uid", uid);
        user.put("phone", "+" + number);
        // updateChildren merges the two fields into any existing user record instead of replacing
        // it. The phone lookup below is keyed by the bare number.
        FirebaseDatabase.getInstance().getReference("Users").child(uid).updateChildren(user);
        FirebaseDatabase.getInstance().getReference("UidByPhone").child(number).setValue(uid);
        return uid;
    }

    /** What the database holds at this path. */
    private static Object stored(String path) {
        // The one-element array carries the value out of the anonymous listener. The method
        // returns whatever the callback has set by the time the registration call returns, and
        // null if the callback has not run.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        return value[0];
    }

    private static void send(String from, String to, String text) {
        // sender and receiver hold uids, not numbers. Every message is written unseen, so each one
        // adds to the receiver's unread count.
        Map<String, Object> chat = new HashMap<>();
        chat.put("sender", from);
        chat.put("receiver", to);
        chat.put("message", text);
        chat.put("isseen", "no");
        // push() creates a fresh child key for each message, so repeated texts never overwrite one
        // another and they keep the order in which they were sent.
        FirebaseDatabase.getInstance().getReference("Messages").push().setValue(chat);
    }

    private Intent nextActivity(Class<? extends Activity> type) {
        // Starts happen asynchronously, hence the wait. peek leaves the start queued while get
        // consumes it, so each call consumes exactly one start. Callers clear the queue before
        // acting so that this start is the one their action caused.
        TestApp.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits until the server has taken the conversation's last message (its status is then 7). */
    private static MessageModel sent(ChatActivity2 chat) {
        ListView list = (ListView) chat.findViewById(R.id.lv_chat_messages);
        // Evaluated anew on each call because the list's contents change as the server's replies
        // arrive; the last position is count minus one.
        Supplier<MessageModel> last = () -> (MessageModel) list.getItemAtPosition(list.getCount() - 1);
        TestApp.waitFor(() -> last.get().getMessageStatus() == 7);
        assertEquals(7, last.get().getMessageStatus());
        return last.get();
    }

    /** The chats tab's row of this contact, or null. */
    private static View row(RecyclerView list, String name) {
        // Only attached child views are scanned, so a row scrolled out of view counts as absent.
        // Rows are matched by the contact's display name, not by number.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Types into the chats tab's new-chat field and picks the first contact it offers. */
    private void pick(String typed) {
        // The field lives on the chats tab, so the tab is selected before typing.
        main.changeTab(MainActivity.TAB_CHATS);
        AutoCompleteTextView field = (AutoCompleteTextView) main.findViewById(R.id.editText1);
        field.requestFocus();
        field.setText(typed);
        // Suggestions are filtered asynchronously, so the adapter is empty right after setText.
        TestApp.waitFor(() -> field.getAdapter().getCount() > 0);
        // the suggestions' list as the field shows it (Robolectric's windows count as hidden, so
        // the field does not open it by itself)
        field.showDropDown();
        ListPopupWindow suggestions = shadowOf(app).getLatestListPopupWindow();
        TestApp.waitFor(() -> suggestions.getListView().getChildCount() > 0);
        // Cleared just before the click, so nextActivity sees only the start the pick causes.
        shadowOf(app).clearNextStartedActivities();
        suggestions.performItemClick(0);
    }

    @Test
    public void chatsTabShowsConversationsWithLastMessageAndUnreadCount() {
        // Ana sends two messages and Bob one, which the assertions below read back as Ana's unread
        // count of 2 and her later message as her last one.
        String me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        String ana = signIn(OTHER);
        String bob = signIn(THIRD);
        // this app's own record holds its number as the others' do
        assertEquals("+" + TestApp.USER, stored("Users/" + me + "/phone"));
        send(ana, me, "Hi");
        send(ana, me, "Are you there?");
        send(bob, me, "Lunch?");

        // the notification of several senders' messages opens the chats (ChatService, then MainActivity)
        shadowOf(app).clearNextStartedActivities();
        // Started with "chatlist" as the number, the service starts MainActivity. newIntent hands
        // that intent to the activity already shown instead of building a second one.
        Robolectric.buildService(ChatService.class, new Intent(app, ChatService.class).putExtra("number", "chatlist")).create().startCommand(0, 1);
        controller.newIntent(nextActivity(MainActivity.class));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.listOfReadtChats);
        TestApp.waitFor(() -> row(list, "Bob") != null);
        // Two rows only: the third contact has exchanged no messages, so it gets no row.
        assertEquals(2, list.getChildCount());
        assertEquals("Are you there?", text(row(list, "Ana"), R.id.last_msg));
        assertEquals("2", text(row(list, "Ana"), R.id.numbMissed));
        assertEquals(View.VISIBLE, row(list, "Ana").findViewById(R.id.unreadMsg).getVisibility());

        // a conversation opens from its row, which clears its unread count; a reply there becomes its last message
        shadowOf(app).clearNextStartedActivities();
        // Cleared first so that nextActivity returns the chat this click opens.
        row(list, "Bob").performClick();
        ChatActivity2 chat = Robolectric.buildActivity(ChatActivity2.class, nextActivity(ChatActivity2.class)).setup().get();
        assertEquals("Bob", chat.getSupportActionBar().getTitle().toString());
        ((TextView) chat.findViewById(R.id.et_chat_message)).setText("Yes, at 1");
        chat.findViewById(R.id.iv_chat_send).performClick();
        // it reached Bob's account (type 9 would be a message the server could only send as SMS)
        assertEquals(1, sent(chat).getMessageType());
        // The reply reaches the list through the database asynchronously, so the test waits for
        // both the row and its new last message.
        TestApp.waitFor(() -> row(list, "Bob") != null && "Yes, at 1".equals(text(row(list, "Bob"), R.id.last_msg)));
        assertEquals("Yes, at 1", text(row(list, "Bob"), R.id.last_msg));
        // Opening Bob's conversation hides his unread marker, while Ana's count stays 2. Opening
        // one conversation does not clear the others.
        assertEquals(View.INVISIBLE, row(list, "Bob").findViewById(R.id.unreadMsg).getVisibility());
        assertEquals("2", text(row(list, "Ana"), R.id.numbMissed));
    }

    /** How many listeners the database stand-in holds. */
    private static int listeners() throws ReflectiveOperationException {
        // Reads the private field "listenings" by reflection. A rename there makes this throw
        // NoSuchFieldException rather than silently miscount.
        Field listenings = FirebaseDatabase.class.getDeclaredField("listenings");
        listenings.setAccessible(true);
        return ((List<?>) listenings.get(FirebaseDatabase.getInstance())).size();
    }

    @Test
    public void chatsTabListensOncePerShownView() throws ReflectiveOperationException {
        String me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        String ana = signIn(OTHER);
        send(ana, me, "Hi");
        main.changeTab(MainActivity.TAB_CHATS);
        TestApp.waitFor(() -> row((RecyclerView) main.findViewById(R.id.listOfReadtChats), "Ana") != null);
        // Baseline taken once the tab has first rendered, with its listeners registered.
        int listening = listeners();

        // new messages and users rebuild the list, and another tab drops its view, which comes back
        send(ana, me, "Still there?");
        signIn(THIRD);
        // Tab 0 drops the chats view, which the wait below confirms by the list no longer being
        // found.
        main.changeTab(0);
        TestApp.waitFor(() -> main.findViewById(R.id.listOfReadtChats) == null);
        main.changeTab(MainActivity.TAB_CHATS);
        TestApp.waitFor(() -> main.findViewById(R.id.listOfReadtChats) != null
                && row((RecyclerView) main.findViewById(R.id.listOfReadtChats), "Ana") != null);
        assertEquals("Still there?", text(row((RecyclerView) main.findViewById(R.id.listOfReadtChats), "Ana"), R.id.last_msg));
        // An equal count means rebuilding for new data and re-creating the view replaced listeners
        // instead of adding more.
        assertEquals(listening, listeners());
    }

    @Test
    public void pickedContactOpensTheChat() {
        String ana = signIn(OTHER);
        pick("Ana");
        Intent chat = nextActivity(ChatActivity2.class);
        // The chat gets the bare number and, as inChatWith, the uid that signIn stored for it.
        assertEquals(OTHER, chat.getStringExtra("number"));
        assertEquals(ana, chat.getStringExtra("inChatWith"));
        // a later sign-up elsewhere opens nothing more
        signIn(THIRD);
        // Nothing is started by the later record, so the pick's lookup does not fire again when
        // more users appear.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void sentMessageNotifiesTheReceiversPhone() {
        String ana = signIn(OTHER);
        // Ana's app stores the token the push service gave her phone
        FirebaseDatabase.getInstance().getReference("Tokens").child(ana).child("token").setValue("ana-phone");
        UserPreferences.setNickname("Ivan");
        pick("Ana");
        ActivityController<ChatActivity2> chat = Robolectric.buildActivity(ChatActivity2.class, nextActivity(ChatActivity2.class)).setup();
        ((TextView) chat.get().findViewById(R.id.et_chat_message)).setText("See you at 8");
        chat.get().findViewById(R.id.iv_chat_send).performClick();
        TestApp.waitFor(() -> Backend.store.pushes.containsKey("ana-phone"));
        chat.pause();

        // her phone is handed the push data, as the push service does
        Bundle data = new Bundle();
        // The first push's data map is copied into a Bundle, from which the RemoteMessage is built
        // as a device would receive it.
        Backend.store.pushes.get("ana-phone").get(0).forEach(data::putString);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The title is the nickname set above and the text is the message typed in the chat.
        assertEquals("Ivan", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("See you at 8", notification.extras.getString(Notification.EXTRA_TEXT));
        // a sender whose uid holds no digits, as Firebase uids may
        int shown = shadowOf(app.getSystemService(NotificationManager.class)).size();
        // Only the user field changes, so any difference in outcome comes from the digit-less uid.
        // One more notification must still be posted.
        data.putString("user", "QbXyZaPcDeFgHiJkLmNoPqRsTuVw");
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(shown + 1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void newPushTokenIsStoredForTheSignedUpUser() {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("new-phone-token");
        // The service stores the new token under the signed-up user's uid at Tokens/<uid>/token.
        assertEquals("new-phone-token", stored("Tokens/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/token"));
    }

    @Test
    public void contactWithoutTheAppGetsTheWarning() {
        pick("Cara");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals("Korisnik nije azurirao poslednju verziju i nije u mogucnosti da prima poruke",
                shadowOf(warning).getMessage().toString());
        // Only the warning appears: no chat is started for a number without an account.
        assertTrue(shadowOf(app).peekNextStartedActivity() == null);
    }

    @Test
    public void stickerIsDownloadedPickedAndSent() {
        Intent service;
        do {
            // Each call consumes one started service, so other services started at launch are
            // skipped until the sticker service's intent is found.
            service = shadowOf(app).getNextStartedService();
        } while (!StickerManageService.class.getName().equals(service.getComponent().getClassName()));
        Robolectric.buildService(StickerManageService.class, service).create().startCommand(0, 1);
        // every sticker the server lists, under its group
        List<File> files = Backend.store.stickers.entrySet().stream().flatMap(group -> group.getValue().stream()
                .map(image -> new File(Ring.path_assets_stickers, group.getKey() + "/" + image + ".png"))).collect(Collectors.toList());
        // A missing file has length 0, so a positive length for every file means all of them were
        // downloaded and written.
        TestApp.waitFor(() -> files.stream().allMatch(file -> file.length() > 0));
        assertTrue(files.stream().allMatch(file -> file.length() > 0));

        shadowOf(app).clearNextStartedActivities();
        // The chat is opened directly with only the number extra, so no contact pick is needed.
        ChatActivity2 chat = Robolectric.buildActivity(ChatActivity2.class, new Intent(app, ChatActivity2.class).putExtra("number", OTHER)).setup().get();
        chat.findViewById(R.id.iv_chat_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sticker_chat_menu).performClick();
        // The picker was started for a result, so its intent is kept in order to return the result
        // under the same request.
        Intent open = shadowOf(chat).getNextStartedActivityForResult().intent;
        // turning the phone makes the picker and its pages again
        StickerActivity stickers = Robolectric.buildActivity(StickerActivity.class, open).setup().recreate().get();
        GridView grid = (GridView) stickers.findViewById(R.id.gridView1);
        TestApp.waitFor(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).findViewById(R.id.icon_image).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(stickers).getResultCode());
        String sticker = shadowOf(stickers).getResultIntent().getStringExtra("sticker");

        // The picker's result is handed back to the chat, which sends the chosen sticker.
        shadowOf(chat).receiveResult(open, Activity.RESULT_OK, shadowOf(stickers).getResultIntent());
        // Type 5 marks a sticker message, in contrast with type 1 for the text reply in the chats
        // test.
        assertEquals(5, sent(chat).getMessageType());
        // Here the pushes are looked up by the number rather than by a token. String.valueOf turns
        // a missing entry into "null", so the check below fails instead of throwing.
        String pushed = String.valueOf(Backend.store.pushes.get(OTHER));
        assertTrue(pushed.contains("\"type\":\"5\"") && pushed.contains(new File(sticker).getName()));
    }
}
