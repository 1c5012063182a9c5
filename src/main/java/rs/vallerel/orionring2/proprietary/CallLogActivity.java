/*
 * Shows the details of one call-log entry and acts on it. onCreate reads the caller address, name,
 * picture, status, time and date from the intent's "content" bundle and builds a custom action
 * bar, then displayHistory fills the views and loads the contact picture on a background thread.
 * The number field that displayHistory derives from sipUri is shared by the contact lookup, the
 * picture loader and every click handler, so displayHistory has to run before any of them. onClick
 * dispatches on the tapped row to call back, add a contact, post a call or echo problem report
 * over Volley, or send an invite after a confirmation dialog. Invite results arrive through a
 * local broadcast receiver registered in onCreate and removed in onDestroy.
 */
package rs.vallerel.orionring2.proprietary;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import rs.vallerel.orionring2.Contact;
import rs.vallerel.orionring2.CoreUtils;
import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.RingManager;
import rs.vallerel.orionring2.chat.BaseActivity;
import rs.vallerel.orionring2.contacts.ContactActivity;
import rs.vallerel.orionring2.contacts.ContactsUtils;
import rs.vallerel.orionring2.database.ContactsDB;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.internet.Urls;
import rs.vallerel.orionring2.ui.AddressText;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * 
 * Activity history details
 * 
 */
