/*
 * Runs Provisioning.start on a background thread while a progress dialog is shown. The constructor
 * builds the dialog with a light Holo theme on Honeycomb and later. onPreExecute sets its message
 * and shows it, and onPostExecute dismisses it. Exceptions from provisioning are caught and
 * dropped, so the dialog still closes after a failure.
 */
package rs.vallerel.orionring2.proprietary;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import rs.vallerel.orionring2.Provisioning;
import rs.vallerel.orionring2.R;

public class ProvisioningAsyncTask extends AsyncTask<Void, Void, Void>{

    private ProgressDialog dialog;

    public ProvisioningAsyncTask(Context context) { 

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            dialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
        else
            dialog = new ProgressDialog(context);
    }

    protected void onPreExecute() {
        dialog.setMessage(RingApplication.getAppContext().getString(R.string.ring_updating_configuration));
        dialog.show();
    }

    protected void onPostExecute(Void val) {

        // Dismisses only a dialog that is still showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Provisioning.start(Ring.laInstance);
        }catch(Exception e) {

        }
        return null;
    }

}
