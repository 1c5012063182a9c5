/*
 * Lets the user pick one of the ring numbers passed in the comma-separated "rings" extra, shown
 * masked to their last three characters, and confirm it by retyping it in full. onCreate splits
 * and masks the numbers, loadDropDown fills the spinner one second later, and onClick hands the
 * chosen position to confirmNumber. The rings and hiddenRings arrays share indexes, so the
 * spinner's selected position picks the full number to compare against. A match is sent by
 * updateAccount as a Volley POST. An "OK" status finishes the activity with RESULT_OK, while any
 * other reply or a network error shows a dialog whose button closes it.
 */
package rs.vallerel.orionring2.provisioning;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.helper.Utils;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.internet.Urls;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.ui.SpinnerDropDownList;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class ApAccountUpdate extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "ApAccountUpdate";
    /**
     * Full numbers in the order of the extra; the spinner's selected position is used as an index
     * into this array.
     */
    private String[] rings;
    /**
     * Masked copies of rings at the same indexes; only these are shown in the spinner.
     */
    private String[] hiddenRings;
    /**
     * Raw comma-separated extra, split into rings in onCreate.
     */
    private String mPassedRings = "";
    private SpinnerDropDownList spinner;
    private String selectedItem;
    private Button mButtonNext;
    private Context mContext;
    /**
     * Progress dialog shown while the update request runs; both Volley callbacks dismiss it before
     * reacting.
     */
    private ProgressDialog pd = null;

    /**
     * Kept in a field so onDestroy can drop the delayed spinner fill.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ap_ring_account_update);

        mContext = ApAccountUpdate.this;

        if (getIntent() != null) {
            mPassedRings = getIntent().getStringExtra("rings");
            if (!mPassedRings.isEmpty()) {
                rings = mPassedRings.split(",");
                hiddenRings = new String[rings.length];
                for (int i = 0; i < rings.length; i++) {
                    // Nine asterisks plus the last three characters, e.g. "381641234567" becomes
                    // "*********567".
                    hiddenRings[i] = "*********" + rings[i].substring(rings[i].length() - 3, rings[i].length());
                }
            }
        } else {
            finish();
        }

        spinner = (SpinnerDropDownList) findViewById(R.id.network_group_spinner);
        mButtonNext = (Button) findViewById(R.id.buttonNext);
        mButtonNext.setOnClickListener(this);

        loadDropDown();

    }

    private void loadDropDown() {
        mHandler = new Handler();
        // The spinner is filled and opened one second after creation, not inside onCreate.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                // An empty "rings" extra leaves no numbers to list.
                if (rings == null) return;
                spinner.setItems(hiddenRings);
                spinner.setItemTextSize(20);
                spinner.setItemBackgroundColor(Ring.getApplicationContext().getResources().getColor(R.color.white));

                // Caps the visible rows at five: three numbers show three rows, eight numbers show
                // five and the rest scroll.
                if (rings.length < 5) {
                    spinner.setVisibleItemNo(rings.length);
                } else {
                    spinner.setVisibleItemNo(5);
                }
                spinner.showList(spinner);
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending spinner runnable so it does not run against a destroyed activity.
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonNext:

                // Both checks must pass before the dialog opens: the spinner text is non-empty and
                // the shown item is not the default placeholder.
                selectedItem = spinner.getText().toString();

                if (selectedItem != null && !selectedItem.isEmpty()) {
                    if (!spinner.getDefaultItemSelected()) {
                        int position = spinner.getSelectedPosition();
                        confirmNumber(position);
                    }
                }
                break;
        }

    }


    /**
     * Asks the user to type the full number behind the masked entry at position; only an exact
     * match after normalising goes on to updateAccount.
     */
    private void confirmNumber(final int position) {

        AlertDialog.Builder alert;
        alert = new AlertDialog.Builder(ApAccountUpdate.this, AlertDialog.THEME_HOLO_LIGHT);

        alert.setTitle(R.string.submit);
        alert.setMessage(R.string.account_verification);

        final EditText input = new EditText(ApAccountUpdate.this);
        input.setTextColor(Color.BLACK);

        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        alert.setView(input);
        alert.setIcon(R.drawable.ring_icon);

        alert.setPositiveButton(mContext.getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {


                        InputMethodManager inputMgr = (InputMethodManager) ApAccountUpdate.this
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMgr.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        // Normalises the typed number by trimming and stripping leading zeros,
                        // then adding the 381 prefix if absent, e.g. "0641234567" becomes
                        // "641234567" and then "381641234567".
                        String newAccount = input.getText().toString().trim().replaceFirst("^0*", "");
                        if (!newAccount.startsWith("381")) {
                            newAccount = "381" + newAccount;
                        }
                        // Plain string equality with the full number at the selected index; any
                        // other digits lead to wrongNumber and no request is made.
                        if (newAccount.equals(rings[position])) {
                            if (Ring.DEBUGGING)
                                Ring.debug(TAG, "confirm number", "poklapa se");
                            updateAccount(newAccount);
                        } else {
                            wrongNumber();
                        }
                    }
                });

        alert.setNegativeButton(mContext.getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        alert.show();

    }

    /**
     * Non-cancelable notice that the typed number did not match; its OK handler is empty, so the
     * dialog just closes and the user can try again.
     */
    private void wrongNumber() {

        AlertDialog.Builder alert;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            alert = new AlertDialog.Builder(ApAccountUpdate.this, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            alert = new AlertDialog.Builder(ApAccountUpdate.this);
        }


        alert.setTitle(mContext.getString(R.string.error));
        alert.setMessage(R.string.number_check);
        alert.setIcon(R.drawable.ring_icon)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
        AlertDialog errorDialog = alert.create();
        errorDialog.show();


    }


    /**
     * Shows a progress dialog and queues a POST whose form body is built lazily in getParams. The
     * reply is read as JSON with a "status" field.
     */
    private void updateAccount(final String newAccount) {
        pd = new ProgressDialog(ApAccountUpdate.this);
        pd.setMessage(getString(R.string.processing));
        pd.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.PROV_UPDATE_ACCOUNT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("DEV_API", Urls.PROV_UPDATE_ACCOUNT + " GET\n" + response);
                JSONObject jsonObject = null;
                String status = null;

                try {
                    jsonObject = new JSONObject(response);
                    // If the reply is not JSON or lacks "status", status stays null and the else
                    // branch shows isError.
                    status = jsonObject.getString("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (pd != null && pd.isShowing())
                    pd.dismiss();
                // Substring match, so any status containing "OK" counts as success.
                if (status != null && status.contains("OK")) {


                    Intent returnIntent = new Intent();
                    setResult(RESULT_OK, returnIntent);
                    finish();


                } else {
                    isError();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (pd != null && pd.isShowing())
                    pd.dismiss();

                isError();

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                AccountManager manager = AccountManager.get(Ring.getApplicationContext());

                Account[] list = manager.getAccountsByType("com.google");
                JSONArray jsonArray = new JSONArray();
                // Each Google account becomes an object {"gmail": name}; with no accounts the
                // array is sent empty.
                if (list.length != 0) {
                    for (int i = 0; i < list.length; i++) {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("gmail", list[i].name);
                        } catch (JSONException e) {
                        }
                        jsonArray.put(obj);
                    }
                }
                TelephonyManager tm = (TelephonyManager) Ring.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                String device_id = "";

                // From API 28 the id is built by Utils.generateIMEI from the line number; below
                // that, TelephonyManager.getDeviceId is sent as is.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {   //Build.VERSION_CODES.P == 28
                    device_id = Utils.generateIMEI(tm.getLine1Number());
                } else {
                    device_id = tm.getDeviceId();
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("gmail", jsonArray);
                    jsonObject.put("ring", newAccount);
                    jsonObject.put("imei", device_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                params.put("json", jsonObject.toString());
                Log.i("DEV_API", Urls.PROV_UPDATE_ACCOUNT + " POST");
                return params;
            }
        };

        // Turns off Volley's response cache for this request.
        stringRequest.setShouldCache(false);
        // Queued on the shared queue held by AHttpRequest; nothing here cancels it if the activity
        // closes first.
        AHttpRequest.mRequestQueue.add(stringRequest);


    }


    /**
     * Non-cancelable error dialog whose OK finishes the activity without calling setResult, so the
     * caller receives Android's default RESULT_CANCELED.
     */
    public void isError() {

        AlertDialog.Builder alert;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            alert = new AlertDialog.Builder(ApAccountUpdate.this, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            alert = new AlertDialog.Builder(ApAccountUpdate.this);
        }

        alert.setTitle(R.string.error_title);
        System.out.println("DEV_LOG 22");
        alert.setMessage(R.string.error_message)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();

                            }
                        });
        AlertDialog errorDialog = alert.create();
        errorDialog.show();

    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_CANCELED together with the intent that started the activity.
        setResult(RESULT_CANCELED, getIntent());
        super.onBackPressed();
    }
}
