package rs.vallerel.orionring2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.internet.StringRequestCallback;
import rs.vallerel.orionring2.internet.Urls;
import rs.vallerel.orionring2.notifications.PopUpNotification;
import rs.vallerel.orionring2.proprietary.CallLogReceiver;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingUtils;
import rs.vallerel.orionring2.proprietary.SimpleListener;
import rs.vallerel.orionring2.proprietary.USSD;
import rs.vallerel.orionring2.proprietary.UserPreferences;
import rs.vallerel.orionring2.services.LocationService;

/**
 * Owns the linphone core: creates it from the .linphonerc config, sets the SIP account from the
 * preferences, places and answers calls and hands core events to the app's listeners.
 */
public class RingManager extends LinphoneCoreListenerBase {

    private static final String TAG = "RingManager";

    /**
     * An address field: the dialer's AddressText, or one made for a call placed from code.
     */
    public interface AddressType {
        void setText(CharSequence s);
        CharSequence getText();
        void setDisplayedName(String s);
        String getDisplayedName();
    }

    /**
     * The address of the outgoing call waiting for its location check.
     */
    public static AddressType mAddress;

    /**
     * Codec mime types by the ids of {@link rs.vallerel.orionring2.proprietary.AudioCodec}.
     */
    private static final String[] AUDIO_CODEC_MIMES = {"PCMA", "G729", "GSM", "speex", "speex", "SILK"};

    private static RingManager instance;
    private static final List<SimpleListener> simpleListeners = new ArrayList<SimpleListener>();

    private final Context mContext;
    private LinphoneCore mLc;

    private RingManager(Context context) {
        mContext = context;
    }

    public static synchronized void createAndStart(Context context) {
        if (instance != null) return;
        instance = new RingManager(context);
        instance.startLibLinphone();
        Ring.setLM(instance);
        Ring.setLC(instance.mLc);
    }

    private void startLibLinphone() {
        String basePath = mContext.getFilesDir().getAbsolutePath();
        try {
            mLc = LinphoneCoreFactory.instance().createLinphoneCore(this, basePath + "/.linphonerc", null, null, mContext);
            mLc.setNetworkReachable(isNetworkReachable((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)));
            initFromConf();
        } catch (LinphoneCoreException e) {
            Ring.debug(TAG, "startLibLinphone", e.getMessage());
        }
    }

    public static synchronized void destroy() {
        if (instance == null) return;
        if (instance.mLc != null) instance.mLc.destroy();
        instance = null;
        Ring.setLM(null);
        Ring.setLC(null);
    }

    public static synchronized RingManager getInstance() {
        if (instance != null) return instance;
        throw new RuntimeException("RingManager should be created before asking for its instance");
    }

    public static boolean isInstanciated() {
        return instance != null;
    }

    public static synchronized LinphoneCore getLc() {
        return instance == null ? null : instance.mLc;
    }

