/*
 * Both public entry points build a JSON array of contacts and pass it to request, which queues one
 * POST on the shared Volley queue. For contact lists, picturesResponseJSON parses the answer on a
 * new thread. It compares each picture's expected local path with the path ContactsDB holds and
 * hands any that differ to ContactsUtils. For the user's own number, the answer is handled
 * directly in the callback, which stores the new image path and starts the download. Server errors
 * and bad JSON are only logged, and only when debugging is on.
 */
package rs.vallerel.orionring2.proprietary;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.vallerel.orionring2.contacts.ContactsUtils;
import rs.vallerel.orionring2.database.ContactsDB;
import rs.vallerel.orionring2.helper.UserPrefrence;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.internet.Urls;
import rs.vallerel.orionring2.models.UserDetail;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * This class asks the server for the profile pictures of Ring users and keeps the local copies
 * in "Ring+/User Photos" and their ContactsDB rows in line with the answer.
 *
 * The request is the form field "json" holding an array of {"ID": system id, "ring": number};
 * the answer is an array of the same objects with "path", the URL of the picture.
 **/
public class FetchProfilePictures {

    private static final String TAG = "FetchProfilePictures";
    private static final String SYSTEM_ID = "ID";
    private static final String RING = "ring";
    private static final String PATH = "path";

    /**
     * Fetches the pictures of the given Ring contacts. A picture is downloaded only when the
     * contact has no row in ContactsDB yet or its row points to another file.
     *
     * @param context the caller's context
     * @param contacts array of {"ID", "ring"} objects, as FetchRingContacts gets them
     **/
    public static void post(Context context, final JSONArray contacts) {
        request(contacts, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Log.i("APP_API", Urls.PROFILE_PICTURES_URL + " GET\n" + response);
                // Parsing and database reads are moved off Volley's delivery thread, which is the
                // main thread by default, onto a new thread for each response.
                Thread response_thread = new Thread(new Runnable() {
                    public void run() {
                        picturesResponseJSON(response);
                    }
                });
                response_thread.start();
            }
        });
    }

    /**
     * Fetches the user's own picture again, when the stored file is gone. The file is saved
     * under the name it has on the server, and that path becomes the user's image.
     *
     * @param context the caller's context
     * @param username the user's own Ring number
     **/
    public static void refetchMyProfilePicture(final Context context, String username) {
        JSONArray me = new JSONArray();
        JSONObject contact = new JSONObject();
        try {
            // The user's own entry carries an empty system id next to the number.
            contact.put(SYSTEM_ID, "");
            contact.put(RING, username);
        } catch (JSONException e) {
            // put does not throw here, since the keys are non-null constants and the values are
            // strings.
            e.printStackTrace();
        }
        me.put(contact);

        request(me, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("APP_API", Urls.PROFILE_PICTURES_URL + " GET\n" + response);
                try {
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        // optString gives "" for a missing path, so entries without a picture are
                        // skipped.
                        String path = object.optString(PATH);
                        if (path.isEmpty()) {
                            continue;
                        }
                        // The stored image is set to the expected local path before the download
                        // starts, so the saved profile already names the file that ContactsUtils
                        // is about to write.
                        UserPrefrence pref = new UserPrefrence(context);
                        UserDetail myDetail = pref.getDetail();
                        myDetail.setImage(localPath(path));
                        pref.saveDetail(myDetail);

                        ContactsUtils.downloadProfileImage(path);
                    }
                } catch (JSONException e) {
                    if (Ring.DEBUGGING) {
                        Ring.debug(TAG, "refetchMyProfilePicture", e.toString());
                    }
                }
            }
        });
    }

    private static void request(final JSONArray contacts, Response.Listener<String> listener) {
        // Relies on the shared queue in AHttpRequest.mRequestQueue, which has to be set up before
        // any call here.
        RequestQueue requestQueue = AHttpRequest.mRequestQueue;

        StringRequest picturesRequest = new StringRequest(Request.Method.POST, Urls.PROFILE_PICTURES_URL,
            listener,
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (Ring.DEBUGGING) {
                        Ring.debug(TAG, "request", "onError : " + error.toString());
                    }
                }
            }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getParams when it builds the body, so the array is turned into text
                // at that point, not when request is called.
                params.put("json", contacts.toString());
                Log.i("APP_API", Urls.PROFILE_PICTURES_URL + " POST\n" + params.toString());
                return params;
            }
        };

        // A 30000 ms timeout with 0 retries and a backoff of 1: a slow or failed request is not
        // sent again.
        picturesRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        // Caching is off, so every call reaches the server.
        picturesRequest.setShouldCache(false);
        requestQueue.add(picturesRequest);
    }

    /**
     * Downloads every returned picture whose local copy is not recorded yet. The download,
     * the ContactsDB row and the "profile_image" broadcast are done by
     * ContactsUtils.gcmDownloadProfileImage, as for a picture announced by push.
     **/
    private static void picturesResponseJSON(String response) {
        // A null response returns before the database is opened.
        if (response == null) {
            return;
        }
        ContactsDB contactsDb = ContactsUtils.contactsDB();
        // ContactsDB is opened for reading before profilePicturePath is queried inside the loop.
        contactsDb.openForRead();
        try {
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String ring = object.optString(RING);
                String path = object.optString(PATH);
                // optString gives "" for a missing key, so entries that lack either the number or
                // the picture URL are skipped.
                if (ring.isEmpty() || path.isEmpty()) {
                    continue;
                }
                // Compares full absolute paths. For example, a path ending in "/abc.jpg" expects
                // ".../Ring+/User Photos/abc.jpg". Whatever profilePicturePath returns other than
                // exactly that string leads to a download.
                if (!localPath(path).equals(contactsDb.profilePicturePath(ring))) {
                    ContactsUtils.gcmDownloadProfileImage(ring, path);
                }
            }
        } catch (JSONException e) {
            if (Ring.DEBUGGING) {
                Ring.debug(TAG, "picturesResponseJSON", e.toString());
            }
        }
    }

    /**
     * Where ContactsUtils saves a picture downloaded from url: "Ring+/User Photos" plus the
     * url's last path segment.
     **/
    private static String localPath(String url) {
        // The directory sits under the root of shared external storage.
        File myDir = new File(Environment.getExternalStorageDirectory() + "/Ring+/User Photos");
        // The substring starts at the last '/' and keeps it: a URL ending in "x/abc.jpg" gives
        // "/abc.jpg", which File joins to the directory. A URL with no '/' makes lastIndexOf
        // return -1, and substring throws.
        return new File(myDir.getAbsolutePath(), url.substring(url.lastIndexOf("/"))).getAbsolutePath();
    }
}
