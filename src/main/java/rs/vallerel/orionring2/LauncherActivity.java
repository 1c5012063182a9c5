/*
 * Splash screen that fades in two images, merges a pending linphone config update, clears old
 * files on external storage and makes sure RingService is running before handing off to
 * MainActivity. When the service is already ready, onCreate calls onServiceReady directly;
 * otherwise it starts the service, and a ServiceWaitThread polls until the service is ready and
 * then posts onServiceReady back through mHandler. onServiceReady forwards the launch intent's
 * action, extras and data to MainActivity and finishes this activity. The public static ran flag
 * is set on every onCreate for other code to read.
 */
package rs.vallerel.orionring2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.linphone.mediastream.Log;

import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingApplication;
import rs.vallerel.orionring2.proprietary.RingUtils;
import rs.vallerel.orionring2.proprietary.UserPreferences;

/**
 * Splash activity.<br />
 * If the service is not ready yet, it starts {@link RingService} and waits for it.<br />
 * Once the service is ready, this activity starts MainActivity.
 */
public class LauncherActivity extends Activity {

    private static final String TAG = "LauncherActivity";
    /**
     * Holds the polling thread while it runs; the thread sets it back to null once it has posted
     * onServiceReady.
     */
    private ServiceWaitThread mThread;
    /**
     * Created on the main thread in onCreate before either path that posts through it, so the wait
     * thread's callback and the delayed MainActivity start both run on the main thread.
     */
    private Handler mHandler;
    public static boolean ran = false;

    private ImageView splashImage, orionImage;
    private Tracker mTracker;

