/*
 * Broadcast receiver for connectivity changes that updates the shared Ring.connectivity state and
 * reacts to it. Each accepted event compares the previous and new connectivity and hands the
 * change to RingManager when the app and its linphone manager are running. It forces
 * re-registration only when a connection comes up on a different network and no refresh has run in
 * the last 2 s. On Wi-Fi or mobile it then syncs pending messages on a background thread, and
 * every event that is not dropped early ends with a local network_type_change broadcast.
 */
package rs.vallerel.orionring2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingApplication;
import rs.vallerel.orionring2.proprietary.UserPreferences;

public class NetworkManager extends BroadcastReceiver {
    private static final String TAG="NetworkManager";
    /**
     * Time of the last forced re-registration; it gates both the 1 s early return and the 2 s
     * refresh check, and changes only when refreshRegisters runs.
     */
    public static long lastRefreshTime = 0;
    /**
     * Circular buffer of the last ten re-registration candidate timestamps, indexed by regCounter
     * modulo 10.
     */
    public static long[] regPool = new long[10];
    public static int regCounter = 0;


    @Override
    public void onReceive(final Context context, Intent intent) {
        // Drops any broadcast that arrives within 1000 ms of the last forced refresh, before the
        // connectivity state is even updated.
        if((System.currentTimeMillis()-lastRefreshTime)<1000)return;
        if(Ring.DEBUGGING) Ring.debug(TAG , "onReceive", "started");

        ConnectivityManager lConnectivityManager  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int lPreviousConectivity = Ring.connectivity;
        if(Ring.DEBUGGING) Ring.debug(TAG , "onReceive", "Ring.connectivity="+Ring.connectivity);

        if(Ring.DEBUGGING) Ring.debug(TAG , "onReceive", "Ring.setConnectivity="+lConnectivityManager);
        Ring.setConnectivity(lConnectivityManager);

        int lActualConectivity =   Ring.connectivity;
        if(Ring.DEBUGGING) Ring.debug(TAG , "onReceive", "Ring.connectivity="+Ring.connectivity);

        Ring.eventlog(Ring.EVENT_NETWORK_MANAGER, "onReceive()");

        Boolean lNoConnectivity = false;
        // On the first event after process start, the EXTRA_NO_CONNECTIVITY flag is ignored and
        // the event is treated as connected.
        if(Ring.lFirstTimeNetworkManager)
        {
            Ring.lFirstTimeNetworkManager = false;
        }

        else lNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if(Ring.DEBUGGING) Ring.debug(TAG , "onReceive", "lNoConnectivity="+lNoConnectivity);

        Boolean lConnectivityChanged = lActualConectivity != lPreviousConectivity;
        if(Ring.DEBUGGING) Ring.debug(TAG , "onReceive", "lConnectivityChanged="+lConnectivityChanged);

        Boolean lCommingFromNoNetwork = lPreviousConectivity == Ring.NETWORK_NO_CONNECTIVITY;
        if(Ring.DEBUGGING) Ring.debug(TAG , "onReceive", "lCommingFromNoNetwork="+lCommingFromNoNetwork);

        // With no app context or no linphone manager, only the pending-message sync and the local
        // broadcast below still run.
        if(RingApplication.getAppContext()!=null) //already running
        {
            if(Ring.isLM()) { //LinphoneManager was running too ...


                if(Ring.DEBUGGING) Ring.debug(TAG , "onReceive", "Imamo LinphoneManager instancu");
                if(Ring.DEBUGGING) Ring.debug(TAG , "onReceive", "Pozivamo RingManager.getInstance().connectivityChanged(cm, lNoConnectivity)");
                RingManager.getInstance().connectivityChanged(lConnectivityManager, lNoConnectivity);
                Ring.eventlog(Ring.EVENT_NETWORK_CHANGE, Ring.getConnectivityCode());
                // Coming back from no connectivity does not force a refresh here, even though the
                // network type changed.
                if(lNoConnectivity==false && lConnectivityChanged && !lCommingFromNoNetwork) {//Mreza je podignuta i nova je mreza


                    if(Ring.DEBUGGING) Ring.debug(TAG , "onReceive", "Mreža je podignuta i razlikuje se od prethodne");

                    long lNewRegtime = System.currentTimeMillis();
                    // Example: regCounter 12 gives slot 2 and becomes 13. Slot 0 is rewritten
                    // every tenth event, so the check compares against that event's time; if the
                    // new time is within 100 ms of it, onReceive returns, which also skips the
                    // sync and the broadcast below. Events stored in slot 0 are never dropped by
                    // this check.
                    int lIndex = regCounter%10;
                    regCounter++;
                    regPool[lIndex] = lNewRegtime;

                    // ignore bursts of events arriving within 100 ms
                    if((lIndex!=0) && ((lNewRegtime-regPool[0])<100)) return;

                    if ((lNewRegtime - lastRefreshTime) > 2000) {
                        String network = Ring.getConnectivityDescription();
                        if(Ring.DEBUGGING) Ring.debug(TAG, "onReceive", "network= " + network + ". Forsiram reregistrovanje.");

                        Ring.eventlog(Ring.EVENT_REGISTRATION_REQUEST, "refreshRegisters()");

                        RingManager.getLc().refreshRegisters();
                        lastRefreshTime = lNewRegtime;

                    }
                }
                else {
                    if(Ring.DEBUGGING) Ring.debug(TAG , "onReceive", "Ili mreža nije podignuta ili se mreža nije promenila ili dolazimo sa NO_NETWORK.");
                }


            }
            else {
                if(Ring.DEBUGGING) Ring.debug(TAG , "onReceive", "Nemamo RingManager instancu!");
            }

        }

        if(Ring.getConnectivityCode().equals("NETWORK_WIFI") || Ring.getConnectivityCode().equals("NETWORK_MOBILE")) {
            if(Ring.DEBUGGING) Ring.debug(TAG , "onReceive", "connectivity manager je wifi ili mobile, salji pending");

            // The requests run on a new thread, so they stay off the thread that runs onReceive.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AHttpRequest ahrequest = new AHttpRequest();
                    Log.e("netdebug", "Network manager");
                    ahrequest.setLastSeen(UserPreferences.getUsername(), "1");
                    ahrequest.pushAllPendingMessages(); /// send new messages
                    ahrequest.pullAllPendingMessages();
                }
            }).start();
        }


        // add intent for internet connection
        Intent intent1 = new Intent("network_type_change");
        // Sent for every event that gets past the early returns, whatever the network state.
        LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(intent1);
    }
}
