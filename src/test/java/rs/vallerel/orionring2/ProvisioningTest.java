/*
 * Checks that starting the app provisions the account created at sign-up. The test first sends
 * sign-up's final create request and reads the password the backend's store assigned to the
 * number. It then seeds the preferences and a Google account so the app starts as already signed
 * up, and waits until the stored password matches. Finally it checks the username, domain and SIP
 * identity, and scans the captured log.
 */
package rs.vallerel.orionring2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import rs.vallerel.orionring2.helper.Utils;
import rs.vallerel.orionring2.internet.HttpRequest;
import rs.vallerel.orionring2.internet.Urls;
import rs.vallerel.orionring2.proprietary.UserPreferences;

/**
 * Issue 3: at start the app receives from the provisioning server the account the server created
 * at sign-up, and stores it.
 */
@RunWith(AppTestRunner.class)
public class ProvisioningTest {

    /**
     * Kept without a plus: the create request sends "+" + NUMBER, and the reply's status echoes
     * the bare number.
     */
    private static final String NUMBER = "381641234567";

    private final Application app = TestApp.app();

    @After
    public void tearDown() {
        TestApp.stop();
    }

    @Test
    public void startStoresTheAccountTheServerCreated() throws Exception {
        // Sign-up's last step, as ApNGCFragment sends it.
        String imei = Utils.generateIMEI(app.getSystemService(TelephonyManager.class).getLine1Number());
        JSONObject create = new JSONObject().put("gmail", "user@example.com").put("imei", imei)
                .put("gsmn", "+" + NUMBER).put("ng", "1").put("nc", "381").put("app_version_code", "1");
        String reply = new HttpRequest().postData(Urls.PROV_CREATE, List.of(new BasicNameValuePair("json", create.toString())));
        assertEquals(NUMBER, new JSONObject(reply).getString("status"));
        // The password is known only to the backend's store, so it is read there to compare
        // against what the app receives.
        String password = backend.Backend.store.accounts.get(NUMBER).password;

        // commit rather than apply, so the accepted EULA and the username are written before
        // startMain reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.apEula), true)
                .putString("pref_username_key", NUMBER)
                .commit();
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        // Debugging is turned on so the log scan runs against the app's most verbose logging.
        UserPreferences.setDebugging(true);
        TestApp.startMain();
        // Provisioning completes asynchronously, so the assertions below would race without this
        // wait.
        TestApp.waitFor(() -> password.equals(UserPreferences.getPassword()));

        assertEquals(NUMBER, UserPreferences.getUsername());
        assertEquals(password, UserPreferences.getPassword());
        assertEquals("sip.example", UserPreferences.getDomain());
        // The identity combines username and domain, e.g. "sip:" + "381641234567" + "@" +
        // "sip.example".
        assertEquals("sip:" + NUMBER + "@sip.example", RingManager.getLc().getDefaultProxyConfig().getIdentity());
        // even with debugging on, the device log holds neither the password nor the device's id
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains(password) || log.msg.contains(imei));
        }
    }
}