public class CallLogActivity extends BaseActivity implements
		OnClickListener {

	private TextView callDirection;
	private TextView time;
	private TextView date;
	private RelativeLayout addToContacts;
	private RelativeLayout call;
	private TextView contactName;
	private TextView contactAddress;
	private ImageView contactPictureOver;
	/**
	 * Name passed in by the launching intent, or the SIP username when none was given; it becomes
	 * the displayed name of the outgoing call started from the call-back row.
	 */
	private String displayName;
	private String pictureUri;
	private String status;
	private String callTime;
	private String callDate;
	/**
	 * International form of the caller, derived from sipUri in displayHistory; it stays null until
	 * displayHistory has run at least once.
	 */
	private String number;
	/**
	 * Caller address. "-1" is shown as a hidden number, and "-2" or an empty string as a private
	 * number; these three values disable all click actions.
	 */
	private String sipUri;
	private Context context;
	private RelativeLayout prijaviProblemSaPozivom;
	private RelativeLayout prijaviProblemSaEhom;
	private RelativeLayout inviteContact;
	private static final String TAG = "CallLogActivity";
	/**
	 * One result dialog reused for every invite outcome; each caller sets its message before
	 * showing it.
	 */
	AlertDialog alert;
	AlertDialog.Builder alertDialog;
	AlertDialog alertCon;
	/**
	 * Confirmation builder; the invite click sets its buttons and shows a new dialog from it on
	 * each tap.
	 */
	AlertDialog.Builder alertConfirm;
	private boolean azuriran = true;
	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // Obtain the shared Tracker instance.
	    RingApplication application = (RingApplication) getApplication();
	    // Used only in onStart to send the screen-view hit for Play Store builds.
	    mTracker = application.getTracker(RingApplication.RingTracker.APP_TRACKER);

		// Must be requested before setContentView below. With the overlay feature the action bar
		// draws over the content, which is why the page gets a top margin equal to the bar height
		// further down.
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		Bundle extras;
		extras = getIntent().getBundleExtra("content");

		// The launching intent must carry a "content" bundle; without it extras is null and this
		// line throws.
		sipUri = extras.getString("SipUri");
		if (Ring.DEBUGGING)
			Ring.debug("HistoryDetailFragment", "onCreateView", "sipUri="
					+ sipUri);
		// Only the username part of the address is kept, so later comparisons against "-1" and
		// "-2" and the number conversions all work on that short form.
		sipUri = RingUtils.getUsernameFromAddress(sipUri);
		if (Ring.DEBUGGING)
			Ring.debug("HistoryDetailFragment", "onCreateView", "sipUri="
					+ sipUri);
		displayName = extras.getString("DisplayName");
		pictureUri = extras.getString("PictureUri");
		status = extras.getString("CallStatus");
		callTime = extras.getString("CallTime");
		callDate = extras.getString("CallDate");
		// Application context kept for the picture click's ContactActivity intent and for the
		// invite dialog messages.
		context = getApplicationContext();

		setContentView(R.layout.history_detail);

		// Setup action bar
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.show();
		LayoutInflater inflater = this.getLayoutInflater();
		// Inflated without a parent because it is handed to the action bar as its custom view
		// right after.
		View actionBarView = inflater.inflate(
				R.layout.historydetail_action_bar, null);
		actionBar = this.getSupportActionBar();

		actionBar.setCustomView(actionBarView);
		// Shows the home icon, the up arrow and the custom view together; leaving
		// DISPLAY_SHOW_CUSTOM out would hide the name and address views.
		actionBar
				.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
						| ActionBar.DISPLAY_HOME_AS_UP
						| ActionBar.DISPLAY_SHOW_CUSTOM);

		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.main_app_color)));
		// Stacked background and a transparent icon are only applied on API 14 and later.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			actionBar.setStackedBackgroundDrawable(new ColorDrawable(
				getResources().getColor(R.color.main_app_color)));
			actionBar.setIcon(new ColorDrawable(getResources().getColor(
				android.R.color.transparent)));
		}
		actionBar.setDisplayHomeAsUpEnabled(true);

		TypedValue tv = new TypedValue();
		int actionBarHeight = 0;
		// Resolves the theme's action bar height in pixels. For example 56dp on a density-2 screen
		// gives 112 px; if the attribute does not resolve, the margin stays 0 and the content
		// starts under the overlaid bar.
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
					getResources().getDisplayMetrics());

		// get custom layout
		LinearLayout page = (LinearLayout) findViewById(R.id.historydetail);

		// set margin
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) page
				.getLayoutParams();
		lp.setMargins(0, actionBarHeight, 0, 0);

		// save to custom layout
		page.setLayoutParams(lp);

		addToContacts = (RelativeLayout) findViewById(R.id.addContactRow);
		call = (RelativeLayout) findViewById(R.id.callBackRow);
		prijaviProblemSaPozivom = (RelativeLayout) findViewById(R.id.prijaviProblemSaPozivom);
		prijaviProblemSaEhom = (RelativeLayout) findViewById(R.id.prijaviProblemSaEhom);
		inviteContact = (RelativeLayout) findViewById(R.id.invite_contact);

		// The name and address views live in the custom action bar view, not in the activity
		// layout, so they are looked up through getCustomView.
		contactName = (TextView) actionBar.getCustomView().findViewById(
				R.id.contactName);

        /* If the display name has not been provided, use the username from the SIP address. */
        if (displayName == null && Ring.getApplicationContext().getResources().getBoolean(R.bool.only_display_username_if_unknown) && CoreUtils.isSipAddress(sipUri)) {
            // Fallback only when no name came with the intent, the
            // only_display_username_if_unknown resource is true, and sipUri is a SIP address.
            displayName = RingUtils.getUsernameFromAddress(sipUri);
        }

		contactAddress = (TextView) actionBar.getCustomView().findViewById(
				R.id.contactAddress);
		contactPictureOver = (ImageView) findViewById(R.id.contact_image);

		addToContacts.setOnClickListener(this);
		call.setOnClickListener(this);
		prijaviProblemSaPozivom.setOnClickListener(this);
		prijaviProblemSaEhom.setOnClickListener(this);

		// Tapping the picture opens the existing contact, or the system insert-or-edit screen
		// prefilled with the number when no contact matches. Hidden and private callers do
		// nothing.
		contactPictureOver.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!sipUri.equals("-1") && !sipUri.equals("-2")
						&& !sipUri.isEmpty()) {
					Contact contact = ContactsUtils
							.getContact(RingUtils.sipToInternationalNumber(sipUri));

					if (contact == null) {
						// Overwrites the shared number field with the form returned by
						// getNumberInternational before it is put into the intent.
						number = RingUtils.getNumberInternational(number);
						Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
						intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
						intent.putExtra(
								ContactsContract.Intents.Insert.PHONE, number);
						startActivity(intent);
					} else {
						String contactID = contact.getID();
						Intent intent = new Intent(context,
								ContactActivity.class);
						// ContactActivity receives the contact's ID under the "contact" key.
						intent.putExtra("contact", contactID);
						startActivity(intent);
					}
				}
			}
		});

		this.callDirection = (TextView) findViewById(R.id.callDirection);
		this.time = (TextView) findViewById(R.id.time);
		this.date = (TextView) findViewById(R.id.date);

		// Must run before the lookup below, because displayHistory is what sets the number field.
		this.displayHistory(status, callTime, callDate);
		Contact c = ContactsUtils.getContact(number);
		ContactsDB cDB = ContactsUtils.contactsDB();
		cDB.openForRead();
		
		// The invite row is hidden for callers already known as Ring contacts. Otherwise, a number
		// that parses is invitable only if it is a mobile number, and one that does not parse only
		// if it has at least 6 characters; for example "12345" fails to parse and has length 5, so
		// the row is hidden.
		if (c == null || !cDB.isRingContact(c.getID())) {
			// This local number shadows the field and is used only for the invite decision.
			String number = RingUtils.sipToInternationalNumber(sipUri);
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			Phonenumber.PhoneNumber phNumberProto = null;
			try {
				// With an empty region the parser can only read numbers that carry their own
				// country code; a parse failure leaves phNumberProto null and sends the decision
				// to the length check.
				phNumberProto = phoneUtil.parse(number, "");
			} catch (NumberParseException e) {
			}
			PhoneNumberUtil.PhoneNumberType numberType = null;
			if (phNumberProto != null)
				numberType = phoneUtil.getNumberType(phNumberProto);

			if (phNumberProto != null) {
				if (Ring.DEBUGGING) {
					Ring.debug("RingContactActivity", "invite",
							"type " + numberType);
				}
				// enable invite link only if num is mobile num and it is not
				// Ring number

				if (!phoneUtil.getNumberType(phNumberProto).equals(
						PhoneNumberUtil.PhoneNumberType.MOBILE)) {
					RelativeLayout invite = (RelativeLayout) findViewById(R.id.invite_contact);
					invite.setVisibility(View.GONE);
				} else
					inviteContact.setOnClickListener(this);
			} else {
				// Fallback when the number could not be parsed: short strings are treated as not
				// invitable.
				if (number.length() < 6) {
					RelativeLayout invite = (RelativeLayout) findViewById(R.id.invite_contact);
					invite.setVisibility(View.GONE);
				} else
					inviteContact.setOnClickListener(this);
			}
		} else {
			RelativeLayout invite = (RelativeLayout) findViewById(R.id.invite_contact);
			invite.setVisibility(View.GONE);
		}
		// The contacts database is opened only for the isRingContact check and closed right after
		// it.
		cDB.close();
		// Holo light dialogs on API 11 and later, the default theme before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		} else {
			alertDialog = new AlertDialog.Builder(this);
		}

		alertDialog.setTitle(R.string.invite_sms_title);
		alertDialog.setMessage(getString(R.string.invite_sms_information));
		// The OK listener is empty; the dialog dismisses itself when the button is pressed.
		alertDialog.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		// This dialog is shown again by the broadcast receiver and the invite click with different
		// messages.
		alert = alertDialog.create();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			alertConfirm = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		} else {
			alertConfirm = new AlertDialog.Builder(this);
		}

		alertConfirm.setTitle(R.string.invite_sms_title);
		alertConfirm.setMessage(R.string.invite_are_you_sure);
		// Built from the same builder that the invite click later reconfigures.
		alertCon = alertConfirm.create();
		// Registration here is paired with the unregister in onDestroy, so the receiver lives for
		// the whole activity.
		loadReceivers();
	}

	public void loadReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("invite_contact");
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mHandleInviteContactUpdate, filter);

	}

	/**
	 * Handles invite_contact broadcasts and shows the outcome in the shared alert dialog.
	 */
	private final BroadcastReceiver mHandleInviteContactUpdate = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String message = intent.getStringExtra("response");

			// Any "response" containing "OK" anywhere counts as sent, so "NOT OK" would also show
			// the success message. A broadcast without a "response" extra makes message null and
			// this call throws.
			if (message.contains("OK")) {
				alert.setMessage(context.getString(R.string.invite_sms_information));
				alert.show();
			}

			else {
				alert.setMessage(context.getString(R.string.invite_not_sent));
				alert.show();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that loadReceivers registered in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mHandleInviteContactUpdate);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Navigates to the parent activity; the call still falls through to super afterwards.
			NavUtils.navigateUpFromSameTask(this);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fills the name, address, direction, time and date views and starts the picture load. It runs
	 * from onCreate, onResume and changeDisplayedHistory, each run recomputing number and starting
	 * its own loader thread.
	 */
	private void displayHistory(String status, String callTime, String callDate) {

		number = RingUtils.sipToInternationalNumber(sipUri);
		// The contact name is looked up by the plain number from sipToNumber, while the number
		// field holds the international form.
		String contDisplayName = ContactsUtils.getContactName(
				Ring.getApplicationContext(), RingUtils.sipToNumber(sipUri));

		if (contDisplayName != null && !contDisplayName.equals(""))
			contactName.setText(contDisplayName);
		else
			contactName.setText(R.string.unknown_name);

		// "-1" becomes the hidden-number label, "-2" or empty the private-number label, and any
		// other value is shown as a formatted international number.
		if (sipUri.equals("-1"))
			contactAddress.setText(RingApplication.getAppContext().getString(
					R.string.hidden_number));
		else if (sipUri.equals("-2") || sipUri.isEmpty())
			contactAddress.setText(RingApplication.getAppContext().getString(
					R.string.private_number));
		else
			contactAddress.setText(RingUtils
					.displayInternationalPhoneNumber(number));

		// A caller who already has a contact name gets no add-contact row. Because onResume calls
		// this again, a contact just added from that row hides the row on return.
		if (contDisplayName != null && !contDisplayName.equals("")) {
			findViewById(R.id.addContactRow).setVisibility(View.GONE);
		}
		// The three known status strings are localized; any other status is shown as it is. A null
		// status throws here.
		if (status.equals("Missed"))
			this.callDirection.setText(getString(R.string.call_state_missed));
		else if (status.equals("Incoming"))
			this.callDirection
					.setText(getString(R.string.call_state_incoming));
		else if (status.equals("Outgoing"))
			this.callDirection
					.setText(getString(R.string.call_state_outgoing));
		else
			this.callDirection.setText(status);
		this.time.setText((callTime == null) ? "" : callTime);
		// callDate must be a millisecond timestamp string; timestampToHumanDate throws on null or
		// non-numeric text.
		this.date.setText(timestampToHumanDate(callDate));

		// Loads the picture off the UI thread. A stored profile picture is preferred, and the
		// contacts picture is used only when there is none.
		Thread loadingContactImageThread = new Thread(new Runnable() {

			@Override
			public void run() {

				String profile_image = null;
				// check if profile picture exists
                ContactsDB contactsDb = ContactsUtils.contactsDB();
                contactsDb.openForRead();
                
                if(contactsDb.hasProfilePicture(number)) {
					profile_image = contactsDb.profilePicturePath(number);
				}
				if (profile_image != null) {
					File imgFile = new File(profile_image);
					// A path recorded in the database whose file is missing on disk falls through
					// to the contacts picture.
					if (imgFile.exists()) {
                        if (Ring.DEBUGGING)
                            Ring.debug("HistoryDetailFragment", "displayHistory", "profile_image=" + profile_image);
                        final Bitmap bm = BitmapFactory.decodeFile(profile_image);
						// Decoding happens on the worker thread, but the view may only be touched
						// on the UI thread, so the bitmap is handed over with runOnUiThread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								contactPictureOver.setImageBitmap(bm);
							}
						});

						// Returning here skips the contacts-picture lookup once a profile picture
						// has been shown.
						return;
					}
				}

				try {
					// An OutOfMemoryError while loading the large picture is caught and ignored,
					// leaving the current image unchanged.
					final Bitmap contactPicture = ContactsUtils.getContactPictureBig(
							CallLogActivity.this, number);
                    if (Ring.DEBUGGING)
                        Ring.debug("HistoryDetailFragment", "displayHistory", "contactPicture=" + contactPicture);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// A null picture leaves the image from the layout in place.
							if (contactPicture != null) {
								contactPictureOver
										.setImageBitmap(contactPicture);
							}
						}
					});
				} catch (OutOfMemoryError outOfMemoryError) {
				}
			}
		});
		if (!loadingContactImageThread.isAlive()) {
			loadingContactImageThread.setName("LoadingContactImage");
			// The thread is named so it can be told apart in thread dumps.
			loadingContactImageThread.start();
		}
	}

	/**
	 * Replaces the caller, name and picture fields and redraws through displayHistory, applying
	 * the same username fallback for a missing name as onCreate.
	 */
	public void changeDisplayedHistory(final String sipUri,
			String displayName, final String pictureUri, final String status,
			final String startTime, final String startDate) {

        String contDisplayName = displayName;
        if (displayName == null && Ring.getApplicationContext().getResources().getBoolean(R.bool.only_display_username_if_unknown) && CoreUtils.isSipAddress(sipUri)) {
            contDisplayName = RingUtils.getUsernameFromAddress(sipUri);
        }

		this.sipUri = sipUri;
		this.displayName = contDisplayName;
		this.pictureUri = pictureUri;
		this.displayHistory(status, startTime, startDate);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with activityResumed in onResume to tell the application whether this screen is
		// in the foreground.
		RingApplication.activityPaused(); // On Pause notify the Application
	}

	@Override
	public void onResume() {
		super.onResume();
		RingApplication.activityResumed(); // On Resume notify the Application
		// Re-running displayHistory here refreshes the name, the add-contact row and the picture
		// after returning from the contacts app.
		displayHistory(status, callTime, callDate);
	}

	@Override
	public void onClick(final View view) {
		int id = view.getId();
		// Hidden and private callers have no usable address, so every row click is ignored for
		// them.
		if (!sipUri.equals("-1") && !sipUri.equals("-2") && !sipUri.isEmpty()) {
			String dialAddress = RingUtils.sipToInternationalNumber(sipUri);
			String chatAddress = RingUtils.getNumberForMessage(dialAddress);
			if (Ring.DEBUGGING)
				Ring.debug("HistoryDetailFragment", "onClick",
						"dialAddress=" + dialAddress);
			if (Ring.DEBUGGING)
				Ring.debug("HistoryDetailFragment", "onClick",
						"chatAddress=" + chatAddress);
			if (id == R.id.callBackRow) {
				// Wraps the number and display name in an AddressText, which is what
				// newOutgoingCall takes as the target address.
				RingManager.AddressType address = new AddressText(this, null);
				address.setDisplayedName(displayName);
				address.setText(number);
				// A call is placed only when the core instance exists and no call is in progress;
				// otherwise the tap does nothing. Analytics are sent just before the call.
				if (Ring.isLC()
						&& (RingManager.getLc().getCallsNb() == 0)) {
					RingApplication ringApplication = (RingApplication)RingApplication.getAppContext();
					ringApplication.sendCallAnalytics("CallLogActivity");
					RingManager.getInstance().newOutgoingCall(address, this);
				}
			} else if (id == R.id.addContactRow) {

				// Same insert-or-edit flow as the picture click, also overwriting the shared
				// number field.
				number = RingUtils.getNumberInternational(number);
				Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
				intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
				intent.putExtra(ContactsContract.Intents.Insert.PHONE,
						number);
				startActivity(intent);
			}else if (id == R.id.prijaviProblemSaPozivom) {
				if (Ring.DEBUGGING)
					Ring.debug("HistoryDetailFragment", "onClick",
							"Prijava problema sa pozivom");
				String url = "https://provisioning.example/app/prov/call_problem.php";
				if (Ring.DEBUGGING)
					Ring.debug("HistoryDetailFragment", "onClick", "url=" + url);
				if (Ring.DEBUGGING)
					Ring.debug("HistoryDetailFragment", "onClick",
							"Kreiram listu parametara za POST:");
				String number_a;
				String number_b;
				final String mnumber_a;
				final String mnumber_b;
				final String reported_by = UserPreferences.getUsername();
				// The report always names the caller as number_a and the callee as number_b. For
				// an incoming call the remote number is a and the user is b; every other status,
				// Missed included, puts the user as a.
				if (status.equals("Incoming")) {
					number_a = RingUtils.getNumberForMessage(number);
					number_b = reported_by;
				} else {
					number_a = reported_by;
					number_b = RingUtils.getNumberForMessage(number);
				}
				mnumber_a = number_a;
				mnumber_b = number_b;
				if (Ring.DEBUGGING)
					Ring.debug("HistoryDetailFragment", "onClick", "callDate="
							+ callDate);
				// callDate is parsed as epoch milliseconds. A non-numeric value throws
				// NumberFormatException and the report is not sent.
				Long tsLong = Long.parseLong(callDate);
				Date date = new Date(tsLong);
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// Formatted in the device's default time zone; for example 0 becomes "1970-01-01
				// 00:00:00" on a device set to UTC.
				final String atime = sdf.format(date);

				Boolean lNoConnectivity = false;
				// Without connectivity the network-unreachable toast is shown and nothing is sent.
				if (Ring.connectivity == Ring.NETWORK_NO_CONNECTIVITY) {
					lNoConnectivity = true;
				}
				if (Ring.DEBUGGING)
					Ring.debug("HistoryDetailFragment", "onClick",
							"lNoConnectivity=" + lNoConnectivity);

				if (lNoConnectivity) {
					Ring.laInstance
							.displayCustomToast(
									RingApplication.getAppContext().getString(
											R.string.error_network_unreachable),
									Toast.LENGTH_SHORT);

				} else {
					// Request a string response from the provided URL.
					if (Ring.DEBUGGING)
						Ring.debug("HistoryDetailFragment", "onClick",
								"Šaljem POST zahtev...");
					// POSTs the report as form parameters. Responses are sorted by their prefix:
					// "Error" gives the failure toast, "OK" the success toast, and anything else
					// or null the generic error toast.
					StringRequest stringRequest = new StringRequest(
							Request.Method.POST, url,
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									Log.i("APP_API",
											url + " GET\n" + response);
									if (Ring.DEBUGGING)
										Ring.debug("HistoryDetailFragment",
												"onClick",
												"Dobio sam odgovor: "
														+ response);
									if (response != null) {
										if (response.startsWith("Error"))
											Ring.laInstance
													.displayCustomToast(
															RingApplication
																	.getAppContext()
																	.getString(
																			R.string.call_problem_sent_unsuccessfully),
															Toast.LENGTH_SHORT);
										else if (response.startsWith("OK"))
											Ring.laInstance
													.displayCustomToast(
															RingApplication
																	.getAppContext()
																	.getString(
																			R.string.call_problem_sent_successfully),
															Toast.LENGTH_SHORT);
										else
											Ring.laInstance
													.displayCustomToast(
															RingApplication
																	.getAppContext()
																	.getString(
																			R.string.error),
															Toast.LENGTH_SHORT);
									} else {
										Ring.laInstance
												.displayCustomToast(
														RingApplication
																.getAppContext()
																.getString(
																		R.string.error),
														Toast.LENGTH_SHORT);
									}
								}
							}, new Response.ErrorListener() {
								// A Volley error produces no toast; only a delivered response
								// reaches the user.
								@Override
								public void onErrorResponse(VolleyError error) {
								}
							}) {
						@Override
						protected Map<String, String> getParams()
								throws AuthFailureError {
							// Volley calls getParams when it builds the body, so the final fields
							// captured above are what get sent; the type is always UNKNOWN for
							// this row.
							Map<String, String> params = new HashMap<String, String>();

							params.put("number_a", mnumber_a);
							params.put("number_b", mnumber_b);
							params.put("atime", atime);
							params.put("type", "UNKNOWN");
							params.put("reported_by", reported_by);
							Log.i("APP_API", url + " POST\n"
									+ params.toString());
							return params;
						}
					};
					// Caching is turned off so every tap posts a fresh report.
					stringRequest.setShouldCache(false);
					// Add the request to the RequestQueue.
					AHttpRequest.mRequestQueue.add(stringRequest);
				}
			}	else if (id == R.id.prijaviProblemSaEhom) {
				// Same flow as the call-problem report above, including the number ordering and
				// the date format; only the type parameter differs.
				if (Ring.DEBUGGING)
					Ring.debug("HistoryDetailFragment", "onClick",
							"Prijava problema sa ehom");
				String url = "https://provisioning.example/app/prov/call_problem.php";
				if (Ring.DEBUGGING)
					Ring.debug("HistoryDetailFragment", "onClick", "url=" + url);
				if (Ring.DEBUGGING)
					Ring.debug("HistoryDetailFragment", "onClick",
							"Kreiram listu parametara za POST:");
				String number_a;
				String number_b;
				final String mnumber_a;
				final String mnumber_b;
				final String reported_by = UserPreferences.getUsername();
				if (status.equals("Incoming")) {
					number_a = RingUtils.getNumberForMessage(number);
					number_b = reported_by;
				} else {
					number_a = reported_by;
					number_b = RingUtils.getNumberForMessage(number);
				}
				mnumber_a = number_a;
				mnumber_b = number_b;
				if (Ring.DEBUGGING)
					Ring.debug("HistoryDetailFragment", "onClick", "callDate="
							+ callDate);
				Long tsLong = Long.parseLong(callDate);
				Date date = new Date(tsLong);
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				final String atime = sdf.format(date);

				Boolean lNoConnectivity = false;
				if (Ring.connectivity == Ring.NETWORK_NO_CONNECTIVITY) {
					lNoConnectivity = true;
				}
				if (Ring.DEBUGGING)
					Ring.debug("HistoryDetailFragment", "onClick",
							"lNoConnectivity=" + lNoConnectivity);

				if (lNoConnectivity) {
					Ring.laInstance
							.displayCustomToast(
									RingApplication.getAppContext().getString(
											R.string.error_network_unreachable),
									Toast.LENGTH_SHORT);

				} else {
					// Request a string response from the provided URL.
					if (Ring.DEBUGGING)
						Ring.debug("HistoryDetailFragment", "onClick",
								"Šaljem POST zahtev...");
					StringRequest stringRequest = new StringRequest(
							Request.Method.POST, url,
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									Log.i("APP_API",
											url + " GET\n" + response);
									if (Ring.DEBUGGING)
										Ring.debug("HistoryDetailFragment",
												"onClick",
												"Dobio sam odgovor: "
														+ response);
									if (response != null) {
										if (response.startsWith("Error"))
											Ring.laInstance
													.displayCustomToast(
															RingApplication
																	.getAppContext()
																	.getString(
																			R.string.call_problem_sent_unsuccessfully),
															Toast.LENGTH_SHORT);
										else if (response.startsWith("OK"))
											Ring.laInstance
													.displayCustomToast(
															RingApplication
																	.getAppContext()
																	.getString(
																			R.string.call_problem_sent_successfully),
															Toast.LENGTH_SHORT);
										else
											Ring.laInstance
													.displayCustomToast(
															RingApplication
																	.getAppContext()
																	.getString(
																			R.string.error),
															Toast.LENGTH_SHORT);
									} else {
										Ring.laInstance
												.displayCustomToast(
														RingApplication
																.getAppContext()
																.getString(
																		R.string.error),
														Toast.LENGTH_SHORT);
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
								}
							}) {
						@Override
						protected Map<String, String> getParams()
								throws AuthFailureError {
							Map<String, String> params = new HashMap<String, String>();

							params.put("number_a", mnumber_a);
							params.put("number_b", mnumber_b);
							params.put("atime", atime);
							// ECHO is the only value that tells this report apart from the
							// call-problem report.
							params.put("type", "ECHO");
							params.put("reported_by", reported_by);
							Log.i("APP_API", url + " POST\n"
									+ params.toString());
							return params;
						}
					};
					stringRequest.setShouldCache(false);
					// Add the request to the RequestQueue.
					AHttpRequest.mRequestQueue.add(stringRequest);
				}
			} else if (id == R.id.invite_contact) {
				// The builder is reconfigured on each tap before a new confirmation dialog is
				// shown from it.
				alertConfirm.setTitle(R.string.invite_sms_title);
				alertConfirm.setMessage(R.string.invite_are_you_sure);

				alertConfirm.setPositiveButton(R.string.invite_button_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							
								try {
									// Without connectivity the shared alert explains why and no
									// request is made.
									if (Ring.connectivity == Ring.NETWORK_NO_CONNECTIVITY) {
										alert.setMessage(Ring.getApplicationContext().getString(R.string.connectivity_no_network));
										alert.show();
										return;
									}
									// The shared number field is converted to international form
									// for the invite.
									String inviteNumber = RingUtils.getNumberInternational(number);
									
									String myUserName = UserPreferences
											.getUsername();

									// An empty username shows the not-sent message instead of
									// sending.
									if (!myUserName.isEmpty()) {
										myUserName = myUserName.replace(" ",
												"");
										// Spaces and plus signs are stripped from the invite
										// number, so "+1 555 0100" becomes "15550100".
										inviteNumber = inviteNumber.replace(" ", "").replace("+", "");
										AHttpRequest sendRequest = new AHttpRequest();

										sendRequest.sendInvite(Urls.INVITE_URL, UserPreferences.getUsername(), inviteNumber);
									} else {
										alert.setMessage(context
												.getString(R.string.invite_not_sent));
										alert.show();
									}

								} catch (Exception e) {
									// Any exception during the invite, such as a null username or
									// number, ends in the not-sent message.
									alert.setMessage(Ring.getApplicationContext().getString(
											R.string.invite_not_sent));
									alert.show();
								}
							}
						});
				alertConfirm.setNegativeButton(R.string.invite_button_no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Pressing the negative button also closes the shown dialog by
								// itself.
								alertCon.cancel();
							}
						});
				// show() on the builder creates a new dialog on each tap.
				alertConfirm.show();

			}
		}
	}

	/**
	 * Convert a call timestamp in milliseconds into a user readable string
	 * using the history_detail_date_format resource.
	 */
	private String timestampToHumanDate(String timestamp) {
		// The timestamp must be a millisecond string; Long.parseLong throws on null or non-numeric
		// text. The pattern comes from the history_detail_date_format resource and is applied in
		// the default time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(Long.parseLong(timestamp));
		SimpleDateFormat sdf = new SimpleDateFormat(
				RingUtils.getStringFromRes(R.string.history_detail_date_format));
		return sdf.format(calendar.getTime());
	}

	/**
	 * Shows a warning that the user has not updated to the latest version
	 * and cannot receive messages.
	 */
	public void createWindow() {
		// The positive button's listener is empty; pressing it only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Upozorenje");
		builder.setMessage(
				"Korisnik nije azurirao poslednju verziju i nije u mogucnosti da prima poruke")
				.setPositiveButton("Izadji",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}
	  @Override
	    public void onStart() {
	        super.onStart();
			// Analytics and the screen view are reported only for Play Store builds, while onStop
			// reports the activity stop in every build.
			if (Ring.PLAY_STORE) {
				GoogleAnalytics.getInstance(this).reportActivityStart(this);

				mTracker.setScreenName("CallLogActivity");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
		}

	    @Override
	    protected void onStop() {
	        super.onStop();
	        GoogleAnalytics.getInstance(this).reportActivityStop(this);
	    }
}
