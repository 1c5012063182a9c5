/*
 * An image button that, on a tap, makes sure RingManager exists, restarting RingService if it does
 * not. It then either accepts a pending incoming call or, if the bound AddressText holds text,
 * sends a progress broadcast and starts an outgoing call. With empty text and the resource flag
 * set, it instead fills the widget from the first outgoing entry in the call logs. A long press
 * dials the text as USSD or over GSM. setAddressWidget must be called before either handler runs,
 * since both read mAddress.
 */
package rs.vallerel.orionring2.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneProxyConfig;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.RingManager;
import rs.vallerel.orionring2.RingService;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingApplication;
import rs.vallerel.orionring2.proprietary.RingUtils;

/**
 * When clicked, places a call to the address held by the widget given through setAddressWidget.
 * 
 */
public class CallButton extends AppCompatImageView implements View.OnClickListener, View.OnLongClickListener, AddressAware {
	private AddressText mAddress;

	public void setAddressWidget(AddressText address) {
		mAddress = address;
	}

    /**
     * Replaces this button's own handler, so onClick here stops running until resetClickListener
     * puts it back; the long-click handler is untouched.
     */
    public void setExternalClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }

    public void resetClickListener() {
        setOnClickListener(this);
    }


	public CallButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The button handles its own taps and long presses unless setExternalClickListener swaps
		// the tap handler out.
		setOnClickListener(this);
		setOnLongClickListener(this);
	}

	@Override
	public void onClick(View v) {
		try {
			// A missing manager restarts the service. The condition below checks the instance
			// again, so if it is still absent nothing is dialed.
			if (!RingManager.isInstanciated()) {
				if (Ring.DEBUGGING)
					Ring.debug("CallButton", "onClick", "RingManager.isInstanciated() =  " + RingManager.isInstanciated());

				RingService.restartService();
			}

			// acceptCallIfIncomingPending returning true means the tap answered a ringing call, so
			// no outgoing call is placed.
			if (RingManager.isInstanciated() && !RingManager.getInstance().acceptCallIfIncomingPending()) {
				if (mAddress.getText().length() > 0) {
					// Sent through LocalBroadcastManager, so only receivers inside this app get
					// the "progress_dialog" intent with from=0.
					final Intent i = new Intent("progress_dialog");
					i.putExtra("from", 0);
					LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(i);
					((RingApplication) RingApplication.getAppContext()).sendCallAnalytics("DialerFragment");
					RingManager.getInstance().newOutgoingCall(mAddress, Ring.laInstance);

					if (Ring.DEBUGGING)
						Ring.debug("CallButton", "onClick", "mAddress=" + mAddress.getText().toString());
				} else if (getContext().getResources().getBoolean(R.bool.call_last_log_if_adress_is_empty)) {
					LinphoneCallLog log = null;
					LinphoneCallLog[] logs = RingManager.getLc().getCallLogs();

					// Stops at the first Outgoing entry in array order; incoming entries are
					// skipped.
					for (LinphoneCallLog l : logs) {
						if (l.getDirection() == CallDirection.Outgoing) {
							log = l;
							break;
						}
					}

					// No outgoing call in the logs leaves the widget empty, and the tap does
					// nothing.
					if (log == null) {
						if (Ring.DEBUGGING)
							Ring.debug("CallButton", "onClick", "log=null " + mAddress.getText().toString());
						return;
					}

					if (Ring.DEBUGGING)
						Ring.debug("CallButton", "onClick", "log=" + log.getTo().toString());

					LinphoneProxyConfig lpfc = RingManager.getLc().getDefaultProxyConfig();
					String number;

					// A target in the default proxy's domain keeps only the user part, e.g.
					// sip:1234@d becomes 1234. Any other domain, or no proxy, keeps the whole URI.
					// Both then have the prefix stripped.
					if (lpfc != null && log.getTo().getDomain().equals(lpfc.getDomain())) {
						number = log.getTo().getUserName();

						if (number != null)
							number = RingUtils.getNumberWithoutPrefix(number);
					} else {
						number = log.getTo().asStringUriOnly();

						if (number != null)
							number = RingUtils.getNumberWithoutPrefix(number);
					}

					mAddress.setText(number);

					// The variable is reused for the display name, which goes to setDisplayedName
					// rather than the address text.
					number = log.getTo().getDisplayName();

					if (number != null)
						number = RingUtils.getNumberWithoutPrefix(number);

					mAddress.setDisplayedName(number);
					// Puts the cursor after the filled-in text.
					mAddress.setSelection(mAddress.getText().toString().length());
				}
			}
		} catch (LinphoneCoreException e) {
			// A core error ends any call in progress and shows a toast naming the rejected
			// address.
			RingManager.getInstance().terminateCall();
			onWrongDestinationAddress();
		}

		// Runs after every tap path, including the error path, and clears the text if it is USSD;
		// the check uppercases the text first.
		if (RingUtils.isUSSD(mAddress.getText().toString().toUpperCase())) {
			mAddress.setText("");
		}
	}

	@Override
	public boolean onLongClick(View v) {
		String address = mAddress.getText().toString();

		// Returning false on empty text leaves the long press unconsumed.
		if (address.equals("")) {
			return false;
		}

		try {
			if (RingUtils.isUSSD(address)) {
				// Drops the last character and appends "#" encoded as %23, because a raw # in a
				// tel: URI would be read as a fragment. For example, *100# becomes *100%23.
				String prepareUSSD = address.substring(0, address.length()-1) + Uri.encode("#");

				// The USSD call is only launched when Ring.isLA() holds, through laInstance with
				// request code 1.
				if (Ring.isLA()) Ring.laInstance.startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + prepareUSSD)), 1);
			} else {
				RingUtils.makeGSMCall(address);
			}
		} catch (Exception e) {}

		// The long press counts as consumed even if dialing threw, because the catch above
		// swallows the error.
		return true;
	}

	protected void onWrongDestinationAddress(){
		// The warning text is formatted with the current address text.
		Toast.makeText(getContext(), String.format(RingUtils.getStringFromRes(R.string.warning_wrong_destination_address), mAddress.getText().toString()), Toast.LENGTH_LONG).show();
	}
}
