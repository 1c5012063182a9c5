/*
 * Reads contact data through ContentResolver queries on ContactsContract and picks between
 * SipAddress rows and IM rows with a "sip" protocol according to Version.sdkAboveOrEqual. Both
 * list cursors pass their selections to getGeneralContactCursor, which adds a non-null
 * display-name check and case-insensitive sorting, and can collapse rows that share a name into a
 * MatrixCursor. getContact turns one row of such a cursor into a Contact, adding a photo when one
 * exists. The remaining static helpers cover display rotation, scale gestures, two-state
 * preferences, navigation-bar visibility, audio mode and update notifications.
 */
package rs.vallerel.orionring2.compatibility;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.provider.ContactsContract;
import android.view.Display;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.linphone.mediastream.Version;

import rs.vallerel.orionring2.Contact;
import rs.vallerel.orionring2.proprietary.Ring;

public class Compatibility {
    /**
     * Phone numbers come first, in provider order, then SIP addresses, each with "sip:" added in
     * front; when nothing matches, the result is an empty list, never null.
     */
    public static List<String> extractContactNumbersAndAddresses(String contactId, ContentResolver resolver) {
        List<String> dest = new ArrayList<String>();
        Uri dataUri = ContactsContract.Data.CONTENT_URI;
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        // The contact id is bound as a selection argument, and the phone-number query runs on
        // every SDK level.
        Cursor c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
        if (c != null) {
            while (c.moveToNext()) {
                dest.add(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            }
            c.close();
        }
        if (Version.sdkAboveOrEqual(Build.VERSION_CODES.GINGERBREAD)) {
            // This branch reads SipAddress data rows, which exist from Gingerbread on.
            String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE + "'";
            projection = new String[]{
                    ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS
            };
            // dataUri is the generic Data table, filtered by MIME type in the where clause.
            c = resolver.query(dataUri, projection, where, new String[]{contactId}, null);
            if (c != null) {
                int columnSipAddressId = c.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS);
                // Now we have the user id, so we iterate on each address to find sip ones (linphone philosophy)
                while (c.moveToNext()) {
                    String sipUri = "sip:" + c.getString(columnSipAddressId);
                    dest.add(sipUri);
                }
                c.close();
            }
        } else {
            // In personal contacts, sip addresses are saved as IM
            String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " =  ? AND " + ContactsContract.Data.MIMETYPE + " = '"
                    + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "' AND lower(" + ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL + ") = 'sip'";
            projection = new String[]{
                    ContactsContract.CommonDataKinds.Im.DATA
            };
            c = resolver.query(dataUri, projection, where, new String[]{contactId}, null);
            if (c != null) {
                int columnIMId = c.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA);
                // Now we have the user id, so we iterate on each address to find sip ones (linphone philosophy)
                while (c.moveToNext()) {
                    String sipUri = "sip:" + c.getString(columnIMId);
                    dest.add(sipUri);
                }
                c.close();
            }
        }
        return dest;
    }

    //SELECT contact_id, display_name from data WHERE display_name IS NOT NULL AND (mimetype = 'vnd.android.cursor.item/phone_v2' AND data1 IS NOT NULL OR (mimetype = 'vnd.android.cursor.item/sip_address' AND data1 IS NOT NULL)) order by display_name COLLATE NOCASE ASC
    public static Cursor getContactsCursor(ContentResolver contentResolver) {
        String sel;
        if (Version.sdkAboveOrEqual(Build.VERSION_CODES.GINGERBREAD)) {
            sel = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.Data.DATA1 + " IS NOT NULL"
                    + " OR (" + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.Data.DATA1 + " IS NOT NULL)";
        } else {
            sel = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.Data.DATA1 + " IS NOT NULL"
                    + " OR (" + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "' AND lower(" + ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL + ") = 'sip')";
        }
        return getGeneralContactCursor(contentResolver, sel, true);
    }

    /**
     * Same selection shape as getContactsCursor without the phone part, so only contacts with a
     * SIP entry are listed, and duplicate names are also removed.
     */
    public static Cursor getSIPContactsCursor(ContentResolver contentResolver) {
        String sel;
        if (Version.sdkAboveOrEqual(Build.VERSION_CODES.GINGERBREAD)) {
            sel = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.Data.DATA1 + " IS NOT NULL";
        } else {
            sel = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "' AND lower(" + ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL + ") = 'sip'";
        }
        return getGeneralContactCursor(contentResolver, sel, true);
    }

    /**
     * moveToFirst followed by the relative move(select) puts the cursor on row select, counted
     * from zero; for example, select 3 lands on the fourth row. An out-of-range index returns
     * null, and so does any exception.
     */
    public static Contact getContact(ContentResolver contentResolver, Cursor cursor, int select) {
        try {
            cursor.moveToFirst();
            if (cursor.move(select)) {
                String contID = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                String displayName = getContactDisplayName(cursor);
                Uri uri = getContactPictureUri(contID);
                InputStream input = getContactPictureInputStream(contentResolver, contID);

                Contact contact = null;
                Bitmap photo = null;
                // A contact without a photo stream is built without a picture URI; with a stream,
                // the URI is kept even when decoding fails.
                if (input == null) contact = new Contact(contID, displayName);
                else {
                    try {
                        photo = BitmapFactory.decodeStream(input);
                    } catch (OutOfMemoryError e) {
                        /* catch bitmap allocation error */
                        photo = null;
                    }
                    contact = new Contact(contID, displayName, uri, photo);
                }
                return contact;
            } else return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static Uri getContactPictureUri(String id) {
        // The id must be numeric; Long.parseLong throws NumberFormatException otherwise, which
        // getContact turns into null.
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
    }

    public static InputStream getContactPictureInputStream(ContentResolver resolver, String id) {
        Uri contactUri = getContactPictureUri(id);
        // openContactPhotoInputStream returns null when the contact has no photo, and getContact
        // relies on that to pick its constructor.
        return ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri);
    }

    public static Notification createUpdateNotification(Context context, PendingIntent intent) {
        if (Ring.DEBUGGING)
            Ring.debug("Compatibility", "createUpdateNotification", "ApiSixteenPlus.createUpdateNotification(context, intent);");
        return ApiSixteenPlus.createUpdateNotification(context, intent);
    }

    /**
     * This returns the display name of the first matching data row, or null when there is none; it
     * does not remove duplicates.
     */
    public static String refreshContactName(ContentResolver resolver, String contactId) {
        String where = ContactsContract.Data.CONTACT_ID + " = '" + contactId + "'";
        Cursor c = getGeneralContactCursor(resolver, where, false);
        if (c != null && c.moveToFirst()) {
            String displayName = getContactDisplayName(c);
            c.close();
            return displayName;
        } else if (c != null) {
            c.close();
        }
        return null;
    }

    private static String getContactDisplayName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
    }

    public static int getCursorDisplayNameColumnIndex(Cursor cursor) {
        return cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
    }

    /**
     * Deduplication keeps the first row for each display name in sorted order. For example, two
     * contacts both named "Ana" collapse into one row, carrying the id of whichever came first.
     */
    private static Cursor getGeneralContactCursor(ContentResolver cr, String selection, boolean removeDups) {
        String[] projection = new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME};
        // The caller's selection is put in parentheses so that an OR inside it cannot bypass the
        // DISPLAY_NAME IS NOT NULL test.
        String where = ContactsContract.Data.DISPLAY_NAME + " IS NOT NULL AND (" + selection + ")";
        Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, projection, where, null, ContactsContract.Data.DISPLAY_NAME + " COLLATE NOCASE ASC");
        if (removeDups && c != null) {
            MatrixCursor dest = new MatrixCursor(c.getColumnNames());
            Set<String> alreadyAdded = new HashSet<String>();
            while (c.moveToNext()) {
                String name = c.getString(getCursorDisplayNameColumnIndex(c));
                if (!alreadyAdded.contains(name)) {
                    alreadyAdded.add(name);
                    // The row has two slots, matching the two-column projection, and each value is
                    // placed at its own column index.
                    Object[] row = new Object[c.getColumnCount()];
                    int contactIdcolumn = c.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                    int displayNameColumn = c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                    row[contactIdcolumn] = c.getString(contactIdcolumn);
                    row[displayNameColumn] = c.getString(displayNameColumn);
                    dest.addRow(row);
                }
            }
            // The source cursor is closed once copied; the caller owns the returned cursor either
            // way.
            c.close();
            return dest;
        }
        // With removeDups false this is the raw query result, which may be null.
        return c;
    }

    public static int getRotation(Display display) {
        return display.getRotation();
    }

    public static CompatibilityScaleGestureDetector getScaleGestureDetector(Context context, CompatibilityScaleGestureListener gestureListener) {
        // Below Froyo this returns null, so callers must check before using the detector.
        if (Version.sdkAboveOrEqual(Build.VERSION_CODES.FROYO)) {
            CompatibilityScaleGestureDetector detector = new CompatibilityScaleGestureDetector(context);
            detector.setOnScaleListener(gestureListener);
            return detector;
        }
        return null;
    }

    public static void setPreferenceChecked(Preference p, boolean b) {
        // The cast throws ClassCastException for any preference that is not a TwoStatePreference.
        TwoStatePreference preference = (TwoStatePreference) p;
        preference.setChecked(b);
    }

    public static void hideNavigationBar(Activity activity) {
        if (Version.sdkAboveOrEqual(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    public static void showNavigationBar(Activity activity) {
        // Setting 0 clears every system UI visibility flag, not only the hidden navigation flag,
        // and does so at any SDK level.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
    }

    public static void setAudioManagerInCallMode(AudioManager manager) {
        if (Ring.DEBUGGING)
            Ring.debug("ApiElevenPlus", "setAudioManagerInCallMode", "mode: " + manager.getMode());
        // Skipping the call when the mode is already MODE_IN_COMMUNICATION avoids setting the same
        // mode again.
        if (manager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            return;
        }
        manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

}
