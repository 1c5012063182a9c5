/*
 * Started service that watches the call log and, after a burst of changes, sends one call-history
 * broadcast. It waits the same way as ContactsService but with a 2 s window: each change spawns a
 * thread, and only the newest thread, once the window since the last broadcast has passed, calls
 * sendHistoryBroadcast and records the time.
 */
package rs.vallerel.orionring2.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.IBinder;
import android.provider.CallLog;

import rs.vallerel.orionring2.proprietary.CallLogReceiver;
import rs.vallerel.orionring2.proprietary.Ring;

@SuppressLint("SdCardPath")
@SuppressWarnings("deprecation")
public class HistoryCallService extends Service {
	private static final String TAG = "HistoryCallService";

	
	volatile long lastTimeofCall = 0;
	volatile long lastTimeofUpdate = 0;

	/**
	 * Window in milliseconds: with the last broadcast at 10000 and a change at 11000, the thread
	 * sleeps 1001 ms to 12001. The first change after start passes at once, since lastTimeofUpdate
	 * begins at 0.
	 */
	long threshold_time = 2000L;
	
	ContentObserver contentObserver = new MyContentObserver();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if(Ring.DEBUGGING) Ring.debug(TAG,"started()");

		// Registered on each start command and unregistered in onDestroy; only the call log URI
		// itself is observed, not its descendants.
		getApplicationContext().getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, false, contentObserver);
		return START_STICKY;
	}

	@Override
	public void onCreate() {
	
		super.onCreate();
		
	}
	
	
	
	@Override
	public void onDestroy() {
	
		super.onDestroy();
		getContentResolver().unregisterContentObserver(contentObserver);
	}


	private class MyContentObserver extends ContentObserver {

		public MyContentObserver() {

			super(null);
		}

		@Override
		public boolean deliverSelfNotifications() {

			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			Thread th = new Thread() {
				@Override
				public void run() {
					try {
						if(Ring.DEBUGGING) Ring.debug(TAG, "onChange()");

						// As in ContactsService, a change within the threshold of the last update
						// waits until the threshold has passed.
						long thisCall = System.currentTimeMillis();
						lastTimeofCall = thisCall;
						while (thisCall == lastTimeofCall && System.currentTimeMillis() - lastTimeofUpdate <= threshold_time) {
							Thread.sleep(lastTimeofUpdate + threshold_time + 1 - System.currentTimeMillis());
						}

						// skip a change that a later one follows: that one refreshes instead
						if (thisCall == lastTimeofCall) {

							CallLogReceiver.sendHistoryBroadcast();
							lastTimeofUpdate = System.currentTimeMillis();
						}
					} catch (Exception e) {
					}
				}
			};
			th.start();
		}

	}

}
