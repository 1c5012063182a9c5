/*
 * Receives push payloads from Google Cloud Messaging as queued background work and turns them into
 * database changes, file downloads, server status reports, notifications and in-process
 * broadcasts. enqueueWork schedules the job and onHandleWork passes the intent to onHandleIntent,
 * which reads the extras and hands off to handleGroupMessage, handlePublicMessage,
 * GCMNotifications or handleMessage. handleMessage parses a JSON envelope by type and class, then
 * stores chat and noreply messages, applies status changes or forwards actions. Unless it returns
 * early, it ends with one "message_update" broadcast carrying whatever extras the chosen branch
 * added. The dbAdapter field is shared between each call and the threads its download callbacks
 * start, and each user opens and closes it around its own step.
 */
package rs.vallerel.orionring2.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.vallerel.orionring2.Contact;
import rs.vallerel.orionring2.contacts.ContactsUtils;
import rs.vallerel.orionring2.database.DBAdapter;
import rs.vallerel.orionring2.helper.Constant;
import rs.vallerel.orionring2.helper.UserPrefrence;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.internet.Urls;
import rs.vallerel.orionring2.models.ChatListModel;
import rs.vallerel.orionring2.models.GCMMessageModel;
import rs.vallerel.orionring2.models.MessageModel;
import rs.vallerel.orionring2.models.PublicChatMessageModel;
import rs.vallerel.orionring2.models.UserDetail;
import rs.vallerel.orionring2.notifications.GCMNotifications;
import rs.vallerel.orionring2.notifications.PopUpDialogNotification;
import rs.vallerel.orionring2.notifications.PopUpNotification;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingUtils;
import rs.vallerel.orionring2.proprietary.UserPreferences;

/**
 * Handles incoming GCM messages: chat, noreply, control, action, group and public messages.
 */
public class GcmIntentService extends JobIntentService {

    public static final int NOTIFICATION_ID = 101;
    private static final String TAG = "GcmIntentService";

    /**
     * Reassigned at the start of every handleMessage call. insertIfUserNotExists and the threads
     * started from download callbacks reach the database through this field, so they use whichever
     * adapter the most recent call created.
     */
    private DBAdapter dbAdapter;

    /**
     * Job ID that enqueueWork passes to JobIntentService. Work for one service class has to keep
     * using the same ID.
     */
    static final int SERVICE_JOB_ID = 50;

    /**
     * Entry point for callers. It queues the intent under SERVICE_JOB_ID, and JobIntentService
     * later calls onHandleWork on a background thread, one queued intent at a time.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GcmIntentService.class, SERVICE_JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // All dispatching happens in onHandleIntent; this override only forwards the queued
        // intent.
        onHandleIntent(intent);
    }

    /**
     * Routes one push intent by GCM message type and by payload keys. Only MESSAGE_TYPE_MESSAGE
     * payloads are processed; send-error and deleted types are only logged. Inside a message the
     * keys are checked in a fixed order: "group", then "public_message", then "message", and the
     * first one present wins. A payload carrying both "group" and "message" is therefore handled
     * only as a group update. Handler exceptions are caught here, so one bad payload ends quietly
     * instead of failing the job.
     */
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // getMessageType reads the type stored in the intent. Any value other than the three
        // constants tested below falls through every branch with no effect.
        String messageType = gcm.getMessageType(intent);

