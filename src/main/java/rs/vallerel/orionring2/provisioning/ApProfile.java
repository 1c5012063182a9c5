/*
 * Runs the last provisioning step: the user picks a profile photo from the camera or the gallery,
 * types a nickname, and presses Apply to upload both. The chosen image path is kept in the
 * UserDetail loaded in onCreate and saved through UserPrefrence after every change; setMeImage
 * decodes it off the UI thread for display. uploadProfile shows a progress dialog and, when an
 * image path is set, runs uploadProfileImage, which resizes and copies the image, posts it on a
 * worker thread and then calls uploadNickname. Otherwise it goes straight to uploadNickname. A
 * successful or empty nickname step opens LauncherActivity; any failure shows a retry dialog whose
 * OK runs uploadProfile again.
 */
package rs.vallerel.orionring2.provisioning;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import rs.vallerel.orionring2.LauncherActivity;
import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.contacts.ContactsUtils;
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

public class ApProfile extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "ApProfile";
    private Button apply;
    private Context mContext;
    private ImageView userImage;
    private SharedPreferences mPref;
    /**
     * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
     */
    private static final int PROFILE_PICTURE_CHANGE_CAMERA = 109;
    private static final int PROFILE_PICTURE_CHANGE_IMAGE = 110;
    /**
     * Static because getTempUri is static. It holds the camera output path between launching the
     * capture and handling its result.
     */
    private static String filePath;
    /**
     * The progress dialog from the latest uploadProfile call; every lifecycle and result path
     * dismisses it through the isShowing check.
     */
    private ProgressDialog dialog;
    private Tracker mTracker;
    UserDetail myDetail;
    private RelativeLayout userImageLayout;
    private EditText userName;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RingApplication application = (RingApplication) getApplication();
        mTracker = application.getTracker(RingApplication.RingTracker.APP_TRACKER);
        setContentView(R.layout.ap_profile);
        mContext = this;
        addListenerOnButton();
        UserPrefrence userPrefrence = new UserPrefrence(this);
        // Loaded after the views are bound. onResume, which follows onCreate, passes its stored
        // image path to setMeImage.
        myDetail = userPrefrence.getDetail();
    }

    public void addListenerOnButton() {

        apply = (Button) findViewById(R.id.apply);
        userImageLayout = (RelativeLayout) findViewById(R.id.image_holder);
        apply.setOnClickListener(this);
        userImageLayout.setOnClickListener(this);
        userImage = (ImageView) findViewById(R.id.user_image);
        userName = (EditText) findViewById(R.id.user_name);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.apply:
                uploadProfile();
                break;
            case R.id.image_holder:
                // Builds a chooser from the chat menu layout and hides its location and sticker
                // entries, leaving only camera and gallery.
                runOnUiThread(new Runnable() {
                    public void run() {

                        final Dialog dialog = new Dialog(ApProfile.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_chat_menu);
                        dialog.findViewById(R.id.tv_camera_chat_menu).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // getTempUri creates the empty target file and also sets filePath,
                                // which the camera branch of onActivityResult reads back.
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
                                startActivityForResult(intent, PROFILE_PICTURE_CHANGE_CAMERA);
                                RingApplication.IS_INTENT_FOREGROUND = true;
                            }
                        });
                        dialog.findViewById(R.id.tv_gellary_chat_menu).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                Intent pictureActionIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                                startActivityForResult(pictureActionIntent, PROFILE_PICTURE_CHANGE_IMAGE);
                                RingApplication.IS_INTENT_FOREGROUND = true;
                            }
                        });

                        dialog.findViewById(R.id.tv_location_chat_menu).setVisibility(View.GONE);
                        dialog.findViewById(R.id.tv_sticker_chat_menu).setVisibility(View.GONE);

                        dialog.show();
                    }
                });
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled pick leaves the stored image unchanged. The empty file getTempUri created
        // for a cancelled capture is left on disk.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        // Any result code other than OK or CANCELED is ignored as well.
        if (resultCode == RESULT_OK) {

            if (requestCode == PROFILE_PICTURE_CHANGE_CAMERA) {

                // filePath is set only by getTempUri. It is null if that never ran in this
                // process, for example when the process was recreated while the camera was open.
                if (filePath == null) {
                    Utils.showToast(RingApplication.getAppContext().getString(R.string.error_fetch_image), getApplicationContext());
                } else {

                    myDetail.setImage(filePath);
                    UserPrefrence userPrefrence = new UserPrefrence(this);
                    userPrefrence.saveDetail(myDetail);
                    setMeImage();
                }
            } else if (requestCode == PROFILE_PICTURE_CHANGE_IMAGE) {

                // The gallery returns a content URI. Utils.getRealPathFromURI turns it into the
                // file path kept in myDetail, and setMeImage shows it only if that path names an
                // existing file.
                Uri targetUri = intent.getData();
                String picturePath = Utils.getRealPathFromURI(targetUri, this);
                if(Ring.DEBUGGING) {
                    Ring.debug(TAG, "onActivityResult", "picturePathprof: " + picturePath);
                }

                myDetail.setImage(picturePath);
                UserPrefrence userPrefrence = new UserPrefrence(this);
                userPrefrence.saveDetail(myDetail);
                setMeImage();
            }
        }
    }

    /**
     * Only when the stored path is non-null and the file exists, decodes it at full size on a new
     * thread. It then posts the bitmap to the UI thread, since the ImageView may only be touched
     * there.
     */
    public void setMeImage() {
        if ((myDetail.getImage() != null) && (new File(myDetail.getImage()).exists())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(Ring.DEBUGGING) {
                        Ring.debug(TAG, "setMeImage()", "image: " + myDetail.getImage());
                    }
                    File imgFile = new File(myDetail.getImage());
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            userImage.setImageBitmap(myBitmap);

                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Analytics start and the screen view are sent only when Ring.PLAY_STORE is set, while onStop
     * reports the stop in every build.
     */
    public void onStart() {
        super.onStart();
        if (Ring.PLAY_STORE) {

            GoogleAnalytics.getInstance(this).reportActivityStart(this);
            // Set screen name.
            mTracker.setScreenName(TAG);

            // Send a screen view.
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);

        // Dismissing here keeps the progress dialog from outliving the activity's window when the
        // screen is left mid-upload.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Refreshes the picture each time the activity returns to the foreground, including right
     * after the camera or gallery result.
     */
    protected void onResume() {
        super.onResume();
        if (userImage != null) {
            setMeImage();
        }
    }

    /**
     * Ensures the Ring+/Ring+ Images folders exist under external storage, names the file Camera_
     * plus the current milliseconds plus .jpg, deletes any file already there and creates an empty
     * one. The path is stored in filePath and returned as a file URI. If createNewFile throws, the
     * exception is ignored and the URI is still returned.
     */
    public static Uri getTempUri() {
        File ringDir = (new File(Environment.getExternalStorageDirectory() + "/Ring+"));
        if (!ringDir.exists()) {
            ringDir.mkdir();
        }
        File imagesDir = (new File(Environment.getExternalStorageDirectory() + "/Ring+/Ring+ Images"));
        if (!imagesDir.exists()) {
            imagesDir.mkdir();
        }
        filePath = Environment.getExternalStorageDirectory() + "/Ring+/Ring+ Images/" + "Camera_" + System.currentTimeMillis() + ".jpg";
        File file = new File(filePath);
        if (file.exists())
            file.delete();
        if (!file.exists()) {
            try {
                File parent = new File(file.getParent());
                parent.mkdirs();
                file.createNewFile();
            } catch (IOException e) {
            }
        }
        return Uri.fromFile(file);
    }

    /**
     * Closes the progress dialog before leaving, then replaces this activity with
     * LauncherActivity.
     */
    public void nextScreen() {
        cancelProcessDialog();
        startActivity(new Intent(this, LauncherActivity.class));
        finish();
    }

    public void cancelProcessDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Shows a dialog that cannot be cancelled by tapping outside it. Cancel only closes it and
     * keeps the user on this screen, while OK restarts the whole upload through uploadProfile,
     * including the image step.
     */
    public void isError() {
        cancelProcessDialog();
        AlertDialog.Builder alertDialogBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(this);
        }
        alertDialogBuilder.setTitle(R.string.error_title);
        alertDialogBuilder.setMessage(R.string.try_again_dialog).setCancelable(false).setNegativeButton(R.string.CancelButtonText, new CancelListener()).setPositiveButton(R.string.button_ok, new OkListener());
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    class CancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    class OkListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            uploadProfile();
        }
    }
    /**
     * Each call creates a new progress dialog and stores it in the field. An empty image path
     * counts as no image, so only the nickname is sent.
     */
    public void uploadProfile() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        } else {
            dialog = new ProgressDialog(this);
        }
        dialog.setMessage(RingApplication.getAppContext().getString(R.string.processing));
        dialog.show();

        if ((myDetail.getImage() != null) && (!myDetail.getImage().isEmpty())) {
            uploadProfileImage();
        } else {
            uploadNickname();
        }
    }
    /**
     * An empty nickname skips the request and goes straight to the next screen. Otherwise the
     * callback stores the nickname locally and moves on only when the JSON "status" equals "OK". A
     * non-OK status, a null result, unparsable JSON or a missing status field (getString then
     * throws JSONException) all end in isError.
     */
    public void uploadNickname() {
        final String nickname = userName.getText().toString();
        if (!nickname.isEmpty()) {
            AHttpRequest aHttpRequest = new AHttpRequest(this, new StringRequestCallback() {
                @Override
                public void onReqestComplete(String result) {
                    if(Ring.DEBUGGING) {
                        Ring.debug(TAG, "uploadNickname", "response: " + result);
                    }
                    if (result != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String status = jsonObject.getString("status");
                            if (status.equals("OK")) {
                                cancelProcessDialog();
                                UserPreferences.setNickname(nickname);
                                nextScreen();
                            } else {
                                isError();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            isError();
                        }
                    } else {
                        isError();
                    }
                }
            });

            aHttpRequest.uploadNickname(nickname);
        } else {
            nextScreen();
        }
    }

    /**
     * The AQuery call's callback starts a worker thread that does the resize, the local save and
     * the blocking HTTP post, so none of that runs on the UI thread.
     */
    public void uploadProfileImage() {

        AQuery aq = new AQuery(this);
        final String image_path = myDetail.getImage();
        aq.ajax(image_path, Bitmap.class, 0, new AjaxCallback<Bitmap>() {

            @Override
            public void callback(String url, final Bitmap bm, AjaxStatus status) {

                super.callback(url, bm, status);

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (image_path == null) {
                            return;
                        }
                        // The error dialog is built on the UI thread.
                        final Runnable showError = new Runnable() {
                            @Override
                            public void run() {
                                isError();
                            }
                        };
                        // mkdirs also creates the Ring+ parent folder if the camera path was never
                        // used.
                        File photosDir = (new File(Environment.getExternalStorageDirectory() + "/Ring+/User Photos"));
                        photosDir.mkdirs();
                        // Splits the file name at the last dot only. For example, "IMG_01.photo.jpg"
                        // gives ["IMG_01.photo", "jpg"]. A name without an extension is written as
                        // JPEG below, so it takes "jpg".
                        String[] nameParts = new File(image_path).getName().split("\\.(?=[^\\.]+$)");
                        String imgType = nameParts.length > 1 ? nameParts[1] : "jpg";
                        try {
                            // The resized bitmap is used for the stored copy, the name hash and
                            // the uploaded content alike.
                            Bitmap resizedIm = ContactsUtils.imageResize(image_path);
                            ByteArrayOutputStream outstr = new ByteArrayOutputStream();

                            if (imgType.equalsIgnoreCase("png")) {
                                resizedIm.compress(Bitmap.CompressFormat.PNG, 100, outstr);
                            } else {
                                resizedIm.compress(Bitmap.CompressFormat.JPEG, 100, outstr);
                            }

                            byte[] imgBytes = outstr.toByteArray();
                            String md5_str;
                            try {
                                // If MD5 is unavailable, the name falls back to the full source
                                // path plus "_profile" and the extension. For example,
                                // /sdcard/a.jpg gives "/sdcard/a.jpg_profile.jpg" before the next
                                // step appends the extension again.
                                md5_str = RingUtils.md5(imgBytes.toString());
                            } catch (NoSuchAlgorithmException e) {
                                md5_str = image_path + "_profile" + "." + imgType;
                            }
                            // The copy is written at quality 100 in the same format chosen above,
                            // under User Photos, named hash plus extension.
                            File file = new File(photosDir.getAbsolutePath(), md5_str + "." + imgType);

                            FileOutputStream out = new FileOutputStream(file);
                            if (imgType.equalsIgnoreCase("png")) {
                                resizedIm.compress(Bitmap.CompressFormat.PNG, 100, out);
                            } else {
                                resizedIm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            }
                            out.close();

                            // myDetail is saved as pointing at the new copy before the upload is
                            // tried, so a retry from the error dialog starts from this copy rather
                            // than the original.
                            myDetail.setImage(file.getAbsolutePath());

                            new UserPrefrence(ApProfile.this).saveDetail(myDetail);
                            String encodedImage = Utils.encodeToBase64(resizedIm);
                            String name = md5_str + "." + imgType;

                            // upload image
                            HttpRequest httpRequest = new HttpRequest();
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                            nameValuePairs.add(new BasicNameValuePair("content", encodedImage));
                            nameValuePairs.add(new BasicNameValuePair("name", name));
                            // The server request carries three fields: the Base64 image as
                            // "content", the file name as "name", and the stored username as
                            // "phone_number".
                            nameValuePairs.add(new BasicNameValuePair("phone_number", UserPreferences.getUsername()));
                            // When offline, no request is made and the error dialog is shown on
                            // the UI thread.
                            if (Utils.isOnline(getApplicationContext())) {

                                String result = null;
                                try {
                                    Log.i("PROFILE_API", "https://photos.example/user_photos/upload_user_photo_alpha.php" + " POST");
                                    // postData blocks this worker thread. Its response is only
                                    // logged, so any call that returns without throwing goes on to
                                    // uploadNickname, which still runs on this thread.
                                    result = httpRequest.postData("https://photos.example/user_photos/upload_user_photo_alpha.php", nameValuePairs);
                                    Log.i("PROFILE_API", "https://photos.example/user_photos/upload_user_photo_alpha.php" + " GET" + "\n" + result);
                                    uploadNickname();
                                } catch (Exception e) {

                                    if(Ring.DEBUGGING) {
                                        Ring.debug(TAG, "sending profile image", "image sending error: " + e.getLocalizedMessage());
                                    }
                                    runOnUiThread(showError);
                                }
                                if(Ring.DEBUGGING) {
                                    Ring.debug(TAG, "sending profile image", "response: " + result);
                                }
                            } else {
                                runOnUiThread(showError);
                            }
                        } catch (Exception e) {

                            if(Ring.DEBUGGING) {
                                Ring.debug(TAG, "saving profile image", "image saving error: " + e.getLocalizedMessage());
                            }
                            // Failures while resizing, compressing or writing the copy also end in
                            // the retry dialog, shown on the UI thread.
                            runOnUiThread(showError);
                        }
                    }
                });
                thread.start();

            }
        });
    }
}
