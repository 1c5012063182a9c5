/*
 * Holds the app's shared static state and helpers. This covers provisioning and registration
 * values, the current activity, service, manager and LinphoneCore instances, network connectivity,
 * event codes and file paths. init and the set* methods fill that state and destruct clears part
 * of it. Most helpers read these fields instead of taking parameters; for example,
 * getConnectivityManager returns a manager only once a main activity is set. setConnectivity
 * computes the connectivity field, which getConnectivityCode, getConnectivityDescription and
 * getPhoneStatus then read. eventlog appends semicolon-separated lines to a file under path_logs,
 * and zip, zip1 and copy move files on disk.
 */
package rs.vallerel.orionring2.proprietary;

import android.accounts.Account;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.linphone.core.LinphoneCore;

import rs.vallerel.orionring2.Contact;
import rs.vallerel.orionring2.InCallActivity;
import rs.vallerel.orionring2.IncomingCallActivity;
import rs.vallerel.orionring2.MainActivity;
import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.RingManager;
import rs.vallerel.orionring2.RingService;
import rs.vallerel.orionring2.helper.Constant;
import rs.vallerel.orionring2.services.LocationService;
import rs.vallerel.orionring2.ui.AddressText;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Ring application
 *
 */
public final class Ring {

	/**
	 * Used by zip and zip1 both as the size of each read chunk and as the BufferedInputStream
	 * buffer size, so each loop pass copies at most 10000 bytes into the archive.
	 */
	private final static int BUFFER = 10000; // size of the buffer for read and write data, for zip
	public static Account ACCOUNT;
	public static boolean DEBUGGING = true; /* Debug flag - server/android */
	public static boolean DEBUGGING_CORE = true; /* Debug flag - linphone core */
	public final static String DEBUGGING_TAG = "petar";
	public final static String DEBUGGING_CORE_TAG = "petar core";
	public static final int EVENTLOG_RASTOJANJE = 32770;
	public static final int EVENT_CALL_3G_INTERNATIONAL = 17161;
	public static final int EVENT_CALL_CODEC= 17177;
	public static final int EVENT_CALL_CURRENT_LOCATION = 17159;
	public static final int EVENT_CALL_ENCRYPTION = 17176;
	public static final int EVENT_CALL_FRAUD = 17184;
	public static final int EVENT_CALL_HIGHER_RATE_ACCEPT = 17174;
	public static final int EVENT_CALL_HIGHER_RATE_DECLINE = 17175;
	public static final int EVENT_CALL_HOME_LOCATION = 17155;
	public static final int EVENT_CALL_INCOMING = 16385;
	public static final int EVENT_CALL_INVITE_ADDRESS = 17185;
	public static final int EVENT_CALL_IN_CALL_STARTED = 17189;
	public static final int EVENT_CALL_IS_ALLOWED = 17168;
	public static final int EVENT_CALL_IS_IN_RADIUS = 17160;
	public static final int EVENT_CALL_LOCATION = 17157;
	public static final int EVENT_CALL_LOCATION_SERVICE = 17156;
	public static final int EVENT_CALL_NETWORK = 17158;
	public static final int EVENT_CALL_NETWORK_TYPE = 17154;
	public static final int EVENT_CALL_NON_ORION_3G = 17171;
	public static final int EVENT_CALL_NON_ORION_WIFI = 17172;
	public static final int EVENT_CALL_NO_CALL_PARAMS = 17187;
	public static final int EVENT_CALL_ON_STATE_CHANGED = 17188;
	public static final int EVENT_CALL_ORION_3G = 17169;
	public static final int EVENT_CALL_ORION_WIFI = 17170;
	public static final int EVENT_CALL_OUTGOING = 16386;
	public static final int EVENT_CALL_OUTGOING_GSM = 16641;
	public static final int EVENT_CALL_RATEL_MODE = 17153;
	public static final int EVENT_CALL_WIFI_INTERNATIONAL = 17173;
	public static final int EVENT_CALL_WRONG_DESTINATION_ADDRESS = 17186;

