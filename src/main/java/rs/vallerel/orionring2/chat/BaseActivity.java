/*
 * Base activity that reacts to three broadcasts while it is in the foreground and handles a
 * location result by posting it to a server. Local "call_dialog_ratel" intents pick an alert
 * dialog (and usually a tone) by their "from" extra, local "progress_dialog" intents show or
 * dismiss a shared progress dialog, and system Bluetooth headset state changes update
 * Ring.bluetooth and the in-call screen. The receivers are registered in onResume and unregistered
 * in onPause, and boolean flags record which ones are registered so each stop call unregisters at
 * most once. A GET_LOCATION result with non-zero coordinates is sent by sendRatelLocation, whose
 * "status" reply either places the outgoing call through RingManager or refuses it.
 */
package rs.vallerel.orionring2.chat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.vallerel.orionring2.DialerFragment;
import rs.vallerel.orionring2.InCallActivity;
import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.RingManager;
import rs.vallerel.orionring2.helper.UserPrefrence;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.internet.Urls;
import rs.vallerel.orionring2.models.UserDetail;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.UserPreferences;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class BaseActivity extends AppCompatActivity {

    /**
     * Passed as the tag argument to Ring.debug in the receivers and in onActivityResult.
     */
    private static final String TAG = "BaseActivity";

    /**
     * Holds the last dialog built by mHandleCallDialog; while it is showing, further call-dialog
     * broadcasts are dropped. The GPS-provider dialog for type 1 is never stored here, so it does
     * not block later dialogs.
     */
    protected AlertDialog alert = null;

    /**
     * Set by progressDialog and dismissed by cancelDialog; each progressDialog call replaces the
     * reference, so cancelDialog only reaches the most recently created one.
     */
    protected ProgressDialog dialog;

    /**
     * Filled once in onCreate from UserPrefrence; it is not refreshed on resume.
     */
    protected UserDetail myDetail;

    protected RingManager.AddressType address = null;

    protected int last_connectivity = -1;

    /**
     * True between startBluetoothReceiver and stopBluetoothReceiver; the stop method checks it
     * before unregistering.
     */
    private boolean boolBluetoothReceiver;

    /**
     * Tracks the local registration of mHandleCallDialog, so the second stopCallDialogReceiver
     * call in onPause finds it false and does nothing.
     */
    private boolean boolCallDialogReceiver;

    /**
     * Same role as the other two flags, for mProgressDialog.
     */
    private boolean boolProgressDialogReceiver = false;

    /**
     * Request code matched in onActivityResult; a result with any other code, or without
     * RESULT_OK, is ignored.
     */
    protected static final int GET_LOCATION = 106;

    LocationManager mLocationManager ;
    Location location;

    /**
     * Shows or hides the progress dialog on request from elsewhere in the app through
     * LocalBroadcastManager.
     */
    final BroadcastReceiver mProgressDialog = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // "from" defaults to 0, so an intent without the extra shows the dialog; any value
            // other than 0 or 1 does nothing.
            int from = intent.getIntExtra("from", 0);

            if (from == 0) {

                progressDialog();

            } else if (from == 1) {

                cancelDialog();
            }
        }
    };

    /**
     * Maps the integer "from" extra to one of several fixed dialogs; only one stored alert can be
     * showing at a time.
     */
    BroadcastReceiver mHandleCallDialog = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // display dialog
            if ((alert != null) && (alert.isShowing())) {
                // A broadcast that arrives while the stored alert is up is discarded, not queued,
                // so its tone is not played either.
                return;
            }
            // A missing "from" extra gives 0, which shows the general call-problem dialog with the
            // able_to_call message.
            int type = intent.getIntExtra("from", 0);
            // The tone plays for every type except 101, including values with no branch below (for
            // example 2 or 8), which therefore sound a 2000 ms pip on the voice-call stream at
            // volume 80 but show nothing.
            if (type != 101) { // #debugging
                ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
                toneG.startTone(ToneGenerator.TONE_CDMA_PIP, 2000);
            }

            // Types 0, 3, 5, 11, 12 and 13 show an informational dialog whose only button closes
            // it.
            if (type == 0) {
                alert = new AlertDialog.Builder(BaseActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                        .setIcon(R.drawable.ring_icon)
                        .setTitle(BaseActivity.this.getResources().getString(R.string.call_problem))
                        .setMessage(BaseActivity.this.getResources().getString(R.string.able_to_call))
                        .setPositiveButton(Ring.getApplicationContext().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            } else if (type == 1) {
                // Both branches build the same GPS-provider dialog; the only difference is the
                // Holo light theme, applied on Honeycomb or newer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    (new AlertDialog.Builder(BaseActivity.this, AlertDialog.THEME_HOLO_LIGHT))
                            .setMessage(R.string.dialog_text_gps_provider)
                            .setTitle(R.string.dialog_title_gps_provider)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the system location-source settings screen so the user
                                    // can enable a provider.
                                    Intent gpsOptionsIntent = new Intent(
                                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(gpsOptionsIntent);
                                }
                            })
                            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create().show();
                } else {
                    (new AlertDialog.Builder(BaseActivity.this))
                            .setMessage(R.string.dialog_text_gps_provider)
                            .setTitle(R.string.dialog_title_gps_provider)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent gpsOptionsIntent = new Intent(
                                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(gpsOptionsIntent);
                                }
                            })
                            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create().show();
                }
            } else if (type == 3) {
                // Type 3 uses the call_problem title with the 3G non-orion number message.
                alert = new AlertDialog.Builder(BaseActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.call_problem)
                        .setMessage(R.string.dialog_text_3g_nonorion_number).setPositiveButton(Ring.getApplicationContext().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            } else if (type == 4) {
                // Types 4, 6 and 7 add a second action: their positive button calls
                // openLocationActivity, while cancel just closes the dialog.
                alert = new AlertDialog.Builder(BaseActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.call_problem)
                        .setMessage(R.string.dialog_text_registrated_address_error).setPositiveButton(Ring.getApplicationContext().getString(R.string.dialog_recalibrate_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                openLocationActivity();
                            }
                        }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            }  else if (type == 5) {
                alert = new AlertDialog.Builder(BaseActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.call_problem)
                        .setMessage(R.string.dialog_is_orion_error).setPositiveButton(Ring.getApplicationContext().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
            } else if (type == 6) {
                alert = new AlertDialog.Builder(BaseActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.call_problem)
                        .setMessage(R.string.dialog_text_recalibrate).setPositiveButton(Ring.getApplicationContext().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                openLocationActivity();
                            }
                        }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            } else if (type == 7) {
                alert = new AlertDialog.Builder(BaseActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.call_problem)
                        .setMessage(R.string.dialog_unable_to_locate).setPositiveButton(Ring.getApplicationContext().getString(R.string.dialog_recalibrate_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                openLocationActivity();
                            }
                        }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            } else if (type == 11) {
                alert = new AlertDialog.Builder(BaseActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.call_problem)
                        .setMessage(R.string.not_allowed_orion).setPositiveButton(Ring.getApplicationContext().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            } else if (type == 12) {
                alert = new AlertDialog.Builder(BaseActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.call_problem)
                        .setMessage(R.string.not_allowed_nonorion).setPositiveButton(Ring.getApplicationContext().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            } else if (type == 13) {
                alert = new AlertDialog.Builder(BaseActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.call_problem)
                        .setMessage(R.string.not_allowed_international).setPositiveButton(Ring.getApplicationContext().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            } else if (type == 101) { // #debugging
                // Type 101 reports the current UserPreferences.getDebugging value with literal
                // strings and, per the check above, without a tone.
                alert = new AlertDialog.Builder(BaseActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle("Debugging")
                        .setMessage(UserPreferences.getDebugging() ? "Debugging on" : "Debugging off").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            }
        }
    };

    /**
     * Registered with the system rather than LocalBroadcastManager, because headset connection
     * broadcasts come from the Bluetooth stack.
     */
    final BroadcastReceiver mReceiverBluetooth = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // A missing state extra is read as STATE_DISCONNECTED, so it sets Ring.bluetooth
                // to 0.
                final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                if (Ring.DEBUGGING) {
                    Ring.debug(TAG, "mReceiverBluetooth", "state = " + state);
                }
                // Only STATE_CONNECTED gives 2; connecting, disconnecting and disconnected all
                // give 0.
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    Ring.bluetooth = 2;
                } else {
                    Ring.bluetooth = 0;
                }
                // The in-call screen is updated only when an instance exists; otherwise the new
                // value waits in Ring.bluetooth.
                if (InCallActivity.isInstanciated()) {
                    InCallActivity.instance().setBluetooth();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myDetail = new UserPrefrence(this).getDetail();

    }

    @Override
    protected void onResume() {
        // Registering here and unregistering in onPause means dialogs and Bluetooth updates reach
        // this activity only while it is resumed; broadcasts sent while it is paused are lost for
        // it.
        startCallDialogReceiver();
        startBluetoothReceiver();
        startProgressDialogReceiver();
        super.onResume();
    }

    @Override
    protected void onPause() {

        // Each stop method checks its flag first, so repeated calls do no harm.
        stopCallDialogReceiver();
        stopBluetoothReceiver();
        stopCallDialogReceiver();
        stopProgressDialogReceiver();
        super.onPause();
    }

    protected void startBluetoothReceiver() {
        // Bluetooth Receiver
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, which is why the flag is set here and checked in stopBluetoothReceiver.
        this.registerReceiver(mReceiverBluetooth, filter);
        boolBluetoothReceiver = true;
    }

    protected void stopBluetoothReceiver() {
        if (boolBluetoothReceiver) {
            unregisterReceiver(mReceiverBluetooth);
            boolBluetoothReceiver = false;
        }
    }

    protected void startCallDialogReceiver() {
        // The action string must match exactly the one used by senders of call dialogs.
        IntentFilter filter = new IntentFilter("call_dialog_ratel");
        LocalBroadcastManager.getInstance(this).registerReceiver(mHandleCallDialog,
                filter);
        boolCallDialogReceiver = true;
    }

    protected void stopCallDialogReceiver() {
        if (boolCallDialogReceiver) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    mHandleCallDialog);
            boolCallDialogReceiver = false;
        }

    }

    protected void startProgressDialogReceiver() {
        // Senders put "from" 0 to show the dialog and 1 to cancel it.
        IntentFilter filter = new IntentFilter("progress_dialog");
        LocalBroadcastManager.getInstance(this).registerReceiver(mProgressDialog,
                filter);
        boolProgressDialogReceiver = true;
    }

    protected void stopProgressDialogReceiver() {
        if (boolProgressDialogReceiver) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    mProgressDialog);
            boolProgressDialogReceiver = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Posts the phone number and coordinates to Urls.RATEL_LOCATION and acts on the "status" field
     * of the reply.
     */
    public void sendRatelLocation(final String latitude, final String longitude) {

        StringRequest request = new StringRequest(Request.Method.POST,
                Urls.RATEL_LOCATION, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The reply is logged before parsing, whatever its content.
                Log.i("GAJA_API", Urls.RATEL_LOCATION + " GET\n" + response);
                if (response != null) {
                    // A body that is not JSON is only printed; jobj stays null and nothing further
                    // happens.
                    JSONObject jobj = null;
                    try {
                        jobj = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (jobj != null) {
                        String status = null;

                        try {
                            // A JSON reply without a "status" string leaves status null, which
                            // also ends handling silently.
                            status = jobj.getString("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (status != null) {


                            // Every non-null status is written to the event log, including values
                            // that match neither branch below.
                            Ring.eventlog(Ring.EVENTLOG_RASTOJANJE, status);

                            // "FULL" places the call only when Ring.isLM() holds and
                            // RingManager.mAddress is set; otherwise the reply has no effect
                            // beyond the log.
                            if (status.equals("FULL")) {

                                if (Ring.isLM()) {
                                    if (RingManager.mAddress != null) {
                                        RingManager.getInstance().outgoingCall(RingManager.mAddress);
                                    }
                                }

                            } else if (status.equals("RATEL")) {

                                // "RATEL" refuses the call with code 4 and the same message
                                // resource that the type 4 dialog uses.
                                RingManager.getInstance().refuse(4, R.string.dialog_text_registrated_address_error);
                            }

                        }
                    }
                }

            }
        }, new Response.ErrorListener() {

            // Failures and timeouts are not reported, so with no retries a lost request leaves the
            // call neither placed nor refused.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {

            // Volley calls this when building the body; the JSON is sent as the value of a single
            // form field named "json".
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {

                // For latitude "45.0" and longitude "19.5" the field becomes
                // {"phone_number":<username>,"lat":"45.0","long":"19.5"}, with coordinates kept as
                // strings.
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("phone_number", UserPreferences.getUsername());
                    jObj.put("lat", latitude);
                    jObj.put("long", longitude);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Map<String, String> params = new HashMap<String, String>();
                params.put("json", jObj.toString());

                Log.i("GAJA_API", Urls.RATEL_LOCATION + " POST\n" + params.toString());
                return params;
            }
        };

        // Caching is off, the timeout is 10000 ms and the retry count is 0, so exactly one attempt
        // is made.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request goes on the queue held in AHttpRequest.mRequestQueue, which must already
        // exist before this call.
        AHttpRequest.mRequestQueue.add(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK results are handled; the code then reads data without a null check, so a
        // RESULT_OK GET_LOCATION result must carry an Intent.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case GET_LOCATION:

                    if (Ring.DEBUGGING) {
                        Ring.debug(TAG, "onActivityResult", "get location");
                    }

                    Bundle locationBundle = data.getBundleExtra("extras");

                    if (locationBundle != null) {

                        if (Ring.DEBUGGING) {
                            Ring.debug(TAG, "setRatelStatus", "location: lat ="
                                    + locationBundle.getDouble("latitude") + ", long = "
                                    + (locationBundle.getDouble("longitude")));
                        }

                        // Both coordinates must be non-zero; a fix of (0.0, 20.4) is rejected just
                        // like (0.0, 0.0), because exactly zero stands for no location here.
                        if (locationBundle.getDouble("latitude") != 0.0
                                && (locationBundle.getDouble("longitude") != 0.0)) {

                            final double latitudeLocation = locationBundle.getDouble("latitude");
                            final double longitudeLocation = locationBundle.getDouble("longitude");

                            if (Ring.DEBUGGING) {
                                Ring.debug(TAG, "setRatelStatus", "location: lat ="
                                        + latitudeLocation + ", long = " + (longitudeLocation));
                            }

                            try {
                                // The static flag on DialerFragment is raised before the send and
                                // is set even when provHomeLocation is empty and nothing is sent.
                                DialerFragment.isRatelLocationSend = true;
                            } catch (Exception e) {

                            }

                            // Location is sent only when a home location is provisioned; otherwise
                            // only a debug line may be written and no call action follows.
                            if (!Ring.provHomeLocation.isEmpty()) {

                                Ring.eventlog(Ring.EVENT_LOCATION, latitudeLocation
                                        + "," + longitudeLocation);
                                sendRatelLocation(String.valueOf(latitudeLocation), String.valueOf(longitudeLocation));
                            } else {
                                if (Ring.isLM()) {
                                    if (RingManager.mAddress != null) {
                                        if (Ring.DEBUGGING) {
                                            Ring.debug(TAG, "setRatelStatus", "send location geocoderhandler");
                                        }
                                    }

                                }
                            }

                        } else { // if VALUE (0.0, 0.0) was returned by LocationActivity
                            // Reached when either coordinate is exactly 0.0.
                            Ring.eventlog(Ring.EVENT_LOCATION_ERROR, "LocationActivity returned null");
                        }

                    } else {
                        // Reached when the result has no "extras" bundle.
                        Ring.eventlog(Ring.EVENT_LOCATION_ERROR,
                                "LocationActivity returned latitude = 0.0 and longitude = 0.0");
                    }

                    return;
            }
        }

    }


    /**
     * Builds a new dialog on every call, themed Holo light on Honeycomb or newer, showing the
     * processing message.
     */
    public void progressDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog = new ProgressDialog(
                    this, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            dialog = new ProgressDialog(this);
        }
        dialog.setMessage(getString(R.string.processing));
        dialog.show();
    }

    /**
     * Safe to call before progressDialog has run, since the null check covers a dialog that was
     * never created.
     */
    public void cancelDialog() {
        if ((dialog != null) && (dialog.isShowing())) {
            dialog.dismiss();
        }
    }

    /**
     * Called by the positive buttons of dialog types 4, 6 and 7.
     */
    private void openLocationActivity() {

    }
}
