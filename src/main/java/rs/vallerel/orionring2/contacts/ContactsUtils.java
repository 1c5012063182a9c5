/*
 * Static helpers that join the Android contacts provider with the app's local ContactsDB, which
 * stores system contact ids, ring numbers and profile picture paths. Many lookups turn a phone
 * number into a contact id through PhoneLookup, then query Contacts for a name, photo URI or photo
 * stream. Ring ids read from ContactsDB become IN (?,?,…) selections whose placeholders come from
 * makePlaceholders. Other helpers draw initials avatars, scale images from disk, save downloaded
 * profile images to external storage and record their paths, and post a nickname request on a
 * Volley queue. The cursors returned by getSystemContacts, getRingContacts and search stay open
 * and belong to the caller.
 */
package rs.vallerel.orionring2.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.vallerel.orionring2.Contact;
import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.database.ContactsDB;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.models.ContactModel;
import rs.vallerel.orionring2.proprietary.BitmapOperations;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingApplication;
import rs.vallerel.orionring2.proprietary.RingUtils;
import rs.vallerel.orionring2.proprietary.UserPreferences;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class ContactsUtils {

	private static final String TAG = "ContactsUtils";

	/**
	 * Resolver taken from RingApplication's context when the class is first loaded, so that
	 * context must exist by then. Only getContactList and getContactPictureUriSmall use this
	 * field; the other methods fetch or shadow their own resolver.
	 */
	public static ContentResolver cr = RingApplication.getAppContext().getContentResolver();

	/**
	 * Shared database handle, created lazily by contactsDB() and replaceable through
	 * setContactsDB.
	 */
	private static ContactsDB contactsDb;
	/**
	 * JSON keys read from each entry of the nickname response; RING is also the key written into
	 * the self request body.
	 */
	private final static String SYSTEM_ID = "id";
	private final static String RING = "ring";
	private final static String NICKNAME = "nickname";

	/**
	 * Returns the shared ContactsDB and builds it with Ring's application context on the first
	 * call. Callers open and close it themselves around each read.
	 */
	public static ContactsDB contactsDB() {
		if (contactsDb == null) {
			contactsDb = new ContactsDB(Ring.getApplicationContext());
		}
		return contactsDb;
	}

	/**
	 * Replaces the shared handle. Passing null makes the next contactsDB() call build a new
	 * instance.
	 */
	public static void setContactsDB(ContactsDB contactsDB) {
		contactsDb = contactsDB;
	}

	// Get a Cursor with all Contacts in System that have a phone number
	public static Cursor getSystemContacts() {
		// HAS_PHONE_NUMBER > 0 keeps only contacts with at least one number, and rows are sorted
		// by display name. The caller must close the cursor.
		return Ring.getApplicationContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
				ContactsContract.Contacts.HAS_PHONE_NUMBER + " > " + 0, null, ContactsContract.Contacts.DISPLAY_NAME);

	}

	/**
	 * Returns system contacts whose _ID is one of the system ids stored in ContactsDB, sorted by
	 * display name. Returns null when the ring cursor is null, when the provider query returns
	 * null, or when no contact matches.
	 */
	public static Cursor getRingContacts() {
		ContactsDB contactsDB = contactsDB();
		contactsDB.openForRead();
		Cursor ringCursor = contactsDB.ringContacts();
		contactsDB.close();


		// Collects KEY_SYSTEM_ID values in ring-cursor order; duplicates are kept and each one
		// gets its own placeholder.
		List<String> list = new ArrayList<String>();
		if (ringCursor != null) {
			if (ringCursor.getCount() > 0) {
				while (ringCursor.moveToNext()) {
					String systemId = ringCursor.getString(ringCursor
							.getColumnIndex(ContactsDB.KEY_SYSTEM_ID));
					list.add(systemId);
				}
			}

			if (Ring.DEBUGGING) {
				Ring.debug("RingContacts1", "getRingContacts",
						"list = " + list.size());
			}

			// The ids become the selection arguments, so this array must hold exactly list.size()
			// entries, in the same order as the placeholders.
			String[] simpleArray = new String[list.size()];
			list.toArray(simpleArray);

			if (Ring.DEBUGGING) {
				Ring.debug("RingContacts1", "getRingContacts",
						"simpleArray = " + simpleArray.length);
			}

			// The IN list needs as many placeholders as ids, so list.size() and simpleArray must
			// stay in step. An empty ring table gives a null ringCursor, so makePlaceholders never
			// gets 0 here. The returned cursor belongs to the caller, who must close it.
			Cursor sysContactsCursor = Ring
					.getApplicationContext()
					.getContentResolver()
					.query(ContactsContract.Contacts.CONTENT_URI,
							null,
							ContactsContract.Contacts._ID + " IN ("
									+ makePlaceholders(list.size()) + ")",
							simpleArray,
							ContactsContract.Contacts.DISPLAY_NAME);

			// The provider can return null; the method then returns null without touching
			// ringCursor.
			if (sysContactsCursor == null) {
				return null;
			}
			// An empty result falls through to the shared null return below.
			if (sysContactsCursor.getCount() > 0) {
				return sysContactsCursor;
			}
		}
		// Reached when the ring cursor was null or no system contact matched.
		if(ringCursor != null)
			ringCursor.close();
		return null;
	}

	/**
	 * List of RingContacts System IDs
	 */
	public static List<String> getRingList() {
		ContactsDB contactsDB = contactsDB();
		contactsDB.openForRead();
		Cursor ringCursor = contactsDB.ringContacts();
		contactsDB.close();


		List<String> list = new ArrayList<String>();
		if (ringCursor != null) {
			if (ringCursor.getCount() > 0) {
				while (ringCursor.moveToNext()) {
					String systemId = ringCursor.getString(ringCursor
							.getColumnIndex(ContactsDB.KEY_SYSTEM_ID));
					list.add(systemId);
				}
			}
		}
		return list;
	}

	/**
	 * Builds the comma-separated placeholder list for an SQL IN clause. Example: len 3 gives
	 * "?,?,?", five characters, which is exactly the len*2-1 capacity. A len below 1 throws,
	 * because "IN ()" has nothing to bind.
	 */
	public static String makePlaceholders(int len) {
		if (len < 1) {

			throw new RuntimeException("No placeholders");
		} else {
			StringBuilder sb = new StringBuilder(len * 2 - 1);
			sb.append("?");
			for (int i = 1; i < len; i++) {
				sb.append(",?");
			}
			return sb.toString();
		}
	}

	/**
	 * Reads every phone row of one contact and converts each number to international form, but
	 * only logs the results while debugging; nothing is returned or stored.
	 */
	public static void numbers(String contactId) {

		Cursor numbCursor = Ring
				.getApplicationContext()
				.getContentResolver()
				.query(Phone.CONTENT_URI,
						null,
						Phone.CONTACT_ID + " = ?",
						new String[]{contactId}, null);

		if (numbCursor.getCount() > 0) {

			while (numbCursor.moveToNext()) {

				String number = numbCursor.getString(numbCursor
						.getColumnIndex(Phone.NUMBER));
				number = RingUtils.getNumberInternational(number);

				if (Ring.DEBUGGING) {
					Ring.debug("RingContacts1", "numbers", "number = "
							+ number);
				}
			}
		}

	}

	/**
	 * Reports whether the given contact has a phone row equal to contactNumber. Both sides go
	 * through getNumberInternational and then lose all spaces, so two numbers match when they
	 * normalize to the same string even if they were spaced differently.
	 */
	public static boolean hasRingNumber(String systemID, String contactNumber) {
		boolean matchRN = false;
		// The number is normalized once, outside the loop, and compared against every row.
		String numberClean = RingUtils.getNumberInternational(contactNumber)
				.replace(" ", "");

		// Only CONTACT_ID and NUMBER are projected, which is all the comparison needs.
		Cursor numbCursor = Ring
				.getApplicationContext()
				.getContentResolver()
				.query(Phone.CONTENT_URI,
						new String[]{
								Phone.CONTACT_ID, Phone.NUMBER
						},
								Phone.CONTACT_ID + " = ?",
						new String[]{systemID}, null);

		if ((numbCursor != null) && (numbCursor.getCount() > 0)) {
			while (numbCursor.moveToNext()) {
				String rowNum = "";

				rowNum = numbCursor.getString(numbCursor
						.getColumnIndex(Phone.NUMBER));
				rowNum = RingUtils.getNumberInternational(rowNum).replace(" ",
						"");

				if (rowNum.equals(numberClean)) {
					matchRN = true;
					// The cursor is closed before the early return, because the close at the end
					// is skipped on this path.
					if (numbCursor != null && !numbCursor.isClosed()) {
						numbCursor.close();
					}

					return true;
				}
			}
		}

		if (numbCursor != null && !numbCursor.isClosed()) {
			numbCursor.close();
		}

		// Only the no-match paths reach this line, so matchRN is always false here.
		return matchRN;
	}

	/**
	 * Adds the number, in international form, as a new phone data row on the contact's first raw
	 * contact, typed TYPE_CUSTOM with the app's addressbook label. Data rows attach to raw
	 * contacts, so nothing is written when no raw contact is found.
	 */
	public static void newUpdate(String id, String phnNumber) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		phnNumber = RingUtils.getNumberInternational(phnNumber);
		String ringID = findRawContactID(id);

		if (ringID != null) {
			ops.add(ContentProviderOperation
					.newInsert(
							ContactsContract.Data.CONTENT_URI)
					.withValue(
							ContactsContract.Data.RAW_CONTACT_ID,
							ringID)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, phnNumber)
					.withValue(Phone.TYPE, Phone.TYPE_CUSTOM)
					.withValue(
							Phone.LABEL,
							Ring.getApplicationContext()
									.getString(R.string.addressbook_label))
					.build());

			// RemoteException and OperationApplicationException are swallowed, so the caller
			// cannot tell whether the insert happened.
			try {
				Ring.getApplicationContext().getContentResolver()
						.applyBatch(ContactsContract.AUTHORITY, ops);

			} catch (RemoteException e) {
			} catch (OperationApplicationException e) {
			}
		}
	}

	/**
	 * Returns the _ID of the first raw contact row belonging to the aggregate contact, or null
	 * when there is none or the query returns null. No sort order is given, so with several raw
	 * contacts the provider's order decides which one is returned.
	 */
	public static String findRawContactID(String contactID) {

		String phoneContactID = null;

		Cursor rawContactIdCursor = Ring
				.getApplicationContext()
				.getContentResolver()
				.query(RawContacts.CONTENT_URI,
						new String[]{RawContacts._ID},
								RawContacts.CONTACT_ID + "=?",
						new String[]{contactID}, null);

		if (rawContactIdCursor != null) {
			if (rawContactIdCursor.moveToFirst()) {
				phoneContactID = rawContactIdCursor.getString(rawContactIdCursor
						.getColumnIndex(RawContacts._ID));
			}
			rawContactIdCursor.close();
		}

		return phoneContactID;
	}

	/**
	 * Searches contacts by display name. Basic mode looks in every contact that has a phone
	 * number; the other mode looks only in the ids held in Ring.ringList. Both return _ID,
	 * DISPLAY_NAME and PHOTO_URI sorted by name, and the caller must close the cursor.
	 */
	public static Cursor search(String queryString, boolean basic) {
		ContentResolver cr = Ring.getApplicationContext().getContentResolver();

		if (basic) {
			// The two patterns match names that start with the query or contain a word that starts
			// with it. Example: "an" gives "an%" and "% an%", which match both "Anna Smith" and
			// "John Andrews". toLowerCase on the column constant changes only the column name;
			// letter case in the values is handled by SQLite's LIKE, which ignores case for ASCII
			// letters.
			Cursor basicCursor = cr.query(
					ContactsContract.Contacts.CONTENT_URI,
					new String[]{
							ContactsContract.Contacts._ID,
							ContactsContract.Contacts.DISPLAY_NAME,
							ContactsContract.Contacts.PHOTO_URI
					},
					"("
							+ ContactsContract.Contacts.DISPLAY_NAME.toLowerCase()
							+ " LIKE ? OR "
							+ ContactsContract.Contacts.DISPLAY_NAME.toLowerCase()
							+ " LIKE ?)"
							+ " AND "
							+ ContactsContract.Contacts.HAS_PHONE_NUMBER
							+ " > 0", // only contacts with phone numbers
					new String[]{
							queryString.toLowerCase() + "%",
							"% " + queryString.toLowerCase() + "%"},
									ContactsContract.Contacts.DISPLAY_NAME);

			Ring.debug("search ", "count " + basicCursor.getCount());

			return basicCursor;
		} else {
			// ringList must not be empty, because makePlaceholders throws for 0 and there would be
			// no ids to search.
			if (Ring.ringList.size() > 0) {
				// The arguments hold the ids first and then the two LIKE patterns, in the same
				// order as the ? marks in the selection. Example: ringList [5, 9] with query "Jo"
				// gives {"5", "9", "jo%", "% jo%"}.
				String[] simpleArray = new String[Ring.ringList.size() + 2];
				// toArray fills the first size slots and sets the slot after them to null. The
				// next line overwrites that slot with the prefix pattern.
				Ring.ringList.toArray(simpleArray);
				simpleArray[Ring.ringList.size()] = queryString.toLowerCase()
						+ "%";
				simpleArray[Ring.ringList.size() + 1] = "% "
						+ queryString.toLowerCase() + "%";

				if (Ring.DEBUGGING) {
					Ring.debug("RingContacts1", "getRingContacts",
							"simpleArray = " + simpleArray.length);
				}

				Cursor ringCursor = cr.query(
						ContactsContract.Contacts.CONTENT_URI,
						new String[]{
								ContactsContract.Contacts._ID,
								ContactsContract.Contacts.DISPLAY_NAME,
								ContactsContract.Contacts.PHOTO_URI
						},

						ContactsContract.Contacts._ID + " IN ("
								+ makePlaceholders(Ring.ringList.size())
								+ ")"
								+ " AND ("
								+ ContactsContract.Contacts.DISPLAY_NAME
								.toLowerCase()
								+ " LIKE ? OR "
								+ ContactsContract.Contacts.DISPLAY_NAME
								.toLowerCase() + " LIKE ?" + ")",
								simpleArray,
								ContactsContract.Contacts.DISPLAY_NAME);

				Ring.debug("search ", "count " + ringCursor.getCount());

				return ringCursor;
			} else {
				// No ring ids means no ring search, and null is returned instead of a cursor.
				return null;
			}

		}
	}

	/**
	 * Builds one Contact for each non-empty phone number of every contact that has a phone, so a
	 * contact with two numbers gives two entries with the same id and name. It is synchronized on
	 * the class, so two calls never build lists at the same time.
	 */
	public synchronized static List<Contact> getContactList() {
		List<Contact> contactList = new ArrayList<Contact>();
		Contact myContact;

		String id;
		String name;
		String number;

		Cursor contacts = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
				Contacts.HAS_PHONE_NUMBER + " > " + 0, null,
				ContactsContract.Contacts.DISPLAY_NAME);

		if (contacts != null && contacts.getCount() > 0) {

			while (contacts.moveToNext()) {
				id = contacts.getString(contacts
						.getColumnIndex(ContactsContract.Contacts._ID));
				// The localized unknown-name string is set first, so it stays in place if reading
				// DISPLAY_NAME throws.
				name = Ring.getApplicationContext().getResources()
						.getString(R.string.unknown_name);
				try {
					name = contacts.getString(contacts
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// This repeats the HAS_PHONE_NUMBER > 0 filter of the outer query for each row
				// before the per-contact phone query runs.
				if (Integer
						.parseInt(contacts.getString(contacts
								.getColumnIndex(Contacts.HAS_PHONE_NUMBER))) > 0) {
					// Add an entry for each non-empty phone number of the contact
					Cursor phones = cr.query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ " = ?", new String[]{id}, null);
					if (phones != null) {
						while (phones.moveToNext()) {
							if (!phones
									.getString(
											phones.getColumnIndex(Phone.NUMBER))
											.isEmpty()) {
								// Numbers are stored in formatInternational form, which is the
								// form getNameByNumber looks them up by.
								number = RingUtils.formatInternational(phones
										.getString(phones
												.getColumnIndex(Phone.NUMBER)));
								myContact = new Contact(id, name, number);
								contactList.add(myContact);
							}
						}
					}
					if (phones != null && !phones.isClosed())
						phones.close();
				}
			}
		}

		if (contacts != null && !contacts.isClosed())
			contacts.close();
		return contactList;
	}

	/**
	 * Linear scan of Ring.contactlist by exact string equality. The loop never breaks, so the last
	 * matching entry wins, and null is returned when nothing matches.
	 */
	public static Contact getContact(String number) {
		Contact temp = null;
		for (Contact contact : Ring.contactlist) {
			if (contact.getNumber().equals(number))
				temp = contact;
		}

		return temp;
	}

	/**
	 * Same scan as getContact but keyed by contact id; with several entries per id, as
	 * getContactList builds, the last one is returned.
	 */
	public static Contact getContactbyId(String id) {
		Contact temp = null;
		for (Contact contact : Ring.contactlist) {
			if (contact.getID().equals(id))
				temp = contact;

		}
		return temp;
	}

	/**
	 * Reads the photo blob from the contact's Photo subdirectory and decodes it. Returns null when
	 * the query returns null, there is no row or the blob is null; decodeStream itself returns
	 * null for undecodable data. The finally block closes the cursor on every path.
	 */
	public static Bitmap getPictureById(Context context, long contactId) {
		Uri uri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactId);
		Uri photoUri = Uri.withAppendedPath(uri,
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		Cursor cursor = context.getContentResolver().query(photoUri,
				new String[]{ContactsContract.Contacts.Photo.PHOTO}, null,
				null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToFirst()) {
				byte[] data = cursor.getBlob(0);
				if (data != null) {
					return BitmapFactory.decodeStream(new ByteArrayInputStream(
							data));
				}
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * Queries the same Photo subdirectory but projects PHOTO_URI and returns that string from the
	 * first row, or null when there is no cursor or row.
	 */
	public static String getUriPictureById(Context context, long contactId) {
		Uri uri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactId);
		Uri photoUri = Uri.withAppendedPath(uri,
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		Cursor cursor = context.getContentResolver().query(photoUri,
				new String[]{ContactsContract.Contacts.PHOTO_URI}, null,
				null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToFirst()) {
				return cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * Returns the display name of the first PhoneLookup match for the number, using the
	 * application resolver rather than the passed context. Returns null for an empty number, no
	 * match, or any exception; a null number also ends in the catch and gives null.
	 */
	public static String getContactName(Context context, String number) {
		ContentResolver cr = Ring.getApplicationContext().getContentResolver();
		try {
			if (number.isEmpty()) {
				return null;
			}
			Uri uri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));
			Cursor cursor = cr.query(uri, new String[]{
					ContactsContract.PhoneLookup.DISPLAY_NAME
			}, null, null, null);
			String contactName = null;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					contactName = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				}
				cursor.close();
			}
			return contactName;
		}
		catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Same PhoneLookup name query as getContactName, with no empty-number check. An
	 * IllegalArgumentException from the query gives null.
	 */
	public static String getDisplayNameByNumber(String number) {
		String contactName = null;
		Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		if (contactUri == null)
			return null;

		Cursor cur = null;
		// get the content resolver instance for the application
		try {
			cur = RingApplication.getAppContext().getContentResolver().query(
					contactUri, new String[]{PhoneLookup._ID,
							PhoneLookup.DISPLAY_NAME}, null, null, null);

		} catch (IllegalArgumentException iae) {
			return null;
		}

		// A missing DISPLAY_NAME column gives -1, and the guard below then leaves the name null.
		int indexContactDisplayName = cur != null ? cur
				.getColumnIndex(PhoneLookup.DISPLAY_NAME) : -1;
		try {
			// On a fresh cursor moveToNext moves to the first row, so only the first match is
			// read.
			if (cur != null && cur.moveToNext() && indexContactDisplayName != -1) {
				contactName = cur.getString(indexContactDisplayName);
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return contactName;

	}

	/**
	 * Returns the PhoneLookup _ID of the first contact matching the number, as a string, or null
	 * for an empty number, a null cursor, no match or an IllegalArgumentException.
	 * gcmDownloadProfileImage uses this id as the system id of a new profile picture record.
	 */
	public static String getContactId(Context context, String number) {
		ContentResolver cr = context.getContentResolver();
		try {
			if (number.isEmpty()) {
				return null;
			}
			Uri uri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));
			Cursor cursor = cr.query(uri, new String[]{
					ContactsContract.PhoneLookup._ID
			}, null, null, null);
			String contactId = null;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					contactId = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.PhoneLookup._ID));
				}
				if (cursor != null && !cursor.isClosed())
					cursor.close();
				return contactId;
			}
		}
		catch (IllegalArgumentException iae) {
			return null;
		}
		return null;
	}

	/**
	 * Returns the PHOTO_THUMBNAIL_URI string of the first PhoneLookup match, or null. The query
	 * runs on RingApplication's resolver, so the resolver taken from context is not used.
	 */
	public static String getContactUri(
			Context context,
			String number) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = null;
		String contactUri = null;
		try {
			if (number.isEmpty()) {
				return null;
			}
			Uri uri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));

			cursor = RingApplication.getAppContext().getContentResolver()
					.query(uri, new String[]{
							ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
					}, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					contactUri = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
				}
				if (cursor != null && !cursor.isClosed())
					cursor.close();
				return contactUri;
			}
		}
		catch (IllegalArgumentException iae) {
			return null;
		}
		return null;
	}

	/**
	 * Retrieve full-sized contact picture by looking up by number.
	 *
	 *
	 * @param context
	 * @param number
	 * @return Uri to full sized picture
	 */
	public synchronized static Uri getContactPictureUri(Context context,
														String number) {
		// The method is synchronized on the class, so calls to it run one at a time. It returns
		// null on every failure: a rejected lookup URI, a null cursor, no matching contact, or a
		// contact without a PHOTO_URI.
		if (Ring.DEBUGGING) {
			Ring.debug("Phone", "" + number);
		}
		ContentResolver cr = context.getContentResolver();
		Cursor contactCursor = null;
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));

		try {
			contactCursor = cr.query(uri, new String[]{
					ContactsContract.PhoneLookup._ID
			}, null, null, null);
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
			return null;
		}
		if (contactCursor == null) {
			return null;
		}

		String contactId = "";
		if (contactCursor.moveToFirst()) {
			// The second query uses the PhoneLookup _ID as Contacts._ID. An empty value means no
			// contact matched the number.
			contactId = contactCursor
					.getString(contactCursor
							.getColumnIndex(ContactsContract.PhoneLookup._ID));
		}

		if (Ring.DEBUGGING) {
			Ring.debug("RingContact", "getContactPicture", "uri=" + uri);
			Ring.debug("RingContact", "getContactPicture", "contactId="
					+ contactId);
		}

		// The lookup cursor is closed here, before the second query opens, on both the match and
		// no-match paths.
		if (contactCursor != null)
			contactCursor.close();

		if (contactId.isEmpty()) {
			if (contactCursor != null)
				contactCursor.close();
			return null;
		}

		// cursor is found with the photo
		Cursor contactPhotoCursor = null;
		contactPhotoCursor = cr.query(
				ContactsContract.Contacts.CONTENT_URI, new String[]{
						ContactsContract.Contacts.PHOTO_URI
				}, ContactsContract.Contacts._ID + "= ?", new String[]{
						String.valueOf(contactId)}, null);

		if (contactPhotoCursor == null)
			return null;

		Uri contact_pick = null;

		// When the contact row is missing, contact_pick stays null and null is returned after the
		// cursor is closed.
		if (contactPhotoCursor.moveToFirst()) {

			if (contactPhotoCursor.getString(contactPhotoCursor
					.getColumnIndex(ContactsContract.Contacts.PHOTO_URI)) == null) {

				if (contactPhotoCursor != null && !contactPhotoCursor.isClosed())
					contactPhotoCursor.close();

				return null;
			} else {
				contact_pick = Uri
						.parse(contactPhotoCursor.getString(contactPhotoCursor
								.getColumnIndex(ContactsContract.Contacts.PHOTO_URI)));
			}
		}

		if (Ring.DEBUGGING) {
			Ring.debug("RingContact", "getContactPicture", "uri="
					+ contact_pick);
		}

		if (contactPhotoCursor != null && !contactPhotoCursor.isClosed())
			contactPhotoCursor.close();

		return contact_pick;
	}

	/**
	 * Retrieve the thumbnail contact picture URI by looking up by number.
	 *
	 * @param context
	 * @param number
	 * @return Uri string of the thumbnail picture
	 */

	public static String getContactPictureUriSmall(Context context, String number) {

		if (Ring.DEBUGGING) {
			Ring.debug("Phone", "" + number);
		}
		Cursor contactCursor = null;
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));

		if (uri == null)
			return null;
		try {

			// Unlike the sibling methods, an IllegalArgumentException is only printed here.
			// contactCursor then stays null and the null check below returns null.
			contactCursor = cr.query(uri, new String[]{
					ContactsContract.PhoneLookup._ID
			}, null, null, null);
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
		}

		if (contactCursor == null) {
			return null;
		}

		String contactId = "";
		if (contactCursor.moveToFirst()) {
			contactId = contactCursor
					.getString(contactCursor
							.getColumnIndex(ContactsContract.PhoneLookup._ID));
		}

		if (Ring.DEBUGGING) {
			Ring.debug("RingContact", "getContactPicture", "uri=" + uri);
			Ring.debug("RingContact", "getContactPicture", "contactId="
					+ contactId);
		}

		if (contactCursor != null)
			contactCursor.close();

		if (contactId.isEmpty()) {
			if (contactCursor != null)
				contactCursor.close();

			return null;
		}

		// cursor is found with the photo
		Cursor contactPhotoCursor = cr.query(
				ContactsContract.Contacts.CONTENT_URI, new String[]{
						ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
				}, ContactsContract.Contacts._ID + "= ?", new String[]{String
						.valueOf(contactId)}, null);

		if (contactPhotoCursor == null)
			return null;

		String contact_pick = null;

		if (contactPhotoCursor.moveToFirst()) {

			if (contactPhotoCursor.getString(contactPhotoCursor
					.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)) == null) {

				if (contactPhotoCursor != null)
					contactPhotoCursor.close();

				return null;
			} else {
				contact_pick = contactPhotoCursor.getString(contactPhotoCursor
						.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
			}
		}

		if (Ring.DEBUGGING) {
			Ring.debug("RingContact", "getContactPicture", "uri=" + contact_pick);
		}

		if (contactPhotoCursor != null)
			contactPhotoCursor.close();

		return contact_pick;
	}

	/**
	 * Retrieve the thumbnail contact picture by looking up by number.
	 *
	 * @param context
	 * @param number
	 * @return contactPicture Bitmap
	 */
	public static Bitmap getContactPicture(Context context, String number) {
		if (Ring.DEBUGGING) {
			Ring.debug("Phone", "" + number);
		}
		ContentResolver cr = RingApplication
				.getAppContext()
				.getContentResolver();
		Cursor contactCursor = null;
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));

		try {
			contactCursor = cr.query(uri, new String[]{
					ContactsContract.PhoneLookup._ID
			}, null, null, null);
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
			return null;
		}

		if (contactCursor == null) {
			return null;
		}

		String contactId = "";
		if (contactCursor.moveToFirst()) {
			contactId = contactCursor
					.getString(contactCursor
							.getColumnIndex(ContactsContract.PhoneLookup._ID));
		}

		if (Ring.DEBUGGING) {
			Ring.debug("RingContact", "getContactPicture", "uri=" + uri);
			Ring.debug("RingContact", "getContactPicture", "contactId="
					+ contactId);
		}

		if (contactCursor != null)
			contactCursor.close();

		// No matching contact, because contactId kept its empty default.
		if (contactId.isEmpty()) {
			return null;
		}

		// Builds the Contacts URI for that contact. The two-argument openContactPhotoInputStream
		// returns the thumbnail.
		Uri contactPhoto = Uri.withAppendedPath(
				ContactsContract.Contacts.CONTENT_URI, contactId);
		if (contactPhoto == null)
			return null;

		if (Ring.DEBUGGING) {
			Ring.debug("RingContact", "getContactPicture", "contactUri="
					+ contactPhoto);
		}

		// inputStream stays null when openContactPhotoInputStream finds no photo, and the method
		// then returns null.
		InputStream inputStream = null;
		if (ContactsContract.Contacts.openContactPhotoInputStream(Ring
				.getApplicationContext().getContentResolver(), contactPhoto) != null)
			inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
					Ring.getApplicationContext().getContentResolver(),
					contactPhoto);

		Bitmap contactPicture = null;
		if (inputStream != null) {
			try {
				// Decode errors are swallowed and leave contactPicture null.
				contactPicture = BitmapFactory.decodeStream(inputStream);
			} catch (Exception e) {

			}

		}

		if (Ring.DEBUGGING) {
			Ring.debug("RingContact", "getContactPicture", "contactPicture="
					+ contactPicture);
		}
		return contactPicture;
	}

	/**
	 * Retrieve full-sized contact picture by looking up by number.
	 *
	 * @param context
	 * @param number
	 * @return contactPicture Bitmap
	 */
	public static Bitmap getContactPictureBig(Context context, String number) {
		if (Ring.DEBUGGING) {
			Ring.debug("Phone", "" + number);
		}
		ContentResolver cr = RingApplication
				.getAppContext()
				.getContentResolver();
		Cursor contactCursor = null;
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));

		try {
			contactCursor = cr.query(uri, new String[]{
					ContactsContract.PhoneLookup._ID
			}, null, null, null);
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
			return null;
		}

		if (contactCursor == null) {
			return null;
		}

		String contactId = "";
		if (contactCursor.moveToFirst()) {
			contactId = contactCursor
					.getString(contactCursor
							.getColumnIndex(ContactsContract.PhoneLookup._ID));
		}

		if (Ring.DEBUGGING) {
			Ring.debug("RingContact", "getContactPicture", "uri=" + uri);
			Ring.debug("RingContact", "getContactPicture", "contactId="
					+ contactId);
		}

		if (contactCursor != null)
			contactCursor.close();

		if (contactId.isEmpty()) {
			return null;
		}

		Uri contactPhoto = Uri.withAppendedPath(
				ContactsContract.Contacts.CONTENT_URI, contactId);
		if (contactPhoto == null)
			return null;

		if (Ring.DEBUGGING) {
			Ring.debug("RingContact", "getContactPicture", "contactUri="
					+ contactPhoto);
		}

		InputStream inputStream = null;
		if (ContactsContract.Contacts.openContactPhotoInputStream(Ring
				.getApplicationContext().getContentResolver(), contactPhoto) != null)
			inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
					Ring.getApplicationContext().getContentResolver(),
					contactPhoto, true);

		Bitmap contactPicture = null;
		if (inputStream != null) {
			try {
				contactPicture = BitmapFactory.decodeStream(inputStream);
			} catch (Exception e) {

			}

		}

		if (Ring.DEBUGGING) {
			Ring.debug("RingContact", "getContactPicture", "contactPicture="
					+ contactPicture);
		}
		return contactPicture;
	}

	/**
	 * Formats the number with formatInternational before the exact-match scan, so it only finds
	 * contacts whose numbers were stored in that same form. Returns null when there is no match.
	 */
	public static String getNameByNumber(String number) {
		Contact myContact = getContact(RingUtils.formatInternational(number));
		if (myContact != null) {
			return myContact.getName();
		} else {
			return null;
		}
	}

	/**
	 * Reads the idKey column from the first row of contactUri, then joins every non-empty phone
	 * number of that contact in international form with commas. Example: two numbers give "A,B"
	 * and one gives "A". Returns an empty string, not null, when the cursor is null or empty or
	 * the contact has no numbers.
	 */
	public static String getNumber(Context context, Uri contactUri, String idKey) {
		Cursor contactCursor = context.getContentResolver().query(
				contactUri, null, null, null, Phone.IS_PRIMARY + " DESC");
		String number = "";
		if (contactCursor != null) {
			if (contactCursor.moveToNext()) {
				String id = contactCursor.getString(contactCursor
						.getColumnIndex(idKey));
				Cursor phoneNumbers = context.getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						Phone.CONTACT_ID + "=?", new String[]{id}, null);
				while (phoneNumbers.moveToNext()) {
					String tempNumber = phoneNumbers.getString(phoneNumbers
							.getColumnIndex(Phone.NUMBER));
					if (TextUtils.isEmpty(tempNumber))
						continue;
					// The comma goes in before every number except the first, so the result never
					// starts or ends with a comma.
					if (!number.equals(""))
						number += ",";

					number += RingUtils.getNumberInternational(tempNumber);
				}
				phoneNumbers.close();
			}
			contactCursor.close();
		}
		return number;
	}

	/**
	 * Returns one map per phone row of every contact that has a phone, with the keys "Name" and
	 * "Number". Contacts are taken in _ID order, and a contact with several numbers gives several
	 * maps.
	 */
	public static ArrayList<Map<String, String>> getContacts() {
		ArrayList<Map<String, String>> mList = new ArrayList<Map<String, String>>();
		ContentResolver mContentResolver = Ring.getApplicationContext()
				.getContentResolver();

		Cursor cur = mContentResolver.query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null,
				Contacts._ID);
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String id = cur.getString(cur
						.getColumnIndex(Contacts._ID));
				if (Integer
						.parseInt(cur.getString(cur
								.getColumnIndex(Contacts.HAS_PHONE_NUMBER))) > 0) {
					Cursor pCur = mContentResolver
							.query(Phone.CONTENT_URI,
									null,
									Phone.CONTACT_ID
											+ " = ?", new String[]{id}, null);
					while (pCur.moveToNext()) {
						Map<String, String> mMap = new HashMap<String, String>();
						// Everything except digits, commas and '+' is stripped. Example: "+1 (555)
						// 010-22" becomes "+155501022".
						String number = pCur.getString(pCur
								.getColumnIndex(Phone.NUMBER)).trim()
								.replaceAll("[^0-9,+]", "");
						String name = pCur
								.getString(pCur
										.getColumnIndex(Phone.DISPLAY_NAME));
						try {
							// Only numbers of five or more characters are formatted; shorter ones
							// stay in stripped form.
							if (number.length() >= 5) {
								number = RingUtils.formatInternational(number);
							}
							mMap.put("Name", name);
							mMap.put("Number", number);
							mList.add(mMap);
						} catch (Exception e) {
							if (Ring.DEBUGGING) {
								Ring.debug("ContactsUtils", "getContacts", e.toString());
							}
						}
					}
					pCur.close();
				}
			}
		}
		return mList;
	}

	// OTHER FUNCTIONS
	public static String[] arrayRingContacts() {
		ContactsDB contactsDB = contactsDB();
		contactsDB.openForRead();
		Cursor ringCursor = contactsDB.ringContacts();
		contactsDB.close();


		List<String> list = new ArrayList<String>();
		String[] simpleArray = null;

		if (ringCursor != null) {
			if (ringCursor.getCount() > 0) {
				while (ringCursor.moveToNext()) {
					String systemId = ringCursor.getString(ringCursor
							.getColumnIndex(ContactsDB.KEY_SYSTEM_ID));
					list.add(systemId);
				}
			}

			if (Ring.DEBUGGING) {
				Ring.debug("RingContacts1", "getRingContacts",
						"list = " + list.size());
			}

			simpleArray = new String[list.size()];
			list.toArray(simpleArray);

			if (Ring.DEBUGGING) {
				Ring.debug("RingContacts1", "getRingContacts",
						"simpleArray = " + simpleArray.length);
			}
		}
		if (ringCursor != null)
			ringCursor.close();

		return simpleArray;
	}

	/**
	 * Builds up to two uppercase initials from the first and last space-separated words. Example:
	 * "John Q. Public" loses the '.', splits into John, Q and Public, and gives "JP"; the one-word
	 * name "Cher" gives "C". A null name gives "".
	 */
	public static String contactInits(String name) {

		String initials = "";
		if (name == null) {
			return "";
		}

		// Without the UNICODE_CHARACTER_CLASS flag, \w in Java covers only ASCII letters, digits
		// and '_', so other letters are removed too. Example: "Émile Zola" becomes "mile Zola" and
		// gives "MZ".
		name = name.replaceAll("[^\\w ]", "");

		String[] fullName = name.split(" ");

		for (int i = 0; i < fullName.length; i++) {
			if (i == 0 || i == fullName.length - 1) {
				// Empty pieces, from a leading space, doubled spaces or an empty name, add ""
				// through substring(0, 0) instead of throwing.
				initials += fullName[i].substring(0, (fullName[i].length() < 1 ? 0
						: 1));
			}
		}

		return initials.toUpperCase();
	}

	// DRAWABLES AND IMAGES
	public static Bitmap processBitmap(String initials) {
		Bitmap bitmap = BitmapFactory.decodeResource(Ring
				.getApplicationContext().getResources(),
				R.drawable.unknown_small_empty);
		Bitmap.Config bitmapConfig = bitmap.getConfig();
		// set default bitmap config if none
		if (bitmapConfig == null) {
			bitmapConfig = Bitmap.Config.ARGB_8888;
		}
		// resource bitmaps are immutable,
		// so we draw it onto a new mutable one
		Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), bitmapConfig);

		Canvas canvas = new Canvas(mutableBitmap);
		canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);

		int fontSize = Ring
				.getApplicationContext()
				.getResources()
				.getDimensionPixelSize(
						R.dimen.contact_initial_text_size);
		Typeface tf = Typeface.createFromAsset(Ring
				.getApplicationContext().getAssets(),
				"fonts/weblysleekuisl.ttf");

		// new antialiased Paint
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(fontSize);
		paint.setStyle(Style.FILL);
		paint.setTypeface(tf);
		paint.setARGB(255, 0xf4, 0xf5, 0xf7);

		Rect bounds = new Rect();
		// The measured text bounds are used to center the text. Example: on a 100×100 bitmap,
		// bounds of 40×30 give x = 30 and baseline y = 65, with integer division.
		paint.getTextBounds(initials, 0, initials.length(), bounds);

		// draw text to the Canvas center
		canvas.drawText(initials, (mutableBitmap.getWidth() - bounds.width()) / 2,
				(mutableBitmap.getHeight() + bounds.height()) / 2, paint);

		return mutableBitmap;

	}

	/**
	 * Downloads the image asynchronously through AQuery and, when a bitmap arrives, writes it to
	 * the app's User Photos folder on external storage. The file is named after the last path
	 * segment of path. Nothing is recorded in ContactsDB.
	 */
	public static void downloadProfileImage(final String path) {

		AQuery aq = new AQuery(Ring.getApplicationContext());
		aq.ajax(path, Bitmap.class, 0L, new AjaxCallback<Bitmap>() {
			@Override
			public void callback(String url, Bitmap bitmap, AjaxStatus status) {
				super.callback(url, bitmap, status);

				if (bitmap != null) {
					// The regex splits only at the last dot. Example: "photo.v2.jpg" gives
					// ["photo.v2", "jpg"].
					String[] extensionArr = url.split("\\.(?=[^\\.]+$)");
					String extension = extensionArr[1];
					if (Ring.DEBUGGING) {
						Ring.debug("ContactsUtils", "downloadProfileImage", "extension: " + extension);
					}

					File myDir = new File(
							Environment.getExternalStorageDirectory()
									+ "/Ring+/User Photos");
					// mkdirs creates the whole folder chain on first use and does nothing when it
					// already exists.
					myDir.mkdirs();
					try {
						// The substring keeps the leading '/'. Example: ".../img/a.png" gives
						// "/a.png", and File(parent, child) still puts that file inside myDir.
						String fName = path.substring(
								path.lastIndexOf("/"),
								path.length());
						File file = new File(myDir.getAbsolutePath(), fName);
						FileOutputStream out = new FileOutputStream(
								file);
						// A .png extension, in any case, is saved as PNG; every other extension is
						// saved as JPEG. Both use quality 100.
						if (extension.equalsIgnoreCase("png")) {
							bitmap.compress(CompressFormat.PNG, 100, out);
						} else {
							bitmap.compress(CompressFormat.JPEG, 100, out);
						}
						out.close();
					} catch (Exception e) {
						if (Ring.DEBUGGING) {
							Ring.debug("ContactsUtils", "downloadProfilePicture", "e: " + e.toString());
						}
					}

				}
			}
		});
	}

	/**
	 * Same download and save as downloadProfileImage, then records the saved path for the ring
	 * number in ContactsDB and sends a local "profile_image" broadcast. Any failure after the
	 * download is only logged, and no broadcast is sent then.
	 */
	public static void gcmDownloadProfileImage(final String ring,
											   final String path) {

		AQuery aq = new AQuery(Ring.getApplicationContext());
		aq.ajax(path, Bitmap.class, 0L, new AjaxCallback<Bitmap>() {
			@Override
			public void callback(String url, Bitmap bitmap, AjaxStatus status) {
				super.callback(url, bitmap, status);

				if (bitmap != null) {
					String[] extensionArr = url.split("\\.(?=[^\\.]+$)");
					String extension = extensionArr[1];
					if (Ring.DEBUGGING) {
						Ring.debug("ContactsUtils", "downloadProfileImage", "extension: " + extension);
					}

					File myDir = new File(
							Environment.getExternalStorageDirectory()
									+ "/Ring+/User Photos");
					myDir.mkdirs();
					try {
						String fName = path.substring(
								path.lastIndexOf("/"),
								path.length());
						File file = new File(myDir.getAbsolutePath(), fName);
						FileOutputStream out = new FileOutputStream(
								file);
						if (extension.equalsIgnoreCase("png")) {
							bitmap.compress(CompressFormat.PNG, 100, out);
						} else {
							bitmap.compress(CompressFormat.JPEG, 100, out);
						}
						out.close();

						ContactsDB contactsDb = contactsDB();
						int i;
						// An old file under another name is deleted before the stored path is
						// replaced. A new record is keyed by the system contact id that PhoneLookup
						// finds for the ring number, and that id can be null when no contact has it.
						if (contactsDb.hasProfilePicture(ring)) {
							if (!file.getAbsolutePath().equals(contactsDb.profilePicturePath(ring))) {
								deleteProfilePicture(ring);
							}
							i = contactsDb.updateUserProfilePicture(ring,
									file.getAbsolutePath());
						} else {
							i = contactsDb.insertUserProfilePicture(
									getContactId(Ring.getApplicationContext(), ring),
									ring, file.getAbsolutePath());
						}

						// The broadcast goes out only after the file and its database record are
						// written, so receivers can read the new path.
						Intent intent = new Intent("profile_image");
						LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(intent);

						if (Ring.DEBUGGING) {
							Ring.debug("ContactsUtils", "downloadProfilePicture", "i: " + i);
						}
					} catch (Exception e) {
						if (Ring.DEBUGGING) {
							Ring.debug("ContactsUtils", "downloadProfilePicture", "e: " + e.toString());
						}
					}

				}
			}
		});
	}

	/**
	 * Deletes the file at the path stored for the ring number. The database record itself is left
	 * unchanged, and gcmDownloadProfileImage overwrites its path right after this call.
	 */
	public static void deleteProfilePicture(String ring) {
		ContactsDB contactsDb = ContactsUtils.contactsDB();
		contactsDb.openForRead();
		String path = contactsDb.profilePicturePath(ring);
		if (Ring.DEBUGGING) {
			Ring.debug("ContactsUtils", "deleteProfilePicture", "path: " + path);
		}

		File file = new File(path);
		boolean deleted = file.delete();
		if (Ring.DEBUGGING) {
			Ring.debug("ContactsUtils", "deleteProfilePicture", "deleted: " + deleted);
		}
	}


	/**
	 * Loads the image at path scaled to a width of 320 with the aspect ratio kept, then rotates it
	 * to match the image orientation.
	 */
	public static Bitmap imageResize(String path) {

		int mScaleResult = 320;

		// Read only the image bounds
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// inJustDecodeBounds fills outWidth and outHeight without allocating pixels, so even a
		// large file is cheap to measure.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(
				path,
				bounds);
		int oldWidth = bounds.outWidth;
		int oldHeight = bounds.outHeight;

		if (Ring.DEBUGGING) {
			Ring.debug("ImageUploadingServices", "scaling", "old width: " + oldWidth + ", old height: " + oldHeight);
		}

		int newHeight;
		int newWidth;
		// For any image with positive dimensions the ratio is positive, so the first branch fixes
		// the width at 320. Example: 1280×960 gives ratio 1.33 and height 240; 960×1280 gives
		// ratio 0.75 and height 426, truncated from 426.67.
		float ratio = (float) oldWidth / (float) oldHeight;
		if (ratio > 0) {
			newHeight = (int) (mScaleResult / ratio);
			newWidth = mScaleResult;
		} else {
			newHeight = mScaleResult;
			newWidth = (int) (mScaleResult * ratio);
		}

		if (Ring.DEBUGGING) {
			Ring.debug("ImageUploadingServices", "scaling", "new width: " + newWidth + ", new height: " + newHeight);
		}

		// The same target size and FIT scaling are passed to both the decode and the following
		// scale in BitmapOperations.
		Bitmap scaledBitmap = BitmapOperations.createScaledBitmap(BitmapOperations.decodeFile(
				path,
				newWidth,
				newHeight,
				BitmapOperations.ScalingLogic.FIT), newWidth, newHeight, BitmapOperations.ScalingLogic.FIT);

		// rotate according to the image orientation, keep the scaled bitmap on failure
		Bitmap orientedBitmap = BitmapOperations.fixOrientation(scaledBitmap, path);
		if (orientedBitmap != null) {
			scaledBitmap = orientedBitmap;
		} else if (Ring.DEBUGGING) {
			Ring.debug("ImageUploadingServices", "fixOrientation", "failed");
		}

		return scaledBitmap;
	}



	/**
	 * Turns every ContactsDB ring row into a ContactModel with its system id and ring number.
	 * Returns an empty list when the cursor is null or has no rows.
	 */
	public static ArrayList<ContactModel> ringContacts() {
		ArrayList<ContactModel> ringContacts = new ArrayList<ContactModel>();

		ContactsDB contactsDB = contactsDB();
		contactsDB.openForRead();
		Cursor ringCursor = contactsDB.ringContacts();
		if (ringCursor != null) {
			if (ringCursor.getCount() > 0) {
				while (ringCursor.moveToNext()) {
					String systemId = ringCursor.getString(ringCursor
							.getColumnIndex(ContactsDB.KEY_SYSTEM_ID));
					String ring = ringCursor.getString(ringCursor
							.getColumnIndex(ContactsDB.KEY_RING_NUMBER));
					ringContacts.add(new ContactModel(systemId, ring));
				}
			}
		}
		if (ringCursor != null && !ringCursor.isClosed())
			ringCursor.close();

		return ringContacts;
	}

	/**
	 * Returns the DISPLAY_NAME of the contact with this _ID, or null for an empty id, no such
	 * contact, or any exception; a null id also ends in the catch and gives null.
	 */
	public static String getDisplayNameById(String contactID) {

		String contactName = null;

		try {
			if (contactID.isEmpty())
				return null;

			Cursor cur = RingApplication
					.getAppContext()
					.getContentResolver()
					.query(ContactsContract.Contacts.CONTENT_URI, new String[]{
							ContactsContract.Contacts.DISPLAY_NAME
					},
							ContactsContract.Contacts._ID + " = ?",
							new String[]{String.valueOf(contactID)}, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					contactName = cur.getString(cur
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				}
				cur.close();
			}
		} catch (Exception ex) {
			return null;
		}

		return contactName;
	}

	/**
	 * Posts a JSON array of contacts as the "json" form field on AHttpRequest's shared queue. In
	 * self mode the body describes only the current user, and a nickname in the reply is saved to
	 * UserPreferences before a "profile_image" broadcast. In the other mode the reply is parsed,
	 * but nothing is stored.
	 */
	public static void getNicknames(final Context context, final JSONArray contactArray, final boolean self) {
		RequestQueue requestQueue = AHttpRequest.mRequestQueue;

		final StringRequest strRequestPost = new StringRequest(Request.Method.POST, "https://api.example/prov/get_nickname_alpha.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("GAJA_API", "https://api.example/prov/get_nickname_alpha.php" + " GET\n" + response);
						if (Ring.DEBUGGING) {
							Ring.debug("ContactsUtils", "getNicknames", "onResponse : " + response);
						}

						JSONArray jsonResponse;

						try {
							jsonResponse = new JSONArray(response);
							// Only objects with a "ring" key are read. A missing "id" or
							// "nickname" throws a JSONException, which ends the loop and skips
							// every later entry.
							for (int i = 0; i < jsonResponse.length(); i++) {
								JSONObject jsonObj = jsonResponse.getJSONObject(i);
								if (jsonObj.has(RING)) {
									String systemId = jsonObj.getString(SYSTEM_ID);
									String ring = jsonObj.getString(RING);
									String nickname = jsonObj.getString(NICKNAME);

									// With several entries in self mode, each one overwrites the
									// nickname, so the last entry wins.
									if (self) {
										UserPreferences.setNickname(nickname);
										Intent intent = new Intent("profile_image");
										LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(intent);
									}
								}
							}
						} catch (JSONException e) {
						}
					}
				},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						if (Ring.DEBUGGING) {
							Ring.debug("ContactsUtils", "getNicknames", "onError : " + volleyError.toString());
						}
					}
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				if (self) {
					// In self mode this local array hides the contactArray argument, so the
					// argument is ignored. The one entry has an empty "ID" and the current
					// username under "ring".
					JSONArray contactArray = new JSONArray();
					JSONObject contact = new JSONObject();
					try {
						contact.put("ID", "");
						contact.put(RING, UserPreferences.getUsername());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					contactArray.put(contact);
					params.put("json", contactArray.toString());
				} else {
					params.put("json", contactArray.toString());
				}

				Log.i("GAJA_API", "https://api.example/prov/get_nickname_alpha.php" + " POST\n" + params.toString());

				return params;
			}
		};
		// 30-second timeout, one retry, and a backoff multiplier of 1.0, so the retry waits the
		// same 30 seconds.
		strRequestPost.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
				1, 1.0f));
		// Caching is off, so every call goes to the server.
		strRequestPost.setShouldCache(false);
		requestQueue.add(strRequestPost);
	}
}