        // An empty extras bundle skips every branch, including the debug logging.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                if (Ring.DEBUGGING) {
                    Ring.debug("GCMINTENTSERVICE", "gcm", "error");
                }
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                if (Ring.DEBUGGING) {
                    Ring.debug("GCMINTENTSERVICE", "gcm", "type deleted");
                }
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                if (Ring.DEBUGGING) {
                    Ring.debug("GCMINTENTSERVICE", "gcm", "type message");
                }
                if (Ring.DEBUGGING) {
                    Ring.debug("GCMINTENTSERVICE", "gcm", "getExtras: " + intent.getExtras());
                }

                // Read up front only to choose between the notification path and handleMessage.
                // The group and public branches never use it.
                String newMessage = intent.getExtras().getString("message");
                if (intent.getExtras().getString("group") != null) {
                    try {
                        // handleGroupMessage throws JSONException on malformed or incomplete JSON.
                        // Here that is logged only when debugging, and no status is reported back.
                        handleGroupMessage(intent.getExtras().getString("group"));
                    } catch (Exception e) {
                        if (Ring.DEBUGGING) {
                            Ring.debug("GCMINTENTSERVICE", "handle message", "error  : " + e.getLocalizedMessage());
                        }
                    }
                } else if (intent.getExtras().getString("public_message") != null) {
                    try {
                        // handlePublicMessage declares no checked exception. The catch still
                        // absorbs runtime failures from building or broadcasting the model.
                        handlePublicMessage(intent.getExtras().getString("public_message"));
                    } catch (Exception e) {
                        if (Ring.DEBUGGING) {
                            Ring.debug("GCMINTENTSERVICE", "handle public message", "error  : " + e.getLocalizedMessage());
                        }
                    }
                } else if (newMessage == null) {
                    // With no "message" key, the raw "gcm" extra string goes to
                    // GCMNotifications.manageNotification, with this service as the context.
                    GCMNotifications.manageNotification(intent.getExtras().getString("gcm"), this);
                } else {
                    if (Ring.DEBUGGING) {
                        Ring.debug("GCMINTENTSERVICE", "gcm", "newMessage: " + newMessage);
                    }
                    try {
                        // Any exception from handleMessage, whether a JSON parse error, a missing
                        // key or a non-numeric ID, lands in the fallback below, which works on the
                        // raw text.
                        handleMessage(newMessage);
                    } catch (Exception e) {
                        if (Ring.DEBUGGING) {
                            Ring.debug("GCMINTENTSERVICE", "handle message", "error  : " + e.getLocalizedMessage());
                        }
                        e.printStackTrace();

                        // message could not be parsed as JSON: pull the needed fields out of the raw text
                        // and still report a status for it
                        try {
                            String who = "";

                            // Splitting on the literal key "is_group":" leaves the flag's value at
                            // the start of the second piece.
                            String[] temp = newMessage.split("\"is_group\":\"");

                            // Only the first character after the key is taken. For text containing
                            // "is_group":"1", who becomes "1". If the key is absent, temp has one
                            // element, so temp[1] throws and the inner catch ends the fallback
                            // silently.
                            who = who + temp[1].charAt(0);

                            boolean isGroup = who.equalsIgnoreCase("1");

                            // Takes the text between "user_to":" and the next quote. For
                            // "user_to":"42","x" this yields 42.
                            String userTo = newMessage.split("\"user_to\":\"")[1].split("\"")[0];

                            String user_id = UserPreferences.getUsername();

                            String fromUser = newMessage.split("\"user_from\"")[1].split("\"")[0];

                            int messageId = Integer.parseInt(newMessage.split("\"message_id\"")[1].split("\"")[0]);

                            AHttpRequest http = new AHttpRequest();

                            int who2 = isGroup ? 1 : 0;

                            // Chooses the other party's chat ID with the same rule handleMessage
                            // uses. For a group, friendId is the username, so it always equals
                            // user_id and the group ID userTo is chosen. For a one-to-one chat,
                            // userTo is compared with the local username: if they are equal, the
                            // sender is the chat, otherwise userTo is.
                            String friendId = (isGroup) ? UserPreferences.getUsername() : userTo;
                            String chatId;
                            if (friendId.equals(user_id)) {
                                chatId = (isGroup) ? userTo : fromUser;
                            } else {
                                chatId = (isGroup) ? UserPreferences.getUsername() : userTo;
                            }

                            // Only the message ID and the group flag are filled in.
                            // updateControlStatus receives the chat and user separately.
                            MessageModel model = new MessageModel();
                            model.setMessageId(messageId);
                            model.setWho(who2);


                            // Sends status 8 for this message ID and chat to
                            // Urls.UPDATE_CONTROL_STATUS through AHttpRequest.
                            http.updateControlStatus(model, 8, user_id, chatId, Urls.UPDATE_CONTROL_STATUS);
                        } catch (Exception e1) {

                        }
                    }
                }
            }
        }
    }

    /**
     * To handle message received from GCM. New message receive from other
     * users.
     *
     * @param message message receive from GCM
     * @throws JSONException if the message is not valid JSON
     */
    private void handleMessage(String message) throws JSONException {
        // Returns before the broadcast intent is built, so a null payload sends no
        // "message_update" at all.
        if (message == null) {
            if (Ring.DEBUGGING) {
                Ring.debug("GCMINTENTSERVICE", "handle message", "message null");
            }
            return;
        }

        // One intent per payload gathers the extras added by whichever branch runs ("seen_update",
        // "control_update", "control_update_status", "status_update") and is broadcast once at the
        // end. Branches that return early never send it.
        Intent messageUpdateIntent = new Intent("message_update");

        if (Ring.DEBUGGING) {
            Ring.debug("GCMINTENTSERVICE", "handle message", "message : " + message);
        }
        // A new adapter for this payload. It replaces the field that threads started by earlier
        // payloads may still be using.
        dbAdapter = new DBAdapter(getApplicationContext());
        PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        // The local user's ID from UserPrefrence. The chat, control and helper code compare it
        // with friend IDs to decide which side of a conversation is the other party.
        String myUserId = new UserPrefrence(this).getDetail().getUserId();
        new UserPrefrence(getApplicationContext()).getDetail();
        // json object
        JSONObject obj = new JSONObject(message);
        // message type could contains message data or may be some
        // instruction like user status change
        String messageType = obj.getString(GCMMessageModel.TYPE).trim();
        // message class: message, noreply, control or action
        String messageClass = obj.getString(GCMMessageModel.CLASS).trim();

        // Only envelopes whose type equals GCMMessageModel.MESSAGE_TYPE are processed. Any other
        // type skips straight to broadcasting an intent with no extras.
        if (messageType.equals(GCMMessageModel.MESSAGE_TYPE)) {

            if (Ring.DEBUGGING) {
                Ring.debug("GCMINTENTSERVICE", "handle message", "message type:  " + messageType);
            }

            // Chat messages: each element of the values array is one message, handled in array
            // order.
            if (messageClass.equals("message")) {

                if (Ring.DEBUGGING) {
                    Ring.debug("GCMINTENTSERVICE", "handle message", "message class:  " + messageClass);
                }

                // getJSONArray throws if values is missing. That propagates out of this method
                // into onHandleIntent's raw-text fallback.
                JSONArray arr = obj.getJSONArray(GCMMessageModel.VALUES);

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    // message values
                    String type = o.getString("type").trim();
                    String mg = o.getString("message").trim();
                    String userTo = o.getString("user_to").trim();
                    String userFrom = o.getString("user_from").trim();
                    String messageId = o.getString("message_id").trim();
                    // time and is_group are optional. A missing key makes getString throw, the
                    // exception is swallowed, and the defaults stay: null time and "0".
                    String mgTime = null;

                    try {
                        mgTime = o.getString("time").trim();
                    } catch (Exception ei) {
                    }

                    String isGroupString = "0";

                    try {
                        isGroupString = o.getString("is_group").trim();
                    } catch (Exception e) {

                    }

                    // Only "1", in any case, marks a group. "0", "true" or a missing key all mean
                    // a one-to-one chat.
                    boolean isGroup = isGroupString.equalsIgnoreCase("1");

                    // An item with an empty type is never stored. The server gets status 8 for it
                    // and the method returns, which also skips any later items and the final
                    // broadcast.
                    if (type.isEmpty()) {

                        AHttpRequest http = new AHttpRequest();

                        int who = isGroup ? 1 : 0;

                        // The nested ternary picks the other party. For a group, chatId starts as
                        // the username; it becomes userTo (the group) if the username equals
                        // myUserId, and otherwise stays the username. For a one-to-one chat, a
                        // userTo equal to myUserId gives userFrom, otherwise userTo.
                        String chatId = (isGroup) ? UserPreferences.getUsername() : userTo;
                        chatId = chatId.equals(myUserId) ? (isGroup) ? userTo
                                : userFrom : (isGroup) ? UserPreferences.getUsername() : userTo;

                        MessageModel model = new MessageModel();
                        // parseInt throws NumberFormatException on a non-numeric message_id. That
                        // is not a JSONException, but onHandleIntent still catches it.
                        model.setMessageId(Integer.parseInt(messageId));
                        model.setWho(who);

                        http.updateControlStatus(model, 8, myUserId, chatId, Urls.UPDATE_CONTROL_STATUS);

                        return;
                    }

                    // The Calendar starts at the device's current time and is overwritten only
                    // when the payload supplies a time.
                    Calendar currentTime = Calendar.getInstance();

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // time is in seconds since the epoch, so it is multiplied by 1000 for
                    // milliseconds. For example, "60" becomes 60000 ms and formats as 1970-01-01
                    // 00:01:00 in UTC, shown in the device's default time zone. Non-numeric text
                    // throws NumberFormatException.
                    if (mgTime != null)
                        currentTime.setTimeInMillis(Long.parseLong(mgTime) * 1000);
                    String timestamp = sdf.format(currentTime.getTime()); // message time, or current time if missing

                    // The sender is put into international form before the address-book lookup.
                    // For a group this is the member who wrote, not the group.
                    Contact contact = ContactsUtils.getContact(RingUtils.formatInternational(userFrom));

                    String name = null;
                    if (contact != null) {
                        name = contact.getName(); // fetch the contact name via phone number
                    } else {
                        // if no contact, use raw number
                        name = RingUtils.formatInternational(userFrom);
                    }

                    String groupName = null;
                    String groupImage = null;

                    // group_name and group_image are required for group items. A missing key
                    // throws and abandons this and all remaining items.
                    if (isGroup) {
                        // if its a group chat, take the group title and image
                        groupName = o.getString("group_name").trim();
                        groupImage = o.getString("group_image").trim();

                        if (Ring.DEBUGGING) {
                            Ring.debug("nesto", "name : " + name);
                        }

                        AHttpRequest http = new AHttpRequest();

                        // Requested for every group message, before the message is stored. The
                        // result is not read in this method.
                        http.getGroupInfo(userTo);
                    }

                    MessageModel model = new MessageModel();
                    // For groups, friendId is the local username and userID is the group ID, with
                    // the writer kept in groupFriendId. For one-to-one chats, friendId is the
                    // recipient and userID is the sender.
                    model.setFriendId(isGroup ? UserPreferences.getUsername() : userTo);
                    model.setUserID(isGroup ? userTo : userFrom);
                    // A type 2 message carries only a file name. It is prefixed with a fixed
                    // content URL so the download below can fetch it as a bitmap, while mg keeps
                    // the bare name used for the saved file.
                    model.setMessageType(Integer.parseInt(type));
                    model.setMessage(model.getMessageType() == 2 ? "https://share.example/content/" + mg : mg);
                    model.setDisplayName(name);
                    model.setMessageId(Integer.parseInt(messageId));
                    model.setWho(isGroup ? 1 : 0);
                    model.setTime(timestamp);
                    // Stored with status 3, which is also the status reported to the server below
                    // unless the type is 9.
                    model.setMessageStatus(3);
                    model.setGroupFriendId(isGroup ? userFrom : "");

                    model.setDirection(1); // incoming message

                    // The chat this message belongs to. If friendId is the local user, the sender
                    // or group in userID is taken, otherwise friendId is. For example, friendId
                    // "A" equal to myUserId and userID "B" give "B".
                    String myChatId = model.getFriendId().equals(myUserId) ? model.getUserID()
                            : model.getFriendId();

                    // An empty stored username blocks storage. Status 10 is reported for the item
                    // and the method returns, skipping later items and the broadcast.
                    if ("".equals(UserPreferences.getUsername())) {
                        AHttpRequest http = new AHttpRequest();

                        http.updateControlStatus(model, 10, myUserId, myChatId, Urls.UPDATE_CONTROL_STATUS);
                        return;
                    }

                    // inserting user in our database if not already there ...
                    insertIfUserNotExists(model, groupName, groupImage, isGroup);

                    // The adapter is opened and closed around each individual step. Later steps
                    // and the background threads always reopen it before use.
                    dbAdapter.openDatabase();
                    // checking further if message in not a duplicated
                    // one
                    boolean exists = dbAdapter.messageExists(model);
                    dbAdapter.close();
                    // A message that messageExists reports as stored is not inserted again. Status
                    // 8 is sent if the stored copy can be loaded by message ID, and the loop moves
                    // on without adding seen_update or considering the popup.
                    if (exists) {
                        if (Ring.DEBUGGING) {
                            Ring.debug("GCMINTENTSERVICE", "handle message", "message already exists in database, skipped");
                        }


                        AHttpRequest http = new AHttpRequest();

                        dbAdapter.openDatabase();

                        MessageModel storedMessage = dbAdapter.getMessage(model.getMessageId() + "");

                        dbAdapter.close();

                        if (storedMessage != null) {

                            http.updateControlStatus(model, 8, myUserId, myChatId, Urls.UPDATE_CONTROL_STATUS);
                        }


                        continue;
                    }

                    // insertMessage returns the new local row ID. That ID becomes the chat's last
                    // message ID and the model's id, which the image thread uses later.
                    dbAdapter.openDatabase();
                    // creating message in our local database
                    int rowIdForMessage = dbAdapter
                            .insertMessage(model);

                    // update user last message id
                    int userupdateid = dbAdapter
                            .updateLastMessageId(rowIdForMessage, myChatId);

                    model.setId(rowIdForMessage);

                    if (Ring.DEBUGGING) {
                        Ring.debug("GCMINTENTSERVICE", "handle message", "insert message id : " + rowIdForMessage);
                    }
                    if (Ring.DEBUGGING) {
                        Ring.debug("GCMINTENTSERVICE", "handle message", "userupdateid : " + userupdateid);
                    }
                    dbAdapter.close();

                    // Image messages: AQuery fetches the prefixed URL asynchronously. Its callback
                    // hands the bitmap to a new thread that writes the file to external storage
                    // and then points the stored row at the local copy.
                    if (model.getMessageType() == 2) {

                        AQuery aq = new AQuery(getApplicationContext());

                        // The local row ID is captured so the thread reloads the row instead of
                        // reusing this model.
                        final int finalDBid = model.getId();
                        aq.ajax(model.getMessage(), Bitmap.class, 0L,
                                new AjaxCallback<Bitmap>() {
                                    @Override
                                    public void callback(String url, Bitmap bitmap,
                                                         AjaxStatus status) {
                                        super.callback(url, bitmap, status);
                                        // The file name is the bare message text from the payload,
                                        // not the prefixed URL.
                                        final String image = mg;
                                        final Bitmap bmp = bitmap;
                                        new Thread(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (Ring.DEBUGGING) {
                                                    Ring.debug("GCMINTENTSERVICE", "handle message", "image message > loaded, saving");
                                                }
                                                // Target folder on external storage. mkdirs does
                                                // nothing when the folder already exists.
                                                File myDir = new File(
                                                        Environment.getExternalStorageDirectory().toString() + "/Ring+/Ring+ Images");
                                                myDir.mkdirs();
                                                File file = new File(
                                                        myDir.getAbsolutePath(),
                                                        image);
                                                // The extension is everything after the last dot.
                                                // "photo.PNG" gives "PNG" and PNG encoding; any
                                                // other extension, or a name with no dot (where the
                                                // whole name is returned), gives JPEG.
                                                String extension = image.substring(image.lastIndexOf('.') + 1);
                                                try {
                                                    // Rejects a name that resolves outside myDir, such
                                                    // as "../x.png", before any file is opened. The
                                                    // thrown IOException lands in the catch below, so
                                                    // nothing is written.
                                                    ensureInsideFolder(myDir, file);
                                                    FileOutputStream out = new FileOutputStream(
                                                            file);
                                                    if (extension
                                                            .equalsIgnoreCase("png")) {
                                                        // Quality 100 is requested; PNG is lossless and
                                                        // ignores the quality value.
                                                        bmp.compress(
                                                                Bitmap.CompressFormat.PNG,
                                                                100, out);
                                                    } else {
                                                        bmp.compress(
                                                                Bitmap.CompressFormat.JPEG,
                                                                100, out);
                                                    }

                                                    out.close();

                                                    dbAdapter
                                                            .openDatabase();

                                                    // The row is reloaded by local ID, and its message
                                                    // text is replaced with the absolute path of the
                                                    // saved file. From then on the stored message refers
                                                    // to the local copy instead of the remote URL.
                                                    MessageModel model = dbAdapter
                                                            .getActualMessage(""
                                                                    + finalDBid);

                                                    model.setMessage(Environment
                                                            .getExternalStorageDirectory()
                                                            .toString()
                                                            + "/Ring+/Ring+ Images/" + image);

                                                    dbAdapter
                                                            .insertOrUpdateMessage(model);
                                                    dbAdapter.close();


                                                    // Sent only after both the file and the row are
                                                    // written. It carries only cache_bust and no chat
                                                    // ID.
                                                    Intent messageUpdateIntent = new Intent("message_update");
                                                    messageUpdateIntent.putExtra("cache_bust", true);

                                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(messageUpdateIntent);
                                                } catch (Exception e) {
                                                    if (Ring.DEBUGGING) {
                                                        Ring.debug("GCMINTENTSERVICE", "handle message", "image saving error: " + e.getLocalizedMessage());
                                                    }
                                                }
                                            }
                                        }).start();
                                    }

                                });
                    }


                    // Every stored item, image or not, is reported to the server: status 9 for
                    // type 9 messages, status 3 for all others.
                    AHttpRequest http2 = new AHttpRequest();

                    int messageStatus = 3;

                    if (model.getMessageType() == 9)
                        messageStatus = 9;

                    http2.updateControlStatus(model, messageStatus, myUserId, myChatId, Urls.UPDATE_CONTROL_STATUS);

                    // Set again for each stored item, so after the loop the broadcast names only
                    // the chat of the last stored item.
                    messageUpdateIntent.putExtra("seen_update", myChatId);

                    dbAdapter.openDatabase();
                    // Right after storing, status 8 is passed to updateMessageStatuses for this
                    // chat and the local user.
                    dbAdapter.updateMessageStatuses(myChatId, myUserId, 8);
                    dbAdapter.close();

                    // show poping notification
                    if (i == (arr.length() - 1)) {
                        final String friendId = myChatId;
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // Runs on its own thread. The popup is shown only when a user row
                                // exists for the chat and its muted value is 0, so a chat without
                                // a stored row gets no popup.
                                dbAdapter.openDatabase();
                                UserDetail userDetail = dbAdapter
                                        .getUserDetail(friendId);
                                dbAdapter.close();
                                if (userDetail != null
                                        && userDetail.getMuted() == 0) {
                                    // notify only if the user is not muted
                                    new PopUpNotification(
                                            GcmIntentService.this)
                                            .forMessage(
                                                    PopUpDialogNotification
                                                            .shouldDisplayPopup())
                                            .start(PopUpNotification.NotificationId.ID_MESSAGE);


                                }
                                return;
                            }
                        }).start();
                    }
                }
            } else if (messageClass.equals("noreply")) {
                if (Ring.DEBUGGING) {
                    Ring.debug("GCMINTENTSERVICE", "handle message", "message class:  " + messageClass);
                }

                // Noreply messages follow the chat flow without message_id, group handling or
                // status reports to the server. The sender's icon and background URLs are tracked
                // in the user row's image and email fields.
                JSONArray arr = obj.getJSONArray(GCMMessageModel.VALUES);

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    // message values
                    String type = o.getString("type").trim();
                    String mg = o.getString("message").trim();
                    String userTo = o.getString("user_to").trim();
                    String userFrom = o.getString("user_from").trim();

                    // noreply icon
                    String imageUrl = o.getString("icon_url").trim();

                    String backgroundUrl = o.getString("background_url").trim();

                    String mgTime = null;

                    try {
                        mgTime = o.getString("time").trim();
                    } catch (Exception e) {

                    }
                    // Time handling matches the chat branch: optional seconds since the epoch,
                    // current time when absent.
                    Calendar currentTime = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");


                    if (mgTime != null)
                        currentTime.setTimeInMillis(Long.parseLong(mgTime) * 1000);
                    String timestamp = sdf.format(currentTime.getTime());
                    MessageModel model = new MessageModel();
                    model.setFriendId(userTo);
                    model.setUserID(userFrom);
                    model.setMessageType(Integer.parseInt(type));
                    model.setMessage(model.getMessageType() == 2 ? "https://share.example/content/" + mg : mg);
                    // The display name is the raw sender ID; no address-book lookup is done for
                    // noreply senders.
                    model.setDisplayName(userFrom);
                    // who 0: noreply items are always treated as one-to-one, never as a group.
                    model.setWho(0);
                    model.setTime(timestamp);
                    model.setMessageStatus(3);

                    // The same other-party rule as for chat messages picks the chat ID, which is
                    // also the key of the user row checked below.
                    String myChatId = model.getFriendId().equals(myUserId) ? model.getUserID()
                            : model.getFriendId();

                    // check if the user exists and whether its icon or background changed

                    boolean noreplyImageChanged = false, noreplyBackgroundChanged = false;
                    // Built fresh and filled in below. It becomes the user row written before the
                    // duplicate check.
                    UserDetail noreplyDetail = new UserDetail();

                    dbAdapter.openDatabase();
                    UserDetail detail = dbAdapter.getUserDetail(myChatId);
                    dbAdapter.close();

                    if (detail != null) {
                    /*
                    if imageUrl contains different image, from where we get image(URL)
					 */
                        String currentNoreplyImageUrl = detail.getImage();
                        // The stored image field is compared with the icon URL's file name without
                        // extension. For ".../icons/star.png" the key is "star", so a stored
                        // "star" counts as unchanged and anything else, including null, as
                        // changed.
                        if (detail.getImage() != null && currentNoreplyImageUrl.equalsIgnoreCase(imageUrl.substring(imageUrl.lastIndexOf('/') + 1, imageUrl.lastIndexOf('.')))) {
                            // if we already have it downloaded, keep it
                            noreplyImageChanged = false;
                        } else {
                            noreplyImageChanged = true;
                        }
                    
                    /*
                    if backgroundUrl contains different background image from what we have, get the new one
					 */
                        String currentNoreplyBacgkroundImageUrl = detail.getEmail();
                        // The background URL lives in the email field and is compared the same
                        // way, by bare file name.
                        if (detail.getEmail() != null && currentNoreplyBacgkroundImageUrl.equalsIgnoreCase(backgroundUrl.substring(backgroundUrl.lastIndexOf('/') + 1, backgroundUrl.lastIndexOf('.')))) {
                            noreplyBackgroundChanged = false;
                        } else {
                            noreplyBackgroundChanged = true;
                        }
                    } else {
                        // new user, not in database yet
                        noreplyImageChanged = true;
                        noreplyBackgroundChanged = true;
                    }

                    // A new row takes both URLs as given. An existing row keeps its stored value
                    // for any asset whose file name matched, and takes the new URL for the rest.
                    if (detail == null) {
                        noreplyDetail.setUserId(myChatId);
                        noreplyDetail.setImage(imageUrl); // image from noreply icon URL
                        noreplyDetail.setStatus("noreply");
                        noreplyDetail.setPhoneCode("noreply");
                        noreplyDetail.setEmail(backgroundUrl);
                        noreplyDetail.setName(model.getDisplayName());
                    } else {
                        noreplyDetail.setUserId(myChatId);
                        noreplyDetail.setImage(noreplyImageChanged ? imageUrl : detail.getImage());
                        noreplyDetail.setStatus("noreply");
                        noreplyDetail.setPhoneCode("noreply");


                        noreplyDetail.setEmail(noreplyBackgroundChanged ? backgroundUrl : detail.getEmail());

                        noreplyDetail.setName(model.getDisplayName());
                    }


                /*
                    insert the user details (new or update existing)
				 */
                    dbAdapter.openDatabase();

                    // The row is written before the duplicate check, so even a duplicate message
                    // refreshes the sender's name, status and asset fields.
                    dbAdapter.insertOrUpdateUser(noreplyDetail);

                    dbAdapter.close();

                    /*
                    we will get if needed, file content of background/image, and then
				 	in callback we set private background and icon
				 	 */
                    AQuery aq = new AQuery(getApplicationContext());

                    dbAdapter.openDatabase();
                    boolean exists = dbAdapter.messageExists(model);
                    dbAdapter.close();
                    // Duplicates skip storing, every download and the popup. Unlike the chat
                    // branch, no status is reported for them.
                    if (exists) {
                        if (Ring.DEBUGGING) {
                            Ring.debug("GCMINTENTSERVICE", "handle message", "message already exists in database, skipped");
                        }
                        continue;
                    }

                    dbAdapter.openDatabase();
                    int rowIdForMessage = dbAdapter
                            .insertMessage(model);

                    // update user last message id
                    int userupdateid = dbAdapter
                            .updateLastMessageId(rowIdForMessage, myChatId);

                    model.setId(rowIdForMessage);

                    if (Ring.DEBUGGING) {
                        Ring.debug("GCMINTENTSERVICE", "handle message", "insert message id : " + rowIdForMessage);
                    }
                    if (Ring.DEBUGGING) {
                        Ring.debug("GCMINTENTSERVICE", "handle message", "userupdateid : " + userupdateid);
                    }
                    dbAdapter.close();

                    // Only changed assets are fetched. Each download finishes on its own schedule,
                    // and the icon, background and image may complete in any order.
                    if (noreplyImageChanged) {
                        // Both asset threads share this one UserDetail, and each writes the whole
                        // row. A write carries the other field's value as it stands in the object
                        // at that moment.
                        final UserDetail finalNoreplyDetail = noreplyDetail;
                        aq.ajax(imageUrl, Bitmap.class, 0L,
                                new AjaxCallback<Bitmap>() {
                                    @Override
                                    public void callback(String url, Bitmap bitmap,
                                                         AjaxStatus status) {
                                        super.callback(url, bitmap, status);
                                        final Bitmap bmp = bitmap;
                                        new Thread(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (Ring.DEBUGGING) {
                                                    Ring.debug("GCMINTENTSERVICE", "handle message", "icon > loaded, saving");
                                                }
                                                // Icons are saved in app-private storage under the
                                                // package directory, not on external storage.
                                                File myDir = new File(
                                                        "/data/data/" + Constant.PACKAGE_NAME + "/Noreply Icons/");
                                                myDir.mkdirs();
                                                // The file name is the URL's last segment without
                                                // its extension. ".../a/star.png" gives "star".
                                                String image = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
                                                // The regex splits only at the last dot, so
                                                // "x.y.png" gives ["x.y", "png"] and index 1 is the
                                                // extension.
                                                String extension = url.split("\\.(?=[^\\.]+$)")[1];

                                                // save the icon under its file name without extension

                                                File file = new File(
                                                        myDir.getAbsolutePath(),
                                                        image);
                                                try {
                                                    FileOutputStream out = new FileOutputStream(
                                                            file);
                                                    if (extension
                                                            .equalsIgnoreCase("png")) {
                                                        bmp.compress(
                                                                Bitmap.CompressFormat.PNG,
                                                                100, out);
                                                    } else {
                                                        bmp.compress(
                                                                Bitmap.CompressFormat.JPEG,
                                                                100, out);
                                                    }

                                                    out.close();

                                                    dbAdapter.openDatabase();

                                                    // After saving, the image field holds the local file
                                                    // path instead of the URL.
                                                    finalNoreplyDetail.setImage(file.getAbsolutePath());
                                                    dbAdapter.insertOrUpdateUser(finalNoreplyDetail);

                                                    dbAdapter.close();
                                                } catch (Exception e) {
                                                    if (Ring.DEBUGGING) {
                                                        Ring.debug("GCMINTENTSERVICE", "handle message", "icon error: " + e.getLocalizedMessage());
                                                    }
                                                }
                                            }
                                        }).start();
                                    }

                                });
                    }

                    if (noreplyBackgroundChanged) {
                        final UserDetail finalNoreplyDetail = noreplyDetail;
                        aq.ajax(backgroundUrl, Bitmap.class, 0L,
                                new AjaxCallback<Bitmap>() {
                                    @Override
                                    public void callback(String url, Bitmap bitmap,
                                                         AjaxStatus status) {
                                        super.callback(url, bitmap, status);
                                        final Bitmap bmp = bitmap;
                                        new Thread(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (Ring.DEBUGGING) {
                                                    Ring.debug("GCMINTENTSERVICE", "handle message", "background > loaded, saving");
                                                }
                                                // Backgrounds use their own app-private folder,
                                                // named the same way as icons.
                                                File myDir = new File(
                                                        "/data/data/" + Constant.PACKAGE_NAME + "/Noreply Backgrounds/");
                                                myDir.mkdirs();
                                                String image = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
                                                String extension = url.split("\\.(?=[^\\.]+$)")[1];

                                                // save the background under its file name without extension

                                                File file = new File(
                                                        myDir.getAbsolutePath(),
                                                        image);
                                                try {
                                                    FileOutputStream out = new FileOutputStream(
                                                            file);
                                                    if (extension
                                                            .equalsIgnoreCase("png")) {
                                                        bmp.compress(
                                                                Bitmap.CompressFormat.PNG,
                                                                100, out);
                                                    } else {
                                                        bmp.compress(
                                                                Bitmap.CompressFormat.JPEG,
                                                                100, out);
                                                    }

                                                    out.close();

                                                    dbAdapter.openDatabase();

                                                    // After saving, the email field holds the local
                                                    // background path.
                                                    finalNoreplyDetail.setEmail(file.getAbsolutePath());
                                                    dbAdapter.insertOrUpdateUser(finalNoreplyDetail);

                                                    dbAdapter.close();
                                                } catch (Exception e) {
                                                    if (Ring.DEBUGGING) {
                                                        Ring.debug("GCMINTENTSERVICE", "handle message", "background image error: " + e.getLocalizedMessage());
                                                    }
                                                }
                                            }
                                        }).start();
                                    }

                                });
                    }

                    // The same image-message download as in the chat branch. The file is saved
                    // under the bare message text and the row is then pointed at the local copy.
                    if (model.getMessageType() == 2) {
                        // image message
                        final int finalDBid = model.getId();
                        aq.ajax(model.getMessage(), Bitmap.class, 0L,
                                new AjaxCallback<Bitmap>() {
                                    @Override
                                    public void callback(String url, Bitmap bitmap,
                                                         AjaxStatus status) {
                                        super.callback(url, bitmap, status);
                                        final String image = mg;
                                        final Bitmap bmp = bitmap;
                                        new Thread(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (Ring.DEBUGGING) {
                                                    Ring.debug("GCMINTENTSERVICE", "handle message", "image message > loaded, saving");
                                                }
                                                File myDir = new File(
                                                        Environment.getExternalStorageDirectory().toString() + "/Ring+/Ring+ Images");
                                                myDir.mkdirs();
                                                File file = new File(
                                                        myDir.getAbsolutePath(),
                                                        image);
                                                String extension = image.substring(image.lastIndexOf('.') + 1);
                                                try {
                                                    ensureInsideFolder(myDir, file);
                                                    FileOutputStream out = new FileOutputStream(
                                                            file);
                                                    if (extension
                                                            .equalsIgnoreCase("png")) {
                                                        bmp.compress(
                                                                Bitmap.CompressFormat.PNG,
                                                                100, out);
                                                    } else {
                                                        bmp.compress(
                                                                Bitmap.CompressFormat.JPEG,
                                                                100, out);
                                                    }

                                                    out.close();

                                                    dbAdapter
                                                            .openDatabase();

                                                    MessageModel model = dbAdapter
                                                            .getActualMessage(""
                                                                    + finalDBid);

                                                    model.setMessage(Environment
                                                            .getExternalStorageDirectory()
                                                            .toString()
                                                            + "/Ring+/Ring+ Images/" + image);

                                                    dbAdapter
                                                            .insertOrUpdateMessage(model);
                                                    dbAdapter.close();


                                                    Intent messageUpdateIntent = new Intent("message_update");
                                                    messageUpdateIntent.putExtra("cache_bust", true);

                                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(messageUpdateIntent);
                                                } catch (Exception e) {
                                                    if (Ring.DEBUGGING) {
                                                        Ring.debug("GCMINTENTSERVICE", "handle message", "image saving error: " + e.getLocalizedMessage());
                                                    }
                                                }
                                            }
                                        }).start();
                                    }

                                });
                    }


                    // Set for each stored item; the last one wins.
                    messageUpdateIntent.putExtra("seen_update", myChatId);

                    // For the last item, a thread starts popups with forMessage(false). No mute
                    // check is made for noreply senders.
                    if (i == (arr.length() - 1)) {
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                new PopUpNotification(
                                        GcmIntentService.this)
                                        .forMessage(
                                                false)
                                        .start(PopUpNotification.NotificationId.ID_MESSAGE);
                                new PopUpNotification(
                                        GcmIntentService.this)
                                        .forMessage(
                                                false)
                                        .start(PopUpNotification.NotificationId.ID_MESSAGE);

                                return;
                            }
                        }).start();
                    }

                }

            } else if (messageClass.equals("control")) {
                if (Ring.DEBUGGING) {
                    Ring.debug("GCMINTENTSERVICE", "handle message", "message class:  " + messageClass);
                }

                // Control messages change the status of stored messages. Only the first element of
                // values is read.
                JSONArray arr = obj.getJSONArray(GCMMessageModel.VALUES);

                JSONObject o = arr.getJSONObject(0);

                // status selects the case below. from is the chat partner used by case 8 and
                // broadcast as control_update.
                String messageId = o.getString("message_id");
                int status = Integer.parseInt(o.getString("status"));
                String friendId = o.getString("from");
                o.getString("to");
                MessageModel model = null;
                // Cases 3, 9 and 10 load the message by message_id. When the loaded message's ID
                // matches, id is set to that message ID, messageId is cleared to 0 and the row is
                // rewritten with the new status. Case 8 passes the status to updateMessageStatuses
                // for the whole chat. Any other status changes nothing locally but is still
                // broadcast.
                switch (status) {
                    case 3: {
                        dbAdapter.openDatabase();
                        model = dbAdapter.getMessage(messageId);
                        dbAdapter.close();

                        if (model.getMessageId() == Integer.parseInt(messageId)) {
                            model.setId(model.getMessageId());
                            model.setMessageId(0);
                            model.setMessageStatus(status);

                            dbAdapter.openDatabase();
                            dbAdapter.insertOrUpdateMessage(model);
                            dbAdapter.close();
                        } else {
                            if (Ring.DEBUGGING) {
                                Ring.debug("GCMINTENTSERVICE", "handlemessage", "message not found for status control update");
                            }
                        }
                        break;
                    }
                    case 8: {
                        dbAdapter.openDatabase();
                        dbAdapter.updateMessageStatuses(friendId,
                                myUserId, status);
                        dbAdapter.close();
                        break;
                    }
                    case 9: {
                        dbAdapter.openDatabase();
                        model = dbAdapter.getMessage(messageId);
                        dbAdapter.close();

                        if (model.getMessageId() == Integer.parseInt(messageId)) {
                            model.setId(model.getMessageId());
                            model.setMessageId(0);
                            model.setMessageStatus(status);
                            // Status 9 also sets the message type to 9, the same type for which
                            // incoming messages report status 9.
                            model.setMessageType(9);

                            dbAdapter.openDatabase();
                            dbAdapter.insertOrUpdateMessage(model);
                            dbAdapter.close();
                        } else {
                            if (Ring.DEBUGGING) {
                                Ring.debug("GCMINTENTSERVICE", "handlemessage", "message not found for status control update");
                            }
                        }
                        break;
                    }
                    case 10: {
                        dbAdapter.openDatabase();
                        model = dbAdapter.getMessage(messageId);
                        dbAdapter.close();

                        if (model.getMessageId() == Integer.parseInt(messageId)) {
                            model.setId(model.getMessageId());
                            model.setMessageId(0);
                            model.setMessageStatus(status);
                            dbAdapter.openDatabase();
                            dbAdapter.insertOrUpdateMessage(model);
                            dbAdapter.close();
                        } else {
                            if (Ring.DEBUGGING) {
                                Ring.debug("GCMINTENTSERVICE", "handlemessage", "message not found for status control update");
                            }
                        }
                        break;
                    }
                }
                // Listeners receive the raw status and the sender, whether or not a row was
                // updated.
                messageUpdateIntent.putExtra("control_update_status", status);

                messageUpdateIntent.putExtra("control_update", friendId);
            } else if (messageClass.equals("action")) {
                if (Ring.DEBUGGING) {
                    Ring.debug("GCMINTENTSERVICE", "handle message", "message class:  " + messageClass);
                }

                // Action messages are not stored. Their status, sender and, for status "3", a
                // value are bundled under status_update for listeners.
                JSONArray arr = obj.getJSONArray(GCMMessageModel.VALUES);

                JSONObject o = arr.getJSONObject(0);

                String from = o.getString("from");

                o.getString("to");

                String status = o.getString("status");

                Bundle statusBundle = new Bundle();
                statusBundle.putString("status", status);

                // value is required only when status is "3"; for any other status it is never
                // read.
                if (status.equalsIgnoreCase("3")) {
                    String value = o.getString("value");
                    statusBundle.putString("value", value);
                }
                statusBundle.putString("from", from);
                messageUpdateIntent.putExtra("status_update", statusBundle);
            }
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                messageUpdateIntent);
    }

    /**
     * Creates a user row for the other side of the conversation when none exists. An existing row
     * is left untouched, so name or image changes are not applied here. For a new group chat it
     * also starts a download of the group photo. It runs before the duplicate check, so a
     * duplicate message can still create the row.
     */
    private void insertIfUserNotExists(MessageModel model, String groupName, String image, boolean isGroup) {
        // Reads the local user ID again and picks the other party with the same rule as myChatId
        // in handleMessage.
        String myUserId = new UserPrefrence(this).getDetail().getUserId();
        String userId = model.getFriendId().equals(myUserId) ? model.getUserID() : model
                .getFriendId();

        dbAdapter.openDatabase();

        UserDetail currentUserDetail = dbAdapter.getUserDetail(userId);
        dbAdapter.close();

        if (currentUserDetail == null) {

            if (isGroup) {
                // Only for groups, and only the first time the chat is seen. The photo name is the
                // payload's group_image.
                AQuery aq = new AQuery(Ring.getApplicationContext());

                aq.ajax("https://api.example/app/group_photos/" + image,
                        Bitmap.class, 0L, new AjaxCallback<Bitmap>() {
                            @Override
                            public void callback(String url, Bitmap bm,
                                                 AjaxStatus status) {
                                super.callback(url, bm, status);

                                // If the fetch produced no bitmap, nothing is saved; the user row
                                // below is still written.
                                if (bm == null) return;

                                final Bitmap bitmap = bm;

                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (Ring.DEBUGGING) {
                                            Ring.debug("GCMINTENTSERVICE", "handle message", "image message > loaded, saving");
                                        }

                                        File myDir = new File(
                                                Environment.getExternalStorageDirectory().toString() + "/Ring+/User Photos");
                                        // The photo goes to a User Photos folder on external
                                        // storage under its original name.
                                        myDir.mkdirs();
                                        File file = new File(
                                                myDir.getAbsolutePath(),
                                                image);

                                        String extension = image.split("\\.(?=[^\\.]+$)")[1];
                                        try {
                                            // The same canonical-path check as for image messages.
                                            // A name that escapes the folder is logged and
                                            // skipped.
                                            ensureInsideFolder(myDir, file);
                                            FileOutputStream out = new FileOutputStream(
                                                    file);
                                            if (extension
                                                    .equalsIgnoreCase("png")) {
                                                bitmap.compress(
                                                        Bitmap.CompressFormat.PNG,
                                                        100, out);
                                            } else {
                                                bitmap.compress(
                                                        Bitmap.CompressFormat.JPEG,
                                                        100, out);
                                            }

                                            out.close();

                                        } catch (Exception e) {
                                            if (Ring.DEBUGGING) {
                                                Ring.debug("GCMINTENTSERVICE", "handle message", "image saving error: " + e.getLocalizedMessage());
                                            }
                                        }
                                    }
                                }).start();
                            }
                        });
            }
            // Written at once, without waiting for the download. image becomes the profile-picture
            // folder path plus the file name, or "" when no image was given, which is always the
            // case for one-to-one chats.
            UserDetail detail = new UserDetail();
            detail.setUserId(userId);
            detail.setImage((image == null) ? "" : Constant.PATH_TO_PROFILE_PICTURE_FOLDER + image);
            detail.setStatus("");
            detail.setPhoneNo("");
            detail.setPhoneCode("");
            // Group rows take the payload's group_name; one-to-one rows take the display name
            // resolved from contacts.
            detail.setName((isGroup) ? groupName : model.getDisplayName());
            detail.setIsGroup((isGroup));

            dbAdapter.openDatabase();
            dbAdapter.insertOrUpdateUser(detail);
            dbAdapter.close();

        }

    }

    /**
     * Applies a group membership or metadata change. leave_group removes one member row.
     * group_update, for a group already stored, renames it, replaces its photo and adds listed
     * numbers that are not yet members. Members missing from numbers are never removed. Whatever
     * the type, it ends by broadcasting message_update with group_update and group_id, so group_id
     * must be present.
     */
    private void handleGroupMessage(String message) throws JSONException {
        if (Ring.DEBUGGING) {
            Ring.debug("gcmintentservice", "handlegroupmessage", "started");
        }

        if (Ring.DEBUGGING) {
            Ring.debug("gcmintentservice", "handlegroupmessage", "message: " + message);
        }

        // All backslashes are stripped before parsing, so {\"type\":\"x\"} becomes {"type":"x"}.
        // Backslashes inside values are removed too.
        String message_fixed = message.replace("\\", "");

        if (Ring.DEBUGGING) {
            Ring.debug("gcmintentservice", "handlegroupmessage", "message fixed: " + message_fixed);
        }

        JSONObject json = new JSONObject(message_fixed);

        String type = json.getString("type").trim();


        if (type.equalsIgnoreCase("leave_group")) {
            // remove the member from the group

            String group_id = json.getString("group_id").trim();
            String number = json.getString("number").trim();

            // Uses its own adapter on the application context instead of the dbAdapter field.
            DBAdapter db = new DBAdapter(Ring.getApplicationContext());
            db.openDatabase();
            db.deleteUserFromGroup(number, group_id);
            db.close();
        } else if (type.equalsIgnoreCase("group_update")) {

            String group_id = json.getString("group_id").trim();
            String group_name = json.getString("group_name").trim();
            // The stored image is compared with group_image as a full path in the profile-picture
            // folder, while image_only keeps the bare name for download and saving.
            String group_image = Constant.PATH_TO_PROFILE_PICTURE_FOLDER + json.getString("group_image").trim();
            JSONArray numbers = json.getJSONArray("numbers");

            String image_only = json.getString("group_image").trim();

            if (type.equalsIgnoreCase("group_update")) {

                if (Ring.DEBUGGING) {
                    Ring.debug("gcmintentservice", "handlegroupmessage", "group update triggered");
                }

				/*
					Check if group exists, if not, dont do anything
				 */
                DBAdapter db = new DBAdapter(Ring.getApplicationContext());
                db.openDatabase();

                // The adapter stays open for the whole update and is closed once at the end,
                // whether or not the group was found.
                UserDetail detail = db.getUserDetail(group_id);

                if (detail != null) {


                    if (Ring.DEBUGGING) {
                        Ring.debug("gcmintentservice", "handlegroupmessage", "group exists");
                    }
					/*
						check if image/title are diff
					 */


                    boolean title_changed = !detail.getName().equalsIgnoreCase(group_name);
                    boolean image_changed = !detail.getImage().equalsIgnoreCase(group_image);

                    if (title_changed || image_changed) {
                        if (Ring.DEBUGGING) {
                            Ring.debug("gcmintentservice", "handlegroupmessage", "group changed, update");
                        }

                        detail.setName(group_name);

                        // The old image file is deleted by its stored path before the new one is
                        // fetched. The name "default" skips the download, but the new path is
                        // still stored below.
                        if (!detail.getImage().equalsIgnoreCase(group_image)) {
                            // delete
                            new File(detail.getImage()).delete();

                            AQuery aq = new AQuery(Ring.getApplicationContext());

                            if (!image_only.equals("default")) {

                                aq.ajax("https://api.example/app/group_photos/" + image_only,
                                        Bitmap.class, 0L, new AjaxCallback<Bitmap>() {
                                            @Override
                                            public void callback(String url, Bitmap bm,
                                                                 AjaxStatus status) {
                                                super.callback(url, bm, status);


                                                final Bitmap bitmap = bm;

                                                new Thread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        if (Ring.DEBUGGING) {
                                                            Ring.debug("GCMINTENTSERVICE", "handle message", "image message > loaded, saving");
                                                        }

                                                        File myDir = new File(
                                                                Environment.getExternalStorageDirectory().toString() + "/Ring+/User Photos");
                                                        myDir.mkdirs();
                                                        File file = new File(
                                                                myDir.getAbsolutePath(),
                                                                image_only);

                                                        // Split at the last dot, as for noreply assets, to
                                                        // choose PNG or JPEG encoding.
                                                        String extension = image_only.split("\\.(?=[^\\.]+$)")[1];
                                                        try {
                                                            // Keeps the saved photo inside the User Photos
                                                            // folder; a name that escapes it is logged and
                                                            // nothing is written.
                                                            ensureInsideFolder(myDir, file);
                                                            FileOutputStream out = new FileOutputStream(
                                                                    file);
                                                            if (extension
                                                                    .equalsIgnoreCase("png")) {
                                                                bitmap.compress(
                                                                        Bitmap.CompressFormat.PNG,
                                                                        100, out);
                                                            } else {
                                                                bitmap.compress(
                                                                        Bitmap.CompressFormat.JPEG,
                                                                        100, out);
                                                            }

                                                            out.close();

                                                            try {
                                                                out.flush();
                                                            } catch (IOException ioe) {
                                                            }


                                                            /*
                                                            custom group update
                                                             */
                                                            Intent intent = new Intent("message_update");
                                                            intent.putExtra("group_update", true);
                                                            // json is captured by the callback thread. If
                                                            // getString throws here, the catch logs it and this
                                                            // extra broadcast is skipped.
                                                            intent.putExtra("group_id", json.getString("group_id").trim());

                                                            // Fires only after a successful photo save, in
                                                            // addition to the broadcast at the end of the
                                                            // method.
                                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                                                                    intent);

                                                        } catch (Exception e) {
                                                            if (Ring.DEBUGGING) {
                                                                Ring.debug("GCMINTENTSERVICE", "handle message", "image saving error: " + e.getLocalizedMessage());
                                                            }
                                                        }
                                                    }
                                                }).start();
                                            }
                                        });

                            }

                        }

                        // The stored image is set to the new path immediately, before the download
                        // finishes.
                        detail.setImage(group_image);

                        int rowsAffected = db.insertOrUpdateUser(detail);

                        if (Ring.DEBUGGING) {
                            Ring.debug("gcmintentservice", "handlegroupmessage", "rows affected: " + rowsAffected);
                        }


                        // Any existing chat list entry gets the new name and image path, so the
                        // list matches the group row.
                        ChatListModel chatListItem = db.getChatListItem(detail.getUserId());
                        if (chatListItem != null) {
                            chatListItem.setContactImagePath(group_image);
                            chatListItem.setContactName(group_name);

                            db.insertOrUpdateChatListItem(chatListItem);
                        }


                    }


					/*
						0 - already a member
						1 - in the list, but not in our database, add as new member
					 */

                    ArrayList<UserDetail> members = db.getGroupMembers(group_id);

                    // For each number, a linear scan of the stored members decides membership by a
                    // case-insensitive ID match. For example, stored [A, B] and numbers [B, C]
                    // insert only C.
                    for (int i = 0; i < numbers.length(); i++) {
                        JSONObject numberObject = numbers.getJSONObject(i);

                        String number = numberObject.getString("number");

                        int result = 1;

                        for (final UserDetail singleDetail : members) {
                            if (Ring.DEBUGGING) {
                                Ring.debug("gcmintentservice", "number in our db: " + singleDetail + " || number to add: " + number);
                            }

                            if (singleDetail.getUserId().equalsIgnoreCase(number)) {
                                result = 0;
                                break;
                            }
                        }

                        if (result != 0) {
                            // New member rows carry the group ID and empty profile fields; details
                            // are filled in elsewhere.
                            UserDetail singleDetail = new UserDetail();
                            singleDetail.setUserId(number);
                            singleDetail.setGroupId(detail.getUserId());

                            singleDetail.setName("");
                            singleDetail.setPhoneCode("");
                            singleDetail.setPhoneNo("");
                            singleDetail.setImage("");
                            singleDetail.setStatus("");

                            db.insertUpdateGroupMember(singleDetail);
                        }
                    }

                } else {
                    if (Ring.DEBUGGING) {
                        Ring.debug("gcmintentservice", "handlegroupmessage", "group !exists");
                    }
                }

                db.close();
            }
        }

        // Sent for leave_group, group_update and unknown types alike. A missing group_id throws
        // here, and then nothing is broadcast.
        Intent intent = new Intent("message_update");
        intent.putExtra("group_update", true);
        intent.putExtra("group_id", json.getString("group_id").trim());

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                intent);
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The separator is appended to the base so that a sibling such as "Images2" does not pass as
     * inside "Images". For example, dir /x/Images with name "../y.png" resolves to /x/y.png, which
     * does not start with "/x/Images/", so IOException is thrown.
     */
    private static void ensureInsideFolder(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + file.getName());
        }
    }

    /**
     * Public chat messages are not stored. PublicChatMessageModel.toModel converts the raw data,
     * and the model is broadcast as the "message" extra under public_message_update, which
     * requires it to be Serializable or Parcelable.
     */
    private void handlePublicMessage(String data) {
        PublicChatMessageModel messageModel = new PublicChatMessageModel();
        messageModel.toModel(data);

        Intent intent = new Intent("public_message_update");
        intent.putExtra("message", messageModel);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

}
