/*
 * Collects a mobile number, checks it with libphonenumber and asks the user to confirm it. On
 * confirmation it requests a verification SMS through AHttpRequest. Server replies come back as
 * local broadcasts to three receivers, which are registered in onCreateView and unregistered in
 * onDestroy. A "WAIT" reply starts the SMS Retriever and a five-minute countdown. Each second the
 * countdown polls the static messageReceived flag. Once the flag is seen, the number is saved and
 * the `option` argument picks the next step. The `number` field is written by onClick and read by
 * every later callback, so it holds whatever the user last submitted.
 */
package rs.vallerel.orionring2.provisioning;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.helper.Utils;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.internet.AppSignatureHashHelper;
import rs.vallerel.orionring2.internet.StringRequestCallback;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingApplication;
import rs.vallerel.orionring2.proprietary.SmsReceiver;
import rs.vallerel.orionring2.proprietary.UserPreferences;

public class ApSGSMNFragment extends BaseFragment implements View.OnClickListener {

    private static String TAG = "ApSGSMNFragment";
    /**
     * Static, so it is shared by every instance and can be set through ringMessageReceived without
     * a fragment reference. Each timer tick reads it and then clears it. A flag set while the
     * countdown dialog is not showing is discarded at the next tick.
     */
    private static boolean messageReceived=false;

    private EditText areaCode;
    private EditText phoneNumber;
    private TextView error;

    private Button btnNext;

    private View mRingApSGSMNView;

    private AlertDialog.Builder confirmBuilder = null;

    private SmsReceiver smsReceiver;

    /**
     * Built by onClick as "+" + country code + local digits with leading zeros removed. It stays
     * null until the first non-empty submission.
     */
    private String number = null;
    /**
     * Filled only by the "country_codes" broadcast and read only by checkAreaCode. It stays null
     * until that broadcast arrives.
     */
    private List<String> countryCodes = null;
    /**
     * Taken from the arguments. After SMS verification, 0 moves to ApNGCFragment, 1 runs
     * createorionfix, and any other value does nothing. Without a bundle it stays 0.
     */
    private int option;
    private String username;
    private String password;

    private ProgressDialog barProgressDialog = null;
    /**
     * Progress dialog reused by loadCountryCodes, loadSmsReceivers and createorionfix. Each of
     * these replaces it, and the receivers dismiss whichever one is current.
     */
    private ProgressDialog dialog = null;
    /**
     * A new timer is created by each waitForResponseDialog call. The Cancel button needs this
     * reference to stop the countdown.
     */
    private CountDownTimer timer;

