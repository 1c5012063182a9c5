/*
 * Builds a new group chat from a form: the user picks contacts from a typed-search list or enters
 * a number that a server check must accept, may choose a picture, and presses create. Chosen
 * members collect in groupMembers, which is shared by reference with NewGroupAdapter so the list
 * view shows and deletes the same entries. Contacts load on a worker thread that posts the search
 * adapter, the member list adapter and the pick listener back to the UI thread in that order.
 * createGroup validates the form, hashes and uploads any picked picture in the background, asks
 * the server to create the group, and on success stores the group and its members locally, starts
 * ChatService and closes the screen.
 */
package rs.vallerel.orionring2.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.adapter.SearchAdapter;
import rs.vallerel.orionring2.contacts.ContactsUtils;
import rs.vallerel.orionring2.database.DBAdapter;
import rs.vallerel.orionring2.helper.Constant;
import rs.vallerel.orionring2.helper.RoundedCornerTransformation;
import rs.vallerel.orionring2.helper.Utils;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.internet.HttpRequest;
import rs.vallerel.orionring2.internet.StringRequestCallback;
import rs.vallerel.orionring2.models.ContactModel;
import rs.vallerel.orionring2.models.UserDetail;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingApplication;
import rs.vallerel.orionring2.proprietary.RingUtils;
import rs.vallerel.orionring2.proprietary.UserPreferences;
import rs.vallerel.orionring2.services.ChatService;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * Form screen for a new group; it handles its own clicks through onClick, and picture results come
 * back through onActivityResult.
 */
