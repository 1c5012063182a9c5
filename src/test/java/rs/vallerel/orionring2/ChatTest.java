/*
 * Runs the chat features end to end against the in-process Backend store. The messages of other
 * accounts are produced by posting JSON forms to the server, as a real sender would. Whatever the
 * server then queues for the signed-up user is replayed into MyFirebaseMessagingService. The work
 * that service hands to the job scheduler is captured by the JobSchedulerWithWork shadow and run
 * through GcmIntentService's onHandleWork by reflection. Each test then checks the results in the
 * DBAdapter database, notifications, started activities and services, and Backend.store.
 */
package rs.vallerel.orionring2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import backend.Backend;
import backend.Store;
import rs.vallerel.orionring2.chat.ChatActivity2;
import rs.vallerel.orionring2.chat.FullScreenImage;
import rs.vallerel.orionring2.chat.GroupActivity;
import rs.vallerel.orionring2.chat.ImageShare;
import rs.vallerel.orionring2.chat.NewGroupActivity;
import rs.vallerel.orionring2.database.DBAdapter;
import rs.vallerel.orionring2.models.MessageModel;
import rs.vallerel.orionring2.notifications.MyFirebaseMessagingService;
import rs.vallerel.orionring2.notifications.PopUpDialogNotification;
import rs.vallerel.orionring2.notifications.PopUpNotification;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.services.ChatService;
import rs.vallerel.orionring2.services.DownloadService;
import rs.vallerel.orionring2.services.GcmIntentService;
import rs.vallerel.orionring2.services.ImageUploadService;
import rs.vallerel.orionring2.services.UpdateLastSeenService;

