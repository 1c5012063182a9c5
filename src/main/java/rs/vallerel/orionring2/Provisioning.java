/*
 * Requests a SIP account from a provisioning server and applies the reply across the app. start
 * collects the device's email-shaped account names, the app version, the stored username and a
 * device identifier, and posts them as one JSON form field through Volley. The response callback
 * copies each field into this class's static fields, into Ring's static fields and into
 * UserPreferences. It then either keeps the stored SIP account or rewrites it through logIn and
 * saveCreatedAccount; failure replies clear it with deleteCreatedAccount and an empty logIn. start
 * must run first, because it sets the mPref that every writePreference helper writes through.
 */
package rs.vallerel.orionring2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;

import rs.vallerel.orionring2.helper.UserPrefrence;
import rs.vallerel.orionring2.helper.Utils;
import rs.vallerel.orionring2.models.UserDetail;
import rs.vallerel.orionring2.proprietary.AccountUtils;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingUtils;
import rs.vallerel.orionring2.proprietary.UserPreferences;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Holds only static state, so the last provisioning reply is visible app-wide through these fields
 * and their copies in Ring until the next start call overwrites them.
 */
public class Provisioning {

    private final static String TAG = "ProvLog";
    /**
     * Replaced by a fresh queue on every start call; the provisioning request is the only request
     * added to it.
     */
    private static RequestQueue mRequestQueue;

    /**
     * Assigned at the top of start and shared with Ring.mPref; the writePreference helpers
     * dereference it, so calling them before start would find it unset.
     */
    private static SharedPreferences mPref;

    /**
     * Start as true and are overwritten from the wf_ and 3g_ boolean keys only when a reply has
     * status OK.
     */
    public static boolean provWfEnabledOrion = true;
    public static boolean provWfEnabledNonOrion = true;
    public static boolean provWfEnabledInt = true;
    public static boolean prov3gEnabledOrion = true;
    public static boolean prov3gEnabledNonOrion = true;
    public static boolean prov3gEnabledInt = true;

    /**
     * Stay null until an OK reply fills them; the later null checks on username, password and
     * domain depend on this.
     */
    public static String provUsername;
    public static String provPassword;
    public static String provDomain;
    public static String provGroupId;
    public static String provCrm;
    public static String provLastAppVersion;
    public static String provUserType;
    public static String provGSMN;
    public static String provPaket;
    public static String provErrorCode;
    public static String provNC;
    public static String provRatel;
    public static String provCRM;
    public static String provHomeLocation;
    public static String provAreaCode;
    public static String provDebug;
    public static String provRegister;
    public static String provInvite;
    public static String provNomadic;
    /**
     * These defaults are also restored in the callback when the optional reply keys are missing.
     */
    public static String provAccountNomadic = "0";
    public static String provCodecs = "iLBC,G729";
    public static String provTransport = "UDP";
    public static String provEncryption = "0";

    public static String provStatus;

    /**
     * Keep "1" until an OK reply supplies the matching _anumber keys.
     */
    public static String provWfOrion = "1";
    public static String provWfNonOrion = "1";
    public static String provWfInt = "1";
    public static String prov3gOrion = "1";
    public static String prov3gNonOrion = "1";
    public static String prov3gInt = "1";


    /**
     * Held as a string and stored in UserPreferences as it is; "1000" stays only until an OK reply
     * carries "radius".
     */
    public static String provRadius = "1000";

