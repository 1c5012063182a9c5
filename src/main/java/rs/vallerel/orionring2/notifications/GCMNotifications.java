/*
 * Turns a pushed message, a JSON array of objects, into app actions. manageNotification parses the
 * array and, for every object carrying a "type" key, passes the whole array to a handler chosen by
 * that type. Each handler scans every element for the keys it needs, so a field may sit in any
 * element and a later element overrides an earlier one. Display handlers build an Intent and hand
 * it to generateNotification, which applies the user's LED, sound and vibration preferences before
 * posting; system handlers upload log files on background threads, start provisioning or relaunch
 * the process. The only shared state is the latest Context passed in, which register uses to start
 * its popup.
 */
package rs.vallerel.orionring2.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.vallerel.orionring2.LauncherActivity;
import rs.vallerel.orionring2.MainActivity;
import rs.vallerel.orionring2.Provisioning;
import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.contacts.ContactActivity;
import rs.vallerel.orionring2.contacts.ContactsUtils;
import rs.vallerel.orionring2.database.ContactsDB;
import rs.vallerel.orionring2.proprietary.InfoActivity;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingApplication;
import rs.vallerel.orionring2.proprietary.RingUtils;
import rs.vallerel.orionring2.proprietary.UserPreferences;

public class GCMNotifications {

	private static final String TAG = "GCMNotification";
	
	/**
	 * Overwritten on every manageNotification call and read only by register; if the latest call
	 * passed null, register does nothing.
	 */
	private static Context mContext;

	// JSON Object Indices
	private static String TYPE = "type";

	// Update
	private static String UPDATE = "update";
	/**
	 * Key shared by update and info for the link to open; info also reuses it as the extra name
	 * under which InfoActivity receives an image address.
	 */
	private static String URL = "url";
	
	// Info
	private static String INFO = "info";
	private static String TITLE = "title";
	private static String TEXT = "text";
	private static String IMAGE = "image";

	// New Ring Contact
	private static String NEW_R_CONTACT = "new_R_contact";
	/**
	 * Keys of a new-contact message: the ordinary phone number used to find the local contact, and
	 * the Ring number to attach to that contact.
	 */
	private static String GSMN = "GSM";
	private static String RING = "Ring";

	//register
	private static String REGISTER = "register_popup";

	//registration completed
	private static String REGISTER_OK = "registration_completed";

	//profile picture update
	private static String PROFILE_PICTURE = "profile_picture_changed";
	/**
	 * Key for the server-side path of a changed profile image, which is passed on together with
	 * the Ring number to the image download.
	 */
	private static String IMAGE_PATH = "path";
	
	//system event log
	private static String SYSTEM_EVENTLOG = "system_eventlog";
	
	//system provisioning
	private static String PROV = "system_prov";
	
	//system logcat
	private static String SYSTEM_LOGCAT = "system_logcat";
	
	//system restart
	private static String SYSTEM_RESTART = "system_restart";
	

	/**
	 * Each notification kind has a fixed id, so a new message of the same kind replaces the
	 * notification already shown instead of adding another.
	 */
	private static int NOTIFICATION_UPDATE = 0x2;
	private static int NOTIFICATION_INFO = 0x3;
	private static int NOTIFICATION_NEW_RING = 0x4;

	/**
	 * Entry point for a push payload, and a null payload is ignored. Text that is not a JSON
	 * array, or an element that is not an object, stops parsing with a logged JSONException;
	 * handlers already run for earlier elements stay in effect. Example:
	 * [{"type":"info"},{"title":"Hi"}] calls info once, and info reads the title from the second
	 * element.
	 */
	public static void manageNotification(String data, Context context) {
		
		// Stored before parsing so that register, reached through the dispatch below, can start an
		// activity from this context.
		mContext = context;
		
		if (data != null) {

			try {

				JSONArray json = new JSONArray(data);

				for (int i = 0; i < json.length(); i++) {

					JSONObject obj = json.getJSONObject(i);

					// The whole array is passed on, not just obj, because the handlers read their
					// fields from any element. Two elements that both carry a type run two
					// handlers.
					if (obj.has(TYPE))
						manageMessageType(obj.getString(TYPE), json);

				}
			} catch (JSONException e) {
				if (Ring.DEBUGGING)
					Ring.debug(TAG, "error: " + e.getMessage());
				e.printStackTrace();
			}

		}
	}

