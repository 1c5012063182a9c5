package rs.vallerel.orionring2.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.vallerel.orionring2.database.ContactsDB;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.proprietary.FetchProfilePictures;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingUtils;
import rs.vallerel.orionring2.proprietary.UserPreferences;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * This class sends the phone's contacts to the server and stores the returned Ring users
 **/
public class FetchRingContacts {

    private static final String TAG = "FetchRingContacts";
    private static final String SYSTEM_ID = "ID";
    private static final String RING = "ring";

    public static final String RING_CONTACTS = "ring_contacts";
    private static RequestQueue mRequestQueue;

    /**
     * This method builds a JSON array of the phone's contacts
     **/
    public static JSONArray getContactsJSON() {
        final Long startTime = System.nanoTime();
        final JSONArray arrayContacts = new JSONArray();
        ContentResolver cr = Ring.getApplicationContext().getContentResolver();

        String[] PROJECTION = new String[] {
                Phone.CONTACT_ID,
                Phone.DISPLAY_NAME,
                Phone.NUMBER,
        };

        Cursor people = cr.query(Phone.CONTENT_URI, PROJECTION, null, null, Phone._ID);

            if (people.getCount() > 0) {
                while (people.moveToNext()) {
                    JSONObject contact = new JSONObject();
                    String phone = people.getString(people.getColumnIndex(Phone.NUMBER)).trim().replaceAll("[^0-9,+]", "");
                    try {
                        if (phone.length() >= 5) {
                            phone = RingUtils.getNumberInternational(phone);
                        }
                        contact.put(SYSTEM_ID, people.getString(people.getColumnIndex(Phone.CONTACT_ID)));
                        contact.put("name", people.getString(people.getColumnIndex(Phone.DISPLAY_NAME)));
                        contact.put("number", phone);
                        arrayContacts.put(contact);
                    } catch (JSONException j) {
                        if (Ring.DEBUGGING) {
                            Ring.debug(TAG, "setParams", j.toString());
                        }
                    }
                }
            }

        if (people != null && !people.isClosed()) {
            people.close();
        }

            Long endTime = System.nanoTime();
            Long duration = (endTime - startTime) / 1000000;
            if (Ring.DEBUGGING) {
                Ring.debug(TAG, "CheckRingJSONlist", "milis=" + duration);
            }
            return arrayContacts;
    }

    /**
     * This method sends Json contacts to the server over HTTP
     *
     * @param context The context of the Activity which called this method
     **/
    public static void post(Context context) {
        if(UserPreferences.getUsername().isEmpty()) {
            return;
        }
        // Use AHttpRequest's RequestQueue
        mRequestQueue = AHttpRequest.mRequestQueue;

        StringRequest contactsRequest = new StringRequest(Request.Method.POST, "https://api.ring.example/app/contacts/send_json_contacts_alpha.php",
            new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response) {
                    if (Ring.DEBUGGING) {
                        Ring.debug(TAG, "post", "onResponse : " + response);
                    }
                    Thread response_thread = new Thread(new Runnable() {
                        public void run() {
                            contactsResponseJSON(response);
                            mRequestQueue.cancelAll(RING_CONTACTS);
                        }
                    });
                    response_thread.start();
                }
            },
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (Ring.DEBUGGING) {
                        Ring.debug(TAG, "post", "onError : " + error.toString());
                    }
                }
            }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(RING, UserPreferences.getUsername());
                String paramsContacts = getContactsJSON().toString();
                params.put("contacts", paramsContacts);
                if (Ring.DEBUGGING) {
                    Ring.debug(TAG, "setParams", "params: " + params.toString());
                }
                return params;
            }
        };

        contactsRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        contactsRequest.setTag(RING_CONTACTS);
        contactsRequest.setShouldCache(false);
        mRequestQueue.add(contactsRequest);
    }

    /**
     * This method stores the Ring users from the server response, broadcasts a contacts update
     * and fetches their profile pictures
     *
     * @param response the server response
     **/
    public static void contactsResponseJSON(String response) {
        if (response == null) {
            return;
        }
        ContactsDB contact_db = ContactsUtils.contactsDB();
        contact_db.openForRead();
        if (Ring.DEBUGGING) {
            Ring.debug(TAG, "contactsResponseJSON", "Update contacts");
        }
        try {
            JSONArray array = new JSONArray(response);
            // emptied only once the answer reads as a list, so a malformed answer keeps the stored contacts
            contact_db.emptyUserTable();

            for(int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                if(object.has(RING) && object.has(SYSTEM_ID)) {
                    String contactId = object.getString(SYSTEM_ID);
                    String ring = object.getString(RING);
                    contact_db.openForRead();
                    if (!contact_db.isInsertedUser(contactId, ring)) {
                        contact_db.insertUser(contactId, ring);
                        if (!ContactsUtils.hasRingNumber(contactId, ring)) {
                            ContactsUtils.newUpdate(contactId, ring);
                        }
                    }
                }
            }

            Intent updateIntent = new Intent(Ring.CONTACTS_UPDATE);
            LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(updateIntent);

            FetchProfilePictures.post(Ring.getApplicationContext(), array);

        } catch (JSONException e) {
            if (Ring.DEBUGGING) {
                Ring.debug(TAG, "contactsResponseJSON", e.toString());
            }
        }
    }
}
