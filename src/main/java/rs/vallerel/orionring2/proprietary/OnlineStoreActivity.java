/*
 * Opens the provider's web shop for the signed-in user in a JavaScript-enabled WebView. onCreate
 * reads the user's identifiers from UserPreferences, then queues a Volley POST that sends broj and
 * receives a password. On a usable reply it posts username, password and tipnaplate as a form body
 * to the shop page. Otherwise it closes the progress dialog and shows an error dialog. The page
 * can close the activity through the JSInterface bridge, and the WebViewClient tracks redirects
 * with loadingFinished and redirect.
 */
package rs.vallerel.orionring2.proprietary;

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

public class OnlineStoreActivity extends Activity{
	private static final String TAG = "OnlineStoreActivity";
	private Tracker mTracker;
	private ProgressDialog pd;
	private String result = "";
	private int duration = Toast.LENGTH_LONG;
	/**
	 * loadingFinished and redirect together tell a real end of loading from a page end that a
	 * redirect follows. loadingFinished starts true, so the first navigation is not taken as a
	 * redirect.
	 */
	boolean loadingFinished = true;
	boolean redirect = false;
	private String username, broj, tipNaplate;
	WebView webview;
	private JavaScriptInterface JSInterface;
	private String postData;
	private Context mContext;
	private String message;
	private String pass;




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTracker = ((RingApplication) getApplication()).getTracker(
				RingApplication.RingTracker.APP_TRACKER);
		setContentView(R.layout.sit_card_payment);
		mContext=this;
		username = UserPreferences.getCRMUsername();
		broj = UserPreferences.getUsername();
		tipNaplate = UserPreferences.getProvUserType();
		
		
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.payment_loading));
		pd.show();
		if (Ring.DEBUGGING) Ring.debug("RingOnlineStoreActivity","onCreate", "username="+username+" broj="+broj+" tipNaplate="+tipNaplate);

		webview = (WebView) findViewById(R.id.sit_card_payment_id);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.setBackgroundColor(0);

		JSInterface = new JavaScriptInterface(this);
		// Pages loaded here can call JSInterface.closeWebView() from JavaScript to end this
		// activity.
		webview.addJavascriptInterface(JSInterface, "JSInterface");

		final Activity activity = this;

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A new URL arriving while a load is still in progress is marked as a redirect.
				if(!loadingFinished) {
					redirect = true;
				}
				loadingFinished = false;
				// Loading the URL here and returning true keeps every navigation inside this
				// WebView.
				webview.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				loadingFinished = false;
			}

			@Override
			public void onPageFinished(WebView view, String url){
				// A page end during a redirect leaves loadingFinished false. The next check then
				// clears redirect, so the following finish counts as complete.
				if(!redirect){
					loadingFinished = true;
				}
				if(!loadingFinished || redirect){
					redirect = false;
				}
				// The dialog shown in onCreate is dismissed on the first finished page, whether it
				// was a redirect or not.
				if (pd.isShowing()){
					pd.dismiss();
				}
			}


			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
			}

		});

		String url = "https://api.provider.example/prov/getPass.php";
		final StringRequest  stringRequest = new StringRequest (Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				Log.i("STORE_API",  "https://api.provider.example/prov/getPass.php " + "GET");
				result = response;

				// The literal text "null" is treated like an empty reply, so the shop is opened
				// only with a non-empty password.
				if (result != null && !result.isEmpty() && !result.equals("null")){
					pass = result;
					// the shop's login goes in a POST body, so the password stays out of the page's address
					postData ="username="+Uri.encode(username)+"&pass="+Uri.encode(pass)+"&tipnaplate="+Uri.encode(tipNaplate);
					if (Ring.DEBUGGING) Ring.debug("RingOnlineStoreActivity","onCreate", "postData prepared");
					
					// Runs postUrl on the main thread. The Thread object only serves as the
					// Runnable here and is never started.
					runOnUiThread(new Thread(new Runnable() {
						@Override
						public void run() {
							webview.postUrl("https://shop.provider.example/demos", postData.getBytes());
							Log.i("STORE_API",  "https://shop.provider.example/demos" + "POST");
						}
					}));

				} else{
					if (pd.isShowing()){
						pd.dismiss();
					}
					Utils.customDialog(OnlineStoreActivity.this, null, OnlineStoreActivity.this.getString(R.string.error_title), OnlineStoreActivity.this.getString(R.string.error_message));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (pd.isShowing()){
					pd.dismiss();
				}
				// The error dialog is skipped when the activity is already finishing, because it
				// would have no live window to attach to.
				if (!((OnlineStoreActivity)mContext).isFinishing()){
					Utils.customDialog(OnlineStoreActivity.this, null, OnlineStoreActivity.this.getString(R.string.error_title), OnlineStoreActivity.this.getString(R.string.error_message));
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley calls getParams while building the POST body, so broj is read at send
				// time and form-encoded as a single field.
				Map<String, String> params = new HashMap< >();
				params.put("broj", OnlineStoreActivity.this.broj);
				Log.i("STORE_API",  "https://api.provider.example/prov/getPass.php " + "POST" + "\n" + params.toString());
				return params;
			}
		};
		// With caching off, every visit fetches the password again instead of reusing an earlier
		// reply.
		stringRequest.setShouldCache(false);
		AHttpRequest.mRequestQueue.add(stringRequest);
	}



	public class JavaScriptInterface
	{
		Context mContext;

		JavaScriptInterface(Context c)
		{
			mContext = c;
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void closeWebView()
		{
			// Finishes the enclosing activity, not mContext. JavaScript interface calls arrive on
			// a WebView background thread.
			OnlineStoreActivity.this.finish();
		}    
	}

	@Override
	public void onStart() {
		super.onStart();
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
