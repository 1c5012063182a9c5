/*
 * Fetches the user's balance with a Volley POST, then opens a payment web page in a WebView,
 * passing that balance and the user's identifiers in the query string. onCreate shows a progress
 * dialog, configures the WebView and queues the request. The response listener then either loads
 * the page or shows an error dialog, and every outcome dismisses the progress dialog. The page can
 * end the activity through the JavaScript bridge registered as JSInterface, while onStart and
 * onStop report the screen to Google Analytics.
 */
package rs.vallerel.orionring2.proprietary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.helper.Utils;
import rs.vallerel.orionring2.internet.AHttpRequest;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class SitCardActivity extends Activity {

	/**
	 * Used as the analytics screen name in onStart.
	 */
	private static final String TAG = "SitCardActivity";
	/**
	 * username comes from the CRM username and broj_telefona from the stored username; kredit
	 * holds the raw balance body once it arrives.
	 */
	private String username,broj_telefona,kredit;
	private JavaScriptInterface JSInterface;
	/**
	 * message is built only for the debug log; GETData is the query string appended to the payment
	 * page address.
	 */
	private String message,GETData;
	/**
	 * Sent as the android query parameter.
	 */
	private static final String ANDROID = "1";
	/**
	 * Shown before the request is queued and dismissed by whichever listener runs, so it stays up
	 * until the balance call resolves.
	 */
	private ProgressDialog pd;
    private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Get tracker.
        mTracker = ((RingApplication) getApplication()).getTracker(
                RingApplication.RingTracker.APP_TRACKER);

		setContentView(R.layout.sit_card_payment); 
		username = UserPreferences.getCRMUsername();
		broj_telefona = UserPreferences.getUsername();

		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.payment_loading));
		pd.show();


		final WebView webview = (WebView) findViewById(R.id.sit_card_payment_id);

		WebSettings setting = webview.getSettings();
		// JavaScript must be on for the page's scripts and for their calls into the JSInterface
		// bridge.
		setting.setJavaScriptEnabled(true);
		setting.setAllowFileAccess(true);
		// Overview mode with a wide viewport fits the page width to the screen, and the zoom
		// controls let the user enlarge it.
		setting.setLoadWithOverviewMode(true);
		setting.setUseWideViewPort(true);
		setting.setBuiltInZoomControls(true);
		// Fully transparent, so the layout behind the WebView shows until the page paints.
		webview.setBackgroundColor(0x00000000);
		// Page scripts reach the bridge object under the name JSInterface.
		webview.addJavascriptInterface(JSInterface = new JavaScriptInterface(this), "JSInterface");
		final Activity activity = this;
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Page-load errors only show a toast with the error description; the activity
				// stays open.
				Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
			}
		});

		// POSTs to the balance endpoint, with the form body supplied by getParams below.
		StringRequest balanceRequest = new StringRequest(Request.Method.POST,
				"https://api.telecom.example/ring/prov/stanje.php", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				String url = "https://api.telecom.example/ring/prov/stanje.php";
				Log.i("RING_API", url + " GET\n" + response);

				// An empty body or the literal text "null" counts as no balance and leads to the
				// error dialog. For a body of 12.50 the query becomes
				// ?username=…&telefon=…&android=1&kredit=12.50, because Uri.encode leaves digits
				// and dots unchanged.
				if(response != null && !response.isEmpty() && !response.equals("null")){
					kredit = response;
					GETData = "?username=" + Uri.encode(username) + "&telefon=" + Uri.encode(broj_telefona) + "&android=" + ANDROID + "&kredit=" + Uri.encode(kredit);
					message = "https://topup.telecom.example/msit1/logindo.asp" + GETData;
					Log.i("RING_API", "https://topup.telecom.example/msit1/logindo.asp" + " POST\n" + GETData);

					if (Ring.DEBUGGING) Ring.debug("RingSitCardPaymentActivity", "onCreate", "GETData = " + message);

					// runOnUiThread calls the Thread object's run method, which runs the wrapped
					// Runnable on the UI thread; no separate thread is started.
					runOnUiThread(new Thread(new Runnable() {
						public void run() {
							webview.loadUrl("https://topup.telecom.example/msit1/logindo.asp" + GETData);
							if(pd.isShowing()){
								pd.dismiss();
							}
						}
					}));
				} else {
					// The isShowing checks keep dismiss from acting on a dialog that is already
					// closed.
					if(pd.isShowing()){
						pd.dismiss();
					}
					Utils.customDialog(SitCardActivity.this, null, getString(R.string.error_title),getString(R.string.error_message));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Volley network or HTTP errors get the same generic error dialog as an unusable
				// body.
				if(pd.isShowing()){
					pd.dismiss();
				}
				Utils.customDialog(SitCardActivity.this, null, getString(R.string.error_title),getString(R.string.error_message));
			}
		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				HashMap<String,String> hash = new HashMap<>();
				hash.put("broj", broj_telefona);
				Log.i("RING_API", "https://api.telecom.example/ring/prov/stanje.php" + " POST\n" + hash.toString());

				return hash;
			}

		};
		// Caching is off, so each visit fetches a fresh balance.
		balanceRequest.setShouldCache(false);
		// Relies on the static queue in AHttpRequest having been created already.
		AHttpRequest.mRequestQueue.add(balanceRequest);
	}

    @Override
    public void onStart() {
        super.onStart();
        // Screen tracking runs only when Ring.PLAY_STORE is true.
        if(Ring.PLAY_STORE) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
            mTracker.setScreenName(TAG);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The stop is reported whatever the value of Ring.PLAY_STORE.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

	public class JavaScriptInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		JavaScriptInterface(Context c) {
			mContext = c;
		}

		/** Close this activity from the web page */
		@JavascriptInterface
		public void closeWebView(){
			// Finishes the enclosing activity; mContext plays no part.
			finish();
		}
	}
}
