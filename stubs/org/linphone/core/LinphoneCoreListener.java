// Stand-in for the linphone SIP engine (not served by any registry): callbacks of the in-memory core.
package org.linphone.core;

/**
 * Linphone's listener declares many more callbacks than these four.
 */
public interface LinphoneCoreListener {

    void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);

    void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String smessage);

    void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message);

    void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delay_ms, Object data);
}
