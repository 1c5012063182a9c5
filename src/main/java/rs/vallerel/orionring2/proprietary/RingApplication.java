/*
 * Android application object that stores its context and instance in static fields at startup and
 * records the default display's size. It also installs crash handling: ACRA reporting always, and
 * a relaunch-or-give-up handler only when Ring.DEBUGGING is false. That handler relaunches the
 * launcher activity on the first two consecutive crashes, counted in UserPreferences, and on the
 * next crash resets the count and exits without relaunching. Activities report visibility through
 * static calls, and call events go to lazily created Google Analytics trackers on a background
 * thread.
 */
package rs.vallerel.orionring2.proprietary;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

import rs.vallerel.orionring2.LauncherActivity;
import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.RingService;
import rs.vallerel.orionring2.services.AccountService;
import rs.vallerel.orionring2.services.ContactsService;
import rs.vallerel.orionring2.services.HistoryCallService;
import rs.vallerel.orionring2.services.SyncAdapterService;

@ReportsCrashes(
        formUri = "https://crash-reports.example/acra_reports/acra.php",
        httpMethod = HttpSender.Method.POST
)
public class RingApplication extends android.app.Application {

    private static final String TAG = "RingApplication";

    public static boolean IS_INTENT_FOREGROUND = false;
    /**
     * Filled in by onCreate only on API 13 and above; otherwise both sizes stay 0.
     */
    public static int SCREEN_WIDTH = 0;
    public static int SCREEN_HEIGHT = 0;


    public enum RingTracker {
        APP_TRACKER,
        GLOBAL_TRACKER,
        E_COMMERCE_TRACKER
    }

    /**
     * Cache of one Tracker per RingTracker value, filled on first request and guarded by
     * getTracker's lock.
     */
    HashMap<RingTracker, Tracker> mTrackers = new HashMap<RingTracker, Tracker>();

    /**
     * Synchronized so that threads started by sendCallAnalytics can call it concurrently and still
     * get a single shared Tracker per id.
     */
    synchronized public Tracker getTracker(RingTracker trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = null;
            if (trackerId == RingTracker.APP_TRACKER) {
                t = analytics.newTracker("UA-XXXXXXXX-X");
            } else if (trackerId == RingTracker.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because the static context is read on the next lines and by
        // getAppContext.
        RingApplication.context = getApplicationContext();


        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display d = w.getDefaultDisplay();

        Point size = new Point();
        mInstance = this;



        // Display.getSize needs HONEYCOMB (API 13) or later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            d.getSize(size);
            SCREEN_WIDTH = size.x;
            SCREEN_HEIGHT = size.y;
        }
        else{
            d.getWidth();
            d.getHeight();
        }

        if(Ring.DEBUGGING) Ring.debug(TAG, "onCreate", "Screen size: width: " + SCREEN_WIDTH + ", height: " + SCREEN_HEIGHT);


        // Debug builds keep the platform's default crash behaviour.
        if (!Ring.DEBUGGING) {

            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, final Throwable e) {
                    handleUncaughtException(thread, e);
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, e);
                }
            });

        }

        // Sends crash reports by POST to the formUri given in the class annotation.
        ACRA.init(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Only the preference keys are printed, values may hold credentials
        System.out.println("App pref: " + prefs.getAll().keySet());

    }




    private static RingApplication mInstance;

    public static synchronized RingApplication getInstance() {
        return mInstance;
    }


    /**
     * Runs on the crashing thread and ends the process in both branches. Example trace of the
     * counter: a crash at 0 relaunches and sets 1, a crash at 1 relaunches and sets 2, and a crash
     * at 2 skips the relaunch and resets to 0.
     */
    private void handleUncaughtException(Thread t , Throwable e) {

        if(UserPreferences.getRestart() < 2){

            if(Ring.DEBUGGING) Ring.debug(TAG, "handleUncaughtException");

            Ring.eventlog(Ring.EVENT_SYSTEM_RESTART, UserPreferences.getUsername());

            Intent i = new Intent(getApplicationContext(), LauncherActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Reuses the intent's flags as the PendingIntent flags, so the relaunch clears the old
            // task.
            PendingIntent ri = PendingIntent.getActivity(getApplicationContext(), 0, i, i.getFlags());

            try {
                ri.send(RingApplication.this, 0, i);
            }
            catch (PendingIntent.CanceledException cex){
                // TODO: log it, monitor it
            }

            // Incremented only after the relaunch is sent; the relaunch and this increment are
            // what keep the loop bounded.
            UserPreferences.setRestart(UserPreferences.getRestart()+1);

            // The five services are stopped explicitly before the process exits with status 2.
            stopService( new Intent( Intent.ACTION_MAIN ).setClass( this, RingService.class ) );
            stopService( new Intent( Intent.ACTION_MAIN ).setClass( this, ContactsService.class ) );
            stopService( new Intent( Intent.ACTION_MAIN ).setClass( this, HistoryCallService.class ) );
            stopService( new Intent( Intent.ACTION_MAIN ).setClass( this, AccountService.class ) );
            stopService( new Intent( Intent.ACTION_MAIN ).setClass( this, SyncAdapterService.class ) );

            System.exit(2);
        }
        else {
            // TODO: log it, monitor it

            UserPreferences.setRestart(0);
            stopService( new Intent( Intent.ACTION_MAIN ).setClass( this, RingService.class ) );
            stopService( new Intent( Intent.ACTION_MAIN ).setClass( this, ContactsService.class ) );
            stopService( new Intent( Intent.ACTION_MAIN ).setClass( this, HistoryCallService.class ) );
            stopService( new Intent( Intent.ACTION_MAIN ).setClass( this, AccountService.class ) );
            stopService( new Intent( Intent.ACTION_MAIN ).setClass( this, SyncAdapterService.class ) );

            System.exit(2);
        }

    }




    private static Context context;

    public static Context getAppContext() {
        return RingApplication.context;
    }

    private static boolean activityVisible = false;

    /**
     * Set by activityResumed and cleared by activityPaused; activities must call these from their
     * own lifecycle methods.
     */
    public static boolean isActivityVisible(){
        return activityVisible;
    }

    public static void activityResumed(){
        // Resuming an activity also clears IS_INTENT_FOREGROUND.
        IS_INTENT_FOREGROUND = false;
        activityVisible = true;
    }
    public static void activityPaused(){
        activityVisible = false;
    }


    /**
     * Does nothing unless Ring.PLAY_STORE is set. Otherwise each call starts a new thread, so the
     * caller never waits on the tracker lock or the send, and posts one "Outgoing"/"Call" event
     * with the given label.
     */
    public void sendCallAnalytics(final String label) {
        if(!Ring.PLAY_STORE){
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Get tracker.
                Tracker t = getTracker(RingTracker.APP_TRACKER);

                // Build and send an Event.
                t.send(new HitBuilders.EventBuilder().setCategory("Outgoing").setAction("Call").setLabel(label ).build());
            }
        }).start();

    }

}
