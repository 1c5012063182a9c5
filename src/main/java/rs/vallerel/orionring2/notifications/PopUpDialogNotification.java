/*
 * Shows a floating activity for either an incoming chat message or an incoming Linphone call,
 * chosen from the boolean extras "UMRI", "MESSAGE" and "CALL", tested in that order. Without a
 * matching extra, or without the data each mode needs, the activity finishes at once. Message mode
 * reads the sender and the newest stored message from DBAdapter, marks the conversation with
 * status 8 both locally and on the server, and then shows text, a sticker, a location or an image.
 * It also offers reply, expand and call buttons. Call mode tracks the first call found in
 * IncomingReceived state and offers answer and decline. It listens for call-state changes only
 * between onResume and onPause, and closes when that call ends. The fields senderId, isMessage,
 * mCall and userDetail are filled during onCreate and read later by the click handlers and
 * lifecycle methods.
 */
package rs.vallerel.orionring2.notifications;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;

import rs.vallerel.orionring2.CoreUtils;
import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.RingManager;
import rs.vallerel.orionring2.chat.FullScreenImage;
import rs.vallerel.orionring2.contacts.ContactsUtils;
import rs.vallerel.orionring2.database.DBAdapter;
import rs.vallerel.orionring2.helper.Constant;
import rs.vallerel.orionring2.helper.UserPrefrence;
import rs.vallerel.orionring2.helper.Utils;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.models.MessageModel;
import rs.vallerel.orionring2.models.UserDetail;
import rs.vallerel.orionring2.proprietary.CallLogReceiver;
import rs.vallerel.orionring2.proprietary.PhoneStateMonitor;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingApplication;
import rs.vallerel.orionring2.proprietary.RingUtils;
import rs.vallerel.orionring2.proprietary.SimpleListener;
import rs.vallerel.orionring2.proprietary.UserPreferences;
import rs.vallerel.orionring2.services.ChatService;

public class PopUpDialogNotification extends Activity implements SimpleListener.LinphoneOnCallStateChangedListener {
    public static String TAG = "PopUpDialogNotification";

    TextView number, address, textMessage;
    ImageView imageMessage, send, exit, expand, call, answerCall,declineCall;
    String name;
    ProgressBar spinner;
    EditText reply;
    private Tracker mTracker;
    UserDetail userDetail;
    /**
     * Records which layout was inflated. onResume, onPause and onCallStateChanged branch on it,
     * and the views that belong only to the other layout stay null.
     */
    boolean isMessage;
    /**
     * The other party's number or SIP user name. It starts as "" so that canSend can call
     * startsWith on it before a sender is known.
     */
    String senderId = "";
    /**
     * Set only by showCallIncomingPopUp; call mode never gets past onCreate while it is null.
     */
    private LinphoneCall mCall;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTracker = ((RingApplication) getApplication()).getTracker(RingApplication.RingTracker.APP_TRACKER);

        if (Ring.DEBUGGING)
            Ring.debug(TAG, "starting");

