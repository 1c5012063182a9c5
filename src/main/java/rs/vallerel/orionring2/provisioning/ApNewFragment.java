/*
 * Shows the provisioning welcome screen and branches three ways: an existing user goes to the
 * account-update activity, a new user to the terms or number step, and a login user to the
 * credentials screen. The arguments decide whether the new-user button is swapped for the
 * existing-user button. Without arguments, the static AutoProvisioning.rings value decides
 * instead. The rings value travels with the account-update request, and an OK result restarts the
 * app at PrecheckActivity.
 */
package rs.vallerel.orionring2.provisioning;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import rs.vallerel.orionring2.PrecheckActivity;
import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.proprietary.Ring;

public class ApNewFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "ApNewFragment";

	private View mApNewView;
	private Button newUser;
	private Button orionUser;
	private Button existingRingUser;

	private static final String NEW = "NEW";
	private static final String IMEI_NOT_FOUND = "IMEI_NOT_FOUND";
	private static final int ACCOUNT_UPDATE = 101;

	/**
	 * Starts as NEW and is overwritten, possibly with null, whenever arguments exist.
	 */
	private String response = NEW;
	private String gmail = "";
	private String rings = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mApNewView = inflater.inflate(R.layout.ap_wellcomescreen, null);
		newUser = (Button) mApNewView.findViewById(R.id.non_orion_user_button);
		orionUser = (Button) mApNewView.findViewById(R.id.orion_user_button);
		existingRingUser = (Button) mApNewView
				.findViewById(R.id.existing_user_button);

		newUser.setOnClickListener(this);
		orionUser.setOnClickListener(this);
		existingRingUser.setOnClickListener(this);

		Bundle bundle = getArguments();
		if (bundle != null) {
			response = bundle.getString("response");

			// Only IMEI_NOT_FOUND, ignoring surrounding spaces, swaps the buttons; when other
			// arguments are present the static rings value is not consulted.
			if (response != null && response.trim().equals(IMEI_NOT_FOUND)) {
				rings = bundle.getString("rings");
				newUser.setVisibility(Button.GONE);
				existingRingUser.setVisibility(Button.VISIBLE);
			}
		} else if (AutoProvisioning.rings != null) {
			rings = AutoProvisioning.rings;
			newUser.setVisibility(Button.GONE);
			existingRingUser.setVisibility(Button.VISIBLE);
		}

		return mApNewView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.existing_user_button:
				Intent intent = new Intent(getActivity(), ApAccountUpdate.class);
				intent.putExtra("rings", rings);
				startActivityForResult(intent, ACCOUNT_UPDATE);
				break;
			case R.id.non_orion_user_button:
				// A stored apTOS flag of true opens the number step directly with option 0 and
				// empty credentials; otherwise the terms screen comes first.
				if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getActivity().getString(R.string.apTOS), false)) {
					AutoProvisioning provActivity = ((AutoProvisioning) getActivity());
					ApSGSMNFragment fragment = new ApSGSMNFragment();
					Bundle bundle = new Bundle();
					bundle.putInt("option", 0);
					bundle.putString("username", "");
					bundle.putString("password", "");
					fragment.setArguments(bundle);
					provActivity.addFragment(fragment, true);
				}
				else {
					((AutoProvisioning) getActivity()).addFragment(new ApTosFragment(), true);
				}
				break;
			case R.id.orion_user_button:
				((AutoProvisioning) getActivity()).addFragment(
						new ApOrionUserFragment(), true);
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (Ring.DEBUGGING) {
			Ring.debug(TAG, "requestCode: " + requestCode + ", resultCode: "
					+ resultCode);
		}

		switch (requestCode) {
		case ACCOUNT_UPDATE:

			// Only RESULT_OK acts: the provisioning activity finishes and the precheck screen
			// starts; any other result leaves this screen shown.
			switch (resultCode) {
			case Activity.RESULT_OK:
				getActivity().finish();
				Intent result = new Intent(getActivity(),
						PrecheckActivity.class);
				startActivity(result);
				break;
			}

			break;
		}
	}
}
