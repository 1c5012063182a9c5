/*
 * Ends the current call and closes at once without showing any layout. If the incoming call screen
 * exists, that screen ends the call; otherwise, when Ring.isLC() is true, the LinphoneCore's
 * current call is terminated directly.
 */
package rs.vallerel.orionring2.proprietary;

import android.app.Activity;
import android.os.Bundle;

import org.linphone.core.LinphoneCore;

import rs.vallerel.orionring2.IncomingCallActivity;
import rs.vallerel.orionring2.RingManager;

public class AnswerCallActivity extends Activity {


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (IncomingCallActivity.isInstanciated())
        {
            IncomingCallActivity.instance().finishCall();
        }
        else
        {
            if (Ring.isLC()) {
                LinphoneCore lc= RingManager.getLc();
                lc.terminateCall(lc.getCurrentCall());
            }
        }

        finish();
    }

}
