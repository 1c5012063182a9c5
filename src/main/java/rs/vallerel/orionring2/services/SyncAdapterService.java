/*
 * Gives the system a sync adapter to bind to, and each sync run calls FetchRingContacts.post with
 * the adapter's context. The adapter is created lazily on the first bind and kept in a static
 * field, so later binds and later service instances share that one adapter and the context it was
 * created with.
 */
package rs.vallerel.orionring2.services;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import rs.vallerel.orionring2.contacts.FetchRingContacts;
import rs.vallerel.orionring2.proprietary.Ring;

public class SyncAdapterService extends Service {
	
	private static final String TAG = "SyncAdapterService";
	private static SyncAdapterImpl sSyncAdapter = null;


	private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
		private Context mContext;
	
		public SyncAdapterImpl(Context context) {
			// The true argument is autoInitialize, so the framework handles initialization
			// requests instead of passing them to onPerformSync.
			super(context, true);
			mContext = context;
		}
	
		@Override
		public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
			try {
				// A cancellation is swallowed, so the run ends without recording any error in
				// syncResult.
				SyncAdapterService.performSync(mContext, account, extras, authority, provider, syncResult);
			} catch (OperationCanceledException e) {
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return getSyncAdapter().getSyncAdapterBinder();
	}
	
	private SyncAdapterImpl getSyncAdapter() {
		if (sSyncAdapter == null)
			sSyncAdapter = new SyncAdapterImpl(this);
		return sSyncAdapter;
	}



	private static void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) throws OperationCanceledException {
        if(Ring.DEBUGGING) Ring.debug(TAG, "performSync");
		FetchRingContacts.post(context);
	}
}
