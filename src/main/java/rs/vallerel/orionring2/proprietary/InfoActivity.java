/*
 * Shows the web page whose address arrives in the launching intent's "url" extra inside a WebView.
 * A progress dialog stays up from onCreate until the first page finishes loading. The lifecycle
 * callbacks report screen views to Google Analytics when Ring.PLAY_STORE is set, and tell
 * RingApplication when the activity pauses or resumes.
 */
package rs.vallerel.orionring2.proprietary;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.vallerel.orionring2.R;

public class InfoActivity extends FragmentActivity {
	private static final String TAG = "InfoActivity";
	private Tracker mTracker;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		mTracker = ((RingApplication) getApplication()).getTracker(
				RingApplication.RingTracker.APP_TRACKER);
		
		setContentView(R.layout.ring_info_layout);
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.payment_loading));
		pd.show();
		// Precondition: the starting intent must carry an extras bundle holding a "url" string.
		String url= getIntent().getExtras().getString("url");
		WebView webViewInfo = (WebView)findViewById(R.id.webViewInfo);

		webViewInfo.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The default returns false, so tapped links keep loading inside this WebView
				// rather than opening another app.
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}


			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// onPageFinished fires again for every later navigation, after the dialog is
				// already gone, so it is dismissed only while it still shows.
				if (pd.isShowing()){
					pd.dismiss();
				} 
			}
		});

		webViewInfo.loadUrl(url);


	}

	@Override
	protected void onPause() {
		super.onPause();
		RingApplication.activityPaused();// On pause notify the Application
	}

	@Override
	protected void onResume() {
		super.onResume();
		RingApplication.activityResumed();// On resume notify the Application
	}	
	
	@Override
	public void onStart() {
		super.onStart();
		// mTracker is used only inside this branch, so non-Play-Store builds send no screen view.
		if(Ring.PLAY_STORE) {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);				
		// Set screen name.
		mTracker.setScreenName(TAG);
		
		// Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
