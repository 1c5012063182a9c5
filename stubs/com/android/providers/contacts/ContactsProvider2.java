// Stand-in for Android's contacts provider (authority "com.android.contacts"), which Robolectric
// does not have: raw contacts (one contact each) and their data rows in an in-memory database,
// read through the ContactsContract URIs the app uses (contacts, raw_contacts, data, data/phones,
// data/emails, a data row by its id, phone_lookup). A run registers it with
// Robolectric.setupContentProvider and fills it through the ContentResolver, as the address book does.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider2 extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0");
        for (int i = 1; i <= 15; i++) data.append(", data").append(i);
        db.execSQL(data.append(")").toString());
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)");
        // Each raw contact stands as its own contact here, with contact_id equal to its _id, while
        // the platform provider groups raw contacts into aggregated contacts.
        db.execSQL("CREATE VIEW raw_contacts_view AS SELECT *, _id AS contact_id FROM raw_contacts");
        db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, n.data1 AS display_name, EXISTS (SELECT 1 FROM data p"
                + " WHERE p.raw_contact_id = r._id AND p.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
                + " NULL AS photo_uri, NULL AS photo_thumb_uri FROM raw_contacts r"
                + " LEFT JOIN data n ON n.raw_contact_id = r._id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'");
        db.execSQL("CREATE VIEW data_view AS SELECT d.*, d.raw_contact_id AS contact_id, c.display_name, c.photo_uri,"
                + " c.photo_thumb_uri FROM data d JOIN contacts c ON c._id = d.raw_contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String where = null;
        List<String> args = new ArrayList<String>();
        String view;
        if (path.get(0).equals("contacts") && path.size() == 1) {
            view = "contacts";
        } else if (path.get(0).equals("raw_contacts")) {
            view = "raw_contacts_view";
        } else if (path.get(0).equals("data")) {
            view = "data_view";
            if (path.get(path.size() - 1).matches("[0-9]+")) { // data/<id>, data/phones/<id>: that row
                where = "_id = ?";
                args.add(path.get(path.size() - 1));
            } else if (path.size() > 1) {
                where = "mimetype = ?";
                args.add(path.get(1).equals("phones") ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE);
            }
        } else if (path.get(0).equals("phone_lookup")) {
            // The contacts holding a number equal to the one looked up, as PhoneNumberUtils compares them.
            view = "contacts";
            where = "_id IN (SELECT contact_id FROM data_view WHERE mimetype = ? AND data1 IN (" + placeholders(path.get(1), args) + "))";
        } else {
            return null;
        }
        if (selection != null) {
            where = where == null ? selection : where + " AND (" + selection + ")";
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        }
        return db.query(view, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    /** Adds the phone type and the stored numbers equal to number to args; returns their "?" marks. */
    private String placeholders(String number, List<String> args) {
        args.add(Phone.CONTENT_ITEM_TYPE);
        StringBuilder marks = new StringBuilder("NULL");
        try (Cursor phones = db.rawQuery("SELECT DISTINCT data1 FROM data WHERE mimetype = ?", new String[]{Phone.CONTENT_ITEM_TYPE})) {
            while (phones.moveToNext()) {
                if (PhoneNumberUtils.compare(number, phones.getString(0))) {
                    args.add(phones.getString(0));
                    marks.append(",?");
                }
            }
        }
        return marks.toString();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        if (!table.equals("raw_contacts") && !table.equals("data")) return null;
        long id = db.insert(table, "raw_contacts".equals(table) ? "account_name" : "raw_contact_id", values);
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and returns 0, while the platform provider updates the matching rows.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removes nothing and returns 0, while the platform provider deletes the matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the platform provider answers each contacts URI with its MIME
        // type.
        return null;
    }
}