	public static final int EVENT_CDR = 28672; // Call Data Record
	public static final int EVENT_CHAT_INCOMING = 20481;
	public static final int EVENT_CHAT_LOCATION_INCOMING = 20485;
	public static final int EVENT_CHAT_LOCATION_OUTGOING = 20486;
	public static final int EVENT_CHAT_OUTGOING = 20482;
	public static final int EVENT_CHAT_PICTURE_INCOMING = 20483;
	public static final int EVENT_CHAT_PICTURE_OUTGOING = 20484;
	public static final int EVENT_CHAT_STICKER_INCOMING = 20487;
	public static final int EVENT_CHAT_STICKER_OUTGOING = 20488;

	public static final int EVENT_CONTROL_MESSAGE = 20737;
	public static final int EVENT_GCM_EVENTLOG = 33031;
	public static final int EVENT_GCM_INFO = 33026;
	public static final int EVENT_GCM_LOGCAT = 33033;
	public static final int EVENT_GCM_NEW_RING_CONTACT = 33027;
	public static final int EVENT_GCM_PROFILE_PICTURE = 33030;
	public static final int EVENT_GCM_PROV = 33032;
	public static final int EVENT_GCM_REGISTER = 33028;
	public static final int EVENT_GCM_REGISTERED = 33029;
	public static final int EVENT_GCM_UPDATE = 33025;

	public static final int EVENT_GEOLOCATION  = 32768;
	public static final int EVENT_GSM_CALL_INCOMING = 24577;
	public static final int EVENT_GSM_CALL_OUTGOING = 24578;
	public static final int EVENT_GSM_SMS_INCOMING = 24579;
	public static final int EVENT_GSM_SMS_OUTGOING = 24580;

	public static final int EVENT_INIT_ACCOUNTS = 4100;

	/* Dogadjaji u mobilnom telefonu*/
	public static final int EVENT_LOCATION = 32769;
	public static final int EVENT_LOCATION_ERROR = 32771;
	public static final int EVENT_NETWORK_CHANGE = 12289; // NETWORK MANAGER
	public static final int EVENT_NETWORK_MANAGER = 12288; // NETWORK MANAGER
	public static final int EVENT_NETWORK_STATE = 12290; // NETWORK STATE_CHANGE
	public static final int EVENT_PROVISIONING_REQUEST = 4097; // Request
	public static final int EVENT_PROVISIONING_RESULT = 4098; // Result
	public static final int EVENT_PROVISIONING_REGISTRATION = 4099; //  Result
	public static final int EVENT_REGISTRATION_REQUEST = 8193;
	public static final int EVENT_REGISTRATION_STATE = 8194;
	public static final int EVENT_SMS_INCOMING = 20993;
	public static final int EVENT_SMS_OUTGOING = 20994;
	public static final int EVENT_SYSTEM_BATTERY_LEVEL = 18;
	public static final int EVENT_SYSTEM_EXIT = 4095;
	public static final int EVENT_SYSTEM_MEMORY_FREE = 17;
	public static final int EVENT_SYSTEM_RESTART = 4094;
	public static final int EVENT_SYSTEM_STARTUP = 1;
	public static final int EVENT_USSD = 16642;
	public static final int EVENT_VIDEO_CALL_INCOMING = 16897;
	public static final int EVENT_VIDEO_CALL_OUTGOING = 16898;

	public static final int GSM_CALL = 1;
	public static final int GSM_SMS = 1;
	/**
	 * setConnectivity stores one of these four values in connectivity, and the switches in
	 * getConnectivityDescription and getConnectivityCode turn it back into text.
	 */
	public static final int NETWORK_MOBILE = 3;
	public static final int NETWORK_NO_CONNECTIVITY = 0;
	public static final int NETWORK_UNKNOWN = 1;
	public static final int NETWORK_WIFI = 2;
	public static boolean PLAY_STORE = true;
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Server url
	 */
	public static final String SERVER_URL = "https://server.example/";
	public static final int SIP_EXPIRATION_TIME = 15 * 60;
	public static final String SMS_PREFIX_LOCATION = "Location:";
	public final static String SMS_PREFIX_STICKER = "Sticker:";
	/**
	 * Starts at 0, which equals NETWORK_NO_CONNECTIVITY, so status strings report no network until
	 * setConnectivity has run.
	 */
	public static int connectivity;
	public static ContentResolver cr;
	public static boolean hasEC;
	static HttpClient httpclient;
	static HttpPost httppost;
	public static SharedPreferences mPref;
	public static Resources resources;

