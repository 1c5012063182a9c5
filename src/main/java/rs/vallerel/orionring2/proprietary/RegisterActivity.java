/*
 * Shows a registration web page in a WebView for the stored username, with a progress dialog until
 * the first page finishes loading. The username is sent to the page as a URL-encoded JSON
 * parameter. The page can close the activity by calling closeWebView through the JavaScript bridge
 * registered as "JSInterface". onStart reports a screen view to Google Analytics only when
 * Ring.PLAY_STORE is set, while onStop always reports the activity stop.
 */
package rs.vallerel.orionring2.proprietary;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.internet.Urls;

public class RegisterActivity extends Activity {
	
	public class JavaScriptInterface {
		
		Context mContext;
		
		JavaScriptInterface(Context c) {
			mContext = c;
		}
		
		@JavascriptInterface
		public void closeWebView() {
			RegisterActivity.this.finish();
		}
		
	}
	
	private static final String TAG = RegisterActivity.class.getSimpleName();
	
	/**
	 * Shown in onCreate and set to null after the first page finishes, so later page loads in the
	 * same WebView skip the dismissal.
	 */
	private ProgressDialog pd;
	private JavaScriptInterface JSInterface;
	private String username = "";

	private AccountManager am;
	
	private Tracker mTracker;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		RingApplication application = (RingApplication) getApplication();
		mTracker = application.getTracker(RingApplication.RingTracker.APP_TRACKER);
		
		setContentView(R.layout.sit_card_payment);
		pd = new ProgressDialog(RegisterActivity.this);
		pd.setMessage(getString(R.string.payment_loading));
		pd.show();
		
		username = UserPreferences.getUsername();
		
		WebView mWebView = (WebView) findViewById(R.id.sit_card_payment_id);
		
		JSONObject json_register = new JSONObject();
		try {
			json_register.put("ring", username);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (Ring.DEBUGGING) Ring.debug("RingRegisterActivity", "onCreate", "url = " + Urls.REGISTRATION + "?json=" + json_register.toString() + "&android="+ 1);
		mWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				try{
					// Checked and wrapped so that a dialog that is already gone, or a failed
					// dismissal, does not escape the callback; finally clears pd in every case.
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
				}		
				catch (Exception e) {	            
		            
		        } finally {
		            pd = null;
		        }
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);				
			}
			
		});
		
		// JavaScript must be on for the page to reach the bridge added below.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.setBackgroundColor(0x000000);
		
		JSInterface = new JavaScriptInterface(this);
		// The page calls this as JSInterface.closeWebView().
		mWebView.addJavascriptInterface(JSInterface, "JSInterface");
		// For username "abc" this loads REGISTRATION?json={"ring":"abc"}&android=1, the JSON URL-encoded.
		mWebView.loadUrl(Urls.REGISTRATION + "?json=" + Uri.encode(json_register.toString()) + "&android="+ 1);

		// Logs the JSON in its unencoded form under the "GAJA_API" tag.
		Log.i("GAJA_API", Urls.REGISTRATION + " POST"
				+ "\n" + "?json=" + json_register.toString() + "&android="+ 1);
	}
	
    @Override
    public void onStart() {
      super.onStart();
      // The analytics start and screen view happen only when the PLAY_STORE flag is set; onStop
      // reports the stop without checking that flag.
      if (Ring.PLAY_STORE) {
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

        mTracker.setScreenName("RegisterActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
      } 
    }

    @Override
    public void onStop() {
      super.onStop();
      GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
