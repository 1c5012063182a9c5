/*
 * Keeps two polling loops for a chat peer's online status, each driven by a worker thread that
 * sends one Volley request, sleeps, then posts an empty message to a Handler. The Handler calls
 * the loop method again on its Looper's thread, and that method starts a fresh thread only while
 * its flag is true. The request loop POSTs the peer id and our username and broadcasts each raw
 * reply locally; the send loop POSTs our own status code. The send loop also has a deadline: each
 * trigger pushes back a timer that clears the sending flag, so sending stops about
 * STOP_SENDING_TRESHOLD ms after the last trigger.
 */
package rs.vallerel.orionring2.chat;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingApplication;
import rs.vallerel.orionring2.proprietary.UserPreferences;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class UserStatusController {
    /**
     * Each tick replaces these with a new Thread, so only the newest thread of each loop is still
     * referenced here.
     */
    Thread requestThread, sendingThread;

    // zbog Handler memory leaka
    private Handler requestHandler = new RequestHandlerClass(this);
    private Handler sendingHandler = new SendHandlerClass(this);

    /**
     * A no-argument Handler needs the constructing thread to have a Looper, so the controller must
     * be created on such a thread, typically the main thread.
     */
    private Handler sendingTimeoutHandler = new Handler();

    private String status;

    private boolean requestingUpdates = false;
    private boolean sendingUpdates = false;
    private String userId;

    /**
     * Nakon ovog vremena bez novog okidanja prestaje slanje statusa
     **/
    public static int STOP_SENDING_TRESHOLD = 1000 * 30;

    /**
     * Both periods are read at each Thread.sleep call, so a change takes effect from the next
     * tick; they are public and non-final.
     */
    public static int SEND_UPDATE_FREQUENCY = 1000 * 10;
    public static int REQUEST_UPDATE_FREQUENCY = 1000 * 20;

    /**
     * userId stays null here until setUserId is called; requestStatus reads it only when the
     * request body is built.
     */
    public UserStatusController() {
        sendingUpdates = false;
        requestingUpdates = false;
    }

    /**
     * Inicijalizuje kontroler za slanje i primanje statusa
     *
     * @param userId        - korisnicko ime osobe ciji se status dobavlja
     */

    public UserStatusController(String userId) {
        this.userId = userId;
        sendingUpdates = false;
        requestingUpdates = false;
    }

    /**
     * Dobavlja status statusnog korisnika i uneti id
     **/
    public void requestStatus() {
        // getParams below supplies the form body, built when the request is sent.
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                "https://status.example/chat/last_seen_get1.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("STATUS_API", "https://status.example/chat/last_seen_get1.php GET\n" + response);
                        // Receivers listen for the "message_update" action; the reply body is
                        // passed on in "status_update" as raw text, unparsed.
                        Intent i = new Intent("message_update");
                        i.putExtra("status_update", response);
                        LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(i);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", userId);
                params.put("user_id", UserPreferences.getUsername());
                Log.i("STATUS_API", "https://status.example/chat/last_seen_get1.php POST\n" + params.toString());
                return params;
            }
        };

        // Caching is turned off so that each poll reaches the server and never gets an older
        // stored reply.
        stringRequest.setShouldCache(false);

        // AHttpRequest.mRequestQueue must already be set up before the first poll; all requests
        // share that one static queue.
        AHttpRequest.mRequestQueue.add(stringRequest);
    }

    /**
     * Start-stop
     **/
    public void startRequestingStatusUpdates() {
        requestingUpdates = true;
        statusRequestUpdatePinging();
    }

    public void stopRequestingStatusUpdates() {
        // The flag is cleared first so that the call below takes its else branch and interrupts
        // the running thread.
        requestingUpdates = false;
        statusRequestUpdatePinging();
    }

    /**
     * Each pass either starts one send-sleep-post thread or, with the flag cleared, interrupts the
     * newest thread; the handler calls back in here after each sleep.
     */
    public void statusRequestUpdatePinging() {
        if (requestingUpdates) {
            requestThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        requestStatus();
                        // If interrupted here, no message is posted and no further tick follows.
                        // An older chain whose thread is no longer referenced stops at its next
                        // handler tick instead, once requestingUpdates is false.
                        Thread.sleep(REQUEST_UPDATE_FREQUENCY);
                        requestHandler.sendEmptyMessage(0);
                    } catch (InterruptedException e) {
                    }
                }
            });
            requestThread.start();
        } else {
            // Only the thread referenced here can be interrupted; isAlive skips a thread that has
            // already posted its message and ended.
            if (requestThread != null && requestThread.isAlive()) {
                requestThread.interrupt();
            }
        }
    }

    /**
     * Saljem status mog naloga
     **/
    public void sendStatus() {
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                "https://status.example/chat/last_seen_set.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("STATUS_API", "https://status.example/chat/last_seen_set.php GET\n" + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", UserPreferences.getUsername());
                // The status code is chosen when Volley builds the body, from whether the app's
                // activity is visible then, not when sendStatus was called.
                params.put("status", RingApplication.isActivityVisible() ? "2" : "3");
                Log.i("STATUS_API", "https://status.example/chat/last_seen_set.php POST\n" + params.toString());
                return params;
            }
        };

        stringRequest.setShouldCache(false);
        AHttpRequest.mRequestQueue.add(stringRequest);
    }

    /**
     * Resetuje istek i pokrece slanje statusa
     **/
    public void triggerSendingUpdates() {
        // The timer is reset before sending starts, so every trigger moves the stop deadline to 30
        // s after this call.
        resetSendingTimeout();
        startSendingStatusUpdates();
    }

    public void startSendingStatusUpdates() {
        sendingUpdates = true;
        statusUpdating();
    }

    public void stopSendingStatusUpdates() {
        // There is no interrupt for this loop: the thread that is running finishes its sleep,
        // posts, and statusUpdating then sees the cleared flag and starts nothing.
        sendingUpdates = false;
        statusUpdating();
    }

    /**
     * With the defaults, a single trigger gives roughly three sends, at 0, 10 and 20 s, before the
     * timeout clears the flag near 30 s.
     */
    public void statusUpdating() {
        if (sendingUpdates) {
            sendingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendStatus();
                        Thread.sleep(SEND_UPDATE_FREQUENCY);
                        sendingHandler.sendEmptyMessage(0);
                    } catch (InterruptedException e) {
                    }
                }
            });
            sendingThread.start();
        }
    }

    public void resetSendingTimeout() {
        if (sendingTimeoutHandler != null) {
            // Passing null drops every pending runnable on this handler, so only the latest
            // deadline survives. For example, triggers at 0 s and 25 s stop sending at 55 s.
            sendingTimeoutHandler.removeCallbacksAndMessages(null);
            sendingTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This only clears the flag; the send chain ends at its next handler tick.
                    sendingUpdates = false;
                }
            }, STOP_SENDING_TRESHOLD);
        }
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * A static class with a WeakReference stops queued messages from keeping the controller alive;
     * once the controller is collected, the tick is dropped and the chain ends.
     */
    private static class SendHandlerClass extends Handler {
        private final WeakReference<UserStatusController> mTarget;

        public SendHandlerClass(UserStatusController target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UserStatusController parent = mTarget.get();
            if (parent != null) parent.statusUpdating();
        }
    }

    /**
     * This mirrors SendHandlerClass for the request loop, calling statusRequestUpdatePinging on
     * each tick.
     */
    private static class RequestHandlerClass extends Handler {
        private final WeakReference<UserStatusController> mTarget;

        public RequestHandlerClass(UserStatusController target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UserStatusController parent = mTarget.get();
            if (parent != null) parent.statusRequestUpdatePinging();
        }
    }
}
