/*
 * Keeps a local SQLite store of which address-book contacts have ring numbers, and of where each
 * contact's downloaded profile picture file lives. A caller builds it with a Context, then calls
 * openForWrite or openForRead to fill the shared db field before using any query or insert method.
 * emptyUserTable and emptyImageTable open the database themselves. Several methods pass numbers
 * through RingUtils.getNumberInternational and strip spaces before storing or matching them, while
 * isInsertedUser, isRingNumber and getPictureModel compare the number exactly as given. The nested
 * helper creates both tables and migrates older schema versions.
 */
package rs.vallerel.orionring2.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.vallerel.orionring2.models.PictureModel;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingUtils;

public class ContactsDB {

    private static final String TAG = "ContactsDB";

    /**
     * Used only to drop this table when upgrading from schema version 1.
     */
    public static final String TABLE_CONTACTS = "Contacts";
    public static final String TABLE_PROFILE_IMAGE = "profile_image";
    public static final String TABLE_NAME_USER = "ring_user";

    public static final String KEY_ID = "_id";
    public static final String KEY_SYSTEM_ID = "system_id";
    public static final String KEY_RING_NUMBER = "ring_number";
    public static final String KEY_PROFILE_IMAGE_PATH = "profile_image_path";

    private static final String DATABASE_NAME = "ringContacts";
    /**
     * onUpgrade has cases for old versions 1 and 2 only, so raising this number needs a matching
     * new case there.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Nothing but _id is unique, so a contact can hold several rows, and the same system id and
     * number pair is stored twice unless callers check isInsertedUser first.
     */
    public static final String CREATE_USER_MASTER = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME_USER
            + " ( "
            + KEY_ID
            + " integer primary key autoincrement not null,"
            + KEY_SYSTEM_ID
            + " INTEGER NOT NULL , "
            + KEY_RING_NUMBER
            + " text not null "
            + ");";

    /**
     * Removes every row but keeps the table and its schema.
     */
    public static final String EMPTY_USER_MASTER = "DELETE FROM " + TABLE_NAME_USER;

    /**
     * Rows are matched by normalized ring number for updates and number lookups, and by system id
     * for the id-based lookups.
     */
    public static final String CREATE_PROFILE_IMAGE_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_PROFILE_IMAGE
            + " ( "
            + KEY_ID
            + " integer primary key autoincrement not null,"
            + KEY_SYSTEM_ID
            + " INTEGER NOT NULL , "
            + KEY_RING_NUMBER + " text not null "
            + ", "
            + KEY_PROFILE_IMAGE_PATH
            + " text not null "
            + ");";

    public static final String DELETE_CONTACTS_TABLE =
            "DROP TABLE IF EXISTS "
                    + TABLE_CONTACTS;


    public static final String EMPTY_IMAGE_MASTER = "DELETE FROM " + TABLE_PROFILE_IMAGE;

