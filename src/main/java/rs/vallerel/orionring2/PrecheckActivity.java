package rs.vallerel.orionring2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import rs.vallerel.orionring2.helper.Utils;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.internet.Urls;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.provisioning.ApGmailNotice;
import rs.vallerel.orionring2.provisioning.AutoProvisioning;

/**
 * Asks the provisioning server what it knows of this device, then opens the matching screen:
 * a known device goes on to the app, a device whose account belongs to another Google account
 * sees that account, and any other answer ("NEW", "IMEI_NOT_FOUND" with its "rings") starts
 * the sign-up wizard.
 */
public class PrecheckActivity extends AppCompatActivity {

    private static final String TAG = "PrecheckActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
        precheck();
    }

    private void precheck() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.PRECHECK_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (Ring.DEBUGGING) Ring.debug(TAG, "onResponse", response);
                String status = "NEW";
                String rings = null;
                String gmail = null;
                try {
                    JSONObject json = new JSONObject(response);
                    status = json.getString("status");
                    rings = json.optString("rings", null);
                    gmail = json.optString("gmail", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent intent;
                if (status.equals("OK")) {
                    // The device's account is known: sign-up is over, as after its last step.
                    PreferenceManager.getDefaultSharedPreferences(PrecheckActivity.this).edit().putBoolean("register_five", true).commit();
                    intent = new Intent(PrecheckActivity.this, LauncherActivity.class);
                } else if (status.equals("GMAIL")) {
                    intent = new Intent(PrecheckActivity.this, ApGmailNotice.class);
                    intent.putExtra("gmail", gmail);
                } else {
                    intent = new Intent(PrecheckActivity.this, AutoProvisioning.class);
                    intent.putExtra("response", status);
                    intent.putExtra("rings", rings);
                }
                startActivity(intent);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Intent intent = new Intent(PrecheckActivity.this, AutoProvisioning.class);
                intent.putExtra("response", "NEW");
                startActivity(intent);
                finish();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                Account[] list = AccountManager.get(Ring.getApplicationContext()).getAccountsByType("com.google");
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                try {
                    for (Account account : list) {
                        jsonArray.put(new JSONObject().put("gmail", account.name));
                    }
                    TelephonyManager tm = (TelephonyManager) Ring.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                    jsonObject.put("gmail", jsonArray);
                    jsonObject.put("imei", Utils.generateIMEI(tm.getLine1Number()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put("json", jsonObject.toString());
                return params;
            }
        };
        stringRequest.setShouldCache(false);
        AHttpRequest.mRequestQueue.add(stringRequest);
    }
}
