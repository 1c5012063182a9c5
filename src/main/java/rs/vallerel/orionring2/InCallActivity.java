package rs.vallerel.orionring2;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.internet.Urls;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingUtils;
import rs.vallerel.orionring2.proprietary.SimpleListener;

/**
 * The screen of a call in progress: who is called, the price per minute, the speaker and
 * bluetooth routes, and hang up. It closes when the call ends.
 */
public class InCallActivity extends AppCompatActivity implements SimpleListener.LinphoneOnCallStateChangedListener, View.OnClickListener {

    private static InCallActivity instance;

    private TextView mPrice;
    private TextView mSpeaker;
    private TextView mBluetooth;

    public static boolean isInstanciated() {
        return instance != null;
    }

    public static InCallActivity instance() {
        return instance;
    }

    public static void updatePrice(String price) {
        if (instance != null) {
            instance.mPrice.setText(price);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incall);
        mPrice = (TextView) findViewById(R.id.price);
        mSpeaker = (TextView) findViewById(R.id.speaker);
        mBluetooth = (TextView) findViewById(R.id.bluetooth);
        mSpeaker.setOnClickListener(this);
        mBluetooth.setOnClickListener(this);
        findViewById(R.id.hangup).setOnClickListener(this);
        instance = this;

        LinphoneCore lc = RingManager.getLc();
        LinphoneCall call = lc == null ? null : lc.getCurrentCall();
        if (call == null) {
            finish();
            return;
        }
        String number = call.getRemoteAddress().getUserName();
        ((TextView) findViewById(R.id.contactName)).setText(call.getRemoteAddress().getDisplayName() != null ? call.getRemoteAddress().getDisplayName() : number);
        ((TextView) findViewById(R.id.contactAddress)).setText(number);
        RingManager.addListener(this);
        setBluetooth();
        new AHttpRequest().sendRequest(Urls.CALL_PRICES, RingUtils.getNumberInternational(number), 1);
    }

    /**
     * Shows the bluetooth route only while a headset is connected (Ring.bluetooth 2).
     */
    public void setBluetooth() {
        mBluetooth.setVisibility(Ring.bluetooth == 2 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.hangup) {
            RingManager.getInstance().terminateCall();
        } else if (id == R.id.speaker) {
            LinphoneCore lc = RingManager.getLc();
            lc.enableSpeaker(!lc.isSpeakerEnabled());
            mSpeaker.setSelected(lc.isSpeakerEnabled());
        } else if (id == R.id.bluetooth) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setBluetoothScoOn(!audioManager.isBluetoothScoOn());
            mBluetooth.setSelected(audioManager.isBluetoothScoOn());
        }
    }

    @Override
    public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
        if (state == LinphoneCall.State.CallEnd) {
            if (RingManager.getLc().getCallsNb() == 0) finish();
        }
    }

    @Override
    protected void onDestroy() {
        RingManager.removeListener(this);
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