/**
 * Jobs 12 to 15: receiving chat messages, the conversation, sharing an image in, and groups. The
 * other accounts' phones are played by posting to the server as the app does; what the server then
 * queues for this account is handed to the app as the push service would.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = ChatTest.JobSchedulerWithWork.class)
public class ChatTest {

    /**
     * Both numbers are put into Backend.store.accounts by setUp, and awaitPush and pushesTo look
     * up queued push data under these same keys.
     */
    private static final String OTHER = "381112223333";
    private static final String THIRD = "381113334444";

    /**
     * main is kept as a controller so a test can pause and stop it, or send it a new intent, after
     * setUp has started it.
     */
    private final Application app = TestApp.app();
    private ActivityController<MainActivity> main;

    /** The job scheduler, keeping the work each job is given so that the test can run it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobSchedulerWithWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * The list is static because Robolectric creates the shadow instance itself, so the test
         * can reach the captured intents only through the class. It is shared by every test, so
         * both deliverPushes and tearDown empty it.
         */
        static final List<Intent> work = new ArrayList<>();

        /**
         * The work item's intent is recorded before delegating, so the scheduler's normal
         * bookkeeping still happens. Only work enqueued through this overload is captured.
         */
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    @Before
    public void setUp() {
        // Order matters here: sign-up comes first, and both extra accounts are stored before
        // MainActivity starts.
        TestApp.signedUp();
        for (String number : new String[] {OTHER, THIRD}) Backend.store.accounts.put(number, new Store.Account(number));
        // Pushes are cleared here so that awaitPush and pushesTo only see data queued during the
        // current test.
        Backend.store.pushes.clear();
        main = Robolectric.buildActivity(MainActivity.class, TestApp.launch()).setup();
        // Blocks until Ring.provStatus reads "OK", so provisioning has finished before any test
        // touches the ring core or the server.
        TestApp.waitFor(() -> "OK".equals(Ring.provStatus));
    }

    @After
    public void tearDown() {
        TestApp.stop();
        // Without this, intents captured in one test would be run again by the next test's
        // deliverPushes.
        JobSchedulerWithWork.work.clear();
    }

    /** Another phone's request: a form posted to the server, as the app posts it. */
    private static String post(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput together with the write turns the request into a POST. No content type is
        // set, so the body goes out as the raw form string.
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Reading the input stream completes the request. The whole answer is returned as UTF-8
        // text.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static JSONObject postJson(String url, JSONObject json) throws Exception {
        // The JSON is sent URL-encoded in a single form field named json. The answer is parsed as
        // a JSON object, so a reply that is not JSON throws JSONException.
        return new JSONObject(post(url, "json=" + URLEncoder.encode(json.toString(), "UTF-8")));
    }

    /** Another phone sends a text message (its own id for it given) to an account or a group. */
    private static void send(String from, String to, String text, int id, int isGroup) throws Exception {
        // Text messages use type "1" here, while the picture in the first test uses "2".
        // message_id is the sender's own id, sent as a string. isGroup is 0 for a single account
        // and 1 when to is a group id.
        JSONObject value = new JSONObject().put("user_from", from).put("user_to", to).put("message", text)
                .put("type", "1").put("message_id", String.valueOf(id)).put("is_group", isGroup);
        postJson("https://api.example/ring/chat/message_group_2_alpha_dev.php",
                new JSONObject().put("type", "chat").put("class", "message").put("values", new JSONArray().put(value)));
    }

    /** The push data the server queued for an account. */
    private static List<String> pushesTo(String account) {
        // Flattens the values of every queued push map into one list, so a match can sit under any
        // key. An account with nothing queued gives an empty list.
        return Backend.store.pushes.getOrDefault(account, List.of()).stream()
                .flatMap(data -> data.values().stream()).collect(Collectors.toList());
    }

    /** Waits until the server has queued for the account push data holding all these parts. */
    private static void awaitPush(String account, String... parts) {
        // Every part must appear in the same data string. For example, a push holding both
        // "class":"control" and "status":"3" matches, but two separate pushes holding one part
        // each do not.
        Predicate<String> match = data -> Arrays.stream(parts).allMatch(data::contains);
        TestApp.waitFor(() -> pushesTo(account).stream().anyMatch(match));
        // The assertion repeats the check, so the test fails at this point if waiting ended
        // without a matching push.
        assertTrue(pushesTo(account).stream().anyMatch(match));
    }

    /**
     * Hands what the server queued for this account to the app as the push service does, then runs
     * the work the app gave its job service, as the job scheduler does.
     */
    private void deliverPushes() throws Exception {
        // remove both takes and clears the user's queue, so a second call does not replay the same
        // data. It gives null when nothing was queued, and that case is handled as an empty list.
        List<Map<String, String>> queued = Backend.store.pushes.remove(TestApp.USER);
        for (Map<String, String> data : queued == null ? List.<Map<String, String>>of() : queued) {
            Bundle bundle = new Bundle();
            data.forEach(bundle::putString);
            // Each push gets a freshly created service instance, and its data map becomes the
            // Bundle behind the RemoteMessage.
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        }
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
        // onHandleWork is not public, so it is reached by reflection. The captured intents then
        // run in enqueue order, synchronously on the test thread, on one service instance.
        Method onHandleWork = GcmIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        for (Intent work : JobSchedulerWithWork.work) onHandleWork.invoke(service, work);
        // Cleared after running, so work from this delivery is never run twice.
        JobSchedulerWithWork.work.clear();
    }

    private Intent nextActivity(Class<? extends Activity> type) {
        // Waits because the activity may be started from a background thread.
        // getNextStartedActivity then consumes that start, and the assertion fails if it is a
        // different screen.
        TestApp.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Intent nextService(Class<?> type) {
        Intent intent;
        // Skips started services of other classes until one of the wanted class appears. If none
        // is left, getNextStartedService returns null and the component lookup throws.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private ChatActivity2 openChat(String number) {
        // Pending started activities are cleared first, so later nextActivity calls only see what
        // this conversation starts. The number extra can be an account number or a group id.
        shadowOf(app).clearNextStartedActivities();
        return Robolectric.buildActivity(ChatActivity2.class, new Intent(app, ChatActivity2.class).putExtra("number", number)).setup().get();
    }

    /** Picks a picture from the gallery in the conversation; returns the upload the screen starts. */
    private Intent pickPicture(ChatActivity2 chat, String name) throws IOException {
        // Opens the attach menu dialog and taps its gallery entry. The pick request is then
        // answered with a file URI for a freshly written PNG. The upload intent is returned
        // without running it, so the caller decides when, or under what network state, it runs.
        chat.findViewById(R.id.iv_chat_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_gellary_chat_menu).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(name))));
        return nextService(ImageUploadService.class);
    }

    /** The row of the conversation showing this message, or null. */
    private static MessageModel row(ListView list, int type, String text) {
        // Scans the adapter items in list order and returns the first one of the given message
        // type. A null text matches any message of that type.
        for (int i = 0; i < list.getCount(); i++) {
            MessageModel message = (MessageModel) list.getItemAtPosition(i);
            if (message.getMessageType() == type && (text == null || text.equals(message.getMessage()))) return message;
        }
        return null;
    }

    private static File picture(String name) throws IOException {
        // Writes a 40x30 PNG into external storage under exactly the given name, replacing any
        // earlier file. The name may lack an extension, as "photo" does in two tests.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void receivedMessagesAreStoredNotifiedAndAnswered() throws Exception {
        // Both messages are queued before MainActivity is stopped. The app therefore handles them
        // only when deliverPushes runs.
        send(OTHER, TestApp.USER, "Hi", 1, 0);
        send(OTHER, TestApp.USER, "Are you there?", 2, 0);
        main.pause().stop();
        deliverPushes();

        DBAdapter db = new DBAdapter(app).openDatabase();
        // getPastMessages returns the newest first: after "Hi" (id 1) and "Are you there?" (id 2),
        // asking for 2 gives "Are you there?" then "Hi".
        List<String> stored = db.getPastMessages(OTHER, 2).stream().map(MessageModel::getMessage).collect(Collectors.toList());
        assertEquals(List.of("Are you there?", "Hi"), stored);
        // Storing the messages makes the app send the sender a control push with status "3".
        awaitPush(OTHER, "\"class\":\"control\"", "\"status\":\"3\"");

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        TestApp.waitFor(() -> shadowOf(notifications).getNotification(PopUpNotification.NotificationId.ID_MESSAGE) != null);
        Notification notification = TestApp.notification(PopUpNotification.NotificationId.ID_MESSAGE);
        // The message notification's full-screen intent opens the reply pop-up, which shows the
        // newest text.
        Intent popUp = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(PopUpDialogNotification.class.getName(), popUp.getComponent().getClassName());

        PopUpDialogNotification dialog = Robolectric.buildActivity(PopUpDialogNotification.class, popUp).setup().get();
        assertEquals("Are you there?", ((TextView) dialog.findViewById(R.id.textViewReceivedText)).getText().toString());
        ((TextView) dialog.findViewById(R.id.editTextReplyField)).setText("Yes");
        // The reply typed into the pop-up reaches the sender as an ordinary message push.
        dialog.findViewById(R.id.buttonReply).performClick();
        awaitPush(OTHER, "\"message\":\"Yes\"");

        // a batch that repeats message 2 and brings a picture whose name has no extension
        Backend.store.files.put("photo", Files.readAllBytes(picture("photo.png").toPath()));
        // The batch goes straight into the push queue, with message 2 again beside a type "2"
        // picture. The picture is named "photo", a file stored on the server. The newest stored
        // message is expected to become the local path under Ring+/Ring+ Images, with the
        // extension-less name kept.
        JSONObject repeated = new JSONObject().put("user_from", OTHER).put("user_to", TestApp.USER)
                .put("message", "Are you there?").put("type", "1").put("message_id", "2");
        JSONObject photo = new JSONObject(repeated.toString()).put("message", "photo").put("type", "2").put("message_id", "3");
        Backend.store.pushes.put(TestApp.USER, List.of(Map.of("message", new JSONObject().put("type", "chat")
                .put("class", "message").put("values", new JSONArray().put(repeated).put(photo)).toString())));
        deliverPushes();
        String saved = Environment.getExternalStorageDirectory() + "/Ring+/Ring+ Images/photo";
        TestApp.waitFor(() -> saved.equals(db.getPastMessages(OTHER, 1).get(0).getMessage()));
        assertEquals(saved, db.getPastMessages(OTHER, 1).get(0).getMessage());

        // a call missed then leaves the message notice opening the conversation
        TestApp.waitFor(() -> !shadowOf(TestApp.notification(PopUpNotification.NotificationId.ID_MESSAGE).contentIntent).isCanceled());
        // A call that arrives and is given up by the caller produces a missed-call notice. After
        // it, the message notice must still open the conversation with the sender.
        LinphoneCore lc = RingManager.getLc();
        lc.callerGivesUp(lc.receiveCall("381601113333"));
        // Clearing started services makes nextService find the ChatService started by this send,
        // not an earlier one.
        shadowOf(app).clearStartedServices();
        TestApp.notification(PopUpNotification.NotificationId.ID_MESSAGE).contentIntent.send();
        assertEquals(OTHER, nextService(ChatService.class).getStringExtra("number"));
    }

    @Test
    public void conversationSendsTextAndImage() throws Exception {
        // Status 2 set for the other account on the server is what the conversation shows as the
        // chat_online subtitle.
        post("https://status.example/chat/last_seen_set.php", "id=" + OTHER + "&status=2");
        ChatActivity2 chat = openChat(OTHER);
        TestApp.waitFor(() -> chat.getSupportActionBar().getSubtitle() != null);
        assertEquals(app.getString(R.string.chat_online), chat.getSupportActionBar().getSubtitle().toString());
        ListView list = (ListView) chat.findViewById(R.id.lv_chat_messages);

        ((TextView) chat.findViewById(R.id.et_chat_message)).setText("Hello");
        // The sent row is expected to reach status 7, and the text also reaches the other account
        // as a push.
        chat.findViewById(R.id.iv_chat_send).performClick();
        TestApp.waitFor(() -> row(list, 1, "Hello") != null && row(list, 1, "Hello").getMessageStatus() == 7);
        assertEquals(7, row(list, 1, "Hello").getMessageStatus());
        awaitPush(OTHER, "\"message\":\"Hello\"");

        // The upload runs with the intent the screen started.
        Robolectric.buildService(ImageUploadService.class, pickPicture(chat, "picked.png")).create().startCommand(0, 1);
        // The server file name is the user number, an underscore, the picture row's message id,
        // then ".png". For example, message id 12 gives USER_12.png.
        String uploaded = TestApp.USER + "_" + row(list, 2, null).getMessageId() + ".png";
        awaitPush(OTHER, "\"type\":\"2\"", "\"message\":\"" + uploaded + "\"");
        assertTrue(Backend.store.files.containsKey(uploaded));

        // The last row is the picture. Clicking it opens the full-screen viewer with a local path,
        // because the file is on the device.
        shadowOf(list).performItemClick(list.getCount() - 1);
        assertTrue(nextActivity(FullScreenImage.class).hasExtra("local_image_path"));
        // this account's own status reached the server while the conversation was open
        assertTrue(Backend.store.lastSeen.get(TestApp.USER).online);
        // the last-seen service, restarted by Android with no intent, can still be destroyed
        ServiceController<UpdateLastSeenService> lastSeen = Robolectric.buildService(UpdateLastSeenService.class).create();
        // onStartCommand is called directly with a null intent, the way Android calls it on a
        // restart.
        lastSeen.get().onStartCommand(null, 0, 1);
        lastSeen.destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureNotOnTheDeviceIsDownloadedAndShown() {
        // a picture another phone sent, so far on the server only
        Bitmap sent = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The picture is filled with magenta, so the shown bitmap can be recognised by its
        // top-left pixel. NATIVE graphics mode makes real pixel values available.
        sent.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        sent.compress(Bitmap.CompressFormat.PNG, 100, png);
        Backend.store.files.put("sent.png", png.toByteArray());
        FullScreenImage screen = Robolectric.buildActivity(FullScreenImage.class, new Intent(app, FullScreenImage.class)
                .putExtra("image_url", "https://share.example/content/sent.png").putExtra("friendId", OTHER)).setup().get();
        // Given only an image_url, the viewer starts DownloadService. That service is run here
        // with the very intent the viewer started.
        Robolectric.buildService(DownloadService.class, nextService(DownloadService.class)).create().startCommand(0, 1);
        ImageView image = (ImageView) screen.findViewById(R.id.iv_full_screen_image);
        BooleanSupplier shown = () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) == Color.MAGENTA;
        TestApp.waitFor(shown);
        assertTrue(shown.getAsBoolean());
    }

    @Test
    public void cameraPictureIsSent() throws Exception {
        ChatActivity2 chat = openChat(OTHER);
        chat.findViewById(R.id.iv_chat_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_camera_chat_menu).performClick();
        // the camera app writes its picture to the URI it was handed
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The camera app is played by writing PNG bytes to the URI in EXTRA_OUTPUT. The result
        // then carries no data intent.
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Files.copy(picture("taken.png").toPath(), out);
        }
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        Robolectric.buildService(ImageUploadService.class, nextService(ImageUploadService.class)).create().startCommand(0, 1);
        ListView list = (ListView) chat.findViewById(R.id.lv_chat_messages);
        // A camera picture's upload name ends in ".jpg" and is built from the last row's message
        // id.
        String uploaded = TestApp.USER + "_" + ((MessageModel) list.getItemAtPosition(list.getCount() - 1)).getMessageId() + ".jpg";
        awaitPush(OTHER, "\"type\":\"2\"", "\"message\":\"" + uploaded + "\"");
        assertTrue(Backend.store.files.containsKey(uploaded));
    }

    @Test
    public void pictureSentOfflineLetsTheUploadServiceStop() throws Exception {
        // The upload intent is created while the network is still up. Only the service itself runs
        // with both networks removed.
        Intent start = pickPicture(openChat(THIRD), "offline.png");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        ImageUploadService upload = Robolectric.buildService(ImageUploadService.class, start).create().startCommand(0, 1).get();
        // With no mobile or wifi network, the upload service is expected to stop itself rather
        // than keep running.
        TestApp.waitFor(() -> shadowOf(upload).isStoppedBySelf());
        assertTrue(shadowOf(upload).isStoppedBySelf());
    }

    @Test
    public void emptyMessageIsNotSent() {
        // A fresh account is used so that no earlier push for it can exist. The send click on an
        // empty field must add no row and queue nothing.
        String number = "381119990000";
        Backend.store.accounts.put(number, new Store.Account(number));
        ChatActivity2 chat = openChat(number);
        chat.findViewById(R.id.iv_chat_send).performClick();
        assertEquals(0, ((ListView) chat.findViewById(R.id.lv_chat_messages)).getCount());
        assertTrue(pushesTo(number).isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharedImageIsPreviewedAndSaved() throws Exception {
        Uri shared = Uri.fromFile(picture("shared.png"));
        shadowOf(app).clearNextStartedActivities();
        // A send intent carrying an image stores the stream URI in MainActivity.shareImage and
        // starts the ImageShare preview.
        main.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared));
        assertEquals(shared.toString(), MainActivity.shareImage);
        Intent share = nextActivity(ImageShare.class);

        ImageShare preview = Robolectric.buildActivity(ImageShare.class, share).setup().get();
        // Tapping the preview saves the image, then finishes with RESULT_OK and the saved file's
        // path in "filename".
        preview.findViewById(R.id.rl_share_image).performClick();
        TestApp.waitFor(preview::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        String saved = shadowOf(preview).getResultIntent().getStringExtra("filename");
        assertTrue(new File(saved).length() > 0);

        // the saved image goes to the chat the user opens next
        shadowOf(main.get()).receiveResult(share, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        ChatActivity2 chat = openChat(OTHER);
        ListView messages = (ListView) chat.findViewById(R.id.lv_chat_messages);
        assertEquals(saved, ((MessageModel) messages.getAdapter().getItem(messages.getCount() - 1)).getMessage());
        assertNull(MainActivity.shareImage);

        // an image that cannot be read gives no file to send
        ImageShare unread = Robolectric.buildActivity(ImageShare.class, new Intent(app, ImageShare.class)
                .putExtra("uri", Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "gone.png")).toString())).setup().get();
        // gone.png is never written, so the preview still finishes, but its result has no
        // filename.
        unread.findViewById(R.id.rl_share_image).performClick();
        TestApp.waitFor(unread::isFinishing);
        assertTrue(unread.isFinishing());
        assertNull(shadowOf(unread).getResultIntent().getStringExtra("filename"));
    }

    @Test
    public void groupIsCreatedWithTwoMembersAndRenamed() throws Exception {
        // Members are added one at a time, and each addition must raise the list count by exactly
        // one before the next.
        NewGroupActivity newGroup = Robolectric.buildActivity(NewGroupActivity.class).setup().get();
        ListView members = (ListView) newGroup.findViewById(R.id.lv_group_select);
        TestApp.waitFor(() -> members.getAdapter() != null);
        for (String number : new String[] {OTHER, THIRD}) {
            ((TextView) newGroup.findViewById(R.id.editText1)).setText(number);
            newGroup.findViewById(R.id.addUser).performClick();
            // The expected count is computed before waiting, and copied into a local because the
            // lambda needs an effectively final value.
            int count = members.getCount() + 1;
            TestApp.waitFor(() -> members.getCount() == count);
        }
        // a picture's name is its content's hash, the same each time
        Method hash = NewGroupActivity.class.getDeclaredMethod("computeImageHash", String.class);
        // computeImageHash is private and reached by reflection. Hashing the same file twice must
        // give the same name.
        hash.setAccessible(true);
        String team = picture("team.png").getPath();
        assertEquals(hash.invoke(newGroup, team), hash.invoke(newGroup, team));
        ((TextView) newGroup.findViewById(R.id.et_group_name)).setText("Team");
        // Started services are cleared so nextService finds the ChatService started by creating
        // the group.
        shadowOf(app).clearStartedServices();
        newGroup.findViewById(R.id.ivCreateGroup).performClick();
        TestApp.waitFor(newGroup::isFinishing);
        // The group id is not known in advance, so it is found by name. Members are stored in the
        // order user, first added, second added.
        String groupId = Backend.store.groups.entrySet().stream().filter(g -> g.getValue().name.equals("Team"))
                .findFirst().get().getKey();
        assertEquals(List.of(TestApp.USER, OTHER, THIRD), new ArrayList<>(Backend.store.groups.get(groupId).members));

        Intent start = nextService(ChatService.class);
        assertEquals(groupId, start.getStringExtra("number"));
        shadowOf(app).clearNextStartedActivities();
        // Running ChatService with the group id starts the conversation, which takes the group
        // name as its title.
        Robolectric.buildService(ChatService.class, start).create().startCommand(0, 1);
        ChatActivity2 chat = Robolectric.buildActivity(ChatActivity2.class, nextActivity(ChatActivity2.class)).setup().get();
        assertEquals("Team", chat.getSupportActionBar().getTitle().toString());

        // Menu item 1 opens the group's details screen for a result.
        shadowOf(chat).clickMenuItem(1);
        Intent info = shadowOf(chat).getNextStartedActivityForResult().intent;
        GroupActivity group = Robolectric.buildActivity(GroupActivity.class, info).setup().get();
        TextView name = (TextView) group.findViewById(R.id.et_group_name);
        TestApp.waitFor(() -> "Team".equals(name.getText().toString()));
        name.setText("Friends");
        // a picture file without an extension, saved as JPEG
        group.findViewById(R.id.iv_group_chat).performClick();
        // The picked file has no extension, yet the group image stored on the server must end in
        // ".jpg".
        Intent pick = shadowOf(group).getNextStartedActivityForResult().intent;
        shadowOf(group).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("photo"))));
        group.findViewById(R.id.ivCreateGroup).performClick();
        TestApp.waitFor(group::isFinishing);
        assertEquals("Friends", Backend.store.groups.get(groupId).name);
        String image = Backend.store.groups.get(groupId).image;
        assertTrue(image.endsWith(".jpg") && Backend.store.files.containsKey(image));
        awaitPush(OTHER, "group_update", "Friends");

        // Returning the details screen's result to the conversation updates its title to the new
        // name.
        shadowOf(chat).receiveResult(info, shadowOf(group).getResultCode(), shadowOf(group).getResultIntent());
        assertEquals("Friends", chat.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void groupUpdatePushRenamesTheGroup() throws Exception {
        JSONArray numbers = new JSONArray();
        // The group is created on the server with three numbers, one of them this user. The answer
        // carries the new group_id.
        for (String number : new String[] {OTHER, TestApp.USER, THIRD}) numbers.put(new JSONObject().put("number", number));
        String groupId = postJson("https://api.example/ring/chat/create_group2_alpha.php", new JSONObject()
                .put("group_name", "Trip").put("group_image", "default").put("numbers", numbers)).getString("group_id");
        // A message to the group id with is_group 1 is delivered. The app then stores the group's
        // name and, once fetched, two members.
        send(OTHER, groupId, "Bus at 8", 7, 1);
        deliverPushes();
        DBAdapter db = new DBAdapter(app).openDatabase();
        assertEquals("Trip", db.getUserDetail(groupId).getName());
        TestApp.waitFor(() -> db.getGroupMembers(groupId).size() == 2);
        assertEquals(2, db.getGroupMembers(groupId).size());

        // Updating the group on the server queues a push for this user. Delivering it renames the
        // stored group and the conversation title.
        postJson("https://api.example/ring/chat/update_group_alpha.php", new JSONObject()
                .put("group_id", groupId).put("group_name", "Trip 2").put("group_image", "default"));
        deliverPushes();
        assertEquals("Trip 2", db.getUserDetail(groupId).getName());
        assertEquals("Trip 2", openChat(groupId).getSupportActionBar().getTitle().toString());
    }
}