	/**
	 * Managing the specific type of GCM message
	 */
	private static void manageMessageType(String type, JSONArray json) {

		// The first five types are matched without regard to case and the rest only by exact
		// spelling. A type that matches none is ignored without any log.
		if (type.equalsIgnoreCase(UPDATE)) {

			update(json);

		} else if (type.equalsIgnoreCase(INFO)) {

			info(json);

		} else if (type.equalsIgnoreCase(NEW_R_CONTACT)) {

			new_r_contact(json);

		} else if (type.equalsIgnoreCase(REGISTER)) {

			register(json);

		} else if (type.equalsIgnoreCase(REGISTER_OK)) {

			register_update(json);

		} else if (type.equals(PROFILE_PICTURE)) {

			profile_picture(json);

		} else if (type.equals(SYSTEM_EVENTLOG)) {
			
			eventlog();
			
		} else if (type.equals(PROV)) {
			
			prov();
			
		} else if (type.equals(SYSTEM_LOGCAT)) {
			
			logcat();
			
		} else if (type.equals(SYSTEM_RESTART)) {
			
			restart();
		}
	}

	/**
	 * New Ring update
	 */
	private static void update(JSONArray json) {
		// Title and text always come from app resources. The payload only supplies the link, and
		// the last element that holds a url wins.
		Ring.eventlog(Ring.EVENT_GCM_UPDATE, "");
		if (Ring.DEBUGGING)
			Ring.debug(TAG, "update: " + json.toString());

		String title = Ring.getApplicationContext().getResources()
				.getString(R.string.ring_new_version_title);
		String text = Ring.getApplicationContext().getResources()
				.getString(R.string.ring_new_version_text);

		String url = "";

		try {
			for (int i = 0; i < json.length(); i++) {

				JSONObject obj = json.getJSONObject(i);

				if (obj.has(URL)) {
					url = obj.getString(URL);
					if (Ring.DEBUGGING)
						Ring.debug(TAG, "update: url = " + url);
				}
			}
		} catch (JSONException e) {
			if (Ring.DEBUGGING)
				Ring.debug(TAG, "error: " + e.getMessage());
			e.printStackTrace();
		}

		// CLEAR_TOP together with SINGLE_TOP reuses a matching activity already at the top of the
		// stack instead of stacking a new one.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		GCMNotifications.generateNotification(title, text,
				R.drawable.notification_update, intent, null,
				NOTIFICATION_UPDATE);
	}

	/**
	 * Info
	 */
	private static void info(JSONArray json) {
		Ring.eventlog(Ring.EVENT_GCM_INFO, "");
		if (Ring.DEBUGGING)
			Ring.debug(TAG, "info: " + json.toString());

		// Every field defaults to empty, so a payload missing a key still produces a notification
		// with blank parts instead of failing.
		String title = "";
		String text = "";
		String iUrl = "";
		String eUrl = "";
		Intent intent = null;

		try {

			for (int i = 0; i < json.length(); i++) {

				JSONObject obj = json.getJSONObject(i);

				if (obj.has(TITLE))
					title = obj.getString(TITLE);

				if (obj.has(URL))
					eUrl = obj.getString(URL);

				if (obj.has(IMAGE))
					iUrl = obj.getString(IMAGE);

				if (obj.has(TEXT))
					text = obj.getString(TEXT);

			}
		} catch (JSONException e) {
			if (Ring.DEBUGGING)
				Ring.debug(TAG, "error: " + e.getMessage());
			e.printStackTrace();
		}
		
		if (Ring.DEBUGGING)
			Ring.debug(TAG, "info: " + "eUrl: " + eUrl + ", " + "text: " + text
					+ " " + "iUrl: " + iUrl);

		// The target is chosen as follows: an external url wins; otherwise an image url opens
		// InfoActivity; otherwise the main screen opens. Example: with url empty and image set,
		// the InfoActivity branch runs. Any exception while building or posting is swallowed, so
		// the message then shows nothing.
		try {
			if (!eUrl.equals("")) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(eUrl));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				GCMNotifications.generateNotification(title, text,
						R.drawable.notification_info, intent, null,
						NOTIFICATION_INFO);
			} else {

				if (!iUrl.equals("")) {

					intent = new Intent(Ring.getApplicationContext(), InfoActivity.class);

					// InfoActivity receives the image address under the same url key that the
					// payload uses.
					intent.putExtra(URL, iUrl);

					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);

					GCMNotifications.generateNotification(title, text,
							R.drawable.notification_info, intent, null,
							NOTIFICATION_INFO);

				} else {

					intent = new Intent(Ring.getApplicationContext(),
							MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					GCMNotifications.generateNotification(title, text,
							R.drawable.notification_info, intent, null,
							NOTIFICATION_INFO);

				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * New Ring Contact
	 */
	private static void new_r_contact(JSONArray json) {
		// Attaches a Ring number to an existing phone contact and notifies the user. This happens
		// only when the GSM number matches a local contact that does not already have that Ring
		// number.
		Ring.eventlog(Ring.EVENT_GCM_NEW_RING_CONTACT, "");
		String gsmn = "";
		String ring = "";

		String id = "";
		String contactName = "";
		boolean isContactRing = false;
		try {

			for (int i = 0; i < json.length(); i++) {

				JSONObject obj = json.getJSONObject(i);

				if (obj.has(GSMN))
					gsmn = obj.getString(GSMN);

				if (obj.has(RING))
					ring = obj.getString(RING);

			}
		} catch (JSONException e) {
			if (Ring.DEBUGGING)
				Ring.debug(TAG, "error: " + e.getMessage());
			e.printStackTrace();
		}

		if (Ring.DEBUGGING)
			Ring.debug(TAG, "new r contact: gsmn: " + gsmn + ", ring: " + ring);

		// The international form of the number is the fallback name. It is replaced by whatever
		// the contact-name lookup returns.
		contactName = RingUtils.getNumberInternational(gsmn);
        // Any exception skips the remaining lookups. id keeps its empty default unless
        // getContactId already returned, and isContactRing stays false.
        try {


		// for the contact's name
		contactName = ContactsUtils.getContactName(
				Ring.getApplicationContext(), gsmn);

		// for the contact's id
		id = ContactsUtils.getContactId(Ring.getApplicationContext(), gsmn);

		// for checking if the ring number exists
		isContactRing = ContactsUtils.hasRingNumber(id, ring);

		if (Ring.DEBUGGING)
			Ring.debug(TAG, "new r contact: " + "name : " + contactName
					+ ", id: " + id + "," + "isRing: " + isContactRing);

        } catch (Exception e){}
		
		// A null or empty id means no local contact matched, and isContactRing means the number is
		// already attached. In either case the update and the notification are both skipped.
		if (id != null && !id.isEmpty() && !isContactRing) {

			// The contact is updated through ContactsUtils, and the pairing of id and Ring number
			// is also written to the local contacts database.
			ContactsUtils.newUpdate(id, ring);
			
			//Update the db that this user has a ring number
			ContactsDB cdb = ContactsUtils.contactsDB();
			cdb.openForRead();
			cdb.insertUser(id, ring);

			String title = Ring.getApplicationContext().getResources()
					.getString(R.string.new_r_contact_title);
			// Built as the first resource string, the contact name, the second resource string,
			// then the Ring number in international form, ending with a period.
			String text = Ring.getApplicationContext().getResources()
					.getString(R.string.new_r_contact_text_1)
					+ " "
					+ contactName
					+ " "
					+ Ring.getApplicationContext().getResources()
							.getString(R.string.new_r_contact_text_2)
					+ " "
					+ RingUtils.getNumberInternational(ring) + ".";

			// ContactActivity receives the contact id under the "contact" extra.
			Intent intent = new Intent(Ring.getApplicationContext(), ContactActivity.class);
			intent.putExtra("contact", id);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // A failure to post is ignored after the contact data has already changed, so the
            // update stands even when no notification appears.
            try {
			GCMNotifications.generateNotification(title, text,
					R.drawable.r_plus_notification, intent, null,
					NOTIFICATION_NEW_RING);
            } catch (Exception e) {}

		}
	}

	/**
	 * Notification delivery.
	 */
	private static void generateNotification(String title, String text,
			int iconID, Intent intent, String imgURL, int notificationId) {

		// The large icon is the image at imgURL when it is given and decodes; otherwise it is the
		// small icon's drawable. Every caller in this class passes null, so the resource is what
		// gets used.
		Bitmap bmp = null;
		if (imgURL != null) {

			try {
				URL url = new URL(imgURL);
				// Reads the image over the network on the calling thread. Any failure leaves bmp
				// null and falls through to the resource below.
				bmp = BitmapFactory.decodeStream(url.openStream());
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		if (bmp == null)
			bmp = BitmapFactory.decodeResource(Ring.getApplicationContext()
					.getResources(), iconID);

		// Request code 0 with FLAG_UPDATE_CURRENT means an intent matching an earlier one (same
		// action, data and component; extras are not compared) reuses that PendingIntent and
		// replaces its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				Ring.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(Ring.getApplicationContext());

		// All three preferences count as on when the user has never set them.
		boolean notifLED = sp.getBoolean("pref_notif_led_key", true);
		boolean notifVIBRATE = sp.getBoolean("pref_notif_vibration_key", true);
		boolean notifSOUND = sp.getBoolean("pref_notif_sound_key", true);

		// The notification is built first and its public fields are then assigned directly, so the
		// assignments below take priority over what the builder set.
		Notification n = new NotificationCompat.Builder(Ring.getContext())
				.setContentTitle(title).setContentText(text)
				.setSmallIcon(iconID).setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setLargeIcon(bmp).getNotification();
		n.contentIntent = pendingIntent;
		// Assigned rather than OR-ed, so any flags from the builder are replaced and only
		// auto-cancel remains before lights are added.
		n.flags = Notification.FLAG_AUTO_CANCEL;

		if (notifLED) {
			n.flags |= Notification.FLAG_SHOW_LIGHTS;

			// Yellow
			n.ledARGB = 0xFFFFFF00;

			// Onset in ms
			n.ledOnMS = 1000;

			// Duration between onsets in ms
			n.ledOffMS = 3000;
		}

		// Sound enabled
		if (notifSOUND) {
			// Defaults are OR-ed so that sound and vibration can both be on. With sound turned
			// off, the sound field is cleared instead.
			n.defaults |= Notification.DEFAULT_SOUND;
		} else n.sound = null;
		if (notifVIBRATE) {
			n.defaults |= Notification.DEFAULT_VIBRATE;
		}

		NotificationManager notificationManager = (NotificationManager) Ring
				.getApplicationContext().getSystemService(
						Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, n);
	}

	/**
	 * Register Popup
	 */
	private static void register(JSONArray json) {
		Ring.eventlog(Ring.EVENT_GCM_REGISTER, "");
		if (Ring.DEBUGGING)
			Ring.debug(TAG, "register", "json: " + json.toString());

		String text = "";

		try {

			for (int i = 0; i < json.length(); i++) {

				JSONObject obj = json.getJSONObject(i);

				if (obj.has(TEXT))
					text = obj.getString(TEXT);

			}

		} catch (JSONException e) {
			if (Ring.DEBUGGING)
				Ring.debug(TAG, "error: " + e.getMessage());
			e.printStackTrace();
		}

		// Nothing happens without a stored Context or with empty text. NEW_TASK lets the activity
		// start from a Context that is not an activity.
		if (mContext != null && !text.isEmpty()) {

			Intent intent = new Intent(mContext, RegisterPopUp.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// RegisterPopUp receives the text from the last element holding one, under the
			// register_text extra.
			intent.putExtra("register_text", text);
			mContext.startActivity(intent);

		}
	}

	/**
	 * Register Update
	 */
	private static void register_update(JSONArray json) {
		// The payload contents are ignored: the user is marked registered with the value "1", and
		// registration_change is broadcast to in-app receivers only.
		Ring.eventlog(Ring.EVENT_GCM_REGISTERED, "");
		if (Ring.DEBUGGING) Ring.debug(TAG, "register_update = " + json.toString());
		UserPreferences.setRegistration("1");
		Intent intent = new Intent("registration_change");
		LocalBroadcastManager.getInstance(Ring.getApplicationContext())
				.sendBroadcast(intent);
	}

	/**
	 * Profile Picture
	 */
	private static void profile_picture(JSONArray json) {
		// Ring number and path both default to empty, and they are passed on unchanged when their
		// keys are missing.
		Ring.eventlog(Ring.EVENT_GCM_PROFILE_PICTURE, "");
		String ring = "";
		String path = "";

		try {

			for (int i = 0; i < json.length(); i++) {

				JSONObject obj = json.getJSONObject(i);

				if (obj.has(RING))
					ring = obj.getString(RING);

				if (obj.has(IMAGE_PATH))
					path = obj.getString(IMAGE_PATH);

			}

		} catch (JSONException e) {
			if (Ring.DEBUGGING)
				Ring.debug(TAG, "error: " + e.getMessage());
			e.printStackTrace();
		}

		if (Ring.DEBUGGING)
			Ring.debug(TAG, "profile_picture: " + "ring: " + ring + ", path: "
					+ path);

		ContactsUtils.gcmDownloadProfileImage(ring, path);

	}
	
	private static void eventlog() {
		Ring.eventlog(Ring.EVENT_GCM_EVENTLOG, "");
		
		// Runs on a new thread so file copying and uploads stay off the caller's thread; the
		// method returns at once.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				
				/*
	     		* Make a copy of original eventlog file
	     		* Delete the original file
	     		* Compress the copied file
	     		* Delete the copy
	     		* Send it over HTTP POST
	     		*/
	     		
	     	   String path_logs = Ring.path_logs;
	        	   
	        	   // The file containing the events
	         	   File eventlog = new File(path_logs + "eventlog");
	         	  
	         	   if (Ring.DEBUGGING) Ring.debug("EventLogHandler", "eventlog", eventlog.toString());
	         	  
	         	   // send the event log to the server
	         	   if (Ring.DEBUGGING) Ring.debug("EventLogHandler", "eventlog", "isConnected " + isConnected(RingApplication.getAppContext()));
         	   	   // Nothing is archived or sent without a connected network, so the event log
         	   	   // keeps growing until a later request finds a connection.
         	   	   if (isConnected(RingApplication.getAppContext())) {
         		  
	         		   // get the current date and time
	         		   SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	  	  		
	         		   Date date = new Date();
	         		   // A fourteen-digit stamp from year to second gives each archive a distinct
	         		   // name per second, so archives left in the folder are not overwritten.
	         		   String Timestamp = sdf.format(date);
	         		   if (Ring.DEBUGGING) Ring.debug("EventLogHandler", "eventlog", "Timestamp = " + Timestamp);
	         		   
	         		   // file name without the path
	         		   String fileName = "eventlog." + Timestamp;
	     			
	         		   // archive the current event log if it exists
	         		   if (eventlog.exists()) {
	         			
	         			   // cp is the same path as eventlog. It is copied and then deleted, so
	         			   // new events start a fresh file while the snapshot is zipped.
	         			   File cp = new File(path_logs + "eventlog");
	         			   File cp1 = new File(path_logs + fileName);
	         			  
	         			   try {
	         				   Ring.copy(cp, cp1);
	         				   if (Ring.DEBUGGING) Ring.debug("EventLogHandler", "eventlog", "Copy has been made");
	         			   } catch (IOException e) { e.printStackTrace(); }
	         			   
	         			   // delete the original file
	         			   cp.delete();
	         			   if (Ring.DEBUGGING) Ring.debug("EventLogHandler", "eventlog", "Original file deleted");
	         		   
	         			   // Compress the file
	         			   String[] paths = new String[1];
	         			   paths[0] = path_logs + fileName;
	         			
	         			   // Once the copy is deleted, only the .zip remains, next to any archives
	         			   // left over from earlier uploads that were not accepted.
	         			   Ring.zip(paths, path_logs + "eventlog." + Timestamp + ".zip");
	           			
	         			   // delete the copy
	         			   cp1.delete();
	         			   if (Ring.DEBUGGING) Ring.debug("EventLogHandler", "eventlog", "Copy file deleted");
	         		   }
	         		   
	         		   // Every file in the log folder is uploaded, not only the new archive, so
	         		   // files left by earlier failed uploads are tried again. A missing folder
	         		   // gives null and skips the loop.
	         		   File[] files = new File(path_logs).listFiles();
			        	 
	         		   // sort all the files in the directory
	         		   if (files != null) {
	         			   // Sorted newest first by modification time, so the archive just created
	         			   // is sent before older files.
	         			   Arrays.sort(files, new Comparator<File>() {
	         				   public int compare(File f1, File f2) {
	         					   // newest first
	         					   return Long.compare(f2.lastModified(), f1.lastModified());
	         				   }
	         			   });
			         	
	         			   int k = 0;
	         			   while (k < files.length) {
	         			  
	         				   File order = files[k];
	         				   if (order != null) {
	         					   if (Ring.DEBUGGING) Ring.debug("EventLogHandler", "order: " + order.getName());
	         					   HttpResponse httpResponse = null;
	         					   String responseStr = null;
	         				  
	         					   // The outer catch swallows any exception for this file, so the
	         					   // loop moves on to the next file.
	         					   try {
	         						   DefaultHttpClient httpClient = new DefaultHttpClient();						   
	         						   // Each file goes in its own multipart POST, with the file
	         						   // under "log" and the current username under "ring".
	         						   HttpPost httpPost = new HttpPost("https://logs.example/orionring2/prov/eventlog_1.php");
	         					
	         						   MultipartEntity multiPart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

	         						   multiPart.addPart("log", new FileBody(order));
	         						   multiPart.addPart("ring", new StringBody(UserPreferences.getUsername()));

	         						   Log.i("HTTP_API", "https://logs.example/orionring2/prov/eventlog_1.php POST\n" + multiPart.toString());
	         						  
	         						   httpPost.setEntity(multiPart);
	         					
	         						   try {
	         							   httpResponse = httpClient.execute(httpPost);
	         						   } catch (ClientProtocolException e) { e.printStackTrace();
	         						   } catch (IOException e) { e.printStackTrace(); }

	         						  
	         						   HttpEntity httpEntity = httpResponse.getEntity();

	         						   if (httpEntity != null) {
	         							   try {
	         								   responseStr = EntityUtils.toString(httpEntity).trim();
	         								   Log.i("HTTP_API", "https://logs.example/orionring2/prov/eventlog_1.php GET\n" + responseStr);
	         							   } catch (ParseException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); }

	         							   if (Ring.DEBUGGING) Ring.debug("EventLogHandler", "eventlog", "Result returned: " + responseStr);
	         							   // Only a reply containing OK deletes the file. Any
	         							   // other reply leaves the file in the folder for a later
	         							   // request.
	         							   if (responseStr.contains("OK")) {
	         								   if (Ring.DEBUGGING) Ring.debug("EventLogHandler", "eventlog", "Result returned: " + responseStr);
	         								   order.delete();
	         							   } else {
	         								   if (Ring.DEBUGGING) Ring.debug("EventLogHandler", "eventlog", "Unable to send, error returned");
	         							   }
	         						   }
	         					   } catch (Exception e) { }
	         				   }
	         				   k++;
	         			   }
	         		   }
         	   	   } else if (Ring.DEBUGGING) Ring.debug("EventLogHandler", "eventlog", "Unable to send, no connectivity");
	     	}
			
		});
		
		thread.start();
		
	}
	
	/**
	 * True only when there is an active network and it reports itself connected.
	 */
	public static boolean isConnected(Context context) {
	    NetworkInfo info = GCMNotifications.getNetworkInfo(context);
	    return (info != null && info.isConnected());
	}
	
	public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which isConnected
        // treats as offline.
        return cm.getActiveNetworkInfo();
    }
	
	/**
	 * Logs the event, then hands the application context to Provisioning.start on the caller's
	 * thread.
	 */
	public static void prov() {
		Ring.eventlog(Ring.EVENT_GCM_PROV, "");
		Provisioning.start(RingApplication.getAppContext());
	}
	
	public static void logcat() {
		Ring.eventlog(Ring.EVENT_GCM_LOGCAT, "");
		// Dumps the system log to a file, zips it and uploads the zip from a background thread.
		// Both files are removed whatever the outcome.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				
				if (Ring.DEBUGGING) Ring.debug(TAG, "logcat");
	        	        	
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		 		Date date = new Date();
		 		String Timestamp = sdf.format(date);
		 		String fileName = "logcat" + Timestamp;
		 		
				String path_logcat = Ring.path_logcat;

				// get the output of the command
				Process log = null;
				try {
					// The -d option makes logcat print the current buffer and exit, so the read
					// loop below reaches end of stream; -v time adds timestamps to each line.
					log = Runtime.getRuntime().exec("logcat -d -v time");
				} catch (IOException e1) {}
						
				BufferedReader bufferedReader = null;
				String output = null;
         		   
				try {
								  
					//Using a new line separator makes the log file "pretty" but can be omitted to save space
					String newLine = System.getProperty("line.separator");
					// Lines are joined with the platform separator so the written file keeps its
					// line breaks. A read error leaves output null.
					StringBuilder builder = new StringBuilder();
					String line;
								  
					//Read every line of the buffered reader and append it and the new line to a string builder 
					bufferedReader = new BufferedReader(new InputStreamReader(log.getInputStream()), 1024);
					while((line = bufferedReader.readLine()) != null) {
						builder.append(line);
						builder.append(newLine);
					}
								  
					//Convert the string builder to a string
					output = builder.toString();
								  
				} catch (IOException e) {
				} finally {
					if(bufferedReader != null) {
						try {
							bufferedReader.close();
						} catch (IOException e) { }
					}
				}
				
				// The raw dump is written under a name without an extension, and the zip call
				// below reads it from the same path.
				RingUtils.writeToFile(path_logcat, fileName, output, "");
				
				// Compress the logcat file
	         	try {
	         		// A zip failure is only logged, and the upload below still runs with whatever
	         		// exists at the .zip path.
	         		Ring.zip(new String[] {path_logcat + "logcat" + Timestamp}, path_logcat + "logcat" + Timestamp + ".zip");
	         	} catch (Exception e) {
	         		if (Ring.DEBUGGING) Ring.debug(TAG, "logcat", "error: " + e.getLocalizedMessage().toString());
	         	}
					
	         	File log_compressed = new File(path_logcat + "logcat" + Timestamp + ".zip");
	         	HttpResponse httpResponse = null;
	         	String responseStr = null;
	         	 
	         	try {
	         		DefaultHttpClient httpClient = new DefaultHttpClient();						   
	         		// A single POST carries the zipped log under "log" and the username under
	         		// "ring".
	         		HttpPost httpPost = new HttpPost("https://logs.example/orionring2/prov/logcat_alpha.php");
	         		
	         		MultipartEntity multiPart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

	         		multiPart.addPart("log", new FileBody(log_compressed));
	         		multiPart.addPart("ring", new StringBody(UserPreferences.getUsername()));

	         		Log.i("HTTP_API", "https://logs.example/orionring2/prov/logcat_alpha.php POST\n" + multiPart.toString());
	         		
	         		httpPost.setEntity(multiPart);
	         		
	         		try {
	         			httpResponse = httpClient.execute(httpPost);
	         		} catch (ClientProtocolException e) { e.printStackTrace();
	         		} catch (IOException e) { e.printStackTrace(); }
	         		
	         		if (httpResponse == null) {
	         		
	         			if (Ring.DEBUGGING) Ring.debug(TAG, "logcat", "httpResponse == null");
	         		} else {

	         			HttpEntity httpEntity = httpResponse.getEntity();
	         		
	         			if (httpEntity != null) {
	         				try {
	         					responseStr = EntityUtils.toString(httpEntity).trim();
	         					Log.i("HTTP_API", "https://logs.example/orionring2/prov/logcat_alpha.php GET\n" + responseStr);
	         				} catch (ParseException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); }

	         				if (responseStr != null) {
	         					if (Ring.DEBUGGING) Ring.debug(TAG, "logcat", "Result returned: " + responseStr);
	         					// On an OK reply, both the zip and the raw dump are deleted here.
	         					if (responseStr.contains("OK")) {
	         						if (Ring.DEBUGGING) Ring.debug(TAG, "logcat", "Result returned: " + responseStr);
	         						log_compressed.delete();
	         						File dump = new File(path_logcat + fileName);
	  	        		   			dump.delete();
	         					} else { if (Ring.DEBUGGING) Ring.debug(TAG, "logcat", "Unable to send, error returned"); }
	         				} else { if (Ring.DEBUGGING) Ring.debug(TAG, "logcat", "responseStr = null"); }
	         			} else {
	         				if (Ring.DEBUGGING) Ring.debug(TAG, "logcat", "error: response == null");
	         			}
	         		}
	         	} catch (Exception e) {
	         		e.printStackTrace();
	         		if (Ring.DEBUGGING) Ring.debug(TAG, "logcat", "error: " + e.getLocalizedMessage());
	         	} finally {
	         		// The finally block deletes both files whatever the outcome, so unlike the
	         		// event log archives, a failed upload is never retried.
	         		log_compressed.delete();
	         		File dump = new File(path_logcat + fileName);
	  	        	dump.delete();
	         	}
			}
	     });
	     
		thread.start();
	}
	
	public static void testcopy() {
		// Copies the logcat folder recursively through a shell command. The process is not waited
		// on, and an exec failure is ignored.
		String copyCacheDirectory = "cp -r " + Ring.path_logcat + " /sdcard/Log";
		
		try {
			Runtime.getRuntime().exec(copyCacheDirectory);
		} catch (IOException e) { }
	}
	
	public static void restart() {
		// Relaunches the app through LauncherActivity, closes the main screen if it exists, then
		// ends the process with exit code 2.
		Ring.eventlog(Ring.EVENT_SYSTEM_RESTART, UserPreferences.getUsername());
		
	    Intent intent = new Intent(RingApplication.getAppContext(), LauncherActivity.class);
	    // NEW_TASK with CLEAR_TASK starts the launcher in a fresh task after removing the task's
	    // existing activities.
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    PendingIntent pendingIntent = PendingIntent.getActivity(RingApplication.getAppContext(), 0, intent, intent.getFlags());
	    try {
	        // Sent before the exit below, while the process is still alive. A cancelled
	        // PendingIntent is ignored.
	        pendingIntent.send(RingApplication.getAppContext(), 0, intent);
	    } catch (PendingIntent.CanceledException e) { }
			
	    if (MainActivity.instance() != null) {
			
	    	// close the app
		    MainActivity.instance().exit();
	    }
			
	    // Ends the process whether or not the launch or the exit above succeeded.
	    System.exit(2);
	}

}