    /**
     * Opens the database itself, so it works without an earlier open; an SQLiteException is
     * printed and swallowed, and the caller gets no sign of failure.
     */
    public void emptyUserTable() {
        try {
            this.openForWrite();
            this.db.execSQL(EMPTY_USER_MASTER);
            this.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as emptyUserTable, applied to the profile picture table.
     */
    public void emptyImageTable() {
        try {
            this.openForWrite();
            this.db.execSQL(EMPTY_IMAGE_MASTER);
            this.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The file path is Ring.path_db joined directly to DATABASE_NAME with no separator, so path_db
     * must end with one for the file to land inside that folder.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, Ring.path_db + DATABASE_NAME, null,
                    DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            try {
                db.execSQL(CREATE_USER_MASTER);
                db.execSQL(CREATE_PROFILE_IMAGE_TABLE);
            } catch (SQLException e) {
                if (Ring.DEBUGGING)
                    Ring.debug(TAG, "onCreate", e.toString());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Case 1 has no break, so an upgrade from version 1 creates the user table, drops the
            // old Contacts table, then falls into case 2 and adds the image table; from version 2
            // only the image table is added.
            switch (oldVersion) {
                case 1:
                    db.execSQL(CREATE_USER_MASTER);
                    db.execSQL(DELETE_CONTACTS_TABLE);
                case 2:
                    db.execSQL(CREATE_PROFILE_IMAGE_TABLE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shared by every query method and null until an open call succeeds; only isRingContact and
     * getRingNumbers test it for null, so callers must open first.
     */
    private SQLiteDatabase db;
    private DatabaseHelper DBhelper;

    public ContactsDB(Context ctx) {
        DBhelper = new DatabaseHelper(ctx);
    }

    /**
     * Gets the same writable database as openForWrite; on failure the exception is printed and db
     * keeps its previous value, which is null on a first call. Returns this for chaining.
     */
    public ContactsDB openForRead() {
        try {
            db = DBhelper.getWritableDatabase();

        } catch (SQLiteException e) {
            e.printStackTrace();

        }
        return this;
    }

    public ContactsDB openForWrite() {
        try {
            db = DBhelper.getWritableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Gives the same result as isOpen: false when nothing was opened, otherwise whether the
     * connection is still open.
     */
    public boolean isCreated() {
        return db == null ? false : db.isOpen();
    }

    public boolean isOpen() {
        return !(db == null) ? db.isOpen() : false;
    }

    public void close() {


    }

    /**
     * Counts rows in the profile picture table, not the user table; it returns true only when the
     * count query yields a row holding 0, and a cursor without rows gives false.
     */
    public boolean isTableEmpty() {

        boolean isEmpty = false;
        Cursor c = db.rawQuery("SELECT count(*) FROM " + TABLE_PROFILE_IMAGE,
                null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c.getInt(0) == 0) {
                isEmpty = true;
            }
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return isEmpty;
    }

    /**
     * Stores the normalized number with spaces removed: if getNumberInternational returns "+381 64
     * 1234567", the row holds "+381641234567". The String id goes into an INTEGER column, where
     * SQLite converts numeric text. Returns the new row id cast to int, or -1 when the insert
     * fails.
     */
    public int insertUser(String id, String number) {
        String ringNumber = number;
        ringNumber = RingUtils.getNumberInternational(ringNumber);
        ringNumber = ringNumber.replace(" ", "");
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_SYSTEM_ID, id);
        contentValues.put(KEY_RING_NUMBER, ringNumber);
        return (int) db.insert(TABLE_NAME_USER, null, contentValues);

    }

    /**
     * The number is compared verbatim, so it must already be in the normalized, space-free form
     * that insertUser writes; any matching row gives true.
     */
    public boolean isInsertedUser(String id, String number) {
        Cursor cursor = db.query(TABLE_NAME_USER, new String[] { KEY_SYSTEM_ID,
                KEY_RING_NUMBER }, KEY_SYSTEM_ID + " = ? AND " + KEY_RING_NUMBER + " = ?",
                new String[] { id, number }, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();

            }
            return true;
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();

        }
        return false;
    }

    /**
     * Adds a new row on every call, even when one already exists for that number.
     */
    public int insertUserProfilePicture(String userID, String populatedNumber, String profileImagepath) {
        String ringNumber = RingUtils.getNumberInternational(populatedNumber);
        ringNumber = ringNumber.replace(" ", "");
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_SYSTEM_ID, userID);
        newValues.put(KEY_RING_NUMBER, ringNumber);
        newValues.put(KEY_PROFILE_IMAGE_PATH, profileImagepath);
        return (int) db.insert(TABLE_PROFILE_IMAGE, null, newValues);

    }

    /**
     * Rewrites the path on every row whose normalized number matches and returns how many rows
     * changed; 0 means no row had that number.
     */
    public int updateUserProfilePicture(String populatedNumber, String profileImagepath) {
        String ringNumber = RingUtils.getNumberInternational(populatedNumber);
        ringNumber = ringNumber.replace(" ", "");
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_PROFILE_IMAGE_PATH, profileImagepath);
        return db.update(TABLE_PROFILE_IMAGE, newValues, KEY_RING_NUMBER + " = ?", new String[]{ringNumber});

    }

    /**
     * Matches by system id; when several rows match, the last one read decides the result. When no
     * row exists the result is false, and path must be non-null because equals is called on it.
     */
    public boolean shouldUpdateProfilePicture(String id, String path) {
        boolean result = false;

        Cursor query = db.query(TABLE_PROFILE_IMAGE, new String[]{KEY_PROFILE_IMAGE_PATH}, KEY_SYSTEM_ID + " = ?", new String[]{id}, null, null, null);

        if(query.getCount() > 0) {
            while(query.moveToNext()) {
                String storedPath = query.getString(query.getColumnIndex(KEY_PROFILE_IMAGE_PATH));
                result = (!path.equals(storedPath));

            }
        }

        return result;
    }

    /**
     * Normalizes the number the same way as insertUserProfilePicture; true when any row matches.
     */
    public boolean hasProfilePicture(String number) {
        String ringNumber = RingUtils.getNumberInternational(number);
        ringNumber = ringNumber.replace(" ", "");
        boolean result = false;

        Cursor query = db.query(TABLE_PROFILE_IMAGE, null, KEY_RING_NUMBER + " = ?", new String[]{ringNumber}, null, null, null);

        if(query.getCount() > 0) {
            result = true;
        }

        if (query!=null){
            query.close();
        }
        return result;
    }

    /**
     * The int id is turned into a string for the selection argument; true when any row has it.
     */
    public boolean hasProfilePicture(int systemID) {
        boolean result = false;

        Cursor query = db.query(TABLE_PROFILE_IMAGE, null, KEY_SYSTEM_ID + " = ?", new String[] { String.valueOf(systemID) }, null, null, null);

        if(query.getCount() > 0) {
            result = true;
        }

        if (query!=null){
            query.close();
        }
        return result;
    }

    /**
     * Both values are compared verbatim; returns null when nothing matches, otherwise a model
     * built from the last matching row.
     */
    public PictureModel getPictureModel(String systemID, String number) {
        Cursor query = db.query(TABLE_PROFILE_IMAGE, null, KEY_SYSTEM_ID + " = ? AND " + KEY_RING_NUMBER + " = ?", new String[]{systemID, number}, null, null, null);

        PictureModel result = null;

        if(query.getCount() > 0) {
            while(query.moveToNext()) {
                String sysID = query.getString(query.getColumnIndex(KEY_SYSTEM_ID));
                String ringNumber = query.getString(query.getColumnIndex(KEY_RING_NUMBER));
                String path = query.getString(query.getColumnIndex(KEY_PROFILE_IMAGE_PATH));

                result = new PictureModel(sysID, ringNumber, path);

            }
        }

        return result;
    }

    /**
     * Looks up by normalized number; returns null when no row matches and the last row's path when
     * several do.
     */
    public String profilePicturePath(String number) {
        String ringNumber = RingUtils.getNumberInternational(number);
        ringNumber = ringNumber.replace(" ", "");

        String result = null;

        Cursor query = db.query(TABLE_PROFILE_IMAGE, new String[] {KEY_PROFILE_IMAGE_PATH}, KEY_RING_NUMBER + " = ?", new String[]{ringNumber}, null, null, null);

        if(query.getCount() > 0) {
            while(query.moveToNext()) {
                result = query.getString(query.getColumnIndex(KEY_PROFILE_IMAGE_PATH));
            }
        }
        if (query!=null){
            query.close();
        }
        return result;

    }

    /**
     * Same as the number variant, but matched by system id.
     */
    public String profilePicturePath(int systemID) {
        String result = null;

        Cursor query = db.query(TABLE_PROFILE_IMAGE, new String[] {KEY_PROFILE_IMAGE_PATH}, KEY_SYSTEM_ID + " = ?", new String[]{String.valueOf(systemID)}, null, null, null);

        if(query.getCount() > 0) {
            while(query.moveToNext()) {
                result = query.getString(query.getColumnIndex(KEY_PROFILE_IMAGE_PATH));
            }
        }
        if (query!=null){
            query.close();
        }
        return result;

    }

    /**
     * Only the files are removed: the rows stay and keep pointing at the deleted paths until
     * emptyImageTable runs. A failed delete is only logged.
     */
    public void deleteProfilePicturesFromFolder() {
        // delete every stored profile picture file
        Cursor query = db.query(TABLE_PROFILE_IMAGE, new String[]{KEY_PROFILE_IMAGE_PATH}, null, null, null, null, null);

        if (query.getCount() > 0) {
            while (query.moveToNext()) {
                String pathToFile = query.getString(query.getColumnIndex(KEY_PROFILE_IMAGE_PATH));

                File toDelete = new File(pathToFile);
                boolean deleted = toDelete.delete();

                if (Ring.DEBUGGING)
                    Ring.debug(TAG, "deleteProfilePicturesFromFolder", "deleted: " + deleted);
            }
        }
        if (query != null){
            query.close();
        }
    }

    /**
     * Returns false for a null id or a database that was never opened, and true when at least one
     * row has the id. Each matching id is also passed to Ring.debug, without a Ring.DEBUGGING
     * check.
     */
    public boolean isRingContact(String id) {
        boolean flag = false;
        Cursor cursor = null;
        if (id != null) {
            if (db != null) {
                cursor = db.query(TABLE_NAME_USER, null,
                        KEY_SYSTEM_ID + "= ?",
                        new String[] { id }, null, null, KEY_SYSTEM_ID);

                if (cursor.getCount() > 0) {
                    flag = true;
                    while (cursor.moveToNext()) {
                        Ring.debug("isRingContact", "id = " + cursor.getString(cursor.getColumnIndex(KEY_SYSTEM_ID)));
                    }
                }
                if (cursor != null) {
                    cursor.close();

                }
            }
        }

        return flag;
    }

    /**
     * Returns null for a null id or an unopened database, an empty list when the contact has no
     * rows, and otherwise every stored number for that contact.
     */
    public ArrayList<String> getRingNumbers(String id) {
        ArrayList<String> arrayList = new ArrayList<String>();
        Cursor cursor = null;
        if (id != null) {
            if (db != null) {
                cursor = db.query(TABLE_NAME_USER, null,
                        KEY_SYSTEM_ID + "= ?",
                        new String[] { id }, null, null, KEY_SYSTEM_ID);

                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        arrayList.add(cursor.getString(cursor
                                .getColumnIndex(KEY_RING_NUMBER)));

                    }
                }

                if (cursor != null) {
                    cursor.close();
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
        return arrayList;

    }

    /**
     * The number is compared verbatim against the stored normalized values.
     */
    public boolean isRingNumber(String number) {
        boolean flag = false;
        Cursor cursor = db.query(TABLE_NAME_USER, null, KEY_RING_NUMBER
                        + "= ?",
                new String[] { number }, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            flag = true;
        } else {
            flag = false;
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return flag;

    }


    /**
     * Returns the live cursor ordered by system id, and the caller must close it; returns null
     * when the table has no rows.
     */
    public Cursor ringContacts() {
        Cursor c = null;
        c = db.query(TABLE_NAME_USER, null, null, null, null, null,
                KEY_SYSTEM_ID);
        if (c.getCount() > 0) {
            return c;
        }
        return null;
    }

    /**
     * Each row becomes an object with "ID" and "ring". The number is reduced to digits first, and
     * only results of five or more digits are normalized: "+381 64 123" becomes "38164123" and is
     * normalized, while "12-3" stays "123". A row that throws is skipped.
     */
    public org.json.JSONArray jsonRingContacts() {
        org.json.JSONArray jsArray = new JSONArray();
        Cursor c = null;
        c = db.query(TABLE_NAME_USER, null, null, null, null, null,
                KEY_SYSTEM_ID);
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                JSONObject json = new JSONObject();

                String number = c.getString(c.getColumnIndex(KEY_RING_NUMBER));
                number = number.trim();
                // This also strips a leading plus sign, so getNumberInternational always receives
                // bare digits here.
                number = number.replaceAll("[^0-9]", "");
                try {
                    if (number.length() >= 5)
                        number = RingUtils.getNumberInternational(number);
                    json.put("ID", c.getString(c.getColumnIndex(KEY_SYSTEM_ID)));
                    json.put("ring", number);
                    jsArray.put(json);
                } catch (Exception e) {
                }
            }
        }
        return jsArray;
    }


}
