/*
 * Resumes device registration at the most advanced cleared step, showing each step as a fragment
 * in one container. onCreate reads the step flags from UserPrefrence and either hands over to
 * LauncherActivity or shows the matching fragment. addFragment and reverseFragment replace
 * whatever step is in the container and differ only in the direction of their slide animations.
 * The first step also gets the launching intent's response and, for an IMEI_NOT_FOUND response,
 * the rings extra, which is also kept in the static rings field. Screen views are sent to the
 * application's tracker only in Play Store builds.
 */
package rs.vallerel.orionring2.provisioning;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.vallerel.orionring2.LauncherActivity;
import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.helper.UserPrefrence;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingApplication;

public class AutoProvisioning extends FragmentActivity {

	private static final String IMEI_NOT_FOUND = "IMEI_NOT_FOUND";
	private static final String NEW = "NEW";
	private String TAG = "AutoProvisioning";
	private Tracker mTracker;
	public UserPrefrence preference;
	/**
	 * Holds the rings extra from the last launch that reported IMEI_NOT_FOUND; being static, it
	 * outlives this activity instance.
	 */
	public static String rings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTracker = ((RingApplication) getApplication())
				.getTracker(RingApplication.RingTracker.APP_TRACKER);
		setContentView(R.layout.ap_layout);

		preference = new UserPrefrence(this);

		// A recreated activity (e.g. after a rotation) keeps the step its fragment manager restored.
		if (savedInstanceState != null) return;

		// Checks run from step five down, so the highest cleared step wins; with none of steps two
		// to five cleared, the flow starts at ApNewFragment. Step five cleared means registration
		// is done, so this activity finishes and opens LauncherActivity.
		if (preference.isRegisterStepFiveClear()) {

			startActivity(new Intent(AutoProvisioning.this,
					LauncherActivity.class));
			finish();

		} else if (preference.isRegisterStepFourClear()) {

			addFragment(new ApFinalFragment(), false);

		} else if (preference.isRegisterStepThreeClear()) {

			addFragment(new ApNGCFragment(), false);

		} else if (preference.isRegisterStepTwoClear()) {

			addFragment(new ApSGSMNFragment(), false);

		} else {

			Intent i = getIntent();

			if (i != null) {
				String response = i.getStringExtra("response");
				ApNewFragment fragment = new ApNewFragment();
				Bundle arg = new Bundle();
				arg.putString("response", response);

				// The response is trimmed before the comparison, so IMEI_NOT_FOUND with
				// surrounding whitespace still forwards rings; any other or missing response is
				// passed on as it came.
				if (response != null && response.trim().equals(IMEI_NOT_FOUND)) {
					rings = i.getStringExtra("rings");
					arg.putString("rings", rings);
				}

				fragment.setArguments(arg);
				addFragment(fragment, false);

			} else {

				// Without a launching intent, the first step is told this is a NEW registration.
				ApNewFragment fragment = new ApNewFragment();
				Bundle arg = new Bundle();
				arg.putString("response", NEW);
				fragment.setArguments(arg);
				addFragment(fragment, false);

			}
		}
	}

	public void addFragment(Fragment fragment, boolean isAddToStack) {

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		// The flag only decides whether slide animations are set; the transaction is not added to
		// a back stack either way.
		if (isAddToStack) {

			transaction.setCustomAnimations(R.anim.slide_in_right,
					R.anim.slide_out_left, R.anim.slide_in_left,
					R.anim.slide_out_right);
		}
		transaction.replace(R.id.fregment_container, fragment);
		// commitAllowingStateLoss lets a step change go through even after the activity state is
		// saved, though such a change can be lost if the activity is recreated.
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Same as addFragment, but with mirrored animations for moving back a step.
	 */
	public void reverseFragment(Fragment fragment, boolean isAddToStack) {

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		if (isAddToStack) {

			transaction.setCustomAnimations(R.anim.slide_in_left,
					R.anim.slide_out_right, R.anim.slide_in_right,
					R.anim.slide_out_left);
		}
		transaction.replace(R.id.fregment_container, fragment);
		transaction.commitAllowingStateLoss();

	}

	@Override
	public void onStart() {
		super.onStart();

		if (Ring.PLAY_STORE) {

			// GA
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
			mTracker.setScreenName(TAG);
			mTracker.send((new HitBuilders.ScreenViewBuilder()).build());
			// GA End
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

}
