/*
 * Edits an existing group chat: the group's name and members are loaded from the local database on
 * a background thread, and the user can rename the group, replace or remove its picture, and add
 * members from a contact autocomplete or a typed number that the provisioning service checks. One
 * GroupModel holds the loaded state and the pending changes, and NewGroupAdapter lists its users.
 * Saving goes through updateGroup. It first handles the picture (delete the old file, then hash,
 * write and upload the new one) and then calls updateGroupInfo. On a status 1 reply,
 * updateGroupInfo stores the group and its new members, records an "added" message and finishes
 * with RESULT_OK. Server steps open a progress indicator by broadcasting "progress_dialog" with
 * "from" 0, and close it with "from" 1 when a reply arrives.
 */
package rs.vallerel.orionring2.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.adapter.SearchAdapter;
import rs.vallerel.orionring2.contacts.ContactActivity;
import rs.vallerel.orionring2.contacts.ContactsUtils;
import rs.vallerel.orionring2.database.DBAdapter;
import rs.vallerel.orionring2.helper.Constant;
import rs.vallerel.orionring2.helper.RoundedCornerTransformation;
import rs.vallerel.orionring2.helper.Utils;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.internet.StringRequestCallback;
import rs.vallerel.orionring2.models.ContactModel;
import rs.vallerel.orionring2.models.MessageModel;
import rs.vallerel.orionring2.models.UserDetail;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingApplication;
import rs.vallerel.orionring2.proprietary.RingUtils;
import rs.vallerel.orionring2.proprietary.UserPreferences;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * Implements OnClickListener so the picture, save, name and add-member views wired in init all
 * route through onClick.
 */
public class GroupActivity extends BaseActivity implements View.OnClickListener {

