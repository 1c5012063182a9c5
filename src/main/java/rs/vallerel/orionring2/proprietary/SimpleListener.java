/*
 * Groups the callback interfaces that RingManager notifies on core events, each a sub-interface of
 * SimpleListener so they can all be held under one type.
 */
package rs.vallerel.orionring2.proprietary;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;

/**
 * Listeners that {@link rs.vallerel.orionring2.RingManager} calls on core events.
 */
public interface SimpleListener {

	interface LinphoneOnCallStateChangedListener extends SimpleListener {
		void onCallStateChanged(LinphoneCall call, State state, String message);
	}
}
