/*
 * Shows the about screen: the action bar is styled, the installed version name is filled into the
 * about text, the logo spins when tapped and a link opens in a viewer app. On creation it asks for
 * external storage read and write access if either is missing. The options menu offers going up
 * and exit, and, only while debugging is enabled in UserPreferences, emailing a log file named
 * from RingUtils.getLogCat(). Two static helpers copy database files from Ring.path_db to external
 * storage. Lifecycle callbacks report start and stop to analytics and resume and pause to
 * RingApplication.
 */
package rs.vallerel.orionring2.proprietary;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import rs.vallerel.orionring2.MainActivity;
import rs.vallerel.orionring2.R;

public class AboutActivity extends AppCompatActivity {
    private static final String TAG = "AboutActivity";
    /**
     * Set in onCreate from the application's app tracker; onStart uses it only when
     * Ring.PLAY_STORE is true.
     */
    private Tracker mTracker;

    /**
     * Request code that tags the storage permission request sent by requestPermission().
     */
    private final int REQUEST_PERMISSION_CODE = 1000;

    public AboutActivity() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate and setContentView, because a window feature cannot be
        // requested once content exists; the overlay lets the layout draw beneath the action bar.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        // The cast assumes the manifest's application class is RingApplication, otherwise it
        // throws ClassCastException.
        RingApplication application = (RingApplication) getApplication();
        mTracker = application.getTracker(
                RingApplication.RingTracker.APP_TRACKER);

        setContentView(R.layout.about);

        // Assumes the theme supplies an action bar; the calls below dereference it directly.
        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#6d2a8b")));

