/*
 * Lets the user pick a network group for a phone number, then sends the provisioning create
 * request. The number comes from the fragment arguments or from saved preferences. onCreateView
 * wires the views, builds the confirm dialog and registers two local broadcast receivers, and only
 * then asks for the list of choices. That reply arrives as a "network_choice" broadcast that fills
 * the drop-down. A confirmed Next calls loadCreate, whose "create_prov" reply moves on to the
 * final fragment, while failures open retry dialogs through isError.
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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.helper.Utils;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingApplication;
import rs.vallerel.orionring2.proprietary.RingUtils;
import rs.vallerel.orionring2.ui.SpinnerDropDownList;

public class ApNGCFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = "ApNGCFragment";

	private View mRingApNGCView;
	/**
	 * Drop-down items parsed from the last network-choice reply; null until that reply arrives.
	 */
	private String choice[] = null;
	private SpinnerDropDownList spinner;
	private Button button;
	/**
	 * Progress dialog of the request in flight; loadNetworkChoice and loadCreate each replace it,
	 * and the receivers dismiss whichever one is current.
	 */
	private ProgressDialog dialog;

	/**
	 * Phone number used by both requests and for the national code; set once in onCreateView.
	 */
	private String number = null;
	/**
	 * Drop-down text captured when Next is clicked; loadCreate reads it only after the user
	 * confirms.
	 */
	private String selectedItem = null;

	/**
	 * Built once by loadDialog and reused, with a fresh message set on each Next click.
	 */
	private AlertDialog.Builder confirmBuilder = null;

	/*
	 * Debouncing the button clicks
	 */
	boolean processClick = true;

	/**
	 * Handles the reply to loadNetworkChoice: a reply containing ERROR opens retry dialog type 1,
	 * and any other reply becomes the drop-down items and opens the list at once.
	 */
	public final BroadcastReceiver mHandleNetworkChoice = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Ring.DEBUGGING) {
				Ring.debug(TAG, "onReceive",
						"intent = " + intent.getAction().toString());
				Ring.debug(TAG, "onReceive",
						"intent = " + intent.getBooleanExtra("sms", false));
			}

			if (intent.getAction() != null) {

				String response = intent.getStringExtra("network_choice");

				if (dialog.isShowing()) {
					dialog.dismiss();
				}

				if (response.contains("ERROR")) {
					isError(1);
				} else {
					// A comma-separated reply becomes several items, e.g. "A,B,C" gives three; a
					// reply without commas is a single item.
					if (response.contains(",")) {
						choice = response.split(",");
					} else {
						choice = new String[1];
						choice[0] = response;
					}

					spinner.setItems(choice);
					spinner.setItemTextSize(20);
					spinner.setItemBackgroundColor(Ring.getApplicationContext()
							.getResources().getColor(R.color.white));

					// Shows at most five rows at a time: three items show three rows, seven items
					// show five and scroll.
					if (choice != null && choice.length < 5) {
						spinner.setVisibleItemNo(choice.length);
					} else {
						spinner.setVisibleItemNo(5);
					}

					spinner.showList(spinner);
				}
			}
		}
	};

	/**
	 * Handles the reply to loadCreate; on success the reply text itself becomes the "number"
	 * argument of the final fragment.
	 */
	public final BroadcastReceiver mHandleCreateProv = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Ring.DEBUGGING) {
				Ring.debug(TAG, "onReceive",
						"intent = " + intent.getAction().toString());
				Ring.debug(TAG, "onReceive",
						"intent = " + intent.getBooleanExtra("sms", false));
			}

			// Re-arms the confirm dialog's Yes, which allows one tap per request, whether the
			// create worked or not.
			processClick = true;

			if (intent.getAction() != null) {

				String response = intent.getStringExtra("create_prov");
				if (dialog.isShowing()) {
					dialog.dismiss();
				}

				if (response.contains("ERROR")) {
					isError(2);
				} else {
					// Marks step 4 done before the final fragment is pushed.
					setStepComplete(4);

					AutoProvisioning provActivity = ((AutoProvisioning) getActivity());
					ApFinalFragment fragment = new ApFinalFragment();

					Bundle bundle = new Bundle();
					bundle.putString("number", response);
					fragment.setArguments(bundle);

					provActivity.addFragment(fragment, true);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRingApNGCView = inflater.inflate(R.layout.ap_choice_of_network_groups,
				null);

		Bundle bundle = getArguments();

		// Arguments win; without them the number saved under ring_user_gsmn is used, or an empty
		// string if none is saved.
		if (bundle != null) {
			number = bundle.getString("number");
		} else {
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			number = sharedPreferences.getString("ring_user_gsmn", "");
		}

		// The receivers use the spinner, button and confirm dialog, so these are set up first, and
		// the request goes out only once the receivers are registered.
		loadComponents();
		loadDialog();
		loadReceivers();

		loadNetworkChoice(number);

		return mRingApNGCView;
	}

	public void loadComponents() {
		spinner = (SpinnerDropDownList) mRingApNGCView
				.findViewById(R.id.network_group_spinner);
		button = (Button) mRingApNGCView.findViewById(R.id.buttonNext);
		button.setOnClickListener(this);
	}

	public void loadDialog() {

		confirmBuilder = new AlertDialog.Builder(getActivity());
		confirmBuilder.setCancelable(false);

		// Yes runs loadCreate only while processClick is true and then clears it, so repeated taps
		// before the create reply send one request.
		confirmBuilder.setPositiveButton(R.string.dialog_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						if (processClick) {
							if (Ring.DEBUGGING) {
								Ring.debug(TAG, "onClick");
							}

							loadCreate();

							processClick = false;
						}
					}
				});

		// No re-enables Next, which onClick disabled before showing this dialog.
		confirmBuilder.setNegativeButton(R.string.dialog_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						button.setEnabled(true);
						dialog.cancel();
					}
				});
	}

	/**
	 * Each receiver listens on the app-local broadcast manager under the action whose extra it
	 * reads; onDestroy unregisters both.
	 */
	public void loadReceivers() {
		IntentFilter netchoice = new IntentFilter("network_choice");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mHandleNetworkChoice, netchoice);

		IntentFilter createProv = new IntentFilter("create_prov");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mHandleCreateProv, createProv);
	}

	/**
	 * Shows a progress dialog and sends the network-choice request; the result comes back through
	 * mHandleNetworkChoice, not as a return value.
	 */
	public void loadNetworkChoice(String _number) {

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			dialog = new ProgressDialog(getActivity(),
					ProgressDialog.THEME_HOLO_LIGHT);
		} else {
			dialog = new ProgressDialog(getActivity());
		}

		dialog.setMessage(getActivity().getString(R.string.processing));

		dialog.show();

		AHttpRequest ring = new AHttpRequest(getActivity());
		ring.networkChoice(_number);
	}

	/**
	 * Gathers the request fields and sends the create request, answered through mHandleCreateProv;
	 * unlike loadNetworkChoice, its progress dialog cannot be cancelled.
	 */
	public void loadCreate() {

		if (Ring.DEBUGGING) {
			Ring.debug(TAG, "loadCreate");
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			dialog = new ProgressDialog(getActivity(),
					ProgressDialog.THEME_HOLO_LIGHT);
		} else {
			dialog = new ProgressDialog(getActivity());
		}
		dialog.setMessage(getActivity().getString(R.string.processing));
		dialog.setCancelable(false);
		dialog.show();

		String gmail = "";
		String imei = "";
		String nc = "";
		String packageName = "";
		String versionCode = "";

		AccountManager manager = AccountManager.get(Ring
				.getApplicationContext());
		TelephonyManager tm = (TelephonyManager) Ring.getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		// From Android P on, the identifier comes from Utils.generateIMEI applied to the line
		// number; older releases use TelephonyManager.getDeviceId.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			imei = Utils.generateIMEI(tm.getLine1Number());
		} else {
			imei = tm.getDeviceId();
		}

		Account[] accounts = manager.getAccountsByType("com.google");

		// Only the first Google account is used, lower-cased when sent; with no such account an
		// empty string is sent.
		if (accounts.length != 0) {
			Account account = accounts[0];
			gmail = account.name;
		}

		nc = RingUtils.getNationalCode(number);
		packageName = getActivity().getPackageName();

		PackageManager packageManager = RingApplication.getAppContext()
				.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(RingApplication
					.getAppContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Appending to the empty string turns the integer version code into text, e.g. 42 becomes
		// "42".
		versionCode += packageInfo.versionCode;

		if (Ring.DEBUGGING) {
			Ring.debug(
					TAG,
					"Create params: gmail = " + gmail.toLowerCase() + ", imei = " + imei
							+ ", number = " + number + ", selectedItem = "
							+ selectedItem.substring(0, selectedItem.indexOf(" "))
							+ ", nc = " + nc + ", packageName = " + packageName);
		}

		// Only the selected text before its first space is sent, e.g. "7 Group A" sends "7".
		AHttpRequest prov = new AHttpRequest(getActivity());
		prov.create(gmail.toLowerCase(), imei, number, selectedItem.substring(0, selectedItem.indexOf(" ")),
				nc, versionCode);
	}

	/**
	 * Next is disabled at once and is re-enabled by the confirm dialog's No, a retry dialog, or an
	 * empty or default selection.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonNext) {
			button.setEnabled(false);
			selectedItem = spinner.getText().toString();
			if (Ring.DEBUGGING) {
				Ring.debug("RingApNGCFragment", "onClick", "selectedItem = "
						+ selectedItem);
				Ring.debug("RingApNGCFragment", "onClick", "defaultitemselected = "
						+ spinner.getDefaultItemSelected());
			}

			// An empty selection or the spinner's default item is rejected without a dialog.
			if (selectedItem != null && !selectedItem.isEmpty()
					&& !spinner.getDefaultItemSelected()) {
				confirmBuilder.setMessage(getActivity().getString(
						R.string.confirm_network_1)
						+ " "
						+ selectedItem
						+ " "
						+ getActivity().getString(R.string.confirm_network_2));
				AlertDialog alert = confirmBuilder.create();
				alert.show();
			} else {
				button.setEnabled(true);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Removes the receivers registered in onCreateView so later replies no longer reach this
	 * fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(mHandleNetworkChoice);
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(mHandleCreateProv);
	}

	/**
	 * Shows a non-cancelable error dialog: type 1 offers to reload the network choices, type 2 to
	 * resend the create request, and any other value gets only the title.
	 */
	public void isError(int type) {
		AlertDialog.Builder builder = null;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(getActivity(),
					AlertDialog.THEME_HOLO_LIGHT);
		} else {
			builder = new AlertDialog.Builder(getActivity());
		}

		builder.setTitle(R.string.error_title);

		switch (type) {
		case 1:
			builder.setMessage(R.string.try_again_dialog).setCancelable(false)
					.setNegativeButton(R.string.CancelButtonText,
							new DialogInterface.OnClickListener() {
								// Cancel just closes the dialog and leaves Next as it was.
								public void onClick(DialogInterface dialog,
										int id) {

								}
							})
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									loadNetworkChoice(number);
									button.setEnabled(true);
								}
							});
			break;
		case 2:
			builder.setMessage(R.string.error_orion_create)
					.setCancelable(false)
					.setNegativeButton(R.string.CancelButtonText,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Next, disabled by the click that started the create, works
									// again.
									button.setEnabled(true);
								}
							})
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// This retry calls loadCreate directly, without the
									// processClick check.
									loadCreate();
									button.setEnabled(true);
								}
							});
			break;
		}

		AlertDialog alert = builder.create();
		alert.show();
	}

}
