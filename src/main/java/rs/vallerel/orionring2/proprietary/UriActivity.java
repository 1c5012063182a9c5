/*
 * Turns an incoming URI into a choice of numbers to call. For a tel URI the number is its
 * scheme-specific part; for any other URI the numbers come from ContactsUtils.getNumber with
 * "contact_id", as one comma-separated string. Each number becomes a row of a single-choice
 * dialog. Picking one builds an ACTION_CALL intent for that number and hands it to the dialer
 * fragment of the running MainActivity. Cancelling, the cancel button or any pause finishes the
 * activity.
 */
package rs.vallerel.orionring2.proprietary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.vallerel.orionring2.DialerFragment;
import rs.vallerel.orionring2.MainActivity;
import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.contacts.ContactsUtils;

public class UriActivity extends Activity {

	/**
	 * The builder is kept as a field; onCreate configures it and shows it once.
	 */
	AlertDialog.Builder alert;

	private String TAG = "UriActivity";
	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RingApplication application = (RingApplication) getApplication();
		mTracker = application.getTracker(RingApplication.RingTracker.APP_TRACKER);
		// Called before any content is added, as window features require.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		Uri uri = intent.getData();

		if (Ring.DEBUGGING) {
			Ring.debug("RingActivity", "onNewIntent", "DialerFragment.newOutgoingCall()");
			Ring.debug("DialerFragment", "newOutgoingCall", "uri: " + uri);
		}
		String items = "tel".equals(uri.getScheme()) ? uri.getSchemeSpecificPart() : ContactsUtils.getNumber(UriActivity.this, uri, "contact_id");

		if (Ring.DEBUGGING) Ring.debug("DialerFragment", "items", "items = " + items);
		// For example "0641,0652" gives two rows, "0641" and "0652"; a string without commas gives
		// one row.
		final String[] phones = items.split(",");

		alert = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ring_icon).setTitle(R.string.app_name)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.cancel();
						finish();
					}
				}).setNegativeButton(R.string.CancelButtonText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});

		// Row 0 starts checked, but nothing is called until a row is tapped, and the tap leaves
		// the dialog open.
		alert.setSingleChoiceItems(phones, 0,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With no running MainActivity, or no dialer fragment from it, the tap
						// does nothing.
						if (MainActivity.instance() != null) {
							DialerFragment dialerFragment = null;
							try {
								dialerFragment = MainActivity.instance().getDialerFragment();
							} catch (Exception e) {
								if (Ring.DEBUGGING)
									Ring.debug("RingUri", "Exception", "e = " + e.toString());
							}
							if (dialerFragment != null) {
								Intent intent = new Intent(Intent.ACTION_CALL);
								// The chosen number is put back into a tel URI, so "0641" becomes
								// "tel:0641".
								intent.setData(Uri.parse("tel:"+phones[which]));
								dialerFragment.newOutgoingCall(intent);
							}
						}
					}

				}
		);
		alert.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen in any way ends this activity, so it is never resumed with its
		// dialog.
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (Ring.PLAY_STORE) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
			mTracker.setScreenName(TAG);
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