        // The stacked background and icon setters are applied only on API 14 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ab.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
            ab.setIcon(new ColorDrawable(Color.parseColor("#6d2a8b")));
        }

        ab.setTitle(R.string.menu_about);
        ab.show();

        final TextView aboutText = (TextView) findViewById(R.id.AboutText);
        final TextView webLink = (TextView) findViewById(R.id.webLink);
        final ImageView ringLogo = (ImageView) findViewById(R.id.ring_logo_about);

        try {
            // The about_text string must hold one format placeholder, which takes the versionName
            // from the package info; flags 0 asks for no extra package data. If the package lookup
            // fails, the text stays as the layout defines it.
            aboutText.setText(String.format(getString(R.string.about_text),getPackageManager().getPackageInfo(getPackageName(),0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
        }

        ringLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no pivot given the rotation turns about the view's top-left corner;
                // fill-after keeps the final 360 degree pose and each tap replays the full one
                // second turn.
                RotateAnimation r = new RotateAnimation(0f, 360f);
                r.setFillAfter(true);
                r.setDuration(1000);
                ringLogo.startAnimation(r);
            }
        });

        webLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with a web URI lets the system choose which installed app shows the
                // page.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.voip-provider.example"));
                startActivity(intent);
            }
        });


        // The request is made only when at least one of the two permissions is missing, and its
        // result arrives asynchronously.
        if (!checkPermissonFromDevice()) {
            requestPermission();
        }
    }

    /**
     * Returns true only when both read and write external storage are granted.
     */
    private boolean checkPermissonFromDevice(){
        int read_external_storage_result = ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE);
        int write_external_storage_result = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return read_external_storage_result == PackageManager.PERMISSION_GRANTED &&
                write_external_storage_result == PackageManager.PERMISSION_GRANTED;
    }
    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{

                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE

        }, REQUEST_PERMISSION_CODE);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.about_settings, menu);

        MenuItem logs = menu.findItem(R.id.about_logs);
        // The log item's visibility follows the debugging preference each time the menu is built.
        if (UserPreferences.getDebugging()){
            logs.setVisible(true);
        } else {
            logs.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes up to the parent activity declared for this activity in the manifest.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.about_exit: {
                // Exit order: log the event, clear MainActivity.toHandle, finish this screen, then
                // ask MainActivity to exit only if an instance exists.
                Ring.eventlog(Ring.EVENT_SYSTEM_EXIT, "exit()");
                MainActivity.toHandle = false;
                finish();
                if (Ring.DEBUGGING) Ring.debug(TAG, "MainActivity is instantiated: " + MainActivity.isInstanciated());
                if (MainActivity.isInstanciated()) {
                    MainActivity.instance().exit();
                }
                return true;
            }
            case R.id.about_logs: {
                Log.e("tester","AboutActiviry - Usao u CASE");

                // The returned name is the base of both the attachment file name and the mail body
                // text.
                String name = RingUtils.getLogCat();
                Log.e("tester","AboutActiviry - String name = RingUtils.getLogCat(): " + name);

                if(Ring.DEBUGGING) Ring.debug("RingAboutActivity","onItemClicked", "name: " + name);

                String subject = name+".txt";
                String bodyText = "In attached is file with logs: " + subject + "!";

                try {
                    // The attachment path is name + ".txt" inside a fixed folder under the
                    // external storage root.
                    String file_location = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Ring+/Log/" + subject;
                    Log.e("tester", "file_location: " + file_location);

                    Intent i = new Intent(Intent.ACTION_SENDTO);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, Ring.getApplicationContext().getString(R.string.app_name) + " LogCat");
                    Uri myUri = Uri.parse("file://" + file_location);
                    i.putExtra(Intent.EXTRA_STREAM, myUri);
                    i.putExtra(Intent.EXTRA_TEXT, bodyText);
                    i.setData(Uri.parse("mailto:"));
                    // NEW_TASK starts the mail app in its own task.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception e) {
                    // Any exception, including no app able to handle the intent, only shows this
                    // toast.
                    Toast.makeText(AboutActivity.this, "There are no email clients installed!", Toast.LENGTH_SHORT).show();
                }

                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Copies the "ringContacts" database file from Ring.path_db to a file in the external storage
     * root, replacing any earlier copy. Nothing happens unless the root is writable and the source
     * exists, and any exception is dropped silently; the data directory is only logged.
     */
    public static void exportDatabse() {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            if (Ring.DEBUGGING) {
                Ring.debug(TAG, "exportDatabase");
                Ring.debug(TAG,"exportDatabase " + data.toString());
            }

            if (sd.canWrite()) {
                String backupDBPath = "Ring+ringContacts.sqlite";

                File currentDB = new File(Ring.path_db, "ringContacts");
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    Ring.debug(TAG, "Database exists");
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    // Copies src.size() bytes into dst starting at position 0.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies the "RingPlusDB" database from Ring.path_db to a fixed .sqlite file in a subfolder of
     * external storage, overwriting it. FileOutputStream does not create parent folders, so the
     * subfolder must already exist; otherwise the exception is caught and its message is logged
     * only when debugging.
     */
    public static void exportMsgDatabse() {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            if (Ring.DEBUGGING) {
                Ring.debug(TAG, "exportDatabase");
                Ring.debug(TAG, "exportDatabase " + data.toString());
            }

            if (sd.canWrite()) {
                String currentTimeStamp = new SimpleDateFormat("_dd_MMM_yyyy_h_m_s").format(Calendar.getInstance().getTime());
                String currentDBPath = "RingPlusDB";
                String backupDBPath = "Ring+/RingPlusDB"+".sqlite";

                File currentDB = new File(Ring.path_db, currentDBPath);
                File backupDB = new File(sd, backupDBPath);


                if (currentDB.exists()) {
                    Ring.debug(TAG, "Database exists");
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
            }
        } catch (Exception e) {
            if (Ring.DEBUGGING) Ring.debug("RingAboutActivity", "e: "+e.getLocalizedMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Activity start and the screen view are sent to analytics only in Play Store builds.
        if(Ring.PLAY_STORE) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);

            // Send a screen view.
            mTracker.setScreenName("AboutActivity");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause so RingApplication is told when this screen is in
        // the foreground.
        RingApplication.activityResumed();
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("_dd_MMM_yyyy_h_m_s");
        String formattedDate = df.format(c.getTime());
    }

    @Override
    protected void onPause() {
        super.onPause();
        RingApplication.activityPaused();
    }
}
