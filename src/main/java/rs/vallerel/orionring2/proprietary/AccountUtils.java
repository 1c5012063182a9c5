/*
 * Keeps the device account of the app's own type in step with the stored username, through one
 * shared instance created lazily with double-checked locking. checkAppAccount keeps a single
 * existing account whose name equals the username; in every other case it removes all accounts of
 * that type and, when a username is set, adds a new one and turns contacts sync on for it. A kept
 * account, or a newly added one, is also published in Ring.ACCOUNT.
 */
package rs.vallerel.orionring2.proprietary;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;

public class AccountUtils {

    private final static String TAG = "AccountUtils";
    private Account currentAccount;

    // ***************************** SINGLETON *****************************
    private static volatile AccountUtils instance = null;

    public static AccountUtils getInstance() {
        if(instance == null) {
            synchronized(AccountUtils.class) {
                if(instance == null) {
                    instance = new AccountUtils();
                }
            }
        }
        return instance;
    }
    // ***************************** END of SINGLETON *****************************

    public void checkAppAccount(Context context) {
        boolean deleteAccounts = true;
        AccountManager aMgr = AccountManager.get(context);
        Account[] accounts = aMgr.getAccountsByType(Ring.getApplicationContext().getPackageName());
        if (Ring.DEBUGGING) Ring.debug(TAG, "checkAppAccount start...");

        // Example: one account named "alice" with username "alice" is kept; two accounts, a
        // different name or no username leads to all of them being removed.
        if (UserPreferences.getUsername() != null && accounts.length == 1) {
            Account acc = accounts[0];
            if (acc.name.equals(UserPreferences.getUsername())) {
                deleteAccounts = false;
                currentAccount = acc;
                Ring.ACCOUNT = acc;
            }
        }

        if (deleteAccounts) {
            for (Account acc : accounts) {
                // Removal is asynchronous, with no callback or handler, so this loop does not wait
                // for it to finish.
                aMgr.removeAccount(acc,null,null);
            }

            if (UserPreferences.getUsername() != null) {
                try {
                    currentAccount = new Account(UserPreferences.getUsername(), Ring.getApplicationContext().getPackageName());

                    // Added with an empty password and no extras; created is false if the system
                    // rejects the account, and then Ring.ACCOUNT is not updated.
                    boolean created = aMgr.addAccountExplicitly(currentAccount, "", null);

                    if (created) {
                        // Marks the new account syncable for the contacts provider.
                        ContentResolver.setIsSyncable(currentAccount, ContactsContract.AUTHORITY, 1);
                        Ring.ACCOUNT = currentAccount;
                    }
                    if (Ring.DEBUGGING) Ring.debug(TAG, "created? = " + created);
                } catch (Exception e) {
                    if (Ring.DEBUGGING) Ring.debug(TAG, "e = " + e.toString());
                }

            }
        }
    }
}