	private Context mContext;
	/**
	 * The one GroupModel shared by the loader thread, the click handlers, the network callbacks
	 * and the list adapter. The adapter holds this same instance, so edits to users show once
	 * updateDataSet is called.
	 */
	public GroupModel							group;
	private EditText group_name;
	private ListView group_list;
	private ImageView group_image,createGroup;
	/**
	 * Request code that onActivityResult matches to recognise a return from the gallery picker.
	 */
	private static final int SELECT_GROUP_PICTURE = 111;
    private String TAG = "GroupActivity";
    private NewGroupAdapter mListAdapter;
    private AutoCompleteTextView    fastNewChat;
    private SearchAdapter           adapter;
    /**
     * Ring contacts offered by the autocomplete, after setT9FastChat has dropped the ones it
     * matches against current members.
     */
    private ArrayList<ContactModel> mList;
    private TextView add_user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.group_activity_layout);
		mContext = this;
		group = new GroupModel();
		// The group id and the stored picture path come only from the "groupId" and "groupImage"
		// extras. init builds a File from old_image at once, and a null path makes the File
		// constructor throw NullPointerException, so the caller must supply the picture extra.
		group.group_id = getIntent().getStringExtra("groupId");
		group.old_image = getIntent().getStringExtra("groupImage");
		init();
		// Database and contacts lookups run off the UI thread. The adapter is built on the UI
		// thread only after getGroupInformation has filled group.users, so the list opens with the
		// existing members.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				getGroupInformation();
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mListAdapter = new NewGroupAdapter(group, GroupActivity.this, getLayoutInflater());
						group_list.setAdapter(mListAdapter);
					}
				});
				
				// Runs on the worker thread after the member load, because it compares each
				// contact against group.users.
				setT9FastChat();
			}
		}).start();
		
		// Picking a suggestion appends that contact as a new, deletable member labelled "Name (
		// number )", with the number normalised by getNumberForMessage. The list then refreshes
		// and the contact leaves the suggestions. Any exception in these steps is caught and
		// ignored.
		fastNewChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				try {
				fastNewChat.setText("");
                ContactModel contact = GroupActivity.this.adapter.getItem(position);
                final String number = contact.getmNumber();
                
				group.users.add(new GroupUserModel(RingUtils.getNumberForMessage(number), contact.getmName()+" ( "+number+" )",true));
				mListAdapter.updateDataSet(group);

                    // Dropping the chosen contact from the suggestions stops the same entry from
                    // being picked a second time.
                    GroupActivity.this.adapter.remove(GroupActivity.this.adapter.getItem(position));
                    GroupActivity.this.adapter.notifyDataSetChanged();
				} catch (Exception e) {

				}
			}
		});
	}
	/**
	 * init header resource
	 */
	private void init() {
		fastNewChat = findViewById(R.id.editText1);
		group_image = findViewById(R.id.iv_group_chat);
		group_name = findViewById(R.id.et_group_name);
		group_list = findViewById(R.id.lv_group_select);
		add_user= findViewById(R.id.addUser);
		createGroup = findViewById(R.id.ivCreateGroup);
		createGroup.setOnClickListener(this);
		group_image.setOnClickListener(this);
		group_name.setOnClickListener(this);
		add_user.setOnClickListener(this);
		// The stored picture is drawn at 500 x 384 (500/1.3, truncated), and
		// RoundedCornerTransformation receives 0, 211 (500/2.36) and 172 (384/2.22). A missing or
		// unreadable file shows the default group icon.
		int groupChatImageSize = 500;
		Picasso.with(this).load(new File(group.old_image))
				.error(R.drawable.group_icon_default)
				.placeholder(R.drawable.group_icon_default)
				.config(Bitmap.Config.RGB_565)
				.resize(groupChatImageSize, (int)(groupChatImageSize/1.3))
				.transform(new RoundedCornerTransformation(0, (int)(groupChatImageSize/2.36), (int)((int)(groupChatImageSize /1.3)/ 2.22)))
				.into(group_image);
		// old_group_name is still null here because the loader thread starts after init. The real
		// name is written when getGroupInformation posts it.
		group_name.setText(group.old_group_name);
	}
	/**
	 * Runs on the worker thread. It reads the member rows and the group's own UserDetail, which is
	 * looked up with the group id as its user id. The group name is kept as old_group_name for the
	 * later rename check.
	 */
	private void getGroupInformation(){
		DBAdapter db = new DBAdapter(mContext);
		db.openDatabase();
		ArrayList<UserDetail> group_members = db.getGroupMembers(group.group_id); 	
		final UserDetail group_user = db.getUserDetail(group.group_id);
		db.close();
		group.old_group_name = group_user.getName();
		// Views may only be changed on the UI thread, so the name is posted there, and the cursor
		// is placed at the end for editing.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				group_name.setText(group.old_group_name);
				group_name.setSelection(group_name.getText().length());
			}
		});
		// Each member is labelled "contact name ( id )", or by the bare id when no contact
		// matches. is_new_user stays false, so the adapter hides the member's delete button and
		// usersToSend never sends it again.
		for (UserDetail userDetail : group_members) {
			String contact_name = ContactsUtils.getDisplayNameByNumber(userDetail.getUserId());
			group.users.add(new GroupUserModel(userDetail.getUserId(), contact_name==null?userDetail.getUserId():contact_name+" ( "+userDetail.getUserId()+" )",false));
		}
	}
	private void updateGroup(){
		// Nothing is sent while old_group_name is null or empty. It is filled by
		// getGroupInformation, so saving before that load finishes does nothing.
		if(group.old_group_name != null && !group.old_group_name.isEmpty()){
            Intent progressIntent = new Intent("progress_dialog");
            progressIntent.putExtra("from",0);
            LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(progressIntent);
			// There are three cases. The "removed" marker deletes the stored file and saves with
			// the default image. A new path deletes the old file, hashes the new one and uploads
			// it, and updateGroupInfo runs from the upload callback. No picture change goes
			// straight to saving the name and members.
			if(group.hasNewImage()){
				if(group.new_image.equals("removed")){
					if(group.hasImage()){
						RingUtils.deleteFile(group.old_image); 
					}
					// new_image_saved true together with new_image null makes updateGroupInfo send
					// "default" as the image name.
					group.new_image_saved = true;
					group.new_image = null;
					updateGroupInfo();
				}
				else{
					if(group.hasImage()){
						RingUtils.deleteFile(group.old_image); 
					}
					// The hash name, such as "<md5>.png", is both the file name the picture is
					// written under and the name sent to the server.
					group.md5hash = computeImageHash(group.new_image);
					sendImage(group.new_image, group.md5hash);
				}
			}
			else{
				updateGroupInfo();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_group_chat:
			// When the stored picture file exists, a dialog offers replace or remove. Otherwise
			// the gallery opens directly.
			if(new File(group.old_image).exists()){
				final Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.group_chat_image_select);

				View tv_set_group_image = dialog.findViewById(R.id.tv_set_group_image);
				tv_set_group_image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(intent, SELECT_GROUP_PICTURE);
                        RingApplication.IS_INTENT_FOREGROUND = true;
						dialog.cancel();
					}
				});

				View tv_remove_group_image = dialog.findViewById(R.id.tv_remove_group_image);
				tv_remove_group_image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only the marker is recorded here. The file is deleted and the server
						// updated only when the user saves through updateGroup.
						group.new_image = "removed";
						group_image.setImageResource(R.drawable.group_icon_default);
						dialog.cancel();
					}
				});
				dialog.show();
			}
			else{
				Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, SELECT_GROUP_PICTURE);
                RingApplication.IS_INTENT_FOREGROUND = true;
			}
			break;
		case R.id.ivCreateGroup:
			updateGroup();
			break;
		case R.id.addUser:
			// Empty text does nothing. Any other text is converted by getNumberInternational and
			// stripped of every "+" before the lookup.
			final String number = fastNewChat.getText().toString();
            if(!number.equals("")) {
                // The progress broadcast with "from" 0 is matched by "from" 1 once the lookup
                // answers or fails.
                Intent progressIntent = new Intent("progress_dialog");
                progressIntent.putExtra("from",0);
                LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(progressIntent);
                this.addUser(RingUtils.getNumberInternational(number).replace("+",""));
            }
			break;
		default:
			break;
		}
		
	}
	/**
	 * Asks the provisioning service whether the number belongs to a Ring user. The request is a
	 * POST whose form field "json" holds {"broj": number}. A reply "type" of "RING" adds the
	 * number as a new, deletable member labelled by the bare number. "NON_RING" shows an error
	 * dialog, and any other value changes nothing.
	 */
	private void addUser(final String number) {
		StringRequest sr = new StringRequest(Request.Method.POST, "https://provisioning.example/prov/isRing.php", new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.i("GAJA_API", "https://provisioning.example/prov/isRing.php" +" GET\n"+response);
				// The progress indicator closes before the reply is parsed, so a malformed reply
				// still closes it.
				Intent progressIntent = new Intent("progress_dialog");
				progressIntent.putExtra("from", 1);
				LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(progressIntent);
				try {
					JSONObject object = new JSONObject(response);
					final String res = object.getString("type");
					if (Ring.DEBUGGING) {
						Ring.debug("NewGroupActivity", "addUser", "res " + res);
					}
					if (res.equals("RING")) {
						fastNewChat.setText("");
						// The list is not checked for an existing entry with this number, so
						// adding the same number twice lists it twice.
						group.users.add(new GroupUserModel(number, number, true));
						// before the members load has made the adapter, it shows the member once made
						if (mListAdapter != null)
							mListAdapter.updateDataSet(group);
					} else if (res.equals("NON_RING")) {
						alert = new android.app.AlertDialog.Builder(GroupActivity.this,
								android.app.AlertDialog.THEME_HOLO_LIGHT)
								.setIcon(R.drawable.ring_icon)
								.setTitle(getResources().getString(R.string.error))
								.setMessage(getResources().getString(R.string.error_unable_to_add))
								.setPositiveButton(
										Ring.getApplicationContext().getString(R.string.button_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										}).show();
					}
				} catch (JSONException e) {
					if (Ring.DEBUGGING) {
						Ring.debug("NewGroupActivity", "addUser", "error = " + e.getLocalizedMessage());
					}
				}

			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (Ring.DEBUGGING) {
					Ring.debug("NewGroupActivity", "addUser", "error = " + error.getLocalizedMessage());
				}
				Intent progressIntent = new Intent("progress_dialog");
				progressIntent.putExtra("from", 1);
				LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(progressIntent);
			}
		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				if (Ring.DEBUGGING) {
					Ring.debug("NewGroupActivity", "addUser", "number = " + number);
				}
				JSONObject obj = new JSONObject();
				try {
					obj.put("broj", number);
				} catch (JSONException e) {
				}
				Map<String, String> map = new HashMap<String, String>();
				map.put("json", obj.toString());
				Log.i("GAJA_API", "https://provisioning.example/prov/isRing.php" +" POST\n"+map.toString());
				return map;
			}
		};

		// Caching is off, the timeout is 10 s and there are zero retries, so a stalled lookup
		// reaches onErrorResponse after about ten seconds. The tag lets RequestQueue.cancelAll
		// drop the request.
		sr.setShouldCache(false);
		sr.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		sr.setTag("create_prov_orion");
		AHttpRequest.mRequestQueue.add(sr);
	}

	/**
	 * Reached only from a delete button, which getView shows only for new members, so loaded
	 * members are never removed here. position is the index captured when that row was bound.
	 */
	private void removeUserFromGroupChat(int position){
		group.users.remove(position);
		mListAdapter.updateDataSet(group);
	}
	
	//classes
	private static class GroupUserModel {
		public GroupUserModel() {
		}
		public GroupUserModel(String number, String display_name,boolean is_new_user) {
			this.number = number;
			this.display_name = display_name;
			this.is_new_user = is_new_user;
		}
		public String number = null;
		public String display_name = null;
		public boolean is_new_user;
	}
	/**
	 * Lists GroupModel.users, one row per member, with a delete button on new members only.
	 * Tapping a row opens the matching contact, or a contact insert screen for an unknown number.
	 */
	public class NewGroupAdapter extends BaseAdapter { 
		private GroupModel model;
		private Context context;
		private LayoutInflater inflater;
		
		public NewGroupAdapter(final GroupModel model, Context context, LayoutInflater layoutInflater) {
			this.model = model;
			this.context = context;
			this.inflater = layoutInflater;
		}

		/**
		 * Every call in this class passes the activity's own group, the instance already held, so
		 * the real effect is notifyDataSetChanged after users was changed in place.
		 */
		public void updateDataSet(final GroupModel model){
			this.model = model;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return model.users.size();
		}

		@Override
		public GroupUserModel getItem(int position) {
			return model.users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.group_list_adapter, null);
				holder.number = convertView.findViewById(R.id.tv_user_name_group_member);
				holder.delete = convertView.findViewById(R.id.iv_delete);
				holder.user = convertView.findViewById(R.id.ll_group_user);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.number.setText(getItem(position).display_name);
			// Listeners are set again on every bind because a recycled row may now show a
			// different position.
			holder.user.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// A member whose international number resolves to a contact name opens
					// ContactActivity with that contact's id. Otherwise the system insert-or-edit
					// screen opens with the number prefilled.
					final boolean validContact = ContactsUtils.getContactName(Ring.getApplicationContext(), RingUtils.formatInternational(getItem(position).number.trim())) != null;
					if(validContact){
						final String contactId = ContactsUtils.getContactId(mContext, getItem(position).number.trim());
						Intent intent = new Intent(mContext, ContactActivity.class);
						intent.putExtra("contact", contactId);
						mContext.startActivity(intent);
					}else{
						final String phoneFromNumber = RingUtils.getNumberInternational(getItem(position).number.trim());
						Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
						intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
						intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneFromNumber);
						mContext.startActivity(intent);
					}
				}
			});
			// Visibility is set in both branches so a recycled row never keeps a delete button
			// from the member it showed before.
			if(getItem(position).is_new_user == false){
				holder.delete.setVisibility(View.GONE);
			}
			else{
				holder.delete.setVisibility(View.VISIBLE);
				holder.delete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						removeUserFromGroupChat(position);
					}
				});
			}
			return convertView;
		}
		
		public class ViewHolder {
	        TextView number;
	        ImageView delete;
	        LinearLayout user;
	    }
	}
	/**
	 * Holds the loaded state (group_id, old_image, old_group_name, users) and the pending edits.
	 * new_image is a gallery path or the marker "removed". md5hash is the uploaded name, and
	 * new_image_saved is set once the picture step is complete.
	 */
	private static class GroupModel {
		public String group_id = null;
		public String new_image = null;
		public String old_image = null;
		public String old_group_name = null;
		public String new_group_name = null;
		public String md5hash = null;
		public boolean new_image_saved = false;
		public List<GroupUserModel> users = new ArrayList<>();
		public boolean hasImage(){
			return old_image != null && !old_image.isEmpty() ? true : false;
		}
		public boolean hasNewImage(){
			return new_image != null && !new_image.isEmpty() ? true : false;
		}
		public boolean hasNewGroupName(){
			// True only for a non-empty name that differs from the loaded one. For example, old
			// "Team" with an emptied field gives false, so updateGroupInfo sends "Team" again.
			return new_group_name != null && !new_group_name.isEmpty() && !new_group_name.equals(old_group_name) ? true : false;
		}
		public boolean hasNewUsers(){
			for(final GroupUserModel model : users){
				if(model.is_new_user){
					return true;
				}
			}
			return false;
		}
		/**
		 * Returns a fresh list on every call, in list order, holding only the members added in
		 * this screen.
		 */
		public ArrayList<GroupUserModel> usersToSend(){
			ArrayList<GroupUserModel> models = new ArrayList<>();
			for(final GroupUserModel model : users){
				if(model.is_new_user){
					models.add(model);
				}
			}
			return models;
		}
		/**
		 * Same filter as usersToSend, reduced to the numbers that updateGroupInfo posts to the
		 * server.
		 */
		public ArrayList<String> usersToSendNumbers(){
			ArrayList<String> numbers = new ArrayList<>();
			for(final GroupUserModel model : users){
				if(model.is_new_user){
					numbers.add(model.number);
				}
			}
			return numbers;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 on return from Gallery
		if (resultCode == RESULT_CANCELED)
			return;

		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_GROUP_PICTURE) {
				if(data==null){
					return;
				}
				//set image from galery in ui
				Uri selectedImage = data.getData();
				
				
				// The preview is 250 x 192 (250/1.3, truncated), centre-cropped, and
				// RoundedCornerTransformation receives 0, 105 (250/2.36) and 86 (192.3/2.22).
				final int group_chat_image_size = 250;
				
				// Stores a filesystem path resolved from the content Uri. Nothing is uploaded
				// until the user saves, when updateGroup reads this field.
				group.new_image = Utils.getRealPathFromURI(selectedImage, this);
				Picasso.with(this).load(data.getData())
				.error(R.drawable.group_icon_default)
				.placeholder(R.drawable.group_icon_default)
				.config(Bitmap.Config.RGB_565)
				.resize(group_chat_image_size, (int)(group_chat_image_size/1.3))
				.centerCrop()
				.transform(new RoundedCornerTransformation(0,(int)(group_chat_image_size/2.36),(int)((group_chat_image_size/1.3)/ 2.22)))
				.into(group_image);
				
					if (Ring.DEBUGGING) {
						if(group.hasImage()){
							Ring.debug(TAG, "onActivityResult", "old image Local Path ::"+ RingUtils.resolveUri(group.old_image));
						}
					}
					if (Ring.DEBUGGING) {
						Ring.debug(TAG, "onActivityResult","Local Path ::"+ RingUtils.resolveUri(group.new_image));
					}
			}
		}
	}

	/**
	 * Builds the upload name: the MD5 of the resized, re-encoded picture plus the original
	 * extension. The regex splits at the last dot only, so "/sdcard/DCIM/pic.PNG" gives ext "PNG",
	 * PNG encoding and "<md5>.PNG". A path with no dot gives "jpg". Decoding the bytes as
	 * ISO-8859-1 maps each byte to exactly one char, so no byte values merge before hashing. If
	 * MD5 is unavailable, the name becomes path + "_profile." + ext.
	 */
	private String computeImageHash(String path){
		// split off the extension at the last dot
		String[] path_arr = path.split("\\.(?=[^\\.]+$)");
		// a picture without an extension is written as JPEG, like any other but PNG
		String ext = path_arr.length > 1 ? path_arr[1] : "jpg";

		// scaled photo
		Bitmap bitmapImage = ContactsUtils.imageResize(path);

		// create a new byte array output stream.
		ByteArrayOutputStream baosStream = new ByteArrayOutputStream();
		if (ext.equalsIgnoreCase("png")) {
			bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, baosStream);
		} else {
			bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, baosStream);
		}
		byte[] byteArray = baosStream.toByteArray();

		String md5Path;
		try {
			md5Path = RingUtils.md5(new String(byteArray, StandardCharsets.ISO_8859_1)) + "." + ext;
		} catch (NoSuchAlgorithmException e) {
			md5Path = path + "_profile." + ext;
		}

		try {
			baosStream.flush();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if (Ring.DEBUGGING) {
			Ring.debug("TAG", "m5hash", "md5 hash: " + md5Path);
		}
		return md5Path;
	}
	
	/**
	 * Writes the resized picture into "Ring+/User Photos" on external storage under the hash name,
	 * then uploads it base64-encoded with the hash and the group id. A reply of "ERROR" clears
	 * new_image, closes the progress indicator and shows an error. Any other reply marks the
	 * picture saved and continues with updateGroupInfo. If no file exists at path, nothing further
	 * runs.
	 */
	private void sendImage(String path, String md5hash) {
		if (path == null) {
			return;
		}
		final File imgFile = new File(path);
		if (imgFile.exists()) {
			final File imgFileDir = new File(Environment.getExternalStorageDirectory() + "/Ring+/User Photos");
			// Creates any missing parent folders so the FileOutputStream below can open the target
			// file. The return value is not checked.
			imgFileDir.mkdirs();

			// split off the extension at the last dot
			String[] path_arr = path.split("\\.(?=[^\\.]+$)");
			String ext = path_arr.length > 1 ? path_arr[1] : "jpg";

			// scaled photo
			Bitmap bitmapImage = ContactsUtils.imageResize(path);
			final String photoSrc = imgFileDir.getAbsolutePath();

			if (Ring.DEBUGGING) {
				Ring.debug("TAG", "sendImage", "md5 hash: " + md5hash);
			}
			
			File targetFile = new File(photoSrc, md5hash);

			FileOutputStream fileOutputStream;
			try {
				fileOutputStream = new FileOutputStream(targetFile);
				if (ext.equalsIgnoreCase("png")) {
					bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
				} else {
					bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
				}
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}

			// The upload encodes the in-memory bitmap rather than the written file, so it goes
			// ahead even if the local write failed.
			String encodeImage = Utils.encodeToBase64(bitmapImage);

			// upload the resized image to the server
			new AHttpRequest(this, new StringRequestCallback() {
				@Override
				public void onReqestComplete(String response) {
					if(response.equals("ERROR")){
						group.new_image = null;
						Intent progressIntent = new Intent("progress_dialog");
						progressIntent.putExtra("from", 1);
						LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(progressIntent);
						if(mContext != null){
							new android.app.AlertDialog.Builder(mContext,android.app.AlertDialog.THEME_HOLO_LIGHT)
							.setIcon(R.drawable.ring_icon)
							.setTitle(getResources().getString(R.string.error))
							.setMessage(getResources().getString(R.string.error_uploading_image))
							.setPositiveButton(Ring.getApplicationContext().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
						}
					}
					else{
						group.new_image_saved = true;
						updateGroupInfo();
					}
				}
			}).uploadGroupImage(encodeImage, md5hash, group.group_id);
		}
	}
	/**
	 * Returns the last path segment, for example "/x/y/abc.jpg" gives "abc.jpg".
	 */
	public String extractPhotoName(String path){
		return new File(path).getName();
	}
	/////////////////////////////////////////////////////////////////////////////////////UPDATE GROUP INFO TO SERVER //////////////////////////////////////////////////////////////////
	public void updateGroupInfo(){
		DBAdapter db = new DBAdapter(mContext);
		db.openDatabase();
		final UserDetail group_user = db.getUserDetail(group.group_id);
		db.close();
		group.new_group_name = group_name.getText().toString();
		group_user.setName(group.hasNewGroupName()?group.new_group_name:group.old_group_name);
		// The image sent is the hash name of a freshly uploaded picture, "default" after a
		// removal, or otherwise the file name of the stored image: a stored "/x/abc.jpg" sends
		// "abc.jpg".
		group_user.setImage(group.new_image_saved?group.hasNewImage()?group.md5hash:"default":extractPhotoName(group_user.getImage()));
		new AHttpRequest(this, new StringRequestCallback() {
			@Override
			public void onReqestComplete(String response) {
				// The progress indicator closes on any reply, including "ERROR".
				Intent progressIntent = new Intent("progress_dialog");
				progressIntent.putExtra("from",1);
				LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(progressIntent);
				if(response.equals("ERROR")){
					new android.app.AlertDialog.Builder(mContext,android.app.AlertDialog.THEME_HOLO_LIGHT)
					.setIcon(R.drawable.ring_icon)
					.setTitle(getResources().getString(R.string.error))
					.setMessage(getResources().getString(R.string.error_updating_group_info))
					.setPositiveButton(Ring.getApplicationContext().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
				else{
					try {
						JSONObject obj = new JSONObject(response);
						// Only status 1 updates the database and closes the screen. Any other
						// status, or an unparseable reply, leaves the screen open with no message.
						if(obj.getInt("status")==1){
							// The stored image becomes the local profile folder prefix plus the
							// file name sent, before the group row is saved.
							group_user.setImage(Constant.PATH_TO_PROFILE_PICTURE_FOLDER + group_user.getImage());
							if (Ring.DEBUGGING) {
								Ring.debug("NewGroupActivity", "requestComplete", "status = 1");
							}
							DBAdapter db = new DBAdapter(GroupActivity.this);
							db.openDatabase();
							db.insertOrUpdateUser(group_user);
							String newUsers = "";
							Intent intent = new Intent();
							MessageModel message_model;
							String message_to_show;
							String member_uid;
							// Each new member row gets only its user id and group id, with every
							// other field empty. The labels are joined with ", " between them and
							// none after the last, so members A and B give "A ( n1 ), B ( n2 )".
							for(int i=0;i<group.usersToSend().size();i++){
								member_uid = group.usersToSend().get(i).number;

								UserDetail userDetail = new UserDetail();
								userDetail.setUserId(member_uid);
								userDetail.setGroupId(group.group_id);
								userDetail.setName("");
								userDetail.setPhoneCode("");
								userDetail.setPhoneNo("");
								userDetail.setImage("");
								userDetail.setStatus("");
								db.insertUpdateGroupMember(userDetail);
								String _member_name = ContactsUtils.getDisplayNameByNumber(member_uid);
								newUsers =newUsers+(_member_name==null?RingUtils.getNumberInternational(member_uid):_member_name+" ( "+RingUtils.getNumberInternational(member_uid)+" )");
								if(i!=group.usersToSend().size()-1){
									newUsers=newUsers+", ";
								}
							}
							// Only when at least one member was added: a local message
							// "<added_to_group text> <names>" is stored, becomes the group's last
							// message when updateLastMessageId returns 1, is sent through
							// AHttpRequest, and the result carries "added" 1.
							if(!newUsers.equals("")){
								String message_prefix = RingApplication.getAppContext().getResources().getString(R.string.added_to_group);
								
								message_to_show = message_prefix+" "+newUsers;
								message_model = new MessageModel();
								message_model.setMessageType(1);
								message_model.setMessage(message_to_show);
								message_model.setFriendId(group.group_id);
								message_model.setUserID(myDetail.getUserId());
								message_model.setTime(Utils.getCurrentTimeInFormate());
								message_model.setWho(group_user.isGroup()?1:0);
								message_model.setDirection(0);
								message_model.isPersonalMessage = group_user.isGroup();
								int message_row_id = db.insertMessage(message_model);
								int status = db.updateLastMessageId(message_row_id, group_user.getUserId());
								if(status == 1){
									group_user.setMessageId(message_row_id);
								}
								message_model.setId(message_row_id);
								intent.putExtra("added",1);
								new AHttpRequest(GroupActivity.this).sendMessage(message_model);
							}
							db.close();
							// The caller receives the group id in "group_id" with RESULT_OK.
							// "added" is present only when members were added.
							intent.putExtra("group_id", group_user.getUserId());
							setResult(RESULT_OK,intent);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			
		}).updateGroupInfo(group_user,group.usersToSendNumbers());
	}
	
	
	
	
	/**
	 * Runs on the worker thread. It loads Ring contacts and drops each one whose name and
	 * normalised number both appear inside a member's number string. The SearchAdapter is built on
	 * the UI thread. With no Ring contacts, no adapter or text listener is set.
	 */
	private void setT9FastChat() {
		mList = ContactsUtils.ringContacts();
		if (!mList.isEmpty()) {
			ArrayList<ContactModel> tobeRemoved = new ArrayList<>();
			for (ContactModel model : mList) {
				for(GroupUserModel user: group.users){
					if (user.number.contains(model.getmName()) && user.number.contains(RingUtils.getNumberForMessage(model.getmNumber()))) {
						tobeRemoved.add(model);
					}
				}
			}
			mList.removeAll(tobeRemoved);
			runOnUiThread(new Runnable() {

				public void run() {
					adapter = new SearchAdapter(mContext, mList, UserPreferences.getMatchNamesSearch());
				}
			});
			
			fastNewChat.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (Ring.DEBUGGING) {
						Ring.debug("ChatListFragment", "textchanged", "text = " + s.toString());
					}
					// Filtering runs only for non-empty text, using the trimmed field content.
					if (s.toString().length() > 0) {
						GroupActivity.this.adapter.getFilter().filter(fastNewChat.getText().toString().trim());
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			// Suggestions appear after the first typed character.
			fastNewChat.setThreshold(1);
			runOnUiThread(new Runnable() {
				public void run() {
					fastNewChat.setAdapter(adapter);
				}
			});
		}
	}

}
