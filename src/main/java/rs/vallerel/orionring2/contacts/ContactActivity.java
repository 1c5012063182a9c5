/*
 * Shows one contact's details in the header of a parallax list, in one of two modes picked by the
 * "contact" intent extra: an empty value shows the user's own entry, and anything else is taken as
 * an address-book contact id. onCreate builds the header, the action bar and the invite dialogs,
 * and registers the invite receiver. onResume fills the phone and email lists, either from the
 * user's own preferences or from kreirajOsobu, with numbers that ContactsDB knows as Ring numbers
 * put first. Phone rows offer calling, and for other numbers an SMS invite whose outcome arrives
 * by local broadcast. In own mode a new photo is stored, copied, uploaded and announced by a
 * "profile_image" broadcast in onActivityResult; for camera shots it relies on the static filePath
 * set by getTempUri.
 */
package rs.vallerel.orionring2.contacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import rs.vallerel.orionring2.Contact;
import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.chat.BaseActivity;
import rs.vallerel.orionring2.chat.ChatFragment;
import rs.vallerel.orionring2.database.ContactsDB;
import rs.vallerel.orionring2.helper.UserPrefrence;
import rs.vallerel.orionring2.helper.Utils;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.internet.HttpRequest;
import rs.vallerel.orionring2.internet.Urls;
import rs.vallerel.orionring2.models.UserDetail;
import rs.vallerel.orionring2.proprietary.FetchProfilePictures;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingApplication;
import rs.vallerel.orionring2.proprietary.RingUtils;
import rs.vallerel.orionring2.proprietary.UserPreferences;
import rs.vallerel.orionring2.ui.ExpandableHeightListView;
import rs.vallerel.orionring2.ui.ParallaxScollListView;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class ContactActivity extends BaseActivity {

    private static final String TAG = "ContactActivity";

	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult; a camera
	 * result reads filePath, a gallery result reads the returned URI.
	 */
	private static final int PROFILE_PICTURE_CHANGE_CAMERA = 109;
	private static final int PROFILE_PICTURE_CHANGE_IMAGE = 110;
	public static final String DISPLAY_NAME = "display_name";
	public static final String CONTACT_ID = "contact_id";
	public static final String PICTURE = "picture";
	public static final String ITEM = "item";
	public static final String ITEM_TYPE = "item_type";
	public static final String ITEM_CLASS = "item_class";
	/**
	 * Filled by kreirajOsobu in onResume in contact mode and stays null in own mode;
	 * setProfileImage reads its photo URI as a fallback.
	 */
	Osoba osoba = null;
	/**
	 * Copy of contactId set in onResume; the edit and view intents append it to the Contacts
	 * content URI when clicked, so they read its value at click time.
	 */
	String id = null;
	/**
	 * Set to true by a phone row whose number is a Ring number and not reset in this class, so
	 * afterwards the mobile and length checks in later rows no longer enable the invite button.
	 */
	boolean isRingContact = false;

	Contact contact;

	private Context context;

	/**
	 * Backs listaTelefonaPrikaz; setMyPhones fills it in own mode, and in contact mode it is
	 * replaced by the reordered list of the contact's numbers.
	 */
	private ArrayList<Telefon> telefoni;
	private ArrayList<String> emailovi;
	/**
	 * alert is one shared info dialog whose message is overwritten before each show (invite sent,
	 * not sent, no network); alertConfirm is a builder reused on every invite click, with its
	 * buttons set again each time.
	 */
	AlertDialog.Builder alertDialog;
	AlertDialog alert,alertCon;
	AlertDialog.Builder alertConfirm;

	/**
	 * Adapters are kept as fields so click listeners can turn a stored row position back into its
	 * item.
	 */
	private ArrayAdapter<Telefon> listaTelefonaPrikaz;
	private ArrayAdapter<String> listaEmailovaPrikaz;

	private ExpandableHeightListView listaTelefona, listaEmailova;
	private ChatFragment.fastChatAdapter adapter;
	private Cursor cursor;
	private ImageView slika;
	private ImageView call;
	private TextView emailTxt;
	private ImageView invite;
	String contactId;
	private TextView contactName;
	private View emailPrelaz;
	View mActionBarView;
	private ImageView editContact;
	private boolean azuriran = true;
	UserDetail myDetail;

	/**
	 * Analytics tracker taken from the application in onCreate; onStart sends a screen view
	 * through it only when Ring.PLAY_STORE is set.
	 */
	private Tracker mTracker;
	
	// Receiver for invite STATUS 
	private final BroadcastReceiver mHandleInviteContactUpdate = new BroadcastReceiver() {
	  // Registered in loadReceivers from onCreate and unregistered only in onDestroy, so it also
	  // runs while the activity is paused and shows the alert then.
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  String message = intent.getStringExtra("response");
		  // A response containing "OK" shows the shared alert with the sent text; anything else
		  // with the not-sent text. The "response" extra must be present.
		  if (message.contains("OK")){
			  alert.setMessage(context.getString(R.string.invite_sms_information));
			  alert.show(); 
		  } else{
			  alert.setMessage(
						context.getString(
								R.string.invite_not_sent));
		  alert.show(); 
		  }
	  }
	};
	/**
	 * Registered in onResume for the "profile_image" action, which the upload thread in
	 * onActivityResult sends when it finishes; it reloads the own picture into the header.
	 */
	public final BroadcastReceiver mHandleProfileImageChanged = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Ring.DEBUGGING) Ring.debug("RingContactActivity", "onReceive", "intent = " + intent.getAction().toString());
			
			setMeImage();
		}
	};


	/**
	 * One phone entry: the number as stored and a display label; type holds a localized label
	 * string, not a provider type code.
	 */
	public class Telefon implements Serializable {
		private static final long serialVersionUID = -1352543779006953137L;

		private String type;
		private String number;

		public Telefon() {
		}

		public Telefon(String type, String number) {
			super();
			this.type = type;
			this.number = number;
		}

		public void setType(String type) {
			this.type = type;
		}

		public void setNumber(String number) {
			this.number = number;
		}

		public String getType() {
			return this.type;
		}

		public String getNumber() {
			return this.number;
		}
	}

	/**
	 * A contact as built by kreirajOsobu: display name, labelled numbers with empty and repeated
	 * strings removed, email addresses and the provider photo URI string or null.
	 */
	public class Osoba implements Serializable {
		private static final long serialVersionUID = -5195913815663990305L;
		private String ime_prezime;
		private int id;
		private ArrayList<Telefon> nizTelefona;
		private ArrayList<String> nizEmailova;
		private String slika;

		public Osoba() {
		}

		public Osoba(int id, String ime_prezime, ArrayList<Telefon> nizTelefona,
				ArrayList<String> nizEmailova, String slika) {
			super();
			this.id = id;
			this.ime_prezime = ime_prezime;
			this.nizTelefona = nizTelefona;
			this.nizEmailova = nizEmailova;
			this.slika = slika;
		}

		public String getImePrezime() {
			return ime_prezime;
		}

		public void setImePrezime(String ime_prezime) {
			this.ime_prezime = ime_prezime;
		}

		public ArrayList<Telefon> getTelefone() {
			return nizTelefona;
		}

		public ArrayList<String> getEmailove() {
			return nizEmailova;
		}

		public int getID() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public void setTelefone(ArrayList<Telefon> nizTelefona) {
			this.nizTelefona = nizTelefona;
		}

		public void setEmailove(ArrayList<String> nizEmailova) {
			this.nizEmailova = nizEmailova;
		}

		public String getSlika() {
			return slika;
		}

		public void setSlika(String slika) {
			this.slika = slika;
		}

	}

	/**
	 * Parallax list whose only content is the inflated header; its adapter is set to null in
	 * onCreate.
	 */
	public ParallaxScollListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and setContentView add content,
		// otherwise requestFeature throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		mTracker = ((RingApplication) getApplication()).getTracker(RingApplication.RingTracker.APP_TRACKER);
		context = this;
		setContentView(R.layout.ring_contact);
		mListView = (ParallaxScollListView) findViewById(R.id.layout_listview);
		// Inflated with no parent and added as the list header at the end of onCreate; every
		// detail view below is looked up in this header, not in the activity layout.
		View header = LayoutInflater.from(this).inflate(
				R.layout.listview_header, null);
		listaTelefona = (ExpandableHeightListView) header
				.findViewById(R.id.phone_list);
		listaTelefona.setExpanded(true);
		listaEmailova = (ExpandableHeightListView) header
				.findViewById(R.id.email_list);
		listaEmailova.setExpanded(true);
		emailPrelaz = header.findViewById(R.id.devider_2);
		emailTxt = (TextView) header.findViewById(R.id.txtEmail);
		
		ActionBar ab = getSupportActionBar();
		ab.show();
		ab.setDisplayShowHomeEnabled(false);
		// Custom action bar view that carries the contact name and the edit button.
		mActionBarView = getLayoutInflater().inflate(R.layout.ringcontact_action_bar, null);
		
		ActionBar actionBar = getSupportActionBar();
		
		actionBar.setCustomView(mActionBarView);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setIcon(new ColorDrawable(getResources().getColor(
				android.R.color.transparent)));
		
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_app_color)));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_app_color)));
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		contactName = (TextView)actionBar.getCustomView().findViewById(R.id.contactName);
		editContact = (ImageView)actionBar.getCustomView().findViewById(R.id.edit_contact);
		// Default edit action opens the system contact editor for id; in own mode onResume
		// replaces this listener with one that opens EditMe.
		editContact.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_EDIT);
			    i.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id));
			    startActivity(i); 
			}
		});
		// The extra must be present, since isEmpty is called on it; an empty string selects own
		// mode.
		contactId = getIntent().getStringExtra("contact");
		
		// Own numbers are added here once; onResume keeps the list because it is already non-null,
		// so returning to the activity does not duplicate them.
		if(contactId.isEmpty()){
			telefoni = new ArrayList<Telefon>();
			setMyPhones();
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			alertDialog = new AlertDialog.Builder(ContactActivity.this,
					AlertDialog.THEME_HOLO_LIGHT);
		} else {
			alertDialog = new AlertDialog.Builder(ContactActivity.this);
		}

		alertDialog.setTitle(R.string.invite_sms_title);
		alertDialog.setMessage(getString(R.string.invite_sms_information));

		// The OK button adds no action beyond the dialog's default dismiss.
		alertDialog.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});

		// Created once and reused; every caller sets the message before showing it.
		alert = alertDialog.create();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			alertConfirm = new AlertDialog.Builder(ContactActivity.this,
					AlertDialog.THEME_HOLO_LIGHT);
		} else {
			alertConfirm = new AlertDialog.Builder(ContactActivity.this);
		}
		
		alertConfirm.setTitle(R.string.invite_sms_title);
		alertConfirm.setMessage(R.string.invite_are_you_sure);
		// alertCon is created here, before any buttons are set; the invite listener shows its
		// dialogs through alertConfirm.show(), which builds a new dialog on each call.
		alertCon = alertConfirm.create();
		
		// Registering here pairs with the unregister in onDestroy, so invite results are received
		// for the whole life of the activity.
		loadReceivers();
		
		slika = (ImageView) header.findViewById(R.id.layout_header_image);
		// The header image becomes the parallax view, and the null adapter leaves the header as
		// the list's only content.
		mListView.setParallaxImageView(slika);
		mListView.addHeaderView(header);
		mListView.setAdapter(null);
	
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button in the action bar closes the activity instead of going to a parent
		// activity.
		if (item.getItemId() == android.R.id.home) {
		    finish();
	    }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Runs whenever the window regains focus, by which time the header views have been laid
		// out.
		if (hasFocus) {
			mListView.setViewsBounds(2);
		}
	}

	/**
	 * Loads the own picture from the UserDetail in UserPrefrence. An existing file is decoded on a
	 * background thread and posted to the header on the UI thread; otherwise a non-empty path
	 * triggers a refetch and the placeholder is shown. With image "" the file check fails, the
	 * empty-string check skips the refetch, and only the placeholder appears; with image null the
	 * outer else shows the placeholder alone.
	 */
	private void setMeImage() {
		myDetail = new UserPrefrence(this).getDetail();
		if(myDetail.getImage() != null){
			File imgFile = new File(myDetail.getImage());
			if(imgFile.exists()){
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						if (Ring.DEBUGGING) Ring.debug("RingContactActivity", "setMeImage()", "image: " + myDetail.getImage());
						// The thread reads myDetail again when it runs, so it uses whatever detail
						// is stored in the field at that moment.
						File imgFile = new  File(myDetail.getImage());
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = false;
						// RGB_565 uses two bytes per pixel instead of four for ARGB_8888, halving
						// the bitmap's memory at the cost of alpha.
						options.inPreferredConfig = Bitmap.Config.RGB_565;   
						options.inDither = true;
						final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),options);
						// ImageView may only be changed on the UI thread, so the decoded bitmap is
						// posted back.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								slika.setImageBitmap(myBitmap);
							}
						});
					}
				}).start();			
			}else{
				if(myDetail.getImage() != null && !myDetail.getImage().equals("")){
					FetchProfilePictures.refetchMyProfilePicture(Ring.getApplicationContext(), UserPreferences.getUsername());
				}
				slika.setImageResource(R.drawable.unknown_contact);
				slika.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		}else{
			if(myDetail.getImage() != null && !myDetail.getImage().equals("")){
				FetchProfilePictures.refetchMyProfilePicture(Ring.getApplicationContext(), UserPreferences.getUsername());
			}
			slika.setImageResource(R.drawable.unknown_contact);
			slika.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
	}

	/**
	 * Contact-mode picture: a picture path stored in ContactsDB for the numeric contactId is
	 * preferred when the file exists and is decoded on a background thread; otherwise the provider
	 * photo URI is shown, and without one the placeholder. Integer.valueOf throws for a
	 * non-numeric id, and onResume calls this only in contact mode.
	 */
	private void setProfileImage() {

		String imgPath = null;
		ContactsDB contactsDB = ContactsUtils.contactsDB();
		contactsDB.openForRead();
		if (contactsDB.hasProfilePicture(Integer.valueOf(contactId))) {
			imgPath = contactsDB.profilePicturePath(Integer.valueOf(contactId));
		}
		if (imgPath!= null && new File(imgPath).exists()) {
			final String imagePath = imgPath;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					File imgFile = new  File(imagePath);
					BitmapFactory.Options options = new BitmapFactory.Options();
					final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),options);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							slika.setImageBitmap(myBitmap);
						}
					});
				}
			}).start();			
		} else {
			// osoba is non-null here because onResume calls this method only after checking it.
			if (osoba.getSlika() != null) {
				slika.setImageURI(Uri.parse(osoba.getSlika()));
			}else{
				slika.setImageResource(R.drawable.unknown_contact);
				slika.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		}
	}

	/**
	 * Adds the user's own number (the username in international form) and, when non-empty, the
	 * nomadic number, both with the address-book label; telefoni must already exist, as onCreate
	 * creates it just before the call.
	 */
	public void setMyPhones() {
		Telefon tel = new Telefon();
		tel.setNumber(RingUtils.getNumberInternational(UserPreferences.getUsername()));
		tel.setType(Ring.getApplicationContext().getString(R.string.addressbook_label));
		telefoni.add(tel);
		if(!UserPreferences.getNomadic().isEmpty()){
			Telefon tel2 = new Telefon();
			tel2.setNumber(RingUtils.getNumberInternational(UserPreferences.getNomadic()));
			tel2.setType(Ring.getApplicationContext().getString(R.string.addressbook_label));
			telefoni.add(tel2);
		}
		
	}

	protected void onResume() {
		super.onResume();
		// Registered on every resume and unregistered in onDestroy.
		IntentFilter pictureFilter = new IntentFilter("profile_image");
		LocalBroadcastManager.getInstance(this).registerReceiver(mHandleProfileImageChanged,
				pictureFilter);
		
		// Both lists get empty defaults so the adapters below always receive a list, even before
		// any data is loaded.
		if (telefoni == null) {
			telefoni = new ArrayList<Telefon>();
		}
		if (emailovi == null) {
			emailovi = new ArrayList<String>();
		}
		id = contactId;
		String name;
		// Own mode: the nickname, or the me_contact string when none is set, plus the own picture
		// and numbers; emails are hidden.
		if(id.isEmpty()){
			String displayName = UserPreferences.getNickname();
			if(displayName != null && !displayName.equals("")){
				contactName.setText(displayName);
			}else{
				contactName.setText(getString(R.string.me_contact));
			}
			setMeImage();
			slika.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(Ring.DEBUGGING) Ring.debug("mhandlemessagedelivery", "gcm > broadcastreceiver", "change profile picture, make dialog");
					
					// Click handlers already run on the UI thread, so runOnUiThread executes this
					// block at once.
					runOnUiThread (new Runnable() {
					  public void run() {
						  final Dialog dialog = new Dialog(ContactActivity.this);
						  dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						  dialog.setContentView(R.layout.my_photo_change);
						  // The remove option is hidden only when a path is stored and no such
						  // file exists; for example the path "" gives new File("").exists()
						  // false, so it is hidden.
						  if(myDetail.getImage() == null || new File(myDetail.getImage()).exists()){
							  
						  }else{
							  View remove = dialog.findViewById(R.id.remove_photo);
							  remove.setVisibility(View.GONE);
						  }
		
						  
						  dialog.findViewById(R.id.camera_photo).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialog.dismiss();
					    		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// getTempUri also stores the target path in the static filePath,
								// which onActivityResult reads for the camera result, since the
								// capture intent writes to the given file.
								i.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
					    		startActivityForResult(i, PROFILE_PICTURE_CHANGE_CAMERA);
					    		RingApplication.IS_INTENT_FOREGROUND = true;
							}
						  });
						  dialog.findViewById(R.id.gallery_photo).setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									Intent i = new Intent(
											Intent.ACTION_PICK,
											android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									startActivityForResult(i, PROFILE_PICTURE_CHANGE_IMAGE);
									RingApplication.IS_INTENT_FOREGROUND = true;
								}
							  });
						  // Removing stores "" as the image; setMeImage then takes the
						  // missing-file branch, which skips the refetch because the path is empty
						  // and keeps the placeholder.
						  dialog.findViewById(R.id.remove_photo).setOnClickListener(new View.OnClickListener() {
							  	@Override
								public void onClick(View v) {
									myDetail.setImage("");
									new UserPrefrence(ContactActivity.this).saveDetail(myDetail);	
									slika.setImageResource(R.drawable.unknown_contact);
									setMeImage();
									dialog.cancel();
								}
						  });
						  dialog.show();
					      }
					  });
					
				}
			});

			// In own mode editing goes to the app's own EditMe screen instead of the system
			// contact editor.
			editContact.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				    Intent i = new Intent(ContactActivity.this.getApplicationContext(),EditMe.class);
				    ContactActivity.this.startActivity(i); 
					
				}
			});
			
			// Own-number rows show only the number and label; call and invite are hidden and rows
			// are not enabled.
			listaTelefonaPrikaz = new ArrayAdapter<Telefon>(context,
					R.layout.contact_details_row, telefoni) {

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View view = convertView;
					if (view == null) {
						LayoutInflater vi = (LayoutInflater) ContactActivity.this.context
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						view = vi.inflate(R.layout.contact_details_row, null);
					}

					TextView txtView = (TextView) view.findViewById(R.id.contact_row_one);
					TextView txt = (TextView) view.findViewById(R.id.contact_row_two);
					
					Telefon tel = getItem(position);
					txt.setText(tel.getType());
					// An empty number shows the no-number text and hides the label; a null number
					// falls to the else branch.
					if(tel.getNumber() != null && tel.getNumber().equals("")){
						txtView.setText(getString(R.string.error_no_number));
						txt.setVisibility(View.GONE);
					}else{
						txtView.setText(tel.getNumber());
					}
					
					call = (ImageView) view.findViewById(R.id.call);
					call.setTag(R.id.call, new Integer(position));
					invite = (ImageView) view.findViewById(R.id.invite);
					call.setVisibility(View.GONE);
					invite.setVisibility(View.GONE);
					return view;
				}

				// Rows report themselves disabled so the list gives no row click or highlight;
				// interaction happens only through child views.
				@Override
				public boolean isEnabled(int position) {
					return false;
				}

				@Override
				public boolean areAllItemsEnabled() {
					return false;
				}
			};
			
			listaTelefona.setAdapter(listaTelefonaPrikaz);
			
			listaEmailova.setVisibility(View.GONE);
			emailPrelaz.setVisibility(View.GONE);
			emailTxt.setVisibility(View.GONE);

		} else {
			// kreirajOsobu returns null when no contact row matches or no usable number remains;
			// then the name is "Unknown" and the activity finishes further down.
			osoba = kreirajOsobu(id);
			name = "Unknown";
			if(osoba != null){
				name = osoba.getImePrezime();
			}
			
			contactName.setText(name);
			if (this.osoba != null) {
				this.telefoni = osoba.getTelefone();
				this.emailovi = osoba.getEmailove();
				// Ring numbers are moved to the front while the order within each group is kept.
				this.telefoni = orderPhones(telefoni);
				setProfileImage();
				// Without addresses the email list, its divider and its heading are hidden
				// together.
				if(emailovi.size() == 0){
					listaEmailova.setVisibility(View.GONE);
					emailPrelaz.setVisibility(View.GONE);
					emailTxt.setVisibility(View.GONE);
				}
				// Tapping the picture opens the contact in the system contacts viewer.
				slika.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					      Intent i = new Intent(Intent.ACTION_VIEW);
					      i.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id));
					      startActivity(i); 
						
					}
				});
				
				// Contact-number rows: each binding checks in ContactsDB whether the number is a
				// Ring number and configures the call and invite buttons for that row.
				listaTelefonaPrikaz = new ArrayAdapter<Telefon>(context,
						R.layout.contact_details_row, telefoni) {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View view = convertView;
						if (view == null) {
							LayoutInflater vi = (LayoutInflater) ContactActivity.this.context
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							view = vi.inflate(R.layout.contact_details_row, null);
						}

						final String number;
	 				  	final TextView txtView = (TextView) view.findViewById(R.id.contact_row_one);
						TextView txt = (TextView) view.findViewById(R.id.contact_row_two);
						
						Telefon tel = getItem(position);
						// International form computed once per binding and captured by the invite
						// listener below.
						number = RingUtils.getNumberInternational(tel.getNumber());
						txtView.setText(tel.getNumber());

						txt.setText(tel.getType());
						call = (ImageView) view.findViewById(R.id.call);
						call.setTag(R.id.call, new Integer(position));
						invite = (ImageView) view.findViewById(R.id.invite);
						 
						// ContactsDB is opened and queried on every row binding, with the
						// formatted international number as the key.
						ContactsDB contactsDB = ContactsUtils.contactsDB();
						contactsDB.openForRead();
						String phone = RingUtils.formatInternational(number);
						if (Ring.DEBUGGING) {
							Ring.debug("RingContactActivity", "contacts", "number = " + phone);
						}
						// A Ring number gets the Ring badge and a disabled invite button, since
						// such a number is not invited.
						if(contactsDB.isRingNumber(phone)){
							isRingContact = true;
							invite.setBackgroundResource(R.drawable.contact_detail_ring);
							invite.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							invite.setEnabled(false);
						}else{
						
							
							
							String localPhoneNumber = phone;
					        Phonenumber.PhoneNumber phoneNumber = null;
							PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
							try {
								// With an empty region libphonenumber parses only numbers written
								// with a leading '+' and throws NumberParseException otherwise,
								// which leaves phoneNumber null and leads to the length check
								// below.
								phoneNumber = phoneUtil.parse(localPhoneNumber, "");
							} catch (NumberParseException e) {
							}
							if(phoneNumber != null){
								PhoneNumberUtil.PhoneNumberType type = phoneUtil.getNumberType(phoneNumber);
								if (Ring.DEBUGGING) Ring.debug("RingContactActivity", "invite", "type " + type);
								// Only the MOBILE type enables invites; a number typed
								// FIXED_LINE_OR_MOBILE, for example, leaves the button as it is.
								if(phoneUtil.getNumberType(phoneNumber).equals(com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType.MOBILE) && !isRingContact){
				
									invite.setBackgroundResource(R.drawable.contact_detail_invite);
									invite.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
									invite.setEnabled(true);
								}
							}else if(number.length()>6 && !isRingContact){
								invite.setBackgroundResource(R.drawable.contact_detail_invite);
								invite.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
								invite.setEnabled(true);
							}
						}
								
						 // Reads the row position from the tag, takes the number from the adapter,
						 // and only when Ring.isLA() is true converts it to international form,
						 // looks up the contact name, records call analytics and places the call.
						 View.OnClickListener dialListener = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									int position = -1;
									position = (Integer)v.getTag(R.id.call);
									Telefon t = listaTelefonaPrikaz.getItem(position);	
									if(Ring.isLA()){
										String number = t.getNumber().toString();
										if(Ring.DEBUGGING) Ring.debug("ContactActivity", "dialListener", "number=" + number);
										number = RingUtils.getNumberInternational(number);

										String name = ContactsUtils.getContactName(context, number);
										if(Ring.DEBUGGING) Ring.debug("ContactActivity", "dialListener", "number=" + number);

										((RingApplication)(RingApplication.getAppContext())).sendCallAnalytics("ContactActivity");
										Ring.makeCall(number, name, null, ContactActivity.this);
									}
								}
							};

						call.setOnClickListener(dialListener);
						

						// Asks for confirmation on the shared builder; the yes button checks
						// connectivity and the username before sending the invite.
						View.OnClickListener inviteListener = new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								
								   alertConfirm.setTitle(
											R.string.invite_sms_title); 
								   alertConfirm.setMessage(R.string.invite_are_you_sure); 

									alertConfirm.setPositiveButton(R.string.invite_button_yes,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													try {
														// Without a network nothing is sent.
														if (Ring.connectivity == Ring.NETWORK_NO_CONNECTIVITY) {
															alert.setMessage(Ring
																	.getApplicationContext()
																	.getString(
																			R.string.connectivity_no_network));
															alert.show(); 
														} else {
															String phoneStr = number.replaceAll(
											            		    "[^0-9]+", "");
															// Spaces and '+' are removed from the recipient, so
															// "+44 20 7946" becomes "44207946" before it is
															// sent.
															String internationalNumber = RingUtils.getNumberInternational(number);
															String fromNumber = UserPreferences
																	.getUsername();
															// Without an own username no invite is sent and the
															// not-sent alert is shown.
															if (fromNumber.isEmpty()) {
																alert.setMessage(
																	context.getString(
																			R.string.invite_not_sent));
																alert.show(); 
															} else {
																fromNumber = fromNumber.replace(" ", "");
																String toNumber = internationalNumber.replace(" ", "");
																toNumber = toNumber
																		.replace("+", "");											
		
																// No result is read here; the sent or not-sent alert
																// is shown by mHandleInviteContactUpdate when an
																// "invite_contact" broadcast arrives.
																new AHttpRequest()
																		.sendInvite(
																				Urls.INVITE_URL,
																				UserPreferences
																						.getUsername(),
																				toNumber);
															}
														}

													} catch (Exception e) {
														// Any exception while preparing the invite shows the
														// not-sent alert; getContext() is the adapter's
														// context.
														alert.setMessage(
																getContext().getString(
																			R.string.invite_not_sent));
														alert.show(); 
													}
												}
											});
									alertConfirm
									.setNegativeButton(R.string.invite_button_no,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													// No cancels the dialog instance created in
													// onCreate.
													alertCon.cancel();
												}
											});
									alertConfirm.show();
							
							}
						};

						invite.setOnClickListener(inviteListener);
						

						return view;
					}

					@Override
					public boolean isEnabled(int position) {
						return false;
					}

					@Override
					public boolean areAllItemsEnabled() {
						return false;
					}
				};
				
				listaTelefona.setAdapter(listaTelefonaPrikaz);
				// Email rows: tapping an address opens a send chooser addressed to it, with the
				// row position kept in the view tag so a recycled view resolves the current item.
				listaEmailovaPrikaz = new ArrayAdapter<String>(context,
						R.layout.contact_email_row, emailovi) {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View view = convertView;
						if (view == null) {
							LayoutInflater vi = (LayoutInflater) ContactActivity.this.context
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							view = vi.inflate(R.layout.contact_email_row, null);
						}

						TextView txt = (TextView) view.findViewById(R.id.contact_row_one);
						txt.setTag(R.id.contact_row_one, new Integer(position));
						txt.setText(getItem(position));
						txt.setOnClickListener(new View.OnClickListener() {
							public void onClick(View sender) {
								int position = -1;
								position = (Integer) sender.getTag(R.id.contact_row_one);
								String email = listaEmailovaPrikaz.getItem(position);
								Intent i = new Intent(Intent.ACTION_SEND);
								i.setType("plain/text");
								i.putExtra(Intent.EXTRA_EMAIL, new String [] {email});
								context.startActivity(Intent.createChooser(i,
												RingApplication.getAppContext()
														.getString(
																R.string.send_mail)));
							}
						});

						return view;

					}
				};
				listaEmailova.setAdapter(listaEmailovaPrikaz);

			} else {
				if(Ring.DEBUGGING) Ring.debug("ContactActivity", "onResume", "osoba == null");
				// A contact that cannot be loaded closes the activity instead of showing empty
				// details.
				finish();
			}
			
			
		}	

	}

	/** Method prepare and show dialog with message saying that 
	 *  user isn't update to latest version */
	public  void createWindow() {
	//Create dialog 
	android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
	        
	
	builder.setTitle("Upozorenje"); 
	builder.setMessage("Korisnik nije azurirao poslednju verziju i nije u mogucnosti da prima poruke")
			// Declare what will happened after tapping button on dialog
	        .setPositiveButton("Izadji", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}

			});
	        
       
        // Create  and show dialog
	 	android.app.AlertDialog dialog = builder.create();
	    // Shows a warning dialog built from fixed strings; its single button only dismisses it.
	    dialog.show();
	}
	
	/**
	 * Load broadcast receiver, to receive response from server which say if invite sent or not
	 */
	public void loadReceivers(){
		// Local broadcasts stay inside the app process; the matching unregister is in onDestroy.
		IntentFilter inviteFilter = new IntentFilter("invite_contact");
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mHandleInviteContactUpdate, inviteFilter);
	}

	/**
	 * Both receivers are unregistered here, since they stay registered while the activity is
	 * paused.
	 */
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mHandleInviteContactUpdate);
		LocalBroadcastManager.getInstance(Ring.getApplicationContext()).unregisterReceiver(mHandleProfileImageChanged);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Screen analytics are sent only in the build where Ring.PLAY_STORE is set.
		if (Ring.PLAY_STORE) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
			mTracker.setScreenName("ContactActivity");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	/**
	   * Send invite message
	   * @param from_ring
	   * @param to_GSM
	   */
	public static void send(String from_ring, String to_GSM) {
		from_ring = from_ring.replace(" ", "");
		
		String url = "https://api.example/prov/invite_text.php";
		
		to_GSM = to_GSM.replace(" ", "");
		to_GSM = to_GSM.replace("+", "");
		
		final String from = from_ring;
		final String to = to_GSM;
		
		if (Ring.DEBUGGING) Ring.debug("RingInvite", "send", "Počinjem...");
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", "https://api.example/prov/invite_text.php" + " GET\n" + response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}) {
			// Volley calls this while building the POST body and form-encodes the returned map.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("ring", from);
				params.put("gsm", to);
				return params;
			}

		};
		// Caching is turned off so each invite request goes to the server.
		stringRequest.setShouldCache(false);
		// Add the request to the RequestQueue.
		AHttpRequest.mRequestQueue.add(stringRequest);

	}

	/**
	 * Reorders numbers so those ContactsDB reports as Ring numbers come first, each group keeping
	 * its order: [A plain, B Ring, C plain] gives [B, A, C]. A null list gives an empty list, and
	 * a number whose lookup throws ends up in neither group.
	 */
	public ArrayList<Telefon> orderPhones(ArrayList<Telefon> numbers) {
		ArrayList<Telefon> res = new ArrayList<Telefon>();
		ArrayList<Telefon> nonRingPhones = new ArrayList<Telefon>();
		if(numbers != null){
			for (Telefon n : numbers) {
				String number = n.getNumber();
				try {
					ContactsDB contactsDB = ContactsUtils.contactsDB();
					contactsDB.openForRead();
					String phone = RingUtils.formatInternational(number);
					if (contactsDB.isRingNumber(phone)) {
						res.add(n);
					} else {
						nonRingPhones.add(n);
					}
				} catch (Exception e) {
				}
			}
		}
		for(int i = 0; i<nonRingPhones.size(); i++){
			res.add(nonRingPhones.get(i));
		}
		return res;
	}

	/**
	 * Loads one contact from the Contacts provider by _ID and builds an Osoba only when at least
	 * one usable number survives. Empty numbers and exact repeats are skipped, so "064 123" and
	 * "064123" are both kept, and each provider type code is mapped to a localized label. Emails
	 * and the photo URI are added afterwards. The result is null when no row matches or no number
	 * remains.
	 */
	public Osoba kreirajOsobu(String contactId) {
		Cursor phones = null;
		ContentResolver cr = getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
				ContactsContract.Contacts._ID + "= ? ",
				new String[] { contactId }, null);
		if (cur != null && cur.getCount() > 0) {
			Osoba osoba = null;
			while (cur.moveToNext()) {
				ArrayList<String> array = new ArrayList<String>();
				ArrayList<Telefon> imenik = new ArrayList<Telefon>();
				ArrayList<String> mails = new ArrayList<String>();
				// The provider returns HAS_PHONE_NUMBER as a string that is parsed to an int; any
				// value above zero means phone rows exist.
				boolean hasPhone = (Integer.parseInt(cur.getString(cur
						.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0);
				// set once at least one usable number was added
				boolean hasNumbers = false;
				if (hasPhone) {
					phones = cr.query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ " = ?", new String[] { contactId }, null);
					while (phones.moveToNext()) {
						if (phones.getString(
								phones.getColumnIndex(
										ContactsContract.CommonDataKinds.Phone.NUMBER))
								.isEmpty())
							continue;
						else if (array.contains(phones
								.getString(phones
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)))) {
							continue;
						}
						Telefon tel = new Telefon();
						int gottenType = phones
								.getInt(
										phones
												.getColumnIndex(
														ContactsContract.CommonDataKinds.Phone.TYPE));
						String label = "";
						switch (gottenType) {
						// For a custom type the provider's LABEL text is used as the label.
						case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
							label = (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(getResources(),
									gottenType,
									phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)));
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
							label = RingApplication.getAppContext().getString(R.string.home_type);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
							label = RingApplication.getAppContext().getString(R.string.mobile_type);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
							label = RingApplication.getAppContext().getString(R.string.work_type);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
							label = RingApplication.getAppContext().getString(R.string.fax_work_type);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
							label = RingApplication.getAppContext().getString(R.string.fax_home_type);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
							label = RingApplication.getAppContext().getString(R.string.pager_type);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
							label = RingApplication.getAppContext().getString(R.string.other_type);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
							label = RingApplication.getAppContext().getString(R.string.callback_type);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
							label = RingApplication.getAppContext().getString(R.string.car_type);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
							label = RingApplication.getAppContext().getString(R.string.company_main_type);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
							label = RingApplication.getAppContext().getString(R.string.isdn_type);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
							label = RingApplication.getAppContext().getString(R.string.main_type);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
							label = RingApplication.getAppContext().getString(R.string.other_fax_type);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
							label = RingApplication.getAppContext().getString(R.string.radio_type);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
							label = RingApplication.getAppContext().getString(R.string.telex_type);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
							label = RingApplication.getAppContext().getString(R.string.telex_type);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
							label = RingApplication.getAppContext().getString(R.string.work_mobile_type);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
							label = RingApplication.getAppContext().getString(R.string.work_pager_type);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
							label = RingApplication.getAppContext().getString(R.string.assistant_type);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
							label = RingApplication.getAppContext().getString(R.string.mms_type);
							break;
						
						// A type code not listed above gets the unknown_name string.
						default:
							label = RingApplication.getAppContext().getString(R.string.unknown_name);
							break;
						}
						tel.setNumber(phones
								.getString(
										phones
												.getColumnIndex(
														ContactsContract.CommonDataKinds.Phone.NUMBER)));
						tel.setType(label);
						imenik.add(tel);
						// Remembered so a later identical number for the same contact is skipped.
						array
								.add(phones
										.getString(phones
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
						hasNumbers = true;
					}
					phones.close();
				}
				// A contact without any usable number yields no Osoba, and onResume then finishes.
				if (hasNumbers) {
					osoba = new Osoba();
					osoba.setId(cur
							.getColumnIndex(ContactsContract.Contacts._ID));
					osoba.setImePrezime(cur
							.getString(
									cur.getColumnIndex(
											ContactsContract.Contacts.DISPLAY_NAME)));
					osoba.setTelefone(imenik);
					// Emails are queried by the contact's _ID and collected from the DATA column,
					// which holds the address.
					Cursor mailCursor = cr
							.query(
									ContactsContract.CommonDataKinds.Email.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Email.CONTACT_ID
											+ " = ?",
									new String[] { cur
											.getString(
													cur.getColumnIndex(ContactsContract.Contacts._ID)) },
									null);
					if (mailCursor == null) {
						osoba.setEmailove(null);
					}
					try {
						while (mailCursor.moveToNext()) {
							mails.add(mailCursor
									.getString(mailCursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
						}
						osoba.setEmailove(mails);
					} finally {
						mailCursor.close();
					}
					// The photo defaults to null, so an exception while reading PHOTO_URI leaves
					// the contact without a photo URI.
					osoba.setSlika(null);
					try {
						String temp = cur.getString(cur
								.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
						if (temp != "")
							osoba.setSlika(temp);
						else
							osoba.setSlika(null);
					} catch (Exception e) {
						
					}

				}
			}
			cur.close();
			return osoba;
		}
		return null;
	}
	/**
	 * Written by the static getTempUri when the camera starts and read in onActivityResult; being
	 * static, it keeps its value when the activity instance is recreated within the same process.
	 */
	static private String filePath;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A recreated activity gets the result before onResume has read the own details.
		myDetail = new UserPrefrence(this).getDetail();
		// Cancelled pickers change nothing; OK stores the new path; any other result code clears
		// the stored image and closes the activity.
		if(resultCode == RESULT_CANCELED){
			return; // user cancelled
		}else if(resultCode == RESULT_OK){
			if(requestCode == PROFILE_PICTURE_CHANGE_CAMERA){
				// The camera writes to the file given as EXTRA_OUTPUT, so the path comes from
				// filePath and the returned intent is not read.
				String picPath = filePath;
				if(picPath == null){
					Utils.showToast(RingApplication.getAppContext().getString(R.string.error_fetch_image), getApplicationContext());
				}else{
					myDetail.setImage(picPath);
					new UserPrefrence(this).saveDetail(myDetail);
					setMeImage();
				}
				
			}else if(requestCode == PROFILE_PICTURE_CHANGE_IMAGE){
				// The gallery result is a content URI that Utils.getRealPathFromURI turns into a
				// file path; a null path leaves the stored image unchanged.
				String picPath = Utils.getRealPathFromURI(data.getData(), this);
				if(picPath != null){
					if(myDetail != null){
						myDetail.setImage(picPath);
						new UserPrefrence(this).saveDetail(myDetail);
						setMeImage();
					}
				}
			}

		}else{
			myDetail.setImage("");
			new UserPrefrence(this).saveDetail(myDetail);
			finish();
			return;
		}
		// After a new path is stored the picture is resized, copied into the app's photo
		// directory, uploaded, and announced by broadcast.
		if(requestCode == PROFILE_PICTURE_CHANGE_CAMERA || requestCode == PROFILE_PICTURE_CHANGE_IMAGE){
			final String image_path = myDetail.getImage();
			if (image_path != null && !image_path.equals("")) {
				AQuery aQuery = new AQuery(this);
				aQuery.ajax(image_path, Bitmap.class, 0, new AjaxCallback<Bitmap>() {
					
					@Override
					public void callback(String url, Bitmap object, AjaxStatus status) {
						// The callback's bitmap argument is not used; the thread below works only
						// from image_path.
						super.callback(url, object, status);
						// File writing and the upload run on a background thread to keep them off
						// the UI thread.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								if (image_path == null) {
									return;
								}

								File profilePicDirectory = new File(
										Environment
										.getExternalStorageDirectory()
										+ "/Ring+/User Photos");
						
								profilePicDirectory.mkdirs();
								String suf = null;
								String mdName = "";
								try {
									// The regex splits at the last dot only: "/x.y/photo.png"
									// gives "png". A path without a dot splits into one piece,
									// index 1 throws, suf becomes the whole path, and the JPEG
									// branch is taken.
									suf = image_path.split("\\.(?=[^\\.]+$)")[1];
								} catch (IndexOutOfBoundsException exIndex) {
									suf = image_path;
								}
								try {
									Bitmap bmp = ContactsUtils.imageResize(image_path);
									ByteArrayOutputStream stream = new ByteArrayOutputStream();

									if (suf.equalsIgnoreCase("png")) {
										// PNG is lossless and ignores the quality argument; JPEG
										// at 100 keeps the most detail.
										bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
									} else {
										bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
									}
									byte[] byteArray = stream.toByteArray();
									try {
										// The file name comes from RingUtils.md5; if MD5 is
										// unavailable a name built from the path and suffix is
										// used instead.
										mdName = RingUtils.md5(byteArray.toString());
									} catch (NoSuchAlgorithmException e) {
										mdName = image_path + "_profile." + suf;
									}
									File profilePicFile = new File(
											profilePicDirectory.getAbsolutePath(),
											mdName + "." + suf);
									FileOutputStream fos = new FileOutputStream(profilePicFile);
									if (suf.equalsIgnoreCase("png")) {
										bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
									} else {
										bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
									}
									fos.close();
								    // The stored image path now points at the resized copy, not at
								    // the picked or captured file.
								    myDetail.setImage(profilePicFile.getAbsolutePath());
									UserPrefrence pref  = new UserPrefrence(ContactActivity.this);
									pref.saveDetail(myDetail);
									
								    // The upload sends the bitmap as Base64 together with the file
								    // name and the own username as the phone number.
								    String encoded = Utils.encodeToBase64(bmp);
								    String imageName = mdName + "." + suf;
								    HttpRequest request = new HttpRequest();
								    String response = null;

								    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								    nameValuePairs.add(new BasicNameValuePair("content", encoded));
								    nameValuePairs.add(new BasicNameValuePair("name", imageName));
								    nameValuePairs.add(new BasicNameValuePair("phone_number", UserPreferences.getUsername()));
								  
								    // Uploads only when online, retrying once if the first post
								    // throws.
								    if (Utils.isOnline(ContactActivity.this
											.getApplicationContext())) {		

								    		try {
								    		    Log.i("APP_API", "https://api.example/rs.vallerel.orionring2/user_photos/upload_user_photo_alpha.php"+" POST");
								    			response = request
								    					.postData("https://api.example/rs.vallerel.orionring2/user_photos/upload_user_photo_alpha.php", nameValuePairs);
								    			Log.i("APP_API", "https://api.example/rs.vallerel.orionring2/user_photos/upload_user_photo_alpha.php"+" GET\n"+response);
								    		} catch (Exception e) {
								    			if (Ring.DEBUGGING)
								    				Ring.debug(
								    						"ringcontactactivity",
								    						"sending profile image",
								    						"image sending error: "
								    								+ e.getLocalizedMessage());

								    			try {
								    			    Log.i("APP_API", "https://api.example/rs.vallerel.orionring2/user_photos/upload_user_photo_alpha.php"+" POST");
								    				response = request.postData(
								    					"https://api.example/rs.vallerel.orionring2/user_photos/upload_user_photo_alpha.php", 
								    					nameValuePairs);
								    				Log.i("APP_API", "https://api.example/rs.vallerel.orionring2/user_photos/upload_user_photo_alpha.php"+" GET\n"+response);
								    			} catch (Exception e1) {
								    				if (Ring.DEBUGGING)
								    					Ring.debug(
								    							"ringcontactactivity",
								    							"sending profile image",
								    							"image sending error: "
								    									+ e.getLocalizedMessage());
								    			}
								    		}
								    	if (Ring.DEBUGGING)
								    		Ring.debug("ringcontactactivity",
								    				"sending profile image",
								    				"response: " + response);
								    	
								    }

								} catch (Exception e) {
									if (Ring.DEBUGGING)
										Ring.debug("ringcontactactivity",
												"saving profile image",
												"image saving error: "
														+ e.getLocalizedMessage());
								}
								// Sent whether or not saving or uploading worked, so
								// mHandleProfileImageChanged reloads whatever image is stored.
								Intent intent = new Intent("profile_image");
								LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(intent);
								
							}
						}).start();	
					}
				});
			
				
			
						
			}
		}
	      
	}
	/**
	 * Function which create new directory where save image fro camera after that return URI
	 * @return
	 */
	public static Uri getTempUri() {
		File file = new File(Environment.getExternalStorageDirectory()+"/Ring+");
		if(!file.exists()){
			file.mkdir();
		}
		File file2 = new File(Environment.getExternalStorageDirectory()+"/Ring+/Ring+ Images");
		if(!file2.exists()){
			file2.mkdir();
		}
		filePath = Environment.getExternalStorageDirectory()+"/Ring+/Ring+ Images/Camera_"+System.currentTimeMillis()+".jpg";
		File file3 = new File(filePath);
		if(file3.exists()){
			file3.delete();
		}
		if (!file3.exists()) {
			try {
				File dirs = new File(file3.getParent());
				dirs.mkdirs();
				file3.createNewFile();
			} catch (IOException e) {
				
			}
		}
		return Uri.fromFile(file3);
	}
}
