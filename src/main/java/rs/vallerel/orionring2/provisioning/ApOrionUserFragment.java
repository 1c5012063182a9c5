/*
 * Collects a username and password, checks them against a server endpoint, and on a match
 * continues to the number step with the credentials. Next requires both fields before orionfixcrm
 * posts them through Volley. The reply's type field chooses between a mismatch message and the
 * next fragment, and a network failure opens an error dialog. The back key replaces this screen
 * with a new welcome fragment.
 */
package rs.vallerel.orionring2.provisioning;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.internet.Urls;
import rs.vallerel.orionring2.proprietary.Ring;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class ApOrionUserFragment extends BaseFragment implements View.OnClickListener {

	private static String TAG = "ApOrionUserFragment";

	private View mViewOrionUser;
	/**
	 * Static, so these hold the views of the most recently created instance, and onClick reads
	 * from them.
	 */
	private static EditText username;
	private static EditText password;
	private static Button buttonNext;

	private String rings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mViewOrionUser = inflater.inflate(R.layout.ap_register, null);

		loadComponents();

		// The root view must be focusable and focused to receive key events. Back returns to the
		// welcome screen once, on the key's release, and returning true stops default back
		// handling.
		mViewOrionUser.setFocusableInTouchMode(true);
		mViewOrionUser.requestFocus();
		mViewOrionUser.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (Ring.DEBUGGING) {
					Ring.debug(TAG, "keyCode: " + keyCode);
				}

				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) reverse();
					return true;
				}

				return false;
			}
		});

		return mViewOrionUser;
	}

	public void loadComponents() {
		username = (EditText) mViewOrionUser.findViewById(R.id.ap_username);
		password = (EditText) mViewOrionUser.findViewById(R.id.ap_password);
		buttonNext = (Button) mViewOrionUser.findViewById(R.id.buttonNext);

		buttonNext.setOnClickListener(this);
	}

	/**
	 * Goes back by adding a new welcome fragment rather than popping this one.
	 */
	public void reverse() {
		((AutoProvisioning) getActivity()).reverseFragment(new ApNewFragment(),
				true);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonNext) {
			String username_el = username.getText().toString();
			String password_el = password.getText().toString();
			// Both fields must be non-empty; otherwise only a toast appears and nothing is sent.
			if (!username_el.isEmpty() && !password_el.isEmpty()) {
				orionfixcrm(username_el, password_el);
			} else {
				Toast.makeText(getActivity(),
						getActivity().getString(R.string.required),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Builds a form POST whose single field json holds both credentials, e.g.
	 * {"username":"a","password":"b"}, turns off response caching and queues it on
	 * AHttpRequest.mRequestQueue; results arrive on the listeners.
	 */
	public void orionfixcrm(final String username, final String password) {
		StringRequest createRequest = new StringRequest(
				Request.Method.POST,
				Urls.PROV_ORION_FIX_CRM,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("GAJA_API", Urls.PROV_ORION_FIX_CRM + " GET\n" + response);
						// The user has left this screen: the reply has nothing to show.
						if (getActivity() == null) return;

						// A reply that is not JSON or has no type keeps this default and shows the
						// mismatch toast; a type other than NONORION or ORION does nothing.
						String responseCode = "NONORION";
						try {
							JSONObject jsonObject = new JSONObject(response);
							responseCode = jsonObject.getString("type");
						} catch (JSONException e) {
						}

						if (responseCode.trim().equals("NONORION")) {
							Toast.makeText(getActivity(),
									getActivity().getString(R.string.mismatch),
									Toast.LENGTH_LONG).show();
						} else if (responseCode.trim().equals("ORION")) {
							AutoProvisioning provActivity = ((AutoProvisioning) getActivity());
							ApSGSMNFragment fragment = new ApSGSMNFragment();
							Bundle bundle = new Bundle();
							// Option 1 goes with the typed credentials, while the new-user path
							// sends option 0 with empty strings.
							bundle.putInt("option", 1);
							bundle.putString("username", username);
							bundle.putString("password", password);
							fragment.setArguments(bundle);
							provActivity.addFragment(fragment, true);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (Ring.DEBUGGING) {
							Ring.debug(TAG, "create", "error = "
									+ error.getLocalizedMessage());
						}
						if (getActivity() == null) return;
						isError();
					}
				}

		) {

			// Volley calls this to build the POST body; a JSON error leaves the failing field out,
			// but the request is still sent.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {

				JSONObject paramsJson = new JSONObject();
				try {
					paramsJson.put("username", username);
					paramsJson.put("password", password);
				} catch (JSONException e) {
				}

				Map<String, String> params = new HashMap<String, String>();
				params.put("json", paramsJson.toString());

				Log.i("GAJA_API", Urls.PROV_ORION_FIX_CRM + " POST");

				return params;
			}
		};

		createRequest.setShouldCache(false);
		AHttpRequest.mRequestQueue.add(createRequest);
	}

	/**
	 * Shows a non-cancelable error dialog whose only button closes it; pressing Next again sends a
	 * new request.
	 */
	public void isError() {
		AlertDialog.Builder builder = null;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(getActivity(),
					AlertDialog.THEME_HOLO_LIGHT);
		} else {
			builder = new AlertDialog.Builder(getActivity());
		}
		builder.setTitle(R.string.error_title);
		System.out.println("GAJA_LOG 55");
		builder.setMessage(R.string.error_message)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
