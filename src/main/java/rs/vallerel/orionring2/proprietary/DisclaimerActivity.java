/*
 * Shows the disclaimer screen under an overlaid, recoloured action bar and opens the terms
 * document in a viewer app when one paragraph is tapped. It also reports screen views to the
 * shared analytics tracker. Up navigation returns to the parent activity, and pause and resume are
 * forwarded to RingApplication's static hooks.
 */
package rs.vallerel.orionring2.proprietary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.vallerel.orionring2.R;

public class DisclaimerActivity extends AppCompatActivity {
	private static final String TAG = "DisclaimerActivity";
	final String uriString = "http://vendor.example/terms/ringplusterms.pdf";
	Context c;

	private Tracker mTracker;

	protected void onCreate (Bundle savedInstance) {
		// The window feature must be requested before super.onCreate and setContentView, because
		// Android throws if it is requested after content has been added, so this line has to stay
		// first.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstance);
		
		 // Obtain the shared Tracker instance.
		RingApplication application = (RingApplication) getApplication();
		mTracker = application.getTracker(RingApplication.RingTracker.APP_TRACKER);

		setContentView(R.layout.ring_disclaimer_activity_layout);
		c = this;

		// This assumes the theme supplies a support action bar; getSupportActionBar returns null
		// otherwise, and the calls below would fail.
		ActionBar ab = getSupportActionBar();
		ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_app_color)));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { //14 or above
			ab.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_app_color)));
			// Replaces the icon with a fully transparent drawable so that no icon is visible.
			ab.setIcon(new ColorDrawable(Color.parseColor("#00000000")));
		}
		
		ab.setTitle(R.string.disclaimer_title);
		ab.show();
	
		TextView tv = (TextView) this.findViewById(R.id.disclaimer_pas4);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_VIEW leaves the document link to whichever installed app handles it.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
				DisclaimerActivity.this.startActivity(i);
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Screen views are sent only in Play Store builds, while onStop reports the stop in every
		// build.
		if (Ring.PLAY_STORE) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
			mTracker.setScreenName("DisclaimerActivity");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        RingApplication.activityPaused(); // On Pause notify the Application
    }

    @Override
    protected void onResume() {
        super.onResume();
        RingApplication.activityResumed(); // On Resume notify the Application
    }

}