    public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
        return getLc();
    }

    public static void addListener(SimpleListener listener) {
        if (!simpleListeners.contains(listener)) simpleListeners.add(listener);
    }

    public static void removeListener(SimpleListener listener) {
        simpleListeners.remove(listener);
    }

    /**
     * Sets the SIP account stored in the preferences (what provisioning saved) on the core and
     * registers it. With no username stored, the core is left without an account.
     */
    public void initFromConf() throws LinphoneCoreException {
        String username = UserPreferences.getUsername();
        String password = UserPreferences.getPassword();
        String domain = UserPreferences.getDomain();

        mLc.clearProxyConfigs();
        mLc.clearAuthInfos();
        if (username.isEmpty() || domain.isEmpty()) return;

        LinphoneAuthInfo authInfo = LinphoneCoreFactory.instance().createAuthInfo(username, null, password, null, null, domain);
        mLc.addAuthInfo(authInfo);

        String identity = "sip:" + username + "@" + domain;
        String proxy = "sip:" + domain;
        LinphoneProxyConfig proxyConfig = mLc.createProxyConfig(identity, proxy, null, true);
        proxyConfig.setExpires(Ring.SIP_EXPIRATION_TIME);
        mLc.addProxyConfig(proxyConfig);
        mLc.setDefaultProxyConfig(proxyConfig);
        UserPreferences.setPreferredTransport(UserPreferences.getTransport());
    }

    private static boolean isNetworkReachable(ConnectivityManager cm) {
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void connectivityChanged(ConnectivityManager cm, boolean noConnectivity) {
        mLc.setNetworkReachable(!noConnectivity && isNetworkReachable(cm));
    }

    /**
     * Places a call with the call policy: the price is asked for and shown, the network the phone
     * is on must be allowed for calls (the provisioned Wi-Fi and 3G flags for the Orion network,
     * other networks and abroad), in Ratel mode the phone must be in its home radius or the server
     * must accept its location, and the server must allow the number. A refusal shows its dialog
     * ("call_dialog_ratel") and closes the progress dialog. With GSM calls by default on, the
     * number goes to the phone's own dialer instead, as the dialer's long press does.
     */
    public void newOutgoingCall(final AddressType address, Context context) {
        mAddress = address;
        final String number = RingUtils.getNumberInternational(address.getText().toString());
        final Activity activity = context instanceof Activity ? (Activity) context : Ring.laInstance;
        Ring.setConnectivity((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (RingUtils.isUSSD(number)) {
            sendUssd(number);
            return;
        }
        if (UserPreferences.getGSMCall()) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("progress_dialog").putExtra("from", 1));
            RingUtils.makeGSMCall(address.getText().toString());
            return;
        }
        new AHttpRequest().sendRequest(Urls.CALL_PRICES, number, 0);

        new AHttpRequest(activity, new StringRequestCallback() {
            @Override
            public void onReqestComplete(String response) {
                String network = status(response);
                Ring.eventlog(Ring.EVENT_CALL_NETWORK, network);
                boolean wifi = Ring.connectivity == Ring.NETWORK_WIFI;
                if (network.equals("ORION") && !(wifi ? UserPreferences.getIsCheckedWifiOrion() : UserPreferences.getIsChecked3GOrion())) {
                    refuse(11, R.string.not_allowed_orion);
                } else if (network.equals("NONORION") && !(wifi ? UserPreferences.getIsCheckedWifiNonOrion() : UserPreferences.getIsChecked3GNonOrion())) {
                    refuse(12, R.string.not_allowed_nonorion);
                } else if (network.equals("INTERNATIONAL") && !(wifi ? UserPreferences.getIsCheckedWifiInternational() : UserPreferences.getIsChecked3GInternational())) {
                    refuse(13, R.string.not_allowed_international);
                } else if (network.equals("ERROR")) {
                    refuse(5, R.string.dialog_is_orion_error);
                } else if (UserPreferences.getRatelBool() && !inHomeRadius()) {
                    // the server decides from the location; "FULL" places mAddress's call
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("progress_dialog").putExtra("from", 1));
                } else {
                    new AHttpRequest(activity, new StringRequestCallback() {
                        @Override
                        public void onReqestComplete(String response) {
                            Ring.eventlog(Ring.EVENT_CALL_IS_ALLOWED, number + " " + status(response));
                            if (status(response).equals("OK")) {
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("progress_dialog").putExtra("from", 1));
                                outgoingCall(address);
                            } else {
                                refuse(0, R.string.able_to_call);
                            }
                        }
                    }).isAllowedToCall(address);
                }
            }
        }).connectedToOrionNetwork();
    }

    /**
     * A USSD code goes to the server's USSD gateway; its answer is shown.
     */
    private void sendUssd(final String code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String answer = USSD.send(code);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("progress_dialog").putExtra("from", 1));
                RingService.instance().displayCustomToast(answer, Toast.LENGTH_LONG);
            }
        }).start();
    }

    /**
     * Ratel mode: true inside the provisioned home radius. Outside it the location goes to the
     * server (BaseActivity.sendRatelLocation), and without a location its dialog is shown.
     */
    private boolean inHomeRadius() {
        LocationService location = new LocationService(mContext);
        if (!location.canGetLocation()) {
            refuse(1, R.string.dialog_text_gps_provider);
            return false;
        }
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        Ring.eventlog(Ring.EVENT_CALL_LOCATION, latitude + "," + longitude);
        if (RingUtils.isInRadius(latitude, longitude)) return true;
        if (Ring.isLA()) Ring.laInstance.sendRatelLocation(String.valueOf(latitude), String.valueOf(longitude));
        return false;
    }

    /**
     * Shows the refusal's dialog on the resumed BaseActivity; with none resumed (they register
     * only then), its message as a toast.
     */
    public void refuse(int dialog, int message) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        manager.sendBroadcast(new Intent("progress_dialog").putExtra("from", 1));
        if (!manager.sendBroadcast(new Intent("call_dialog_ratel").putExtra("from", dialog)))
            RingService.instance().displayCustomToast(mContext.getString(message), Toast.LENGTH_LONG);
    }

    private static String status(String response) {
        try {
            return new JSONObject(response).getString("status");
        } catch (JSONException e) {
            return "ERROR";
        }
    }

    /**
     * Invites the address on the core, without any check.
     */
    public void outgoingCall(AddressType address) {
        String to = address.getText().toString();
        try {
            LinphoneAddress lAddress = mLc.interpretUrl(to);
            if (address.getDisplayedName() != null) lAddress.setDisplayName(address.getDisplayedName());
            LinphoneCallParams params = mLc.createCallParams(null);
            mLc.inviteAddressWithParams(lAddress, params);
            Ring.eventlog(Ring.EVENT_CALL_OUTGOING, to);
        } catch (LinphoneCoreException e) {
            Ring.eventlog(Ring.EVENT_CALL_WRONG_DESTINATION_ADDRESS, to);
        }
    }

    public void enableCallForward(AddressType address) {
        outgoingCall(address);
    }

    /**
     * @return true when an incoming call was waiting and has been answered
     */
    public boolean acceptCallIfIncomingPending() throws LinphoneCoreException {
        if (mLc.isInComingInvitePending()) {
            mLc.acceptCall(mLc.getCurrentCall());
            return true;
        }
        return false;
    }

    public boolean acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
        try {
            mLc.acceptCallWithParams(call, params);
            return true;
        } catch (LinphoneCoreException e) {
            return false;
        }
    }

    public void terminateCall() {
        if (mLc.isIncall()) {
            mLc.terminateCall(mLc.getCurrentCall());
        }
    }

    public boolean isAutoAcceptCamera() {
        return UserPreferences.getPreferences().getBoolean("pref_video_automatically_accept_video_key", false);
    }

    public void enableDisableAudioCodec(int codec, boolean enable) {
        for (PayloadType pt : mLc.getAudioCodecs()) {
            if (pt.getMime().equalsIgnoreCase(AUDIO_CODEC_MIMES[codec])) {
                try {
                    mLc.enablePayloadType(pt, enable);
                } catch (LinphoneCoreException e) {
                    Ring.debug(TAG, "enableDisableAudioCodec", e.getMessage());
                }
            }
        }
    }

    public void startEcCalibration(LinphoneCoreListener listener) throws LinphoneCoreException {
        mLc.addListener(listener);
        mLc.startEchoCalibration(null);
    }

    @Override
    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        if (state == LinphoneCall.State.IncomingReceived) {
            Ring.eventlog(Ring.EVENT_CALL_INCOMING, call.getRemoteAddress().asStringUriOnly());
        } else if (state == LinphoneCall.State.CallEnd) {
            if (call.getCallLog().getStatus() == LinphoneCallLog.CallStatus.Missed) {
                new PopUpNotification(mContext).forMissedCall(call).start(PopUpNotification.NotificationId.ID_MISSED_CALL);
            }
            CallLogReceiver.sendHistoryBroadcast();
        }
        for (SimpleListener listener : new ArrayList<SimpleListener>(simpleListeners)) {
            if (listener instanceof SimpleListener.LinphoneOnCallStateChangedListener) {
                ((SimpleListener.LinphoneOnCallStateChangedListener) listener).onCallStateChanged(call, state, message);
            }
        }
    }

    @Override
    public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String smessage) {
        Ring.eventlog(Ring.EVENT_REGISTRATION_STATE, String.valueOf(state));
    }
}