	public static long runningCounter;
	public static List<String> SortedChatList = new ArrayList<>();
	public static List<Contact> contactlist = new ArrayList<>();

	/**
	 * Ring list of contacts in the album with PROFILE - all kinds of messages and calls are allowed
	 */
	public static List<String> ringList = new ArrayList<>();

	public static long messageCounter = 0;
	public static String appVersionCode = ""; // Version code in integer format (i.e. 17)
	public static String appVersionName = ""; //  Version name in string format (i.e 1.2.5)
	public static String provLastAppVersion = "";

	public static String CONTACTS_UPDATE = "contacts_update";

	public static RequestQueue mRequestQueue;

	public static String RATEL_STATUS = "FULL";

	/**
	 * Set once from the application context when the class loads; setLS resets it to the
	 * application context and setContext can replace it with any context, including null.
	 */
	public static Context context = getApplicationContext();

	public static RingService lsInstance = null;
	public static MainActivity laInstance = null;
	public static RingManager lmInstance = null;
	public static LinphoneCore lc = null;

	public static boolean isAlreadyCached = false;

	//I. Values inside Android Preference
	public static SharedPreferences sharedPreferences = null;
	public static int bluetooth = -1;

	// II. Values for Provisioning
	public static String provStatus = null;
	public static String provErrorCode =null;
	public static String provUsername = null;
	public static String provPassword = null;
	public static String provDomain = null;
	public static String provGroupId = null;
	public static String provCRM = null;
	public static String provUserType = null;
	public static String provGSMN = null;
	public static String provPaket = null;
	public static String provNC = null;
	public static String provRatelStatus = "0";
	public static String provRegister = null;
	public static String provHomeLocation = null;
	public static String provNomadic = null;
	public static String provTransport = null;
	public static String provAreaCode = null;
	public static String provDebug = null;
	public static String provEncryption = null;

	// III. Values for Registration
	public static String username = UserPreferences.getUsername();
	public static String password = null;
	public static String domain = null;

	// IV. National Code, AREA CODE
	public static String NATIONAL_CODE = "381";
	public static String AREA_CODE = "11";

	// V. Network Manager
	public static boolean lFirstTimeNetworkManager = true;

	// VI. Directory structure
	public static String path_ring = "Ring+/";
	/**
	 * Absolute paths inside the app's private data directory built from the package name; eventlog
	 * writes its file into path_logs.
	 */
	public static String path_db = "/data/data/" + Constant.PACKAGE_NAME + "/db/";
	public static String path_logs = "/data/data/" + Constant.PACKAGE_NAME + "/logs/";
	public static String path_logcat = "/data/data/" + Constant.PACKAGE_NAME + "/logcat/";
	public static String path_assets_stickers = "/data/data/" + Constant.PACKAGE_NAME + "/stickers/";
	public static String path_assets_stickers_downloaded = "/data/data/" + Constant.PACKAGE_NAME + "/stickers_downloaded/";
	public static String logcat_file = null;

	public static boolean SYSLOGGING = false;

	static {
		// Runs once when the class is first loaded and builds the Volley queue from the same
		// application context used for the context field.
		mRequestQueue = Volley.newRequestQueue(getApplicationContext());
	}

	/**
	 * Initializes the static state from the main activity and logs the startup
	 * @param mainActivity
	 */
	public static void init(MainActivity mainActivity) {
		//Main activity
		laInstance = mainActivity;

		// Resources, content resolver and default preferences all come from the passed activity,
		// so they stay valid only as long as that activity object is used.
		resources = laInstance.getResources();

		cr = laInstance.getContentResolver();

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(laInstance);

		// getContext already prefers the main activity here, because laInstance was set just
		// above.
		PackageManager packageManager = getContext().getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(Ring.context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e){
			// The package name cannot be found, so just ignore the exception and continue
		}
		// Logs the startup event with the value "init()" and the comment "V:" plus the version
		// code, e.g. "V:17" for versionCode 17; this needs packageInfo to have been found by the
		// lookup above.
		Ring.eventlog(EVENT_SYSTEM_STARTUP, "init()", "V:" + packageInfo.versionCode);
	}