    /**
     * See
     * {@link Activity#onCreate(Bundle)}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the shared Tracker instance.

        mTracker = ((RingApplication) this.getApplication()).getTracker(RingApplication.RingTracker.APP_TRACKER);

        ran = true;
        setContentView(R.layout.splashscreen);

        splashImage = (ImageView) findViewById(R.id.imageView1);
        orionImage = (ImageView) findViewById(R.id.orion);

        // One Animation instance drives both images, so they fade in together.
        Animation anim = AnimationUtils.loadAnimation(LauncherActivity.this, R.anim.fadein);
        splashImage.startAnimation(anim);
        orionImage.startAnimation(anim);

        // Init liblinphone Log
        new Log(RingUtils.getStringFromRes(R.string.app_name), !getResources().getBoolean(R.bool.disable_every_log));

        // Runs synchronously before the service start below, so any merged config is already
        // written when RingService is asked to start.
        updateConfig();


        if (Ring.DEBUGGING) {
            Ring.debug(TAG, "onCreate", "Pokrenut...");
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (getIntent() != null) {
            if (Ring.DEBUGGING) {
                Ring.debug(TAG, "intent: " + getIntent().getAction());
            }
        } else {
            Ring.debug(TAG, "intent is null");
        }

        mHandler = new Handler();
        // A service that is already ready skips the start request and the polling thread.
        if (RingService.isReady()) {
            if (Ring.DEBUGGING) {
                Ring.debug(TAG, "onCreate", "RingSetvice.isReady()=true");
            }
            onServiceReady();
        } else {
            if (Ring.DEBUGGING) {
                Ring.debug(TAG, "onCreate", "RingSetvice.isReady()=false");
            }
            if (Ring.DEBUGGING) {
                Ring.debug(TAG, "onCreate", "Starting RingSetvice...");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(new Intent(Intent.ACTION_MAIN).setClass(LauncherActivity.this, RingService.class));
            else
                startService(new Intent(Intent.ACTION_MAIN).setClass(LauncherActivity.this, RingService.class));
            // Polling begins only after the start request has been made.
            mThread = new ServiceWaitThread();
            mThread.start();

        }

        //brisi nepotrebne fajlove
        deleteRecursiveFiles(new File(Environment.getExternalStorageDirectory() + "/" + Ring.path_ring + ".copy"));
        // These deletes run on every launch; a missing path makes delete return false without
        // error, and only the database delete is logged on success.
        deleteRecursiveFiles(new File(Environment.getExternalStorageDirectory() + "/" + Ring.path_ring + ".logs"));
        (new File(Environment.getExternalStorageDirectory() + "/" + Ring.path_ring + "/contacts.txt")).delete();
        if ((new File(Ring.path_db + "/ring.sqlite")).delete()) {
            if (Ring.DEBUGGING) {
                Ring.debug(TAG, "onCreate", "stara baza obrisana");
            }
        }
        // mkdirs also creates missing parent folders and leaves existing ones untouched.
        new File(Environment.getExternalStorageDirectory() + "/Ring+/Ring+ Images").mkdirs();

        new File(Environment.getExternalStorageDirectory() + "/Ring+/User Photos").mkdirs();
        // The .nomedia marker keeps media scanners from indexing the user photos.
        createNoMediaFile("Ring+/User Photos");

        // Backgrounds is not created here, so it only gets a marker when some other code has
        // already made the folder.
        if(new File(Environment.getExternalStorageDirectory() + "/Ring+/Backgrounds").exists())
            createNoMediaFile("Ring+/Backgrounds");

    }

    /**
     * Deletes depth-first: children go before their directory because File.delete fails on a
     * non-empty directory, and a plain file or missing path goes straight to delete.
     */
    void deleteRecursiveFiles(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursiveFiles(child);
            }
        }
        fileOrDirectory.delete();

    }


    /**
     * Creates an empty .nomedia file in the named folder under external storage; createNewFile
     * leaves an existing file alone, and an IOException, such as one from a missing folder, is
     * ignored.
     */
    public static boolean createNoMediaFile(String nomedia_folder) {
        File sdCard = Environment.getExternalStorageDirectory();
        File photoDir = new File(sdCard, nomedia_folder);

        File nomedia = new File(photoDir, ".nomedia");
        try {
            nomedia.createNewFile();
        } catch (IOException e) {

        }
        return false;
    }


    /**
     * Returns true when the folder under external storage already exists or mkdirs creates it
     * together with its parents, false otherwise.
     */
    public static boolean createDirectory(String sdDirectory) {
        File dir = new File(Environment.getExternalStorageDirectory(), sdDirectory);
        if (dir.exists()) {
            return true;
        } else {
            return dir.mkdirs();
        }
    }


    /**
     * Called when the RingService is started
     */
    protected void onServiceReady() {
        if (Ring.DEBUGGING) {
            Ring.debug(TAG, "onServiceReady", "Pokrenut ...");
        }
        // MainActivity is created, we open it right away
        if (MainActivity.isInstanciated()) {
            if (Ring.DEBUGGING) {
                Ring.debug(TAG, "onServiceReady", "MainActivity started");
            }
            // The copy keeps the launch intent's action, extras and flags and changes only the
            // target class, so MainActivity sees what started the app.
            Intent intent = new Intent(getIntent());
            intent.setClass(LauncherActivity.this, MainActivity.class);
            intent.setData(getIntent().getData());
            startActivity(intent);
            finish();
        } else {
            // else MainActivity is not created, start it after a short delay
            RingService.instance().setActivityToLaunchOnIncomingReceived(MainActivity.class);
            // MainActivity is registered with the service first, then this activity waits 1500 ms
            // on mHandler before opening it and finishing.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    Intent intent = new Intent(getIntent());
                    intent.setClass(LauncherActivity.this, MainActivity.class);
                    intent.setData(getIntent().getData());
                    startActivity(intent);
                    finish();
                }
            }, 1500);
        }
    }

    /**
     * Used to track waiting for the service to start
     */
    private class ServiceWaitThread extends Thread {
        /**
         * A loop waiting for the service to start. Once it's started, it stop the loop, reset itself,
         * and call the {@link #onServiceReady()} method.
         */
        public void run() {
            // Polls every 30 ms off the main thread; an interrupt ends the thread with a
            // RuntimeException instead of posting onServiceReady.
            while (!RingService.isReady()) {
                try {
                    sleep(30);
                } catch (InterruptedException e) {
                    throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }
            // onServiceReady starts activities and posts to mHandler, so it is handed to the main
            // thread rather than called from this one.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onServiceReady();
                }
            });
            mThread = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Screen views are reported only in Play Store builds, while onStop reports the stop in
        // every build.
        if (Ring.PLAY_STORE) {
            //now update google analytics
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
            mTracker.setScreenName("LauncherActivity");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }


    private void updateConfig() {
        // The flag gates a one-time merge; it is cleared only after the merge succeeds, so a
        // failed merge is retried on the next launch.
        if (UserPreferences.getConfigFiles() == false) {
            return;
        }

        String lConfigPath = getFilesDir().getAbsolutePath() + "/.linphonerc";
        File lConfigFile = new File(lConfigPath);
        // Without an existing config there is nothing to merge, and the flag stays set.
        if (lConfigFile.exists()) {
            //copy file
            ProgressDialog lDialog = new ProgressDialog(this);
            lDialog.setMessage("Configuring...");
            lDialog.setIndeterminate(true);
            lDialog.setCancelable(false);
            lDialog.show();

            String lCopy = getFilesDir().getAbsolutePath() + "/.linphonerc_copy";
            File lCopyFile = new File(lCopy);
            boolean lCopied = false;

            try {
                // Merge order: set the old config aside, overwrite .linphonerc with the packaged
                // default, then append the tail of the old config.
                copy(lConfigFile, lCopyFile);
                lCopied = true;

                copyFromPackage(R.raw.linphonerc_default, new File(lConfigPath).getName());

                // MODE_APPEND writes after the default content that copyFromPackage has just put
                // in place.
                FileOutputStream lFOS = openFileOutput(new File(lConfigPath).getName(), Context.MODE_APPEND);
                DataOutputStream lDOS = new DataOutputStream(lFOS);
                BufferedWriter lBW = new BufferedWriter(new OutputStreamWriter(lDOS));

                FileInputStream fstream = new FileInputStream(lCopyFile);
                // Get the object of DataInputStream
                DataInputStream lDIS = new DataInputStream(fstream);
                BufferedReader br = new BufferedReader(new InputStreamReader(lDIS));

                // append the old config starting from the "call_log" line
                String strLine;
                boolean found = false;
                // Everything from the first line containing call_log to the end is appended, each
                // line after a newline, and earlier lines are dropped. For old lines a, b,
                // [call_log], x the file ends with the default text, a newline, [call_log], a
                // newline and x. With no call_log line nothing is appended.
                while ((strLine = br.readLine()) != null) {
                    if (found == false && strLine.contains("call_log")) {
                        found = true;
                    }

                    if (found) {
                        lBW.newLine();
                        lBW.write(strLine);
                    }
                }

                lBW.flush();
                lBW.close();
                lFOS.close();
                fstream.close();
                lCopyFile.delete();

                // Reached only when every step above succeeded, which makes the merge run once.
                UserPreferences.setConfigFiles(false);

            } catch (IOException e) {
                e.printStackTrace();

                // Once copied aside, the copy is the only whole old config: it goes back in place,
                // so the next launch merges it again. A partial copy is dropped.
                if (lCopied) {
                    lCopyFile.renameTo(lConfigFile);
                } else if (lCopyFile.exists()) {
                    lCopyFile.delete();
                }
            }

            // Reached after both success and failure, so the dialog is dismissed in either case.
            lDialog.cancel();
        }
    }

    private void copyFromPackage(int res, String target) throws IOException {
        // MODE_PRIVATE truncates any existing file, so the raw resource fully replaces the current
        // contents.
        FileOutputStream lOutputStream = openFileOutput(target, Context.MODE_PRIVATE);
        InputStream lInputStream = getResources().openRawResource(res);
        int readByte;
        byte[] buff = new byte[8048];
        while ((readByte = lInputStream.read(buff)) != -1) {
            lOutputStream.write(buff, 0, readByte);
        }
        lOutputStream.flush();
        lOutputStream.close();
        lInputStream.close();
    }

    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // Reads until read returns -1 at end of file; the 1024-byte buffer bounds memory use, not
        // file size.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }
}
