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

	
	long lastTimeofCall = 0;
	long lastTimeofUpdate = 0;

	/**
	 * Throttle window in milliseconds for call-log changes.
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

						// As in ContactsService, every change resets the update time. Changes 1.5
						// s apart therefore keep being skipped after the first.
						lastTimeofCall = System.currentTimeMillis();

						// skip changes arriving within the threshold of the last update
						if (lastTimeofCall - lastTimeofUpdate > threshold_time) {

							CallLogReceiver.sendHistoryBroadcast();
						}

						lastTimeofUpdate = System.currentTimeMillis();
					} catch (Exception rx_err) {
					}
				}
			};
			th.start();
		}

	}

}
