/*
 * Shows the Google account from the "gmail" extra, masked, and lets the user keep it or move to a
 * new account. Next simply closes the screen. The new-account button runs disableOldAccount, which
 * first resets the five "register_*" step flags in the default SharedPreferences and then asks
 * AHttpRequest to disable the old account. An "OK" status opens AutoProvisioning and closes this
 * screen. Any other reply shows a dialog offering to stay or cancel.
 */
package rs.vallerel.orionring2.provisioning;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.internet.StringRequestCallback;

public class ApGmailNotice extends AppCompatActivity {

    private String mail;
    private TextView txtGmail;
    private Button buttonNewAccount,buttonNext;
    private static final String TAG="ApGmailNotice";

    private ProgressDialog pd;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ap_gmail_notice);

        if (getIntent()!=null) {
            mail=getIntent().getStringExtra("gmail");
        }else{
            finish();
        }

        String gmailHide=mail.substring(0,1);



        for (int i=0;i<mail.indexOf("@")-2;i++) {
            gmailHide = gmailHide + "*";
        }

        gmailHide=gmailHide+mail.substring(mail.indexOf("@")-1,mail.length());
        buttonNewAccount= (Button) findViewById(R.id.buttonNewAccount);
        buttonNext=(Button) findViewById(R.id.buttonNext);

        txtGmail=(TextView) findViewById(R.id.txtGmail);

        txtGmail.setText(gmailHide);

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        buttonNewAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // No confirmation is asked; the old account is disabled on the first tap.
                disableOldAccount();



            }
        });

    }


    public void disableOldAccount(){

        pd=new ProgressDialog(this);
        pd.setMessage(getString(R.string.disable_account));
        pd.show();
        // The step flags are cleared before the request is sent, so they stay reset even when the
        // request fails.
        clearSteps();

        AHttpRequest aHttpRequest=new AHttpRequest(ApGmailNotice.this, new StringRequestCallback() {
            @Override
            public void onReqestComplete(String data) {

                // Starts as "ERROR" so a reply that is not JSON, or has no "status", falls through
                // to isError.
                String status="ERROR";

                try {
                    JSONObject jsonObject = new JSONObject(data);
                    status = jsonObject.getString("status");

                } catch (JSONException e) {


                }
                if (pd != null && pd.isShowing())
                    pd.dismiss();


                // Substring match: any status containing "OK" counts as success.
                if (status.contains("OK")) {

                    Intent i = new Intent(ApGmailNotice.this, AutoProvisioning.class);
                    startActivity(i);
                    finish();

                }else {
                    isError();
                }

            }
        });
        aHttpRequest.disableOldAccount();
    }

    /**
     * Sets all five registration step flags to false so provisioning starts over from its first
     * step.
     */
    protected void clearSteps(){

        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(ApGmailNotice.this).edit();

        editor.putBoolean("register_one",false);
        editor.putBoolean("register_two",false);
        editor.putBoolean("register_three",false);
        editor.putBoolean("register_four",false);
        editor.putBoolean("register_five",false);
        // commit writes the flags synchronously before the network call is made.
        editor.commit();


    }



    /**
     * Non-cancelable dialog: Cancel finishes the activity, while OK only closes the dialog and
     * leaves the user here to tap the new-account button again, since nothing is retried
     * automatically.
     */
    public  void isError(){

        AlertDialog.Builder alert;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
            alert = new AlertDialog.Builder(ApGmailNotice.this, AlertDialog.THEME_HOLO_LIGHT);
        }else {
            alert = new AlertDialog.Builder(ApGmailNotice.this);
        }

        alert.setTitle(R.string.error_title);
        alert.setMessage(R.string.try_again_dialog)
                .setCancelable(false)
                .setNegativeButton(R.string.CancelButtonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();

                            }
                        })
            .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });


        AlertDialog errorDialog = alert.create();
        errorDialog.show();

    }




}
