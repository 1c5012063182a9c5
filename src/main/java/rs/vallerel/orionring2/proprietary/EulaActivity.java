/*
 * Shows the licence agreement screen and records the user's choice. Accepting with the checkbox
 * ticked reports ACCEPT through AHttpRequest, stores the acceptance flag in default shared
 * preferences and moves on to PrecheckActivity. Declining reports DECLINE and closes the screen.
 * onCreate first checks connectivity, and when offline it shows a non-cancelable dialog whose only
 * button finishes the activity; it then wires the buttons through addListenerOnButton. Screen
 * views go to the analytics tracker only in Play Store builds.
 */
package rs.vallerel.orionring2.proprietary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.vallerel.orionring2.PrecheckActivity;
import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.internet.AHttpRequest;

public class EulaActivity extends Activity implements View.OnClickListener {

	private String TAG = "EulaActivity";
	private Context mContext;
	private SharedPreferences mPref;
	private Button accept;
	private Button decline;
	private CheckBox acceptEula;
	private TextView view;
	private Tracker mTracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		RingApplication application = (RingApplication) getApplication();
        mTracker = application.getTracker(RingApplication.RingTracker.APP_TRACKER);
		
		setContentView(R.layout.eula_screen);
		mContext = this;
		// The listeners are still attached when offline; the blocking dialog sits above them until
		// OK ends the activity.
		if(!RingUtils.isNetworkOnline())
		{
			noNetworkConnection();
		}
		addListenerOnButton();
	}
	
	public void addListenerOnButton() {

		accept = (Button)findViewById(R.id.eulascreen_accept);
		decline = (Button)findViewById(R.id.eulascreen_decline);
		view = (TextView)findViewById(R.id.tv_eula_more);
		acceptEula = (CheckBox)findViewById(R.id.checkBox);
		
		accept.setOnClickListener(this);
		decline.setOnClickListener(this);
		view.setOnClickListener(this);
		
		acceptEula.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
		
		
		// mPref is assigned here, so onClick relies on addListenerOnButton having run first.
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	
	}

	@Override
	public void onClick(View v) {
		// A new request helper is created for each click, including clicks that send nothing.
		AHttpRequest ahr = new AHttpRequest();
		switch (v.getId()) {
		case R.id.eulascreen_accept:
			
			// Acceptance requires the checkbox; the checked-change listener is empty, so ticking
			// alone does nothing until Accept is pressed.
			if (acceptEula.isChecked()) {
				
				ahr.ringeula("ACCEPT");
				
				// The flag, keyed by the apEula string resource, is written only when it is not
				// already true; commit writes synchronously before the next screen starts.
				if(!mPref.getBoolean(getApplicationContext().getString(R.string.apEula), false))
					mPref.edit().putBoolean(getApplicationContext().getString(R.string.apEula), true).commit();
				
				startActivity(new Intent(mContext,PrecheckActivity.class));
				// finish removes the agreement screen from the back stack, so Back from
				// PrecheckActivity does not return here.
				finish();
				
			} else {
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				alertDialogBuilder.setTitle("Alert")
				.setMessage(R.string.eula_check_box)
				.setNegativeButton(android.R.string.ok,null)
				.setIcon(android.R.drawable.ic_dialog_alert);

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();

			}
			break;
			
		case R.id.eulascreen_decline:
			// Declining leaves the stored flag unchanged.
			ahr.ringeula("DECLINE");
			finish();
			break;
			
		case R.id.tv_eula_more:
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://product.example/uslovi"));
            startActivity(i);
			
			break;

		default:
			break;
		}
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
	
	public void noNetworkConnection() {
		final AlertDialog.Builder builder;
		// From API 11 the Holo light dialog theme is applied; older devices get the default dialog
		// style.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { //11
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		}
		else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setTitle(R.string.pref_network_title);
		builder.setMessage(R.string.error_network_unreachable)
			.setCancelable(false)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					EulaActivity.this.finish();
				}
			});
		final AlertDialog alert = builder.create();
		alert.show();
		}
}