public class NewGroupActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The number check posts a form field "json" holding {"broj": number}, and the reply's "type"
     * is read as RING or NON_RING in addUser.
     */
    private static final String RING_API_VERIFY = "https://api.ring.example/prov/isRing.php";
    /**
     * Picture upload target; sendImage posts the base64 picture as "content", the hash file name
     * as "name" and an empty "group_id".
     */
    private static final String UPLOAD_GROUP_IMAGE_URL = "https://api.ring.example/group_photos/upload_group_photo.php";

    private TextView add_user;
    /**
     * Request code passed with the picker intent and matched again in onActivityResult.
     */
    private static final int SELECT_GROUP_PICTURE = 111;
    private ImageView createGroup;
    private ImageView group_image;
    private EditText group_name;
    /**
     * File system path of the picked picture, null until one is chosen; createGroup uploads only
     * when it is non-null and non-empty.
     */
    private String picturePath;
    private ListView group_list;
    /**
     * Hash-based file name set by createGroup once a picture is uploaded; while it is null the
     * group image is stored as "default".
     */
    private String filepath;
    private Context mContext;
    /**
     * Stays null until the worker thread in onCreate has loaded contacts and posted its creation,
     * so addNewGroupMember checks it before notifying.
     */
    NewGroupAdapter groupAdapter;
    private String TAG = "NewGroupActivity";
    /**
     * Each entry is either "Name (number)" from a contact pick or a bare number accepted by
     * addUser; the number is recovered from the text between " (" and ")".
     */
    ArrayList<String> groupMembers = new ArrayList<>();

    private AutoCompleteTextView fastNewChat;
    /**
     * Contacts loaded off the main thread by setT9FastChat; the search adapter wraps this list.
     */
    private ArrayList<ContactModel> mList;
    /**
     * Search adapter behind fastNewChat; it is only created when at least one contact was found.
     */
    private SearchAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are looked up by addClickListeners before the thread starts, because the posted UI
        // work sets the adapter on group_list.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_group);

        mContext = NewGroupActivity.this;
        addClickListeners();
        fastNewChat = findViewById(R.id.editText1);
        // Contact loading can be slow, so it runs on a worker thread and every view change is
        // posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // setT9FastChat posts its own UI work first, and posted runnables run in order, so
                // the search adapter exists before the pick listener below can use it.
                setT9FastChat();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter receives groupMembers itself, so later adds and removes only
                        // need notifyDataSetChanged.
                        groupAdapter  = new NewGroupAdapter(groupMembers, NewGroupActivity.this, getLayoutInflater());
                        group_list.setAdapter(groupAdapter);
                        fastNewChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                try{
                                    // The typed query is cleared once a suggestion is picked.
                                    fastNewChat.setText("");
                                    if (Ring.DEBUGGING)
                                        Ring.debug(TAG, "OnItemClick");
                                    ContactModel model = adapter.getItem(position);

                                    String number = RingUtils.getNumberForMessage(model.getmNumber());

                                    // Storing the entry as "Name (number)" lets isDuplicate and
                                    // createGroup split the number back out; a contact named Ana
                                    // whose number maps to 38164 becomes "Ana (38164)".
                                    String member = model.getmName()+" ("+number+")";
                                    addNewGroupMember(member);
                                    // The picked contact is taken out of the suggestions so the
                                    // same entry is not offered again on this screen.
                                    adapter.remove(adapter.getItem(position));
                                    adapter.notifyDataSetChanged();

                                } catch(Exception e){

                                }
                            }
                        });
                    }
                });
            }
        }).start();


    }

    /**
     * Adds a member entry unless its number matches the user's own number or a member already in
     * the list.
     */
    protected void addNewGroupMember(String member) {
        if(isDuplicate(member))
            return;
        else{
            groupMembers.add(member);
            // before the contacts load has made the adapter, it shows the member once it is made
            if (groupAdapter != null)
                groupAdapter.notifyDataSetChanged();
        }

    }


    /**
     * Compares numbers, not whole entries. "Ana (38164)" splits on " (" into "Ana" and "38164)",
     * then on ")" to give "38164"; a bare "38164" has no second part, so the index throws, the
     * catch keeps the whole string, and the two entries still match.
     */
    private boolean isDuplicate(String member) {
        /*Extract the number from a "Name (number)" entry*/
        String number = member;
        try{
            number = member.split(" \\(")[1].split("\\)")[0];
        }catch (Exception e) {
            if (Ring.DEBUGGING) {
                Ring.debug("NewGroupActivity", "number split error", e.getLocalizedMessage());
            }
        }

        // The user's own number is refused because createGroup always puts the user in as the
        // first participant.
        if (UserPreferences.getUsername().equals(number))
            return true;

        /*Check for same already added members*/
        for (String m : groupMembers) {
            String formatedNum = m;
            try{
                formatedNum = m.split(" \\(")[1].split("\\)")[0];
            }catch (Exception e) {
                if (Ring.DEBUGGING) {
                    Ring.debug("NewGroupActivity", "number split error", e.getLocalizedMessage());
                }
            }
            if (formatedNum.equals(number))
                return true;
        }
        return false;
    }

    /**
     * Finds the views and adds event listeners.
     */
    public void addClickListeners() {
        // All four views are found here; onCreate's worker thread relies on group_list being set
        // before its posted work runs.
        group_image = findViewById(R.id.iv_group_chat);
        group_name = findViewById(R.id.et_group_name);
        group_list = findViewById(R.id.lv_group_select);
        add_user = findViewById(R.id.addUser);

        createGroup = findViewById(R.id.ivCreateGroup);
        createGroup.setOnClickListener(this);
        group_image.setOnClickListener(this);
        group_name.setOnClickListener(this);
        add_user.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Group name clicks are registered but fall through to the default branch.
        switch (v.getId()) {

            case R.id.ivCreateGroup:

                createGroup();
                break;

            case R.id.iv_group_chat:
                // Opens the gallery picker; the chosen image arrives in onActivityResult under
                // SELECT_GROUP_PICTURE.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(photoPickerIntent, SELECT_GROUP_PICTURE);
                RingApplication.IS_INTENT_FOREGROUND = true;
                break;

            case R.id.addUser:
                // Typed text that has not been picked from the suggestions; empty text does
                // nothing.
                String numberOrName = fastNewChat.getText().toString();
                if (!numberOrName.equals("")) {
                    // "from" 0 is broadcast before the verify request, and "from" 1 once it has
                    // answered or failed.
                    Intent i = new Intent("progress_dialog");
                    // The progress broadcast goes out before the request, and addUser always sends
                    // the matching "from" 1 in its reply and error handlers.
                    i.putExtra("from", 0);
                    LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(i);

                    // The text is passed through getNumberInternational and any "+" is removed, so
                    // "+38164" would be checked as "38164".
                    String number = RingUtils.getNumberInternational(numberOrName);
                    number = number.replace("+", "");
                    addUser(number);

                }
                break;

            default:
                break;
        }
    }


    /**
     * Asks the server whether the number may join. On RING the bare number is added as a member;
     * on NON_RING an error dialog is shown; any other type or unreadable JSON leaves the list
     * unchanged.
     */
    private void addUser(final String number) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                RING_API_VERIFY,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.i("APP_API", RING_API_VERIFY+" GET\n"+response);

                        Intent i = new Intent("progress_dialog");
                        // The progress dialog is closed before the reply is parsed, whatever it
                        // contains.
                        i.putExtra("from", 1);
                        LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(i);

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getString throws when "type" is missing; the catch below logs the
                            // error, and no member is added.
                            String res = jsonObject.getString("type");
                            if(Ring.DEBUGGING)
                                Ring.debug("NewGroupActivity", "addUser", "res " +res);

                            if(res.equals("RING")) {
                                fastNewChat.setText("");
                                // The number is added without a name, so the list shows only
                                // digits for this member.
                                addNewGroupMember(number);
                            } else if (res.equals("NON_RING")) {
                                //alert for unable to add
                                alert = new AlertDialog.Builder(NewGroupActivity.this, AlertDialog.THEME_HOLO_LIGHT).setIcon(R.drawable.ring_icon)
                                        .setTitle(getResources().getString(R.string.error))
                                        .setMessage(getResources().getString(R.string.error_unable_to_add))
                                        .setPositiveButton(Ring.getApplicationContext().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                            // The OK button has no action; pressing it only
                                            // dismisses the dialog.
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).show();
                            }
                        } catch (JSONException e) {
                            if(Ring.DEBUGGING)
                                Ring.debug("NewGroupActivity", "addUser", "error = " +e.getLocalizedMessage());

                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if(Ring.DEBUGGING)
                    Ring.debug("NewGroupActivity", "addUser","error = " +error.getLocalizedMessage());
                // Timeouts and network failures also close the progress dialog, but add nothing
                // and show no message.
                Intent i = new Intent("progress_dialog");
                i.putExtra("from", 1);
                LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(i);

            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                if (Ring.DEBUGGING)
                    Ring.debug("NewGroupActivity", "addUser", "number = "+number);

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("broj", number);
                } catch(JSONException e){}

                Map<String, String> params = new HashMap<String, String>();
                params.put("json", jsonObject.toString());
                Log.i("APP_API", RING_API_VERIFY+" POST\n"+params.toString());
                return params;
            }

        };

        // Caching is off, so every check goes to the server.
        stringRequest.setShouldCache(false);
        // A 10000 ms timeout with 0 retries means a single attempt before onErrorResponse runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        stringRequest.setTag("create_prov_orion");
        // The request joins the shared static queue held by AHttpRequest.
        AHttpRequest.mRequestQueue.add(stringRequest);
    }



    /**
     * Does nothing, with no message, when checkValidity fails. The picture upload runs in the
     * background and the create request below does not wait for it.
     */
    private void createGroup() {
        //validate input
        if (checkValidity()) {

            //upload image if not null
            if (picturePath != null && picturePath.isEmpty() == false) {
                // The stored image name comes from the picture's hash, so it is known before the
                // upload ends and both the group record and the uploaded file use it.
                String md5Hash = computeImageHash(picturePath);
                filepath = md5Hash;
                sendImage(picturePath, md5Hash);

            }

            String groupname = group_name.getText().toString();

            /*Prepare Group Data for Inserting to local DB*/
            final UserDetail detail = new UserDetail();
            detail.setName(groupname);

            // Without a picture the record keeps "default", which later gets the profile folder
            // prefix like any other name.
            if (filepath != null)
                detail.setImage(filepath);
            else
                detail.setImage("default");

            detail.setPhoneCode("");
            detail.setPhoneNo("");
            detail.setStatus("");
            // The group itself is stored as a user record marked as a group; its id is only filled
            // in from the server reply.
            detail.setIsGroup(true);


            // Member entries are reduced to numbers; for "Ana (38164)" the split gives "38164",
            // and bare numbers fail the split and are kept whole by the catch.
            final ArrayList<String> membersNums = new ArrayList<>();
            for(String m : groupMembers) {
                try{
                    membersNums.add(m.split(" \\(")[1].split("\\)")[0]);
                }catch (Exception e) {
                    if (Ring.DEBUGGING) {
                        Ring.debug("NewGroupActivity", "number split error", e.getLocalizedMessage());
                    }
                    membersNums.add(m);
                }

            }

            // The server gets the user first, then every member number; only the members, not the
            // user, are stored locally as group members.
            ArrayList<String> participants = new ArrayList<String>();
            participants.add(UserPreferences.getUsername());

            participants.addAll(membersNums);

            //now send the request to create the group
            if (Ring.DEBUGGING)
                Ring.debug("NewGroupActivity", "createGroup", "group being created");
            new AHttpRequest(NewGroupActivity.this, new StringRequestCallback() {
                @Override
                public void onReqestComplete(String result) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        int status = obj.getInt("status");
                        // Any status other than 1 leaves the screen open with nothing stored.
                        if (status == 1) {
                            String groupID = obj.getString("group_id");
                            detail.setUserId(groupID);

                            // The image becomes the profile folder path followed by the hash name
                            // or "default".
                            String path = Constant.PATH_TO_PROFILE_PICTURE_FOLDER + detail.getImage();
                            detail.setImage(path);

                            if (Ring.DEBUGGING)
                                Ring.debug("NewGroupActivity", "requestComplete", "status = 1, groupID = "+detail.getUserId());

                            // The database is opened once, used for the group and all member rows,
                            // and closed before the service starts.
                            DBAdapter adp = new DBAdapter(NewGroupActivity.this);
                            adp.openDatabase();
                            adp.insertOrUpdateUser(detail);

                            //insert all other participants into database
                            for (String userId : membersNums) {
                                // Member rows carry only their number and the new group id; every
                                // other field is empty.
                                UserDetail nu = new UserDetail();
                                nu.setUserId(userId);
                                nu.setGroupId(detail.getUserId());
                                nu.setName("");
                                nu.setPhoneCode("");
                                nu.setPhoneNo("");
                                nu.setImage("");
                                nu.setStatus("");
                                adp.insertUpdateGroupMember(nu);

                            }

                            adp.close();
                            //start chat service for the new group
                            Intent chatServiceIntent = new Intent(Ring.getApplicationContext(), ChatService.class);
                            // ChatService gets the new group id under the "number" extra.
                            chatServiceIntent.putExtra("number", detail.getUserId());
                            Ring.getApplicationContext().startService(chatServiceIntent);

                            // The screen closes only after a successful create.
                            finish();
                        }
                    } catch (JSONException jsonExc) {
                        jsonExc.printStackTrace();
                    }
                }
            }).createGroup(detail, participants);

        }
    }

    /**
     * List adapter over the shared member list; each row shows one entry with a delete button.
     */
    public class NewGroupAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<String> list;
        private LayoutInflater inflater;

        public NewGroupAdapter(ArrayList<String> mlist, Context mContext, LayoutInflater minflater) {
            this.list = mlist;
            this.context = mContext;
            inflater = minflater;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are reused, with their views held in a ViewHolder tag so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.group_list_adapter, null);
                holder.number = convertView.findViewById(R.id.tv_user_name_group_member);
                holder.delete = convertView.findViewById(R.id.iv_delete);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            holder.number.setText(list.get(position));

            // The listener is set again on every bind, so a reused row deletes the position it
            // shows now.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeUserFromGroupChat(position);
                }
            });
            return convertView;
        }

        public class ViewHolder {
            TextView number;
            ImageView delete;
        }
    }

    /**
     * Removes the member at the clicked row's index and refreshes the list.
     */
    protected void removeUserFromGroupChat(int position) {
        String user = groupMembers.get(position);
        if( user != null)
            groupMembers.remove(position);
        groupAdapter.notifyDataSetChanged();
    }

    /**
     * A group needs a non-empty name and at least two members besides the user, so at least three
     * participants.
     */
    private boolean checkValidity() {
        if(group_name.getText().toString().equals(""))
            return false;
        else if (groupMembers.size() < 2){
            return false;
        }
        return true;
    }

    /**
     * Runs on the worker thread started in onCreate. With no contacts, no search adapter is made
     * and typed text is never filtered.
     */
    private void setT9FastChat() {
        mList = ContactsUtils.ringContacts();
        if(Ring.DEBUGGING)
            Ring.debug(TAG, "setT9FastChat", "Ring kontakti: "+mList.size());

        if (!mList.isEmpty()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter = new SearchAdapter(mContext, mList,
                            UserPreferences.getMatchNamesSearch());
                }
            });

            // Each change of non-empty text filters the suggestions by the trimmed text; clearing
            // the field does not run the filter.
            fastNewChat.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    if (Ring.DEBUGGING)
                        Ring.debug("ChatListFragment", "textchanged", "text = "+s.toString());

                    if (0 < s.toString().length()) {
                        adapter.getFilter().filter(
                                fastNewChat.getText().toString().trim());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // Suggestions appear from the first typed character.
            fastNewChat.setThreshold(1);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted after the runnable that creates the adapter, so the field gets a
                    // built adapter.
                    fastNewChat.setAdapter(adapter);
                }
            });
        }

    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled picker leaves the earlier picture choice in place.
        if (resultCode == RESULT_CANCELED)
            return;
        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                case SELECT_GROUP_PICTURE:
                    if (data == null)
                        return;
                    Uri selectedImage = data.getData();
                    // The content URI is turned into a file path, which computeImageHash and
                    // sendImage read later.
                    picturePath = Utils.getRealPathFromURI(selectedImage,
                            NewGroupActivity.this);

                    // The preview uses the default group icon while loading and on failure. Its
                    // size is 500 by 384 (500/1.3 cut to an int), with corner values 211
                    // (500/2.36) and 172 (384/2.22).
                    Picasso.with(NewGroupActivity.this).load(RingUtils.resolveUri(picturePath))
                            .error(R.drawable.group_icon_default)
                            .placeholder(R.drawable.group_icon_default)
                            .config(Bitmap.Config.RGB_565).resize(500, (int)(500/1.3)).transform(new RoundedCornerTransformation(0, (int)(500/2.36), (int)(((int)(500/1.3))/2.22)))
                            .into(group_image);

                    if (Ring.DEBUGGING)
                        Ring.debug(TAG, "onActivityResult", "Local Path ::" + picturePath);
                    break;
            }

        }

    }

    /**
     * Gives the stored and uploaded name for a picture: the MD5 of its resized, re-encoded bytes
     * plus the extension.
     */
    private String computeImageHash(String path) {

        //get the extension
        String[] parts = path.split("\\.(?=[^\\.]+$)");
        // a picture without an extension is written as JPEG, like any other but PNG
        String extension = parts.length > 1 ? parts[1] : "jpg";
        String md5FileName = "";
        Bitmap bitmap = ContactsUtils.imageResize(path);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // Quality 100 is requested for both formats; PNG is always lossless.
        if (extension.equalsIgnoreCase("png"))
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        else
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        try {
            // ISO-8859-1 maps every byte to one character, so the string passed to md5 keeps each
            // byte of the image.
            md5FileName = RingUtils.md5(new String(byteArray, StandardCharsets.ISO_8859_1)) + "." + extension; //this is md5
        } catch (
                NoSuchAlgorithmException e)

        {
            // Without MD5 the name falls back to the original path plus "_profile" and the
            // extension.
            md5FileName = path + "_profile." + extension;
        }

        try

        {
            stream.flush();
        } catch (
                IOException e)

        {
            e.printStackTrace();
        }
        if(Ring.DEBUGGING)
            Ring.debug("TAG", "m5hash", "md5 hash: "+md5FileName);
        return md5FileName;

    }

    /**
     * Uploads the picked picture under the hash name from computeImageHash. Nothing happens when
     * the path is null or the file does not exist.
     */
    private void sendImage(final String path, final String md5) {

        if (path == null)
            return;
        final File file = new File(path);
        if (file.exists()) {

            AQuery aQuery = new AQuery(this);
            // After AQuery finishes loading the path, its callback starts a worker thread that
            // does the saving and uploading.
            aQuery.ajax(path, Bitmap.class, 0L, new AjaxCallback<Bitmap>() {
                @Override
                public void callback(String url, final Bitmap bitmap, AjaxStatus status) {
                    super.callback(url, bitmap, status);
                    //save the resized image locally, then upload it
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // mkdirs creates the local photo folder and any missing parents; it is
                            // fine if the folder already exists.
                            File dir = new File(Environment.getExternalStorageDirectory() + "/Ring+/" + "User Photos");
                            dir.mkdirs();

                            String filename = null;
                            HttpRequest req = new HttpRequest();
                            String response = null;

                            //get the extension
                            String[] parts = path.split("\\.(?=[^\\.]+$)");
                            String extension = parts.length > 1 ? parts[1] : "jpg";

                            try {

                                // The picture is resized again here, so the saved and uploaded
                                // image is the resized one, not the original file.
                                Bitmap bitmap = ContactsUtils.imageResize(path);

                                if(Ring.DEBUGGING)
                                    Ring.debug("TAG", "sendImage", "md5 hash: "+md5);

                                // The hash name already includes the extension, so the local file
                                // and the upload share the name stored in the group record.
                                filename = md5;
                                File file = new File(dir.getAbsolutePath(), filename);
                                FileOutputStream out = new FileOutputStream(file);
                                if (extension.equalsIgnoreCase("png"))
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                else
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.close();

                                // The resized bitmap is sent as base64 text in the "content"
                                // field.
                                String picturefile = Utils.encodeToBase64(bitmap);

                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                                nameValuePairs.add(new BasicNameValuePair(
                                        "content", picturefile));
                                nameValuePairs.add(new BasicNameValuePair(
                                        "name", filename));
                                // The group does not exist yet when this runs, so no group id is
                                // sent; the picture is matched only by its hash name.
                                nameValuePairs.add(new BasicNameValuePair(
                                        "group_id", ""));


                                // When offline the upload is skipped, but the local copy written
                                // above remains.
                                if (Utils.isOnline(getApplicationContext())) {
                                    try {

                                        Log.i("APP_API", UPLOAD_GROUP_IMAGE_URL+" POST\n"+nameValuePairs.toString());
                                        response = req.postData(UPLOAD_GROUP_IMAGE_URL, nameValuePairs);
                                        Log.i("APP_API", UPLOAD_GROUP_IMAGE_URL+" GET\n"+response);

                                    } catch (Exception e) {
                                        if(Ring.DEBUGGING)
                                            Ring.debug(TAG, "sendImage", "image sending error: "+e.getLocalizedMessage());
                                        try {
                                            Log.i("APP_API", UPLOAD_GROUP_IMAGE_URL+" POST\n"+nameValuePairs.toString());
                                            // A failed post is tried exactly once more; if that
                                            // also fails, the error is only logged.
                                            response = req.postData(UPLOAD_GROUP_IMAGE_URL, nameValuePairs);
                                            Log.i("APP_API", UPLOAD_GROUP_IMAGE_URL+" GET\n"+response);

                                        } catch (Exception exc) {
                                            if(Ring.DEBUGGING)
                                                Ring.debug(TAG, "sendImage", "image sending error: "+e.getLocalizedMessage());
                                        }
                                    }
                                    if(Ring.DEBUGGING)
                                        Ring.debug(TAG, "sendImage", "response: "+response);
                                }

                                try {
                                    out.flush();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                // Any failure while resizing or writing the file is only logged,
                                // and createGroup still goes on with the hash name.
                                if(Ring.DEBUGGING)
                                    Ring.debug(TAG, "sendImage", "image saving error: "+e.getLocalizedMessage());
                            }
                        }
                    }).start();

                }
            });
        }
    }

}