    /**
     * Builds and sends the request on the caller's thread and returns at once; every effect of the
     * reply happens later in onResponse. With no email-shaped account on the device, no request is
     * sent and the stored account is cleared instead.
     */
    public static void start(final Context context) {
        mPref = UserPreferences.getPreferences();

        Ring.mPref = mPref;

        final List<String> emailAddresses = new ArrayList<String>();
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        Account[] accounts = AccountManager.get(context).getAccounts();

        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                emailAddresses.add(account.name);
            }
        }

        // Decides between sending a request and the provisioning_error path in the else branch.
        if (emailAddresses.size() > 0) {

            JSONArray addresses = new JSONArray();

            // Already guaranteed by the outer check, so this loop runs once for every matched
            // name.
            if (emailAddresses.size() > 0) {
                for (int i = 0; i < emailAddresses.size(); i++) {
                    JSONObject address = new JSONObject();
                    try {
                        // Each name becomes an object of the form {"gmail": name}; if put throws,
                        // the exception is ignored and an empty object is still added.
                        address.put("gmail", emailAddresses.get(i));
                    } catch (JSONException e) {
                    }
                    addresses.put(address);
                }
            }


            PackageManager pm = context.getPackageManager();
            PackageInfo pInfo = null;
            try {
                pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            // Concatenating with "" turns the integer version code into a string, so 42 is sent as
            // "42".
            String version_code = "" + pInfo.versionCode;
            String version_name = pInfo.versionName;
            String PHONE_NO = UserPreferences.getUsername();

            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            String deviceid;
            // From API 28 on, the identifier is produced by Utils.generateIMEI from the line
            // number; on older versions getDeviceId is sent as it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                deviceid = Utils.generateIMEI(telephonyManager.getLine1Number());
            } else {
                deviceid = telephonyManager.getDeviceId();
            }


            try {
                // The payload keys are addresses, imei, APP_VERSION_NAME, APP_VERSION_CODE and
                // PHONE_NO; getParams sends this whole object as one string.
                JSONObject send = new JSONObject();
                send.put("addresses", addresses);
                send.put("imei", deviceid);
                send.put("APP_VERSION_NAME", version_name);
                send.put("APP_VERSION_CODE", version_code);
                send.put("PHONE_NO", PHONE_NO);

                if (Ring.DEBUGGING) Ring.debug(TAG, "start", "send");
                Ring.eventlog(Ring.EVENT_PROVISIONING_REQUEST, "");

                // A new queue per call, so earlier queues are left behind rather than reused.
                mRequestQueue = Volley.newRequestQueue(context);

                // The body is the form built in getParams.
                StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://prov.example/prov/prov_wf_3g_alpha.php",
                        new Response.Listener<String>() {
                            // Volley delivers this on the main thread by default, so everything
                            // below, including the preference commits and Firebase calls, runs
                            // there.
                            @Override
                            public void onResponse(String response) {

                                // the response carries SIP credentials, so its body is not logged here
                                Log.i("PROV_API", "https://prov.example/prov/prov_wf_3g_alpha.php GET");

                                // A null body leaves every field and preference untouched.
                                if (response != null) {

                                    try {

                                        // Read before anything is written, so the empty-username
                                        // check further down sees the value as it was before this
                                        // reply.
                                        String tmpUsername = UserPreferences.getUsername();

                                        JSONObject jobj = new JSONObject(response);
                                        // A missing status key throws JSONException, which the
                                        // outer catch swallows, so nothing at all is applied.
                                        String status = jobj.getString("status");
                                        // Every getString and getBoolean here is required: a
                                        // missing key throws JSONException and ends the handler,
                                        // leaving any class fields already assigned with their new
                                        // values while nothing reaches Ring or UserPreferences.
                                        if (status.equals("OK")) {
                                            provUsername = jobj.getString("username");
                                            provPassword = jobj.getString("password");
                                            provDomain = jobj.getString("domain");
                                            provGroupId = jobj.getString("group_id");
                                            provCrm = jobj.getString("crm");
                                            provLastAppVersion = jobj.getString("last_app_version");
                                            provUserType = jobj.getString("user_type");
                                            provGSMN = jobj.getString("GSMN");
                                            provPaket = jobj.getString("paket");
                                            provNC = jobj.getString("nc");
                                            provRatel = jobj.getString("ratel");
                                            provHomeLocation = jobj.getString("home_location");
                                            provNomadic = jobj.getString("nomadic");
                                            provAreaCode = jobj.getString("pozivni_broj");
                                            provDebug = jobj.getString("debug");
                                            // The three optional keys fall back as a group: if
                                            // account_type alone is missing, registered and codecs
                                            // are still reset to "0" and "iLBC,G729" even though
                                            // they were read.
                                            try {
                                                provRegister = jobj.getString("registered");
                                                provCodecs = jobj.getString("codecs");
                                                provAccountNomadic = jobj.getString("account_type");
                                            } catch (Exception ee) {
                                                provRegister = "0";
                                                provCodecs = "iLBC,G729";
                                                provAccountNomadic = "0";
                                            }

                                            // getBoolean accepts a JSON boolean or the strings
                                            // "true" and "false"; any other value throws and
                                            // aborts the handler.
                                            provWfEnabledOrion = jobj.getBoolean("wf_orion");
                                            provWfEnabledNonOrion = jobj.getBoolean("wf_nonorion");
                                            provWfEnabledInt = jobj.getBoolean("wf_international");

                                            prov3gEnabledOrion = jobj.getBoolean("3g_orion");
                                            prov3gEnabledNonOrion = jobj.getBoolean("3g_nonorion");
                                            prov3gEnabledInt = jobj.getBoolean("3g_international");

                                            provWfOrion = jobj.getString("wf_orion_anumber");
                                            provWfNonOrion = jobj.getString("wf_nonorion_anumber");
                                            provWfInt = jobj.getString("wf_international_anumber");
                                            prov3gOrion = jobj.getString("3g_orion_anumber");
                                            prov3gNonOrion = jobj.getString("3g_nonorion_anumber");
                                            prov3gInt = jobj.getString("3g_international_anumber");

                                            provRadius = jobj.getString("radius");
                                            provTransport = jobj.getString("transport");

                                            provEncryption = jobj.getString("call_encryption");

                                            // Mirrors the fields into Ring, with provCrm going to
                                            // Ring.provCRM, provRatel to Ring.provRatelStatus and
                                            // the status string to Ring.provStatus.
                                            Ring.provUsername = provUsername;
                                            Ring.provPassword = provPassword;
                                            Ring.provDomain = provDomain;
                                            Ring.provGroupId = provGroupId;
                                            Ring.provCRM = provCrm;
                                            Ring.provLastAppVersion = provLastAppVersion;
                                            Ring.provUserType = provUserType;
                                            Ring.provGSMN = provGSMN;
                                            Ring.provPaket = provPaket;
                                            Ring.provStatus = status;
                                            Ring.provNC = provNC;
                                            Ring.provRatelStatus = provRatel;
                                            Ring.provRegister = provRegister;
                                            Ring.provHomeLocation = provHomeLocation;
                                            Ring.provNomadic = provNomadic;
                                            Ring.provTransport = provTransport;
                                            Ring.provAreaCode = provAreaCode;
                                            Ring.provDebug = provDebug;
                                            Ring.provEncryption = provEncryption;

                                            UserPreferences.setCRMUsername(provCrm);
                                            UserPreferences.setProvUserType(provUserType);
                                            // The registration flag is trimmed before storing, so
                                            // " 1 " is kept as "1".
                                            UserPreferences.setRegistration(provRegister.trim());
                                            UserPreferences.setNomadic(provNomadic);
                                            UserPreferences.setTransport(provTransport);
                                            UserPreferences.setCallEncryption(provEncryption);
                                            // Any account_type other than exactly "0" marks the
                                            // account as nomadic, so "1" and "2" both store true.
                                            UserPreferences.setNomadicAccountType(!provAccountNomadic.equals("0"));


                                            if (provAreaCode != null) {
                                                // Drops the first character of the area code, so
                                                // "011" is stored as "11"; an empty one is stored
                                                // empty.
                                                UserPreferences.setAreaCode(provAreaCode.isEmpty() ? "" : provAreaCode.substring(1, provAreaCode.length()));
                                            }

                                            // Read back after the write above, so AREA_CODE
                                            // receives the shortened code, or the earlier stored
                                            // value when pozivni_broj was null.
                                            Ring.AREA_CODE = UserPreferences.getAreaCode();

                                            UserPreferences.setCallEncryption(provEncryption);

                                            // A locally enabled debugging preference wins;
                                            // otherwise only a server debug value of exactly "1"
                                            // turns both flags on, and any other value turns them
                                            // off.
                                            if (!UserPreferences.getDebugging()) {
                                                if (provDebug.equals("1")) {
                                                    Ring.DEBUGGING = true;
                                                    Ring.DEBUGGING_CORE = true;
                                                } else {
                                                    Ring.DEBUGGING = false;
                                                    Ring.DEBUGGING_CORE = false;
                                                }
                                            } else {
                                                Ring.DEBUGGING = true;
                                                Ring.DEBUGGING_CORE = true;
                                            }
                                            try {
                                                // Passes the core flag to Linphone; any exception
                                                // here is ignored and the reply is still applied.
                                                LinphoneCoreFactory.instance().setDebugMode(Ring.DEBUGGING_CORE, "ProvLog core");
                                            } catch (Exception ee) {
                                            }

                                            if (Ring.DEBUGGING) Ring.debug(TAG, "debug : " + Ring.provDebug);

                                            // Only "1" enables the flag; "0", "" or any other text
                                            // stores false.
                                            if (provRatel.equals("1")) {
                                                UserPreferences.setRatelBool(true);
                                            } else {
                                                UserPreferences.setRatelBool(false);
                                            }

                                            // Expects "latitude,longitude": "44.8,20.4" stores
                                            // "44.8" and "20.4". A non-empty value without a comma
                                            // leaves the stored location unchanged, and an empty
                                            // one stores "0" for both.
                                            if (!provHomeLocation.isEmpty()) {
                                                String[] separated = provHomeLocation.split(",");
                                                if (separated.length > 1) {
                                                    UserPreferences.setLocationLatitude(separated[0]);
                                                    UserPreferences.setLocationLongitude(separated[1]);
                                                }
                                            } else {
                                                UserPreferences.setLocationLatitude("0");
                                                UserPreferences.setLocationLongitude("0");
                                            }
                                            // From here the server values persist into
                                            // UserPreferences, so they stay in place for later
                                            // sessions until the next reply.
                                            UserPreferences.setRadius(provRadius);

                                            UserPreferences.setIsCheckedWifiOrion(provWfEnabledOrion);
                                            UserPreferences.setIsCheckedWifiNonOrion(provWfEnabledNonOrion);
                                            UserPreferences.setIsCheckedWifiInternational(provWfEnabledInt);
                                            UserPreferences.setIsChecked3GOrion(prov3gEnabledOrion);
                                            UserPreferences.setIsChecked3GNonOrion(prov3gEnabledNonOrion);
                                            UserPreferences.setIsChecked3GInternational(prov3gEnabledInt);
                                            UserPreferences.setWifiOrionNum(provWfOrion);
                                            UserPreferences.setWifiNonOrionNum(provWfNonOrion);
                                            UserPreferences.setWifiInternationalNum(provWfInt);
                                            UserPreferences.set3GOrionNum(prov3gOrion);
                                            UserPreferences.set3GNonOrionNum(prov3gNonOrion);
                                            UserPreferences.set3GInternationalNum(prov3gInt);
                                            UserPreferences.setCodecs(provCodecs);

                                        } else {
                                            // A status that is neither OK nor failure matches no
                                            // branch and falls through to the account steps below,
                                            // using whatever the static fields already hold.
                                            if (status.equals("failure")) {
                                                String errorCode = jobj.getString("error_code");
                                                Ring.provErrorCode = errorCode;

                                                // Each error path shows a toast, clears the account,
                                                // re-inits with empty credentials and then returns.
                                                // Code 2001 is matched with contains, so "12001"
                                                // also takes that branch, while the other codes need
                                                // an exact match.
                                                if (errorCode.equals("1001")) {

                                                    Ring.laInstance.displayCustomToast(Ring.getApplicationContext().getString(R.string.alert_ERROR_NO_GMAIL_ACCOUNT), Toast.LENGTH_LONG);
                                                    deleteCreatedAccount();
                                                    try {
                                                        logIn("", "", "");
                                                    } catch (LinphoneCoreException e) {
                                                    }

                                                } else if (errorCode.contains("2001")) {

                                                    Ring.laInstance.displayCustomToast(Ring.getApplicationContext().getString(R.string.alert_ERROR_IMEI_MISSMATCH), Toast.LENGTH_LONG);
                                                    deleteCreatedAccount();
                                                    try {
                                                        logIn("", "", "");
                                                    } catch (LinphoneCoreException e) {
                                                    }

                                                } else if (errorCode.equals("9001")) {
                                                    Ring.laInstance.displayCustomToast(Ring.getApplicationContext().getString(R.string.alert_ERROR_POOL_EXHAUSTED), Toast.LENGTH_LONG);
                                                    deleteCreatedAccount();
                                                    try {
                                                        logIn("", "", "");
                                                    } catch (LinphoneCoreException e) {
                                                    }
                                                } else if (errorCode.equals("9002")) {
                                                    Ring.laInstance.displayCustomToast(Ring.getApplicationContext().getString(R.string.alert_ERROR_VIP_INCOMPLETE_PROV_DATA), Toast.LENGTH_LONG);
                                                    deleteCreatedAccount();
                                                    try {
                                                        logIn("", "", "");
                                                    } catch (LinphoneCoreException e) {
                                                    }
                                                } else {
                                                    // For unlisted codes, the toast is shown only when
                                                    // Ring.isLA() is true; the account is cleared either
                                                    // way.
                                                    if (Ring.isLA()) {
                                                        Ring.laInstance.displayCustomToast(Ring.getApplicationContext().getString(R.string.alert_ERROR_GENERAL), Toast.LENGTH_LONG);
                                                    }
                                                    deleteCreatedAccount();
                                                    try {
                                                        logIn("", "", "");
                                                    } catch (LinphoneCoreException e) {
                                                    }
                                                }

                                                // Returning here skips the credential comparison,
                                                // the Firebase writes, the prov_update broadcast and
                                                // the result event.
                                                return;
                                            }
                                        }

                                        // With no username stored before this reply, the new
                                        // credentials are saved and registered at once through
                                        // logIn.
                                        if (tmpUsername.equals("")) {

                                            Ring.debug(TAG, "start", "username nije definisan");
                                            Ring.debug(TAG, "start", "logIn()");
                                            try {
                                                logIn(provUsername, provPassword, provDomain);
                                            } catch (LinphoneCoreException e) {
                                            }
                                        }

                                        // Re-read after the possible logIn above, so the
                                        // comparison sees the current stored values.
                                        String tmpU = UserPreferences.getUsername();
                                        String tmpP = UserPreferences.getPassword();
                                        String tmpD = UserPreferences.getDomain();

                                        // If any of the six values is null, the comparison is
                                        // skipped and the stored account is left as it is.
                                        if (provUsername != null && provPassword != null && provDomain != null &&
                                                tmpU != null && tmpP != null && tmpD != null) {

                                            //nalog je mozda vec kreiran ranije,
                                            //podaci ne moraju uvek da se poklapaju
                                            if (provUsername.equals(tmpU) &&
                                                    provPassword.equals(tmpP) &&
                                                    provDomain.equals(tmpD)) {
                                                Ring.debug(TAG, "start", "Provisioning: dobio sam iste SIP parametre. Idem dalje...");
                                            } else {
                                                Ring.debug(TAG, "start", "Provisioning: dobio sam nove SIP parametre!");
                                                Ring.debug(TAG, "start", "Provisioning: Brišem postojeći nalog!");
                                                Ring.debug(TAG, "start", "Provisioning: Pravim novi nalog sa novim vrednostima!");
                                                try {
                                                    // Clearing first sets the account count to 0, and
                                                    // saveCreatedAccount inside logIn sets it back to 1
                                                    // with the new values.
                                                    deleteCreatedAccount();
                                                    logIn(provUsername, provPassword, provDomain);
                                                } catch (LinphoneCoreException e) {
                                                }
                                            }
                                        }

                                        // Stored whatever branch ran above, so the next reply
                                        // compares against these values.
                                        UserPreferences.setUsername(provUsername);
                                        UserPreferences.setPassword(provPassword);
                                        UserPreferences.setDomain(provDomain);
                                        
                                        // Keeps the user detail record in step with the
                                        // provisioned username.
                                        UserPrefrence userPrefrence = new UserPrefrence(Ring.getApplicationContext());
                                        UserDetail userDetail = userPrefrence.getDetail();
                                        userDetail.setUserId(UserPreferences.getUsername());
                                        userPrefrence.saveDetail(userDetail);

                                        // Firebase (the recent chats): this account signs in, and is
                                        // found there by its number.
                                        String uid = Integer.toHexString(provUsername.hashCode());
                                        // The uid is the hex form of String.hashCode, so "abc",
                                        // whose hash is 96354, gives "17862"; the same username
                                        // always yields the same uid.
                                        FirebaseAuth.getInstance().signInWithCustomToken(uid);
                                        // Writes Users/<uid> with the uid and the internationally
                                        // formatted number, then UidByPhone/<username> pointing
                                        // back to the uid, so each can be found from the other.
                                        HashMap<String, Object> firebaseUser = new HashMap<String, Object>();
                                        firebaseUser.put("uid", uid);
                                        firebaseUser.put("phone", RingUtils.getNumberInternational(provUsername));
                                        FirebaseDatabase.getInstance().getReference("Users").child(uid).updateChildren(firebaseUser);
                                        FirebaseDatabase.getInstance().getReference("UidByPhone").child(provUsername).setValue(uid);


                                        // Tells local listeners that new provisioning values are
                                        // in place; it is sent after the preferences are written.
                                        Intent intent = new Intent("prov_update");
                                        LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(intent);

                                        if (Ring.DEBUGGING)
                                            Ring.debug(TAG, "start", "provUsername = " + Ring.provUsername + ", provPassword = ***, provDomain = " + Ring.provDomain + ", provGSMN = " + Ring.provGSMN);

                                        //provera android email account reference
                                        AccountUtils.getInstance().checkAppAccount(context);

                                        // Logs the provisioning result with the raw status, so an
                                        // unrecognised status is recorded as it arrived.
                                        Ring.eventlog(Ring.EVENT_PROVISIONING_RESULT, status);

                                        // The database is loaded only once a username exists.
                                        if(provUsername != null){
                                            MainActivity.loadDB();
                                        }

                                    } catch (JSONException e) {
                                    } catch (LinphoneCoreException e) {
                                    }

                                }
                            }
                        }, new Response.ErrorListener() {
                    // Only logs the error; no field or preference changes, and retries come only
                    // from the retry policy set below.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Error.Response", error.toString());
                    }
                }
                ) {
                    // Sends the request body as one form field named "json" that holds the whole
                    // payload string.
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("json", send.toString());
                        Log.i("PROV_API", "https://prov.example/prov/prov_wf_3g_alpha.php POST");
                        return params;
                    }
                };

                // Caching is off, so every call reaches the server. Volley's policy gives a 10 s
                // first timeout and up to 5 retries; with the default multiplier of 1 each retry
                // doubles the timeout, giving 10, 20, 40, 80, 160 and 320 s.
                stringRequest.setShouldCache(false);
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                        10000,
                        5,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Add the request to the RequestQueue.
                mRequestQueue.add(stringRequest);

            } catch (JSONException e1) {

            }
        } else {
            // With no email-shaped account, listeners get provisioning_error and the account is
            // cleared and re-initialised with empty credentials.
            Intent intent2 = new Intent("provisioning_error");
            LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(intent2);

            deleteCreatedAccount();
            try {
                logIn("", "", "");
            } catch (LinphoneCoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the stored domain equals "sip.example"; every other domain returns
     * the false held in postpaid.
     */
    public static boolean isPostpaid(){
        boolean postpaid = false;
        if(UserPreferences.getDomain().equals("sip.example")){
            return true;
        }
        return postpaid;
    }

    /**
     * Saves the given credentials and then re-initialises the SIP core from that configuration.
     * Any Throwable from init or refresh is caught and recorded as a failed registration event, so
     * the caller carries on either way.
     */
    private static void logIn(String nextProvUsername, String nextProvPassword, String nextProvDomain) throws LinphoneCoreException {
        Ring.debug(TAG, "start", "logIn(" + nextProvUsername + ", ***, " + nextProvDomain + ")");
        saveCreatedAccount(nextProvUsername, nextProvPassword, nextProvDomain);
        try {
            Ring.debug(TAG, "start", "call RingManager.getInstance().initFromConf()");
            RingManager.getInstance().initFromConf();
            // Runs after initFromConf so that registration uses the account just written.
            RingManager.getLc().refreshRegisters();
            Ring.eventlog(Ring.EVENT_PROVISIONING_REGISTRATION, "registration");
        } catch (Throwable t) {
            Ring.eventlog(Ring.EVENT_PROVISIONING_REGISTRATION, "failed " + t.getLocalizedMessage());
        }
    }

    /**
     * save SIP account params to the prefs storage
     */

    private static void saveCreatedAccount(String nextProvUsername, String nextProvPassword, String nextProvDomain) {
        // Writes the account count as 1, then the same credentials under the base keys and under
        // those keys with a 0 suffix, so a username key "x" is written both as "x" and "x0".
        if (Ring.DEBUGGING)
            Ring.debug(TAG, "start", "saveCreatedAccount(" + nextProvUsername + ", ***, " + nextProvDomain + ")");
        writePreference(R.string.pref_extra_accounts, 1);

        writePreference(R.string.pref_username_key, nextProvUsername);
        writePreference(R.string.pref_passwd_key, nextProvPassword);
        writePreference(R.string.pref_domain_key, nextProvDomain);

        writePreference(Ring.getApplicationContext().getString(R.string.pref_username_key) + 0, nextProvUsername);
        writePreference(Ring.getApplicationContext().getString(R.string.pref_passwd_key) + 0, nextProvPassword);
        writePreference(Ring.getApplicationContext().getString(R.string.pref_domain_key) + 0, nextProvDomain);

        String forcedProxy = "";
        // Assigns and tests in one step: only a non-empty setup_forced_proxy resource turns on the
        // outbound proxy and stores it; an empty one leaves the proxy preferences as they were.
        if (!TextUtils.isEmpty(forcedProxy = RingUtils.getStringFromRes(R.string.setup_forced_proxy))) {
            writePreference(R.string.pref_enable_outbound_proxy_key, true);
            writePreference(R.string.pref_proxy_key, forcedProxy);
        }
    }

    /**
     * Only sets the account count to 0; the stored username, password and domain keys stay in
     * place until the next saveCreatedAccount.
     */
    private static void deleteCreatedAccount() {
        writePreference(R.string.pref_extra_accounts, 0);
    }

    //prefs
    private static void writePreference(int pref, String value) {
        // commit writes synchronously, so each value is on storage before the next step reads it;
        // these helpers resolve the key through the application context's string resources.
        mPref.edit().putString(Ring.getApplicationContext().getString(pref), value).commit();
    }

    private static void writePreference(String pref, String value) {
        // Takes the key string as given, for keys built at runtime such as the 0-suffixed ones.
        mPref.edit().putString(pref, value).commit();
    }

    private static void writePreference(int pref, int value) {
        mPref.edit().putInt(Ring.getApplicationContext().getString(pref), value).commit();
    }

    private static void writePreference(int pref, boolean value) {
        mPref.edit().putBoolean(Ring.getApplicationContext().getString(pref), value).commit();
    }

}
