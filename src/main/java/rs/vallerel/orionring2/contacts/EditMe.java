package rs.vallerel.orionring2.contacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.helper.UserPrefrence;
import rs.vallerel.orionring2.helper.Utils;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.internet.HttpRequest;
import rs.vallerel.orionring2.internet.StringRequestCallback;
import rs.vallerel.orionring2.models.UserDetail;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingApplication;
import rs.vallerel.orionring2.proprietary.RingUtils;
import rs.vallerel.orionring2.proprietary.UserPreferences;

/**
 * This class allows the user to view their profile, change their name and profile photos
 **/
public class EditMe extends AppCompatActivity implements View.OnClickListener {

    public class ViewHolder {
        LinearLayout user;
        TextView number;
        ImageView delete;
    }

    private String TAG = "EditMe";
    private ImageView ivMyPhoto;
    private EditText myName;
    private ImageView ivApply;
    private Context mContext;
    private UserDetail myDetail;
    private static String filePath;
    private boolean imageChanged = false;
    private boolean imageRemoved = false;
    private ProgressDialog dialog;

    private static final int PROFILE_PICTURE_CHANGE_CAMERA = 109;
    private static final int PROFILE_PICTURE_CHANGE_IMAGE = 110;
    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_me_contact);

        // Get tracker for analytics
        mTracker = ((RingApplication) getApplication()).getTracker(
                RingApplication.RingTracker.APP_TRACKER);

        // Initialise variables
        ivMyPhoto = (ImageView) findViewById(R.id.iv_my_photo);
        ivApply = (ImageView) findViewById(R.id.iv_apply);
        myName = (EditText) findViewById(R.id.et_my_name);
        mContext = this;

        // Add click listeners and set variables
        addClickListeners();
        setMyDetails();
    }

    /**
     * This method adds click listeners.
     **/
    public void addClickListeners() {
        ivMyPhoto.setOnClickListener(this);
        ivApply.setOnClickListener(this);
        myName.setOnClickListener(this);
    }

    /**
     * This method gets user details from the UserPrefrence class.
     **/
    public void setMyDetails() {
        myDetail = new UserPrefrence(EditMe.this).getDetail();
        setMyImageAndName();
    }

    /**
     * This method sets the user's profile photo and name.
     **/
    public void setMyImageAndName() {
        String nickname = UserPreferences.getNickname();
        Picasso.with(mContext).load(RingUtils.resolveUri(myDetail.getImage())).error(R.drawable.unknown_contact_oval).placeholder(R.drawable.unknown_contact_oval).config(Bitmap.Config.RGB_565).resize(200, 200).into(ivMyPhoto);
        if (nickname != null && !nickname.equals("")) {
            myName.setText(nickname);
        }
    }

    /**
     * This class implements click listeners for the updating user details.
     * @param v the view being clicked
     **/
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_apply:
                uploadProfile();
                break;

            case R.id.iv_my_photo:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Dialog dialog = new Dialog(EditMe.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.my_photo_change);
                        if (myDetail.getImage() != null && !new File(myDetail.getImage()).exists()) {
                            dialog.findViewById(R.id.remove_photo).setVisibility(View.GONE);
                        }
                        /**
                         * This onClick listener allows the user to take their
                         * photo with the camera
                         * @param v the view being clicked
                         **/
                        dialog.findViewById(R.id.camera_photo).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Send picture to file
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, EditMe.getTempUri());
                                startActivityForResult(cameraIntent, PROFILE_PICTURE_CHANGE_CAMERA);
                                RingApplication.IS_INTENT_FOREGROUND = true;
                            }
                        });
                        /**
                         * This onClick listener allows the user to select a photo
                         * from their gallery
                         * @param v the view being clicked
                         **/
                        dialog.findViewById(R.id.gallery_photo).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(photoPickerIntent, PROFILE_PICTURE_CHANGE_IMAGE);
                                RingApplication.IS_INTENT_FOREGROUND = true;
                            }
                        });
                        dialog.findViewById(R.id.remove_photo).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                imageChanged = false;
                                imageRemoved = true;
                                ivMyPhoto.setImageResource(R.drawable.unknown_contact_oval);
                            }
                        });
                        dialog.show();
                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * This method creates a new file for the camera photo
     * @return the uri of the new file
     **/
    public static Uri getTempUri() {
        File direct = new File(Environment.getExternalStorageDirectory() + "/Ring+");
        if (!direct.exists()) {
            direct.mkdir();
        }
        direct = new File(Environment.getExternalStorageDirectory() + "/Ring+/Ring+ Images");
        if (!direct.exists()) {
            direct.mkdir();
        }
        filePath = Environment.getExternalStorageDirectory() + "/Ring+/Ring+ Images/Camera_" + System.currentTimeMillis() + ".jpg";
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        if (!file.exists()) {
            try {
                new File(file.getParent()).mkdirs();
                file.createNewFile();
            } catch (IOException e) {}
        }
        return Uri.fromFile(file);
    }

    /**
     * This method sends a request to create a progress dialog. If the user's image has been changed
     * in anyway, the image is processed, otherwise only the name is processed.
     **/
    public void uploadProfile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog = new ProgressDialog(EditMe.this, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            dialog = new ProgressDialog(EditMe.this);
        }
        dialog.setMessage(RingApplication.getAppContext().getString(R.string.processing));
        dialog.show();

        if (imageChanged) {
            uploadProfileImage();
        }
        else if (imageRemoved) {
            removeProfileImage();
        }
        else {
            uploadNickname();
        }
    }

    /**
     * This method checks if the text is empty.
     * If the name is unchanged, return a success.
     * If an error occurs, isError is called, otherwise new name is set to UserPreferences.
     **/
    public void uploadNickname() {
        final String myNameText = myName.getText().toString();
        if (!(myNameText.isEmpty()) && !(myNameText.trim().toLowerCase().equals(UserPreferences.getNickname().trim().toLowerCase()))) {
            new AHttpRequest(this, new StringRequestCallback() {

                @Override
                public void onReqestComplete(String result) {
                    if (Ring.DEBUGGING) {
                        Ring.debug(TAG, "uploadNickname", "response: " + result);
                    }
                    if (result != null) {
                        try {
                            JSONObject jObj = new JSONObject(result);
                            if (jObj.getString("status").equals("OK")) {
                                cancelProcessDialog();
                                UserPreferences.setNickname(myNameText);
                                finish();
                            }
                            else {
                                isError();
                            }
                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                            isError();
                        }
                    }
                    else {
                        isError();
                    }
                }
            }).uploadNickname(myNameText);
        } else {
            cancelProcessDialog();
            finish();
        }
    }

    /**
     * This method occurs in case of an error whist uploading the profile. The upload threads call
     * it too, so it shows its dialog on the UI thread.
     **/
    public void isError() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isError();
                }
            });
            return;
        }
        cancelProcessDialog();
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(EditMe.this, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            builder = new AlertDialog.Builder(EditMe.this);
        }
        builder.setTitle(R.string.error_title);
        builder.setMessage(R.string.try_again_dialog).setCancelable(false).setNegativeButton(R.string.CancelButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Button cancels
            }
        })
        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Retry uploading the profile: the photo or its removal, then the nickname
                uploadProfile();
            }
        });
        if (!this.isFinishing()) {
            builder.show();
        }
    }

    /**
     * This method sets cancel process dialog.
     **/
    public void cancelProcessDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * This method sets the image returned by the camera or the gallery as the profile photo
     * @param requestCode the request code passed to the activity
     * @param resultCode: the result code returned by the child activity
     * @param data: the data returned by the child.
     **/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED)
            return;
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case PROFILE_PICTURE_CHANGE_CAMERA:
                    if (filePath == null) {
                        Utils.showToast(RingApplication.getAppContext().getString(R.string.error_fetch_image), getApplicationContext());
                        break;
                    }
                    myDetail.setImage(filePath);
                    new UserPrefrence(EditMe.this).saveDetail(myDetail);
                    imageChanged = true;
                    imageRemoved = false;
                    setMeImage();
                    break;

                case PROFILE_PICTURE_CHANGE_IMAGE:
                    Uri selectedImageUri = data.getData();
                    String picturePath = Utils.getRealPathFromURI(selectedImageUri, EditMe.this);
                    if (Ring.DEBUGGING) {
                        Ring.debug(TAG, "onActivityResult", "picturePath: " + picturePath);
                    }
                    myDetail.setImage(picturePath);
                    new UserPrefrence(EditMe.this).saveDetail(myDetail);
                    imageChanged = true;
                    imageRemoved = false;
                    setMeImage();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * This method opens a new thread and sets the user's image
     **/
    public void setMeImage() {
        if (myDetail.getImage() != null && new File(myDetail.getImage()).exists()) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (Ring.DEBUGGING) {
                        Ring.debug(TAG, "setMeImage()", "image: " + myDetail.getImage());
                    }
                    File imgfile = new File(myDetail.getImage());
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    final Bitmap bitmap = BitmapFactory.decodeFile(imgfile.getAbsolutePath(), bmOptions);
                    if(bitmap != null) {
                        new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        ivMyPhoto.setImageBitmap(bitmap);
                                    }
                                });
                            }
                        }.run();
                    }
                }
            });
            t.start();
        }
    }

    /**
     * This method uploads the user's profile photo
     **/
    public void uploadProfileImage() {

        final String image_path = myDetail.getImage();
        if(image_path != null && !image_path.equals("")) {
            new AQuery(this).ajax(image_path, Bitmap.class, 0, new AjaxCallback<Bitmap>() {
                @Override
                public void callback(String url, final Bitmap bitmap, AjaxStatus status) {
                    super.callback(url, bitmap, status);

                    Thread uploadThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            if (image_path == null)
                                return;
                            File myDir = new File(Environment.getExternalStorageDirectory() + "/Ring+/User Photos");
                            myDir.mkdirs();
                            String fileExt = "";
                            try {
                                fileExt = image_path.split("\\.(?=[^\\.]+$)")[1];
                            }
                            catch (ArrayIndexOutOfBoundsException e) {
                                fileExt = image_path;
                            }

                            String imgName;
                            String imageBase64;
                            try {
                                final Bitmap profileImage = ContactsUtils.imageResize(image_path);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                if (fileExt.equalsIgnoreCase("png")) {
                                    profileImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                }
                                else {
                                    profileImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                }
                                byte[] byteArrayImage = baos.toByteArray();
                                try {
                                    imgName = RingUtils.md5(byteArrayImage.toString());
                                } catch (NoSuchAlgorithmException e) {
                                    imgName = image_path + "_profile." + fileExt;
                                }
                                File file = new File(myDir.getAbsolutePath(), imgName + "." + fileExt);
                                FileOutputStream out = new FileOutputStream(file);

                                if (fileExt.equalsIgnoreCase("png")) {
                                    profileImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                                }
                                else {
                                    profileImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                }
                                out.close();

                                myDetail.setImage(file.getAbsolutePath());
                                new UserPrefrence(EditMe.this).saveDetail(myDetail);

                                imageBase64 = Utils.encodeToBase64(profileImage);
                                imgName = imgName + "." + fileExt;

                                // Upload profile image
                                HttpRequest httpRequest = new HttpRequest();
                                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                                params.add(new BasicNameValuePair("content", imageBase64));
                                params.add(new BasicNameValuePair("name", imgName));
                                params.add(new BasicNameValuePair("phone_number", UserPreferences.getUsername()));
                                if (Utils.isOnline(getApplicationContext())) {
                                    String response = null;

                                    try {
                                        Log.i("APP_API", "https://api.ring.example/app/user_photos/upload_user_photo_alpha.php POST");
                                        response = httpRequest.postData("https://api.ring.example/app/user_photos/upload_user_photo_alpha.php", params);
                                        Log.i("APP_API", "https://api.ring.example/app/user_photos/upload_user_photo_alpha.php GET\n" + response);

                                        uploadNickname();

                                    } catch (Exception e) {
                                        if (Ring.DEBUGGING) {
                                            Ring.debug(TAG, "sending profile image", "image sending error: " + e.getLocalizedMessage());
                                        }
                                        isError();
                                    }

                                    if (Ring.DEBUGGING) {
                                        Ring.debug(TAG, "sending profile image", "response: " + response);
                                    }
                                }
                                else {
                                    isError();
                                }
                            }
                            // If exception then don't upload profile
                            catch (Exception e) {
                                if (Ring.DEBUGGING) {
                                    Ring.debug(TAG, "saving profile image", "image saving error: " + e.getLocalizedMessage());
                                }
                            }
                        }
                    });
                    uploadThread.start();
                }
            });
        }
        else {
            myDetail.setImage("");
            new UserPrefrence(EditMe.this).saveDetail(myDetail);
            finish();
        }
    }

    /**
     * This method removes the profile image by making a new Http Request
     **/
    public void removeProfileImage() {
        new AQuery(this).ajax("", Bitmap.class, 0, new AjaxCallback<Bitmap>() {
            @Override
            public void callback(String url, final Bitmap bitmap, AjaxStatus status) {
                super.callback(url, bitmap, status);
                Thread removeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        myDetail.setImage("");
                        new UserPrefrence(EditMe.this).saveDetail(myDetail);
                        HttpRequest httpRequest = new HttpRequest();
                        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                        params.add(new BasicNameValuePair("name", "user.png"));
                        params.add(new BasicNameValuePair("phone_number", UserPreferences.getUsername()));
                        if (Utils.isOnline(getApplicationContext())) {
                            String response = null;

                            try {
                                Log.i("APP_API", "https://api.ring.example/app/user_photos/remove_user_photo.php POST");
                                response = httpRequest.postData("https://api.ring.example/app/user_photos/remove_user_photo.php", params);
                                Log.i("APP_API", "https://api.ring.example/app/user_photos/remove_user_photo.php GET\n" + response);

                                uploadNickname();
                            } catch (Exception e) {
                                if (Ring.DEBUGGING) {
                                    Ring.debug(TAG, "removing profile image", "image remove error: " + e.getLocalizedMessage());
                                }
                                isError();
                            }
                            if (Ring.DEBUGGING) {
                                Ring.debug(TAG, "removing profile image", "response: " + response);
                            }
                        }
                        else {
                            isError();
                        }
                    }
                });
                removeThread.start();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        if (Ring.PLAY_STORE) {
            // Start screen/dispatch tracker
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
            mTracker.setScreenName(TAG);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop screen/dispatch tracker
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