        context = this;
        Bundle extras = getIntent().getExtras();
        senderId = "";
        // "UMRI" is tested first, so it closes the activity even if "MESSAGE" or "CALL" is also
        // set.
        if (extras != null && extras.getBoolean("UMRI")){
            if (Ring.DEBUGGING)
                Ring.debug(TAG, "die die die");
            finish();
        } else if (extras != null && extras.getBoolean("MESSAGE")) {
            if (Ring.DEBUGGING)
                Ring.debug(TAG, "message incoming");
            isMessage = true;
            setContentView(R.layout.ring_pop_up_message_layout);
            initUi(isMessage);
            registerMessageButtonActions();
            showMessagePopUp(extras);
        } else if (extras != null && extras.getBoolean("CALL")) {
            if (Ring.DEBUGGING)
                Ring.debug(TAG, "call incoming");
            isMessage = false;
            // Keeps the screen on while the incoming-call popup is visible.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.ring_pop_up_call_layout);
            initUi(isMessage);
            registerCallButtonActions();
            showCallIncomingPopUp();
        } else {
            if (Ring.DEBUGGING)
                Ring.debug(TAG, "finish");
            finish();
        }

    }

    /**
     * Must run after setContentView, because findViewById searches the layout just inflated.
     * Message mode hides the text, image and spinner views until showMessagePopUp decides which
     * one to show.
     */
    private void initUi(boolean isMessage) {
        number = (TextView) findViewById(R.id.textViewPhoneNumber);
        address = (TextView) findViewById(R.id.textViewAddress);

        if (isMessage) {
            reply = (EditText) findViewById(R.id.editTextReplyField);
            reply.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            send = (ImageView) findViewById(R.id.buttonReply);
            exit = (ImageView) findViewById(R.id.imageViewExit);
            expand = (ImageView) findViewById(R.id.imageViewExpand);
            call = (ImageView) findViewById(R.id.imageViewCall);
            textMessage = (TextView) findViewById(R.id.textViewReceivedText);
            textMessage.setVisibility(View.GONE);
            imageMessage = (ImageView) findViewById(R.id.imageViewReceivedImage);
            imageMessage.setVisibility(View.GONE);
            spinner = (ProgressBar) findViewById(R.id.progressBarSpinner);
            spinner.setVisibility(View.GONE);
        } else {
            answerCall = (ImageView) findViewById(R.id.imageViewAcceptCall);
            declineCall = (ImageView) findViewById(R.id.imageViewDeclineCall);
        }


    }

    /**
     * Returns false only when RingUtils.isRingNomadicNumber() is true and senderId begins with
     * "3816". For example, "381641234567" is blocked and "381111234567" is allowed. The send
     * button returns silently in that case.
     */
    public boolean canSend() {
        if (RingUtils.isRingNomadicNumber()) {
            if (senderId.startsWith("3816")) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }


    /**
     * Takes the first call in IncomingReceived state, and only when Ring.isLC() holds. Finishing
     * inside onCreate skips onResume, which would otherwise read mCall while it is null.
     */
    private void showCallIncomingPopUp() {
        if (Ring.isLC()){
            for (LinphoneCall call : CoreUtils.getLinphoneCalls(RingManager.getLc())) {
                if (LinphoneCall.State.IncomingReceived == call.getState()) {
                    mCall = call;
                    break;
                }
            }
        }
        if (mCall == null) {
            finish();
            return;
        }
        senderId = mCall.getRemoteAddress().getUserName();
        String numberInternational = RingUtils.getNumberInternational(senderId);
        name = ContactsUtils.getContactName(Ring.getApplicationContext(), senderId);
        if (name == null) name = getString(R.string.unknown_name);
        address.setText(name);
        number.setText(numberInternational);
        TelephonyManager tm = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

        // If the phone already has a regular call off-hook, the incoming Linphone call is logged
        // as a missed-call notification, terminated, and the popup closes.
        if (tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
            if (mCall != null) {
                PhoneStateMonitor.missedCallNotif(mCall.getRemoteAddress().getUserName());
                decline();
                finish();
            }
        }
    }

    /**
     * The order matters: the sender must be known before the DB lookups, and the newest message
     * must exist before anything is marked or shown. A missing "number" extra or an empty history
     * closes the popup.
     */
    private void showMessagePopUp(Bundle extras) {
        reply.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        final AQuery query = new AQuery(this);
        DBAdapter dbAdapter = new DBAdapter(Ring.getApplicationContext());

        senderId = extras.getString("number");
        if (senderId == null) {
            if (Ring.DEBUGGING)
                Ring.debug(TAG, "number = null, finish");
            finish();
            return;
        }

        // The adapter is opened and closed around each query, so no connection stays open between
        // the steps.
        dbAdapter.openDatabase();
        userDetail = dbAdapter.getUserDetail(senderId);
        dbAdapter.close();
        name = ContactsUtils.getContactName(Ring.getApplicationContext(), senderId);
        if (name == null) name = getString(R.string.unknown_name);
        // A group shows its own name and hides the call button. A one-to-one chat shows the
        // contact name, or the unknown-name string when the number is not in the contacts.
        address.setText(userDetail.isGroup() ? userDetail.getName() : name);
        if (userDetail.isGroup()) {
            call.setVisibility(View.GONE);
        }

        if (Ring.DEBUGGING)
            Ring.debug(TAG, "showMessagePopUp", "number: " + senderId + " , name: " + name);

        dbAdapter.openDatabase();
        // Only element 0 of the returned list is displayed, so an empty list has to end the popup
        // here.
        ArrayList<MessageModel> pastMessages = dbAdapter.getPastMessages(senderId, 1);
        dbAdapter.close();
        if (pastMessages.isEmpty()) {
            if (Ring.DEBUGGING)
                Ring.debug(TAG, "no messages, finish");
            finish();
            return;
        }

        dbAdapter.openDatabase();
        // Status 8 is written for messages between the local user and this sender. The same value
        // is then sent to the server below for this user and friend pair, with message id -1.
        dbAdapter.updateMessageStatuses(UserPreferences.getUsername(), senderId, 8);
        dbAdapter.close();

        //send read status
        AHttpRequest request = new AHttpRequest();
        MessageModel messageModel = new MessageModel();
        messageModel.setMessageId(-1);
        messageModel.setUserID(new UserPrefrence(Ring.getApplicationContext()).getDetail().getUserId());
        messageModel.setFriendId(senderId);
        request.updateControlStatus(messageModel, 8, messageModel.getUserID(), messageModel.getFriendId(), "https://p.example/rs.vallerel.orionring2/chat/send_status_alpha.php");

        final MessageModel message = pastMessages.get(0);
        String groupSenderName = null;
        if(userDetail.isGroup()) {
            groupSenderName = ContactsUtils.getContactName(RingApplication.getAppContext(), message.getGroupFriendId());
        }
        // For a group, this line shows the contact name of the member who wrote the message,
        // falling back to the message's display name. For a one-to-one chat, it shows the
        // international form of senderId.
        number.setText(userDetail.isGroup() ? groupSenderName != null ? groupSenderName : message.getDisplayName() : RingUtils.getNumberInternational(senderId));
        // Types 1 and 9 show text, 5 a sticker, 4 a location icon and 2 an image. Any other type
        // leaves both views hidden, as initUi set them.
        switch (message.getMessageType()) {
            case 1:
            case 9:
                textMessage.setText(message.getMessage());
                textMessage.setVisibility(View.VISIBLE);
                imageMessage.setVisibility(View.GONE);
                break;
            case 5:
                textMessage.setVisibility(View.GONE);
                imageMessage.setVisibility(View.VISIBLE);
                imageMessage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // Sticker paths saved under an older package name are rewritten first, so they
                // point into the current package.
                query.id(imageMessage).image(resolveStickerPath(message.getMessage()), true, true, 0, 0);
                break;
            case 4:
                textMessage.setVisibility(View.GONE);
                imageMessage.setVisibility(View.VISIBLE);
                imageMessage.setImageResource(R.drawable.map_chat);
                imageMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The message holds "latitude,longitude"
                        String location[] = message.getMessage().split(",");
                        String latitude = location[0];
                        String longitude = location[1];
                    }
                });
                break;
            case 2:
            	textMessage.setVisibility(View.GONE);
                imageMessage.setVisibility(View.VISIBLE);
                // The image is requested at one third of the screen width. The callback then
                // resizes the view to match the bitmap's real aspect ratio.
                query.id(imageMessage).image(message.getMessage(), true, true, RingApplication.SCREEN_WIDTH / 3, 0, new BitmapAjaxCallback() {

            		@Override
            		protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
            		    super.callback(url, iv, bm, status);
            		    // A failed load yields a null bitmap; returning keeps the default layout
            		    // and avoids dividing by a missing size.
            		    if (bm == null) {
            		        return;
            		    }
            		    int picWidth = bm.getWidth();
            		    int picHeight = bm.getHeight();
            		    // A wide image gets half the screen width, and its height is scaled to
            		    // match: with SCREEN_WIDTH 1080 and an 800x600 picture, min is 540 and
            		    // newheight is 600*540/800 = 405. Multiplying before dividing keeps the
            		    // integer result from truncating early.
            		    if(picWidth > picHeight){
            		        int min = RingApplication.SCREEN_WIDTH / 2;
            		        int newheight = (picHeight * min) / picWidth;
            		        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(min, newheight);
            		        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            		        iv.setLayoutParams(params);
            		    } else {
            		        // A tall or square image gets a third of the screen height, and its
            		        // width is scaled to match: with SCREEN_HEIGHT 1920 and a 600x800
            		        // picture, min is 640 and newwidth is 600*640/800 = 480.
            		        int min = RingApplication.SCREEN_HEIGHT / 3;
            		        int newwidth = (picWidth * min) / picHeight;
            		        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(newwidth, min);
            		        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            		        iv.setLayoutParams(params);
            		    }
            		}
            	    });
                imageMessage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
				    	Intent intent = new Intent(PopUpDialogNotification.this, FullScreenImage.class);
				    	// Any message text without "http" is treated as a local file path.
				    	// Anything else is passed on as a remote URL.
				    	if(!message.getMessage().contains("http")){
				    		intent.putExtra("local_image_path", message.getMessage());
				    	} else {
				    		intent.putExtra("image_url", message.getMessage());
				    	}
				    	intent.putExtra("friendId", message.getUserID());
				    	startActivity(intent);
					}
				});
                break;
        }

    }

    /**
     * Only the first matching prefix is replaced, and replace swaps every occurrence of it.
     * "rs.ringplus.chat" is tested before "rs.ringplus" so that the ".chat" suffix is not left
     * behind. For example, ".../rs.ringplus.chat/s/a.png" becomes ".../" + PACKAGE_NAME +
     * "/s/a.png". A path with no match is returned unchanged.
     */
    private String resolveStickerPath(String path) {
        if (Ring.DEBUGGING)
            Ring.debug("chatAdapter", "path: " + path);

        if (path.contains("rs.ringplus.chat")) {
            path = path.replace("rs.ringplus.chat", Constant.PACKAGE_NAME);
        } else if (path.contains("rs.ringplus")) {
            path = path.replace("rs.ringplus", Constant.PACKAGE_NAME);
        } else if (path.contains("rs.vallerel.orionring2")) {
            path = path.replace("rs.vallerel.orionring2", Constant.PACKAGE_NAME);
        }

        if (Ring.DEBUGGING)
            Ring.debug("chatAdapter", "path: " + path);

        return path;
    }

    private void registerCallButtonActions() {
        answerCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer();
                finish();
            }
        });
        declineCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining broadcasts a call-history update before terminating the call and
                // closing the popup.
                CallLogReceiver.sendHistoryBroadcast();
                finishCall();
            }
        });
    }

    private void registerMessageButtonActions() {
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canSend())
                    return;

                // Empty text does nothing. The insert and the network send run on a worker thread
                // so they do not block the UI thread, and the field is cleared back on the UI
                // thread, where views may be changed.
                final String messageToSend = reply.getText().toString();
                if (messageToSend.length() > 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MessageModel messageModel = new MessageModel();
                            messageModel.setMessageType(1);
                            messageModel.setMessage(messageToSend);
                            messageModel.setFriendId(senderId);
                            messageModel.setUserID(new UserPrefrence(Ring.getApplicationContext()).getDetail().getUserId());
                            messageModel.setTime(Utils.getCurrentTimeInFormate());
                            messageModel.setDirection(0);
                            messageModel.setWho(userDetail.isGroup() ? 1 : 0);
                            messageModel.isPersonalMessage = userDetail.isGroup();
                            DBAdapter dbAdapter = new DBAdapter(Ring.getApplicationContext());
                            dbAdapter.openDatabase();
                            // The row id returned by the insert becomes the conversation's last
                            // message id and the model's id before the message is sent.
                            int id = dbAdapter.insertMessage(messageModel);
                            dbAdapter.updateLastMessageId(id, senderId);
                            dbAdapter.close();
                            messageModel.setId(id);
                            new AHttpRequest().sendMessage(messageModel);
                            // Cancels the pending message notification once the reply is handed
                            // off.
                            PopUpNotification.cancelNotif(PopUpNotification.NotificationId.ID_MESSAGE);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    reply.setText("");
                                }
                            });
                            finish();
                        }
                    }).start();
                }
            }
        });

        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the sender to ChatService, which takes over the full conversation, and
                // closes the popup.
                Intent chatServiceIntent = new Intent(Ring.getApplicationContext(), ChatService.class);
                chatServiceIntent.putExtra("number", senderId);
                Ring.getApplicationContext().startService(chatServiceIntent);
                finish();
            }
        });
        call.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ((RingApplication) RingApplication.getAppContext())
                        .sendCallAnalytics("MessagePopUpNotification");
                Ring.makeCall(senderId, name, null, PopUpDialogNotification.this);
            }
        });

    }

    /**
     * Call mode registers for call-state callbacks and refreshes the caller display on every
     * resume. mCall is non-null here because onCreate finishes when it is missing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!isMessage) {
            RingManager.addListener(this);
            senderId = mCall.getRemoteAddress().getUserName();
            String numberInternational = RingUtils.getNumberInternational(senderId);
            name = ContactsUtils.getContactName(Ring.getApplicationContext(), senderId);
            if (name == null) name = getString(R.string.unknown_name);
            address.setText(name);
            number.setText(numberInternational);
            Ring.eventlog(Ring.EVENT_CALL_INCOMING, numberInternational);
        } else {
            // Puts the cursor at the end of any existing text. The keyboard is forced open only
            // when the field already holds text, and the post runs it after onResume returns.
            reply.setSelection(reply.getText().length());
            if (reply.getText().length() > 0) {
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Show the keyboard
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                .toggleSoftInputFromWindow(reply.getApplicationWindowToken(),
                                        InputMethodManager.SHOW_FORCED, 0);
                        reply.requestFocus();
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!isMessage) {
            // Removing the listener here pairs with its registration in onResume, so a paused
            // popup gets no call callbacks.
            RingManager.removeListener(this);
        }
    }

    @Override
    public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
        if (!isMessage) {
            // Only the end of the tracked call closes the popup; other calls ending are ignored.
            if (call == mCall && LinphoneCall.State.CallEnd == state) {
                finish();
            }
            if (state == LinphoneCall.State.StreamsRunning && Ring.isLC()) {
                // Once media streams run, the speaker is set again to its current state.
                RingManager.getLc().enableSpeaker(RingManager.getLc().isSpeakerEnabled());
            }
        }
    }

    private void decline() {
        RingManager.getLc().terminateCall(mCall);
    }

    public void finishCall() {
        decline();
        finish();
    }

    /**
     * Video is accepted only when the caller offers it, Ring.isLA() holds and camera auto-accept
     * is on. Low-bandwidth mode is enabled on slower connections. After a successful accept, the
     * video screen or the in-call screen opens, following the same video test.
     */
    private void answer() {

        LinphoneCallParams params = RingManager.getLc().createCallParams(mCall);

        if ((mCall != null && mCall.getRemoteParams() != null
                && mCall.getRemoteParams().getVideoEnabled()) && Ring.isLA()
                && RingManager.getInstance().isAutoAcceptCamera()) {
            params.setVideoEnabled(true);
        } else {
            params.setVideoEnabled(false);
        }

        if (!CoreUtils.isHightBandwidthConnection(this)) {
            params.enableLowBandwidth(true);
        }

        // Finally we can start the call
        if (!RingManager.getInstance().acceptCallWithParams(mCall, params)) {
            Toast.makeText(this, R.string.couldnt_accept_call, Toast.LENGTH_LONG).show();
        } else if (Ring.isLA()) {
            final LinphoneCallParams remoteParams = mCall.getRemoteParams();
            if (remoteParams != null && remoteParams.getVideoEnabled()
                    && RingManager.getInstance().isAutoAcceptCamera()) {
                Ring.eventlog(Ring.EVENT_VIDEO_CALL_INCOMING, "startVideoActivity()");
                Ring.laInstance.startVideoActivity(mCall);
            } else {
                Ring.laInstance.startIncallActivity(mCall);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Screen tracking is sent only when Ring.PLAY_STORE is set.
        if (Ring.PLAY_STORE) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
            mTracker.setScreenName(TAG);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Returns true only when the overlay preference "pref_notif_sms_overlay_key" is on (it
     * defaults to on), no app intent is in the foreground, no app activity is visible and the
     * keyguard is not active. A locked phone therefore never gets the popup.
     */
    public static boolean shouldDisplayPopup() {
        KeyguardManager km = (KeyguardManager) Ring.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        boolean phoneIsLocked = km.inKeyguardRestrictedInputMode();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        boolean overridePopUp = prefs.getBoolean("pref_notif_sms_overlay_key", true);
        if (!overridePopUp)
            return false;

        if (!RingApplication.IS_INTENT_FOREGROUND && !RingApplication.isActivityVisible() && !phoneIsLocked)
            return true;

        return false;
    }
}
