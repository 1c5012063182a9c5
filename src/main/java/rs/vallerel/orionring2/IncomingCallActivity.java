package rs.vallerel.orionring2;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;

import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.SimpleListener;

/**
 * The ringing screen of an incoming call: answer opens the in-call screen, decline ends it.
 */
public class IncomingCallActivity extends AppCompatActivity implements SimpleListener.LinphoneOnCallStateChangedListener, View.OnClickListener {

    private static IncomingCallActivity instance;

    private LinphoneCall mCall;

    public static boolean isInstanciated() {
        return instance != null;
    }

    public static IncomingCallActivity instance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incoming);
        findViewById(R.id.answer).setOnClickListener(this);
        findViewById(R.id.decline).setOnClickListener(this);
        instance = this;

        for (LinphoneCall call : CoreUtils.getLinphoneCalls(RingManager.getLc())) {
            if (call.getState() == LinphoneCall.State.IncomingReceived) {
                mCall = call;
                break;
            }
        }
        if (mCall == null) {
            finish();
            return;
        }
        String number = mCall.getRemoteAddress().getUserName();
        ((TextView) findViewById(R.id.contactName)).setText(mCall.getRemoteAddress().getDisplayName() != null ? mCall.getRemoteAddress().getDisplayName() : number);
        ((TextView) findViewById(R.id.contactAddress)).setText(number);
        RingManager.addListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.answer) {
            LinphoneCallParams params = RingManager.getLc().createCallParams(mCall);
            params.setVideoEnabled(false);
            if (RingManager.getInstance().acceptCallWithParams(mCall, params) && Ring.isLA()) {
                Ring.laInstance.startIncallActivity(mCall);
            }
            finish();
        } else {
            finishCall();
        }
    }

    /**
     * Declines the call and closes the screen.
     */
    public void finishCall() {
        if (CoreUtils.getLinphoneCalls(RingManager.getLc()).contains(mCall)) {
            RingManager.getLc().terminateCall(mCall);
        }
        finish();
    }

    @Override
    public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
        if (call == mCall && (state == LinphoneCall.State.CallEnd)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        RingManager.removeListener(this);
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