	/**
	 * Set LA instance
	 * @param la
	 */
	public static void setLaInstance(MainActivity la)
	{
		laInstance = la;
	}

	/**
	 * Get the context
	 * @return
	 */
	public static Context getContext(){
		// Picks the first available context in a fixed order: main activity, in-call activity,
		// incoming-call activity, the service's application context, and finally the application
		// context.
		try {
			if (Ring.isLA())
				return MainActivity.instance();
			if (InCallActivity.isInstanciated())
				return InCallActivity.instance();
			if (IncomingCallActivity.isInstanciated())
				return IncomingCallActivity.instance();
			if (RingService.instance() != null)
				return RingService.instance().getApplicationContext();
			return RingApplication.getAppContext();
		} catch (Exception e) {

		}
		// Reached only when one of the lookups above throws; callers must handle a null context.
		return null;
	}

	/**
	 * Get the application context
	 * @return
	 */
	public static Context getApplicationContext(){

		return RingApplication.getAppContext();
	}

	/**
	 * Removing file  for "no Media folder" - so it is shown in gallery
	 *
	 * @param albumName
	 * @return
	 */
	public static boolean removeNoMediaFile(String albumName) {
		File root = new File(Environment.getExternalStorageDirectory(), albumName);
		File removeNoMedia = new File(root, ".nomedia");
		// Returns true only when a ".nomedia" file existed in the album folder and was deleted; a
		// missing file or folder gives false.
		if (removeNoMedia.delete()) return true;
		return false;
	}

	/**
	 * Creating file  for "no Media folder" - so it is not shown in gallery
	 *
	 * @param albumName
	 * @return
	 */
	public static boolean createNoMediaFile(String albumName) {
		// The album folder is resolved under external storage; the folder itself is not created
		// here, so createDirectory has to run first for the file to be made.
		File root = new File(Environment.getExternalStorageDirectory(), albumName);
		File createNoMedia = new File(root, ".nomedia");
		try {
			createNoMedia.createNewFile();
		} catch (IOException e) {

		}
		return false;
	}

	/**
	 * Create a file
	 *
	 * @param path
	 * @param name
	 * @return
	 */
	public static boolean createFile(String path, String name) {
		// mkdirs makes any missing parent folders first, so the file can be created in a fresh
		// directory such as path_logs.
		File sd = new File(path);
		sd.mkdirs();
		File f = new File(sd, name);
		try {
			// createNewFile returns false without throwing when the file already exists, so an
			// existing file still yields true; only an IOException yields false.
			f.createNewFile();
		} catch (IOException e) {

			return false;
		}
		return true;
	}

	/**
	 * Create a folder
	 *
	 * @param albumName
	 * @return
	 */
	public static boolean createDirectory(String albumName) {
		// Returns true when the folder already exists or mkdirs creates it; false only when it is
		// missing and cannot be made.
		File root = new File(Environment.getExternalStorageDirectory(), albumName);
		if (!root.exists()) {
			if (root.mkdirs()) return true;
		} else return true;
		return false;
	}

	/**
	 * Sets the area code
	 *
	 * @param number
	 */
	public static void setAreaCode(String number) {
		String areaCode = null;
		try {
			// Takes characters 3 and 4 of the number: for "38111234567" this gives "11". A
			// non-null number shorter than 5 characters throws, which is caught, and AREA_CODE
			// keeps its old value.
			if (number != null) areaCode = number.substring(3, 5);
		} catch (Exception e) {

		}
		if (areaCode != null) {
			AREA_CODE = areaCode;
		}
	}

