/*
 * Drives the app's start through TestApp in two cases: a fresh device, where the launcher leads to
 * MainActivity and that hands over to the EULA screen, and a signed-up device, where the dialer is
 * shown and the Linphone core has the account as its default proxy.
 */
package rs.vallerel.orionring2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;

import rs.vallerel.orionring2.proprietary.EulaActivity;

/**
 * Job 1: the app starts as Android starts it, from the launcher through the service to the main
 * screen.
 */
@RunWith(AppTestRunner.class)
public class StartTest {

    private final Application app = TestApp.app();

    @After
    public void tearDown() {
        TestApp.stop();
    }

    @Test
    public void firstStartGoesToTheEula() {
        Intent main = TestApp.launch();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(RingManager.isInstanciated());

        // setup() runs create, start and resume; this device has no accepted EULA, and the next
        // started activity shows where MainActivity sent the user.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals(EulaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void provisionedStartRegistersTheAccountAndShowsTheDialer() {
        TestApp.signedUp();
        MainActivity main = TestApp.startMain();
        assertNotNull(main.findViewById(R.id.address));
        LinphoneCore lc = RingManager.getLc();
        // The identity joins TestApp.USER with the domain that signedUp stored.
        assertEquals("sip:381111234567@sip.example", lc.getDefaultProxyConfig().getIdentity());
    }
}
