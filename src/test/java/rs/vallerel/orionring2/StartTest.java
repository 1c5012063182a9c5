package rs.vallerel.orionring2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;

import java.time.Duration;

import rs.vallerel.orionring2.proprietary.EulaActivity;

/**
 * Job 1: the app starts as Android starts it, from the launcher through the service to the main
 * screen.
 */
@RunWith(AppTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        if (RingService.isReady()) RingService.instance().onDestroy();
    }

    /** Starts the launcher and the service it asks for, and returns the activity it opens next. */
    private Intent launch() throws InterruptedException {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RingService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(RingService.class, service).create().startCommand(0, 1);
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        }
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstStartGoesToTheEula() throws Exception {
        Intent main = launch();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(RingManager.isInstanciated());

        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals(EulaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void provisionedStartRegistersTheAccountAndShowsTheDialer() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.apEula), true)
                .putString("pref_username_key", "381111234567")
                .putString("pref_passwd_key", "secret")
                .putString("pref_domain_key", "sip.example")
                .commit();
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch()).setup().get();
        assertNotNull(main.findViewById(R.id.address));
        LinphoneCore lc = RingManager.getLc();
        assertEquals("sip:381111234567@sip.example", lc.getDefaultProxyConfig().getIdentity());
    }
}