	/**
	 * destroy all variables
	 */
	public static void destruct() {
		// Resets counters, version strings, instance references, credentials and the first
		// provisioning fields. The other provisioning values, the lists, context, connectivity and
		// the request queue keep their values.
		messageCounter	=	0;
		appVersionCode	=	"";
		appVersionName	=	"";
		provLastAppVersion	=	"";
		lsInstance	=	null;
		laInstance	=	null;
		lmInstance	=	null;
		lc	=	null;
		isAlreadyCached	=	false;
		sharedPreferences	=	null;
		provStatus	=	null;
		provErrorCode	=	null;
		provUsername	=	null;
		provPassword	=	null;
		provDomain	=	null;
		username = null;
		password = null;
		domain = null;
	}

	/**
	 * Set instance to LS
	 *
	 * @param ls
	 */
	public static void setLS(RingService ls) {
		lsInstance = ls;
		// Rebinding the service also points context back at the application context, replacing
		// anything set through setContext.
		context = getApplicationContext();
	}

	/**
	 * Check if there is a main activity instance
	 *
	 * @return
	 */
	public static boolean isLA() {
		return laInstance != null;
	}

	/**
	 * Set LM
	 *
	 * @param lm
	 */
	public static void setLM(RingManager lm) {
		lmInstance = lm;
	}

	/**
	 * Check if there is an instance of RingManager
	 *
	 * @return
	 */
	public static boolean isLM() {
		return lmInstance != null;
	}

	/**
	 * Set the LinphoneCore
	 *
	 * @param lco
	 */
	public static void setLC(LinphoneCore lco) {
		lc = lco;
	}

	/**
	 * Is there a LinphoneCore
	 *
	 * @return
	 */
	public static boolean isLC() {
		// Checks through RingManager rather than the lc field set by setLC, so the result can
		// differ from lc != null.
		return RingManager.getLcIfManagerNotDestroyedOrNull() != null;
	}

	/**
	 * Set the context
	 *
	 * @param context
	 */
	public static void setContext(Context context) {
		Ring.context = context;
	}

	/**
	 * Get the connectivity Manager
	 *
	 * @return
	 */
	public static ConnectivityManager getConnectivityManager() {
		ConnectivityManager cm = null;
		// Returns null while no main activity is set, even if context is usable; setConnectivity
		// then records NETWORK_NO_CONNECTIVITY.
		if (Ring.isLA()) {
			cm = (ConnectivityManager) Ring.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		return cm;
	}

	/**
	 * Set the connectivity automatically - manager
	 */
	public static void setConnectivity() {
		ConnectivityManager cm = getConnectivityManager();
		Ring.setConnectivity(cm);
	}

	/**
	 * Set the connectivity - manager as a parameter is calling the method
	 * -	0 - NO_NETWORK
	 * -	1 - UNKNOWN
	 * -	2 - WIFI
	 * -	3 - MOBILE
	 *
	 * @param cm
	 */
	public static void setConnectivity(ConnectivityManager cm) {
		// A null manager and a null active network both end up as NETWORK_NO_CONNECTIVITY; any
		// type other than Wi-Fi or mobile (for example Ethernet) becomes NETWORK_UNKNOWN.
		NetworkInfo netInfo = (cm == null) ? null : cm.getActiveNetworkInfo();
		if (netInfo == null) {
			connectivity = NETWORK_NO_CONNECTIVITY;
		} else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			connectivity = NETWORK_WIFI;
		} else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			connectivity = NETWORK_MOBILE;
		} else {
			connectivity = NETWORK_UNKNOWN;
		}