    /**
     * Handles the "country_codes" broadcast that follows loadCountryCodes. It parses the
     * "country_code" extra into countryCodes and closes the progress dialog that loadCountryCodes
     * opened.
     */
    public final BroadcastReceiver mHandleCountryCodesUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Ring.DEBUGGING)
                Ring.debug("RingApSGSMNFragment", "onReceive", "intent = "
                        + intent.getAction().toString());
            // An intent whose action is null or empty leaves countryCodes and the dialog
            // untouched.
            if (intent.getAction() != null && !intent.getAction().toString().isEmpty()) {

                countryCodes = Ring.listOfCountryCodes(intent.getStringExtra("country_code"));

                if (Ring.DEBUGGING)
                    Ring.debug(TAG, "getCountryCode", "hashmap = "
                            + countryCodes.size());

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    };

    /**
     * Handles "send_sms" replies to the request made by the confirm dialog's Yes button. "ERROR"
     * shows a retry dialog. "WAIT" starts the SMS Retriever and, on success, the countdown. "GO"
     * accepts the number without waiting for an SMS. Any other "sms" value is ignored.
     */
    public final BroadcastReceiver mHandleSendSmsUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("sms_debug", "sms receiver with intent "+intent.getAction().toString());
            if (Ring.DEBUGGING)
                Ring.debug("RingApSGSMNFragment", "onReceive", "intent = "
                        + intent.getAction().toString());
            if (intent.getAction() != null) {
                String sms = intent.getStringExtra("sms");

                if(sms.equals("ERROR")){
                    Log.e("sms_debug", "1");
                    tryAgainDialog(getActivity().getString(R.string.try_again_dialog));
                }
                else if(sms.equals("WAIT")){
                    Log.e("sms_debug", "2");
                    startSMSListener();
                }
                else if(sms.equals("GO")){
                    Log.e("sms_debug", "3");
                    SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor ed = shp.edit();
                    ed.putString("ring_user_gsmn",
                            number);
                    // commit() writes synchronously, so "ring_user_gsmn" is stored before the next
                    // fragment is added.
                    ed.commit();
                    setStepComplete(3);
                    AutoProvisioning activity = (AutoProvisioning) getActivity();
                    ApNGCFragment frag = new ApNGCFragment();
                    Bundle args = new Bundle();
                    args.putString("number", number);
                    frag.setArguments(args);
                    activity.addFragment(frag, true);
                }
            }
        }
    };


    /**
     * Handles "create_prov_orion" replies to createorionfix. The value is compared after trimming.
     * "ERROR" offers a retry. "NO_NUMBER" and "NO_BILLING" both mark step 3 and continue to
     * ApNGCFragment with the entered number. Any other value is treated as the result to show:
     * steps 3 and 4 are marked, and ApFinalFragment receives that value as "number".
     */
    public final BroadcastReceiver mHandleCreateUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                if (Ring.DEBUGGING)
                    Ring.debug("RingApSGSMNFragment", "onReceive", "intent = "
                            + intent.getAction().toString());
                if (Ring.DEBUGGING)
                    Ring.debug("RingApSGSMNFragment", "onReceive", "intent = "
                            + intent.getStringExtra("create_prov_orion"));

                if (intent.getAction() != null) {
                    String orion = intent.getStringExtra("create_prov_orion");

                    // Closes the non-cancelable progress dialog that createorionfix showed while
                    // the request ran.
                    if (dialog.isShowing())
                        dialog.dismiss();

                    if (Ring.DEBUGGING)
                        Ring.debug("RingApSGSMNFragment", "onReceive", "gsmn number = "
                                + number);
                    if(orion.trim().equals("ERROR")){
                        isError(0);
                    }else if(orion.trim().equals("NO_NUMBER")){
                        setStepComplete(3);
                        AutoProvisioning activity = (AutoProvisioning) getActivity();
                        ApNGCFragment frag = new ApNGCFragment();
                        Bundle args = new Bundle();
                        args.putString("number", number);
                        frag.setArguments(args);
                        activity.addFragment(frag, true);
                    }
                    else if(orion.trim().equals("NO_BILLING")){
                        setStepComplete(3);
                        AutoProvisioning activity = (AutoProvisioning) getActivity();
                        ApNGCFragment frag = new ApNGCFragment();
                        Bundle args = new Bundle();
                        args.putString("number", number);
                        frag.setArguments(args);
                        activity.addFragment(frag, true);
                    }
                    else {
                        setStepComplete(3);
                        setStepComplete(4);
                        AutoProvisioning activity = (AutoProvisioning) getActivity();
                        ApFinalFragment frag = new ApFinalFragment();
                        Bundle args = new Bundle();
                        args.putString("number", orion);
                        frag.setArguments(args);
                        activity.addFragment(frag, true);
                    }
                }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated first, because loadComponents looks up the widgets inside it.
        mRingApSGSMNView = inflater.inflate(R.layout.ap_main_activity_layout,
                null);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // ApTosFragment passes option 0 with empty username and password. Those credentials
            // are only used by createorionfix.
            option = bundle.getInt("option");
            username = bundle.getString("username");
            password = bundle.getString("password");
        }
        // loadDialog() must run before any click, because onClick shows the confirmation built
        // into confirmBuilder.
        loadComponents();
        // Registers the three receivers once per view creation. onDestroy removes them.
        loadReceivers();
        loadDialog();

        return mRingApSGSMNView;
    }

    /**
     * Asks Play services to listen for one incoming SMS that carries this app's signature hash.
     * Only a successful start opens the countdown dialog. A failure is only logged.
     */
    public void startSMSListener(){
        Log.e("sms_debug", "load sms registration new");
        SmsRetrieverClient mClient = SmsRetriever.getClient(getActivity().getApplicationContext());
        Task<Void> task = mClient.startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.e("sms_debug", "started retriever , expect broadcast intent");
                waitForResponseDialog();
            }});
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("sms_debug", "fail to start broadcast intent");
            }});
    }

    /**
     * Next is disabled at once so it cannot submit twice. Each error path re-enables it through
     * its dialog's button. Example: area "+381" and number "0641234567" give countryCode "381",
     * maskedNumber "641234567" and number "+381641234567".
     */
    public void onClick(View v) {
        if (v.getId() == R.id.buttonNext) {
            btnNext.setEnabled(false);
            String prefix = "+";
            String countryCode = areaCode.getText().toString().trim();
            String phoneNum = phoneNumber.getText().toString().trim();
            // Everything up to and including the first "+" is dropped, so "+44" and "44" both
            // become "44".
            int index = countryCode.indexOf(prefix);
            if (index != -1) {
                countryCode = countryCode.substring(index + 1,
                        countryCode.length());
            }
            if (phoneNum.length() > 0) {
                error.setText("");
                // Strip leading zeros from the local number
                String maskedNumber = phoneNum.replaceFirst("^0*", "");
                number = prefix + countryCode + maskedNumber;
                PhoneNumberUtil phoneUtil =  PhoneNumberUtil.getInstance();
                Phonenumber.PhoneNumber phoneNumberProto = null;
                try {
                    // The region is empty, so parsing depends on the leading "+" added above. A
                    // parse failure leaves phoneNumberProto null.
                    phoneNumberProto = phoneUtil.parse(number, "");
                } catch (NumberParseException e) {}

                if (Ring.DEBUGGING)
                    Ring.debug(TAG, " " + countryCode +
                            " " +
                            maskedNumber);

                if(phoneNumberProto == null) {
                    // Code 1 shows a retry dialog whose OK button reloads the country codes.
                    isError(1);
                } else {
                    PhoneNumberUtil.PhoneNumberType type = phoneUtil.getNumberType(phoneNumberProto);

                    if (Ring.DEBUGGING)
                        Ring.debug(TAG,"Onclick","type "+type);
                    // Only numbers classified as exactly MOBILE pass. Numbers that libphonenumber
                    // reports as FIXED_LINE_OR_MOBILE go to the else branch.
                    if (phoneUtil.getNumberType(phoneNumberProto).equals(PhoneNumberUtil.PhoneNumberType.MOBILE)) {

                        if (phoneUtil.isValidNumber(phoneNumberProto)) {
                            // The shared builder gets a fresh message on each click, so the dialog
                            // always shows the number just built.
                            confirmBuilder.setMessage(getActivity().getString(R.string.confirm_number_1) + " " + number + " " + getActivity().getString(R.string.confirm_number_2));
                            AlertDialog confirmDialog = confirmBuilder.create();
                            confirmDialog.show();
                        } else {
                            tryAgainDialog("Mobile phone number is not valid.");
                        }

                    } else {
                        tryAgainDialog("You must enter valid mobile phone number.");
                    }
                }
            } else {
                tryAgainDialog("Enter your mobile phone number.");
            }
        }
    }

    /**
     * Must run after inflation in onCreateView, since every lookup goes through mRingApSGSMNView.
     */
    public void loadComponents() {
        areaCode = (EditText) mRingApSGSMNView.findViewById(R.id.editTextAreaCode);
        phoneNumber = (EditText) mRingApSGSMNView
                .findViewById(R.id.editTextNumber);
        btnNext = (Button) mRingApSGSMNView.findViewById(R.id.buttonNext);
        btnNext.setOnClickListener(this);

        phoneNumber.setHint("");

        error = (TextView) mRingApSGSMNView.findViewById(R.id.textViewError);
        error.setText("");
    }

    /**
     * Fetches the SMS receiver list. The result is stored through UserPreferences.setSmsReceivers.
     * An empty response, or one containing "ERROR", triggers error dialog code 2 instead.
     */
    public void loadSmsReceivers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog = new ProgressDialog(getActivity(),
                    ProgressDialog.THEME_HOLO_LIGHT);
        } else {
            dialog = new ProgressDialog(getActivity());
        }
        dialog.setMessage(getActivity().getString(R.string.processing));
        dialog.show();

        new AHttpRequest(getActivity(), new StringRequestCallback() {
            @Override
            public void onReqestComplete(String response) {
                if (dialog.isShowing())
                    dialog.dismiss();
                if (response.contains("ERROR") || response.isEmpty()) {
                    isError(2);
                } else {
                    UserPreferences.setSmsReceivers(response);
                }
            }
        }).smsReceivers();
    }

    /**
     * Each action name must match the one the matching sender broadcasts. Registration uses
     * LocalBroadcastManager, so only in-process broadcasts arrive.
     */
    public void loadReceivers() {
        IntentFilter intentFilter = new IntentFilter("country_codes");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mHandleCountryCodesUpdate, intentFilter);

        intentFilter = new IntentFilter("send_sms");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mHandleSendSmsUpdate, intentFilter);

        intentFilter = new IntentFilter("create_prov_orion");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mHandleCreateUpdate, intentFilter);

    }

    /**
     * No callback is passed. The result arrives as the "country_codes" broadcast, whose receiver
     * closes this dialog.
     */
    public void loadCountryCodes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog = new ProgressDialog(getActivity(),
                    ProgressDialog.THEME_HOLO_LIGHT);
        } else {
            dialog = new ProgressDialog(getActivity());
        }
        dialog.setMessage(getActivity().getString(R.string.processing));
        dialog.show();
        new AHttpRequest(getActivity()).getCountryCodes();
    }

    /**
     * Built once and reused by onClick. Yes gathers a device identifier, the first Google account
     * name and the app signature hash, then requests the SMS. The outcome returns through the
     * "send_sms" broadcast. Yes leaves Next disabled; No re-enables it.
     */
    public void loadDialog() {
        confirmBuilder = new AlertDialog.Builder(getActivity());
        confirmBuilder.setCancelable(false);
        confirmBuilder.setPositiveButton(R.string.dialog_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AccountManager manager = AccountManager.get(getActivity());
                        TelephonyManager tManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                        String imei = null;
                        String lineNumber = null;
                        // On API 28 and above the identifier comes from Utils.generateIMEI applied
                        // to the line number. Older versions use getDeviceId.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                            lineNumber = tManager.getLine1Number();
                            imei = Utils.generateIMEI(lineNumber);
                        }
                        else{
                            imei = tManager.getDeviceId();
                        }

                        Account[] accounts = manager.getAccountsByType("com.google");
                        String accountName="";
                        // With no Google account an empty name is sent.
                        if (accounts.length!=0)
                            accountName = accounts[0].name;
                        else
                            accountName = "";

                        AppSignatureHashHelper appSignatureHashHelper = new AppSignatureHashHelper(getContext());
                        // The first signature hash is sent so the server can put it in the SMS
                        // text. The SMS Retriever only delivers messages that contain this app's
                        // hash.
                        Log.e("sms_debug","Apps Hash Key before send sms request: "+appSignatureHashHelper.getAppSignatures().get(0));


                        new AHttpRequest(getActivity()).sendSMS(accountName,imei,number,appSignatureHashHelper.getAppSignatures().get(0));
                    }
                });
        confirmBuilder.setNegativeButton(R.string.dialog_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        btnNext.setEnabled(true);
                        dialog.cancel();
                    }
                });
    }

    /**
     * Unregisters the same three receiver instances that loadReceivers registered.
     */
    public void onDestroy() {
        super.onDestroy();
        //unregister your receiver
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mHandleCountryCodesUpdate);
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mHandleSendSmsUpdate);
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mHandleCreateUpdate);

    }

    /**
     * Returns false while countryCodes is still null, that is before any "country_codes"
     * broadcast.
     */
    private boolean checkAreaCode(String code) {
        if(countryCodes != null) {
            if (countryCodes.contains(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Its only button is OK, which re-enables Next. That button is the way back to input after the
     * error paths in onClick and the "ERROR" reply.
     */
    public void tryAgainDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        btnNext.setEnabled(true);
                    }
                });
        builder.setMessage(message);
        AlertDialog diag = builder.create();
        diag.show();
    }

    /**
     * Counts down 300000 ms in 1000 ms ticks. The text shows the remaining time as mm:ss, and
     * "05:00" is displayed until the first tick.
     */
    public void waitForResponseDialog(){

        barProgressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
        barProgressDialog.setTitle(R.string.timer_title);
        barProgressDialog.setMessage("05:00");

        barProgressDialog.setCancelable(false);
        barProgressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, RingApplication.getAppContext().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancelling the timer stops both the polling in onTick and the timeout in
                // onFinish.
                dialogInterface.cancel();
                btnNext.setEnabled(true);
                timer.cancel();
            }
        });

        barProgressDialog.show();
        timer = new CountDownTimer(300000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                Log.e("sms_debug","onTick 111");
                // Example: at 125000 ms, mins = 2 and secs = 125, so 125 - 120 = 5 is below 10 and
                // the text is "02:05". The single "0" before the minutes is enough because the
                // count starts at 5 minutes.
                long mins = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                long secs = millisUntilFinished / 1000;
                if (secs - TimeUnit.MINUTES.toSeconds(mins) < 10) {
                    barProgressDialog.setMessage("0" + mins + ":0" + (secs - (TimeUnit.MINUTES.toSeconds(mins))));
                } else {
                    barProgressDialog.setMessage("0" + mins + ":" + (secs - (TimeUnit.MINUTES.toSeconds(mins))));
                }
                // The flag is checked once per tick, so a received message is noticed up to about
                // a second later.
                if(messageReceived && barProgressDialog.isShowing()){
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            messageReceived = false;
                            barProgressDialog.cancel();
                            // Save GSMN number to shared preferences

                            SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor ed = shp.edit();
                            ed.putString("ring_user_gsmn",
                                    number);
                            ed.commit();
                            // Runs after the number has been saved.
                            switch (option) {
                                case 0:
                                    setStepComplete(3);
                                    AutoProvisioning activity = (AutoProvisioning) getActivity();
                                    ApNGCFragment frag = new ApNGCFragment();
                                    Bundle args = new Bundle();
                                    args.putString("number", number);
                                    frag.setArguments(args);
                                    activity.addFragment(frag, true);
                                    break;
                                case 1:
                                    createorionfix();
                                    break;
                                // Option 2 and unknown values only close the dialog and save the
                                // number.
                                case 2:
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }else{
                    messageReceived = false;
                }
            }

            // After five minutes without a match the dialog closes and Next is re-enabled so the
            // user can retry.
            @Override
            public void onFinish() {
                barProgressDialog.dismiss();
                btnNext.setEnabled(true);
            }
        }.start();


    }

    /**
     * Only sets the flag; the next countdown tick acts on it.
     */
    public static void ringMessageReceived(){
        messageReceived=true;
    }


    /**
     * Opens a non-cancelable progress dialog, gathers the same identifier and account name as the
     * confirm dialog, and sends them with the stored username, password and number. The reply
     * arrives as the "create_prov_orion" broadcast, which closes the dialog.
     */
    public void createorionfix(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog = new ProgressDialog(getActivity(),
                    ProgressDialog.THEME_HOLO_LIGHT);
        } else {
            dialog = new ProgressDialog(getActivity());
        }
        dialog.setMessage(getActivity().getString(R.string.processing));
        dialog.setCancelable(false);
        dialog.show();
        //acounts manager for mail
        AccountManager manager = AccountManager.get(getActivity());
        TelephonyManager tManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;
        String lineNumber = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            lineNumber = tManager.getLine1Number();
            imei = Utils.generateIMEI(lineNumber);
        }
        else{
            imei = tManager.getDeviceId();
        }

        Account[] accounts = manager.getAccountsByType("com.google");
        String accountName="";
        if (accounts.length!=0)
            accountName = accounts[0].name;
        else
            accountName = "";
        new AHttpRequest().createorionfix(username, password, imei
                ,number, accountName);
    }

    /**
     * Re-enables Next, then builds a dialog for the given code. Code 0 offers a createorionfix
     * retry. Code 1 offers a country-code reload. Code 2 offers only OK. Any other code shows
     * nothing.
     */
    public void isError(int code) {
        btnNext.setEnabled(true);
        AlertDialog.Builder builder = null;
        switch (code) {
            case 0: // create user password
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    builder = new AlertDialog.Builder(getActivity(),
                            ProgressDialog.THEME_HOLO_LIGHT);
                } else {
                    builder = new AlertDialog.Builder(getActivity());
                }
                builder.setTitle(R.string.error_title);
                builder.setMessage(R.string.error_orion_create)
                        .setCancelable(false)
                        .setNegativeButton(R.string.CancelButtonText,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                    }
                                })
                        .setPositiveButton(R.string.button_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        createorionfix();
                                        btnNext.setEnabled(true);
                                    }
                                });
                break;
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    builder = new AlertDialog.Builder(getActivity(),
                            ProgressDialog.THEME_HOLO_LIGHT);
                } else {
                    builder = new AlertDialog.Builder(getActivity());
                }
                builder.setTitle(R.string.error_title);
                builder.setMessage(R.string.try_again_dialog)
                        .setCancelable(false)
                        .setNegativeButton(R.string.CancelButtonText,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                    }
                                })
                        .setPositiveButton(R.string.button_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        loadCountryCodes();
                                        btnNext.setEnabled(true);
                                    }
                                });
                break;
            case 2:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    builder = new AlertDialog.Builder(getActivity(),
                            ProgressDialog.THEME_HOLO_LIGHT);
                } else {
                    builder = new AlertDialog.Builder(getActivity());
                }
                builder.setTitle(R.string.error_title);
                builder.setMessage(R.string.try_again_dialog)
                        .setCancelable(false)
                        .setNegativeButton(R.string.CancelButtonText,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                    }
                                })
                        .setPositiveButton(R.string.button_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        btnNext.setEnabled(true);
                                    }
                                });
                break;
            default:
                break;
        }
        // builder stays null for unknown codes, and then no dialog is shown.
        if (builder != null) {
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
