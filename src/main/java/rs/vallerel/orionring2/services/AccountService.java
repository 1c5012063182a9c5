/*
 * Bound service that hands the system AccountManager the binder of an authenticator for the app's
 * account type. onBind answers only the authenticator intent. Every such bind gets the same static
 * authenticator, built on first use with the service as its context. That authenticator refuses
 * each account operation by returning null, and answers every feature check with false.
 */
package rs.vallerel.orionring2.services;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Authenticator for the account type AccountUtils uses (the package name). The account is
 * created by AccountUtils with addAccountExplicitly and only carries the contacts sync, so the
 * authenticator has nothing to add, check or hand out.
 */
public class AccountService extends Service {

	/**
	 * Static, so it outlives the service instance that created it and is reused by later service
	 * instances in the same process.
	 */
	private static AccountAuthenticatorImpl sAccountAuthenticator = null;

	private static class AccountAuthenticatorImpl extends AbstractAccountAuthenticator {

		public AccountAuthenticatorImpl(Context context) {
			super(context);
		}

		/**
		 * Returning null from these methods gives the caller no result bundle, so through this
		 * authenticator the account cannot be edited, added, confirmed, updated or given a token.
		 */
		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			return null;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
			return null;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			return null;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
			// The account has no features.
			Bundle result = new Bundle();
			// False is returned for any feature list, even an empty one, because the requested
			// features are never looked at.
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
			return result;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		IBinder ret = null;
		// Any other action gets a null binder, so the service cannot be bound for anything else.
		if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction()))
			ret = getAuthenticator().getIBinder();
		return ret;
	}

	private AccountAuthenticatorImpl getAuthenticator() {
		// Created on first bind and shared by every later bind, as in SyncAdapterService.
		if (sAccountAuthenticator == null)
			sAccountAuthenticator = new AccountAuthenticatorImpl(this);
		return sAccountAuthenticator;
	}
}