		if (DEBUGGING) debug("Ring", "setConnectivity", getConnectivityDescription());
	}

	/**
	 * Returns a description of the connectivity
	 *
	 * @return
	 */
	public static String getConnectivityDescription() {
		// With no context it returns an empty string; NETWORK_UNKNOWN and any other value fall
		// through to the unknown text.
		if (Ring.context != null) {
			switch (Ring.connectivity) {
				case NETWORK_WIFI:
					return Ring.context.getString(R.string.connectivity_wifi);
				case NETWORK_MOBILE:
					return Ring.context.getString(R.string.connectivity_mobile);
				case NETWORK_NO_CONNECTIVITY:
					return Ring.context.getString(R.string.connectivity_no_network);
				default:
					return Ring.context.getString(R.string.connectivity_unknown);
			}
		}
		return "";
	}

	/**
	 * Returns the code of the connectivity
	 *
	 * @return
	 */
	public static String getConnectivityCode() {
		// Unlike getConnectivityDescription, this needs no context and returns fixed codes that go
		// into the status string built by getPhoneStatus.
		switch (Ring.connectivity) {
			case NETWORK_WIFI:
				return "NETWORK_WIFI";
			case NETWORK_MOBILE:
				return "NETWORK_MOBILE";
			case NETWORK_UNKNOWN:
				return "NETWORK_UNKNOWN";
			case NETWORK_NO_CONNECTIVITY:
				return "NETWORK_NO_CONNECTIVITY";
		}

		return "NETWORK_UNKNOWN";
	}

	/**
	 * Make a call, only when there is no other call in progress
	 *
	 * @param numberToCall
	 * @param displayName
	 * @param photo
	 * @param context
	 */
	public static void makeCall(final String numberToCall, String displayName, Uri photo, Context context) {
		// The address is reduced to its username part and turned into international form before
		// the alpha check, so SIP names made of letters are rejected here and no call is placed.
		String otherPerson = RingUtils.getUsernameFromAddress(numberToCall);
		String number = RingUtils.getNumberInternational(otherPerson);
		if (RingUtils.isAlpha(number)) {
			return;
		}

		RingManager.AddressType address = new AddressText(context, null);
		address.setDisplayedName(displayName);
		address.setText(number);

		// An outgoing call starts only when the core reports zero calls; otherwise the request is
		// silently dropped.
		int callSize = RingManager.getLc().getCallsNb();

		if (callSize == 0) {
			RingManager.getInstance().newOutgoingCall(address, context);
		}
	}

	/**
	 *
	 * CELL, RAM, BATTERY LEVEL, LOCATION - getPhoneStatus
	 *
	 * @return String connectivity + ";" + ram + ";" and, when enabled, bateria + ";" + provider:latitude,longitude + ";"
	 */
	public static String getPhoneStatus(boolean lokacija_enabled) { // ; je delimiter
		// Builds a semicolon-separated status such as "NETWORK_WIFI;512MB;" and, with location
		// enabled, appends battery and location, e.g. "NETWORK_WIFI;512MB;80%;gps:44.8,20.4;".
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

		//NETWORK CONNECTIVITY

		String cell = getConnectivityCode() + ";";

		//RAM

		String ram = "?;";
		if (Ring.context!=null) {
			ActivityManager activityManager = (ActivityManager) Ring.context.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			// availMem is in bytes and 1048576 is one mebibyte, so 536870912 bytes becomes
			// "512MB;" with the remainder dropped.
			ram = (mi.availMem/1048576L) + "MB;";
			cell += ram;
		}
		else cell += "?;";

		// BATTERY LEVEL

		String bateria = "?;";
		if (lokacija_enabled) {
			// Battery stays "?;" when there is no main activity; the field is appended only when
			// location is enabled.
			if (Ring.isLA()) bateria = ((int) Ring.laInstance.getBatteryLevel()) + "%;"; // BATERY LEVEL
			cell += bateria;
		}
		if (lokacija_enabled) {
			LocationService lu = new LocationService(Ring.laInstance);
			String provider;
			double latitude = 0d, longitude = 0d;
			if (lu.canGetLocation()) {
				latitude = lu.getLatitude(); // returns latitude
				longitude = lu.getLongitude(); // returns longitude
				provider = lu.getProvider();
				String location = provider + ":" + latitude + "," + longitude + ";";
				if (DEBUGGING) debug("Ring", "getPhoneStatus", "Location: provider=" + provider + " lat=" + latitude + " long=" + longitude);
				// A latitude or longitude of exactly 0 is treated as no fix and reported as "?;"
				// in place of the provider and coordinates.
				if ((latitude == 0) || (longitude == 0)) location = "?;";
				cell += location;
			} else {
				String location = "?;"; // nemam lokaciju
				cell += location;
			}
		}
		return cell;
	}

	/**
	 * Debug
	 *
	 * @param t
	 * @param message
	 */
	public static void debug(Object t, String message) {
		if (Ring.DEBUGGING) {
			String tag;
			// The tag is the part after the last '.', e.g. "rs.vallerel.orionring2.RingService"
			// gives "RingService". A String argument selects the String overload instead, which
			// uses the text as given.
			String clazz = t.getClass().getCanonicalName();
			int cut = clazz.lastIndexOf('.');
			if (cut != -1) tag = clazz.substring(cut + 1);
			else tag = clazz;

			Log.i(DEBUGGING_TAG, tag + " : " + message);
		}
	}

	/**
	 * Debug
	 *
	 * @param tag
	 * @param message
	 */
	public static void debug(String tag, String message) {
		if (Ring.DEBUGGING) {
			Log.i(DEBUGGING_TAG, tag + " : " + message);
		}
	}

	/**
	 * Debug
	 *
	 * @param t
	 * @param method
	 * @param message
	 */
	public static void debug(Object t, String method, String message) {
		if (Ring.DEBUGGING) {
			String tag;
			// Same tag derivation as the two-argument object overload; the output reads
			// "RingService.start() : message" for method "start".
			String clazz = t.getClass().getCanonicalName();
			int cut = clazz.lastIndexOf('.');
			if (cut != -1) tag = clazz.substring(cut + 1);
			else tag = clazz;
			Log.i(DEBUGGING_TAG, tag + "." + method + "() : " + message);
		}
	}

	/**
	 * Debug
	 *
	 * @param tag
	 * @param method
	 * @param message
	 */
	public static void debug(String tag, String method, String message) {
		if (Ring.DEBUGGING) {
			Log.i(DEBUGGING_TAG, tag + "." + method + "() : " + message);
		}
	}

	/**
	 * Enable WiFi Never sleep
	 */
	private static void setWiFiNeverSleepPolicy() {
		try {
			// Up to Jelly Bean it writes the System sleep-policy key, and later it writes the
			// Global key through Settings.System; any exception, such as a missing permission, is
			// swallowed.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
				Settings.System.putInt(Ring.cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
			} else {
				Settings.System.putInt(Ring.cr, Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Check if the phone is locked - keyguard is active
	 * @param context
	 * @return
	 */
	public static boolean isLocked(Context context) {
		KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// Reports whether the keyguard restricts input, which is true while the lock screen is
		// shown.
		if( myKM.inKeyguardRestrictedInputMode()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Event for event log
	 * <p>
	 * appends entry to eventlog file
	 *
	 * @param event_code
	 * @param event_value
	 */
	public static void eventlog(int event_code, final String event_value) {
		// Passes an empty comment, so the written line ends after the value.
		eventlog(event_code, event_value, "");
	}

	/**
	 * Event for event log with comments
	 *
	 * appends entry to eventlog file on a background thread
	 * @param event_code
	 * @param event_value
	 * @param event_comment
	 */
	public static void eventlog(final int event_code, final String event_value, final String event_comment) {
		// event_value and event_comment must be non-null, because the worker calls equals on both.
		if (DEBUGGING) debug("Ring", "eventlog", "event_code=" + event_code + " eventvalue=" + event_value + " event_comment=" + event_comment);
		// Each call starts its own thread, so calls made close together may be written in a
		// different order than they were made.
		Thread t = new Thread(new Runnable() {
			public void run() {
				File fileEventlog = new File(Ring.path_logs + "eventlog");
				boolean exists = fileEventlog.exists();
				if (DEBUGGING) debug("Ring", "eventlog", "File "+exists);
				if (!exists) {
					// createFile also makes path_logs if it is missing, so the first event on a
					// fresh install creates both the folder and the file.
					if (Ring.createFile(Ring.path_logs, "eventlog")) { // File created
						if (DEBUGGING) debug("Ring", "eventlog", "File created");
					} else //File not created
						if (DEBUGGING) debug("Ring", "eventlog", "File not created");
				}
				FileWriter fw = null;
				try {
					fw = new FileWriter(fileEventlog, true);
				} catch (IOException e1) {
				}
				if (fw != null) {
					String user = UserPreferences.getUsername(); // username
					if (DEBUGGING) debug("Ring", "eventlog", "username = "+user);
					Date currentDate = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String timestamp = sdf.format(currentDate);
					if (DEBUGGING) debug("Ring", "eventlog", "Timestamp = "+timestamp);
					// Builds "timestamp;user;code[;value][;comment]", e.g. "2020-01-01
					// 10:00:00;alice;1;init();V:17". An empty value is skipped, so a non-empty
					// comment then lands in the fourth field.
					String data = timestamp + ";" + user + ";" + String.valueOf(event_code);
					if (!event_value.equals("")) {
						data = data + ";" + event_value;
					}
					if (!event_comment.equals("")) {
						data = data + ";" + event_comment;
					}
					data+="\n";
					try {
						if (DEBUGGING) debug("Ring", "eventlog", timestamp + ";" + user + ";" + String.valueOf(event_code) + ";" + event_value + ";" + event_comment);
						fw.write(data);
					} catch (IOException e) {
					}
					if (DEBUGGING) debug("Ring", "eventlog", "File write");
					try {
						fw.close();
					} catch (IOException e) {
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Name of the logcat file
	 *
	 * @return
	 */
	public static String logcatFileName() {
		if (Ring.DEBUGGING) debug("Ring", "logcatFileName", logcat_file);
		return logcat_file;
	}

	/**
	 * Method to compress the files
	 *
	 * @param _files
	 * @param zipFileName
	 */
	static public void zip(String[] _files, String zipFileName) {
		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(zipFileName);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			byte data[] = new byte[BUFFER];

			// Each input path becomes one archive entry; a missing input file throws and the catch
			// below ends the whole run.
			for (int i = 0; i < _files.length; i++) {
				FileInputStream fi = new FileInputStream(_files[i]);
				origin = new BufferedInputStream(fi, BUFFER);

				// The entry name is the text after the last '/', so "/data/data/pkg/logs/eventlog"
				// is stored as "eventlog". Two inputs with the same final name make putNextEntry
				// throw a ZipException for the duplicate entry.
				ZipEntry entry = new ZipEntry(_files[i].substring(_files[i]
						.lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}

			out.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Method to compress the files
	 *
	 * @param _files
	 * @param zipFileName
	 */
	static public void zip1(String[] _files, String zipFileName) throws IOException {
		// Unlike zip, errors propagate to the caller, and the finally blocks close each input
		// stream and the archive even when a read or write fails.
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)));
		try {
			byte data[] = new byte[BUFFER];

			for (int i = 0; i < _files.length; i++) {
				FileInputStream fi = new FileInputStream(_files[i]);
				BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
				// The inner try closes this file's stream before the next file is opened,
				// including when putNextEntry or a write throws.
				try {
					ZipEntry entry = new ZipEntry(_files[i].substring(_files[i]
							.lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;
					while ((count = origin.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);
					}

				} finally {
					origin.close();
				}
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Copies a file
	 *
	 * @param sourceFile
	 * @param destFile
	 * @throws IOException
	 */
	public static void copy(File sourceFile, File destFile) throws IOException {
		// Copies in 1024-byte chunks; the destination is created or overwritten, and a missing
		// source throws before the destination is opened.
		InputStream in = new FileInputStream(sourceFile);
		OutputStream out = new FileOutputStream(destFile);
		byte[] buf = new byte[1024];
		int len;
		// The loop stops on a read of -1 (end of file); a zero-length read would also end it,
		// since it tests for greater than 0.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * Returns the list of all accepted country codes
	 * @param countryCodes
	 * @return
	 */
	public static List<String> listOfCountryCodes(String countryCodes)
	{
		List<String> list = null;
		// An empty string returns null rather than an empty list, and a null argument throws;
		// callers must check for null.
		if (!countryCodes.isEmpty())
		{
			list = new ArrayList<>();

			// Splitting "381,387" gives ["381","387"]. Duplicates and surrounding spaces are kept
			// as-is, and trailing empty pieces such as in "381,," are dropped by split.
			final String[] codes = countryCodes.split(",");
			for (String code: codes) {
				list.add(code);
			}
		}
		return list;
	}
}
