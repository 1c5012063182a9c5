// Stand-in for the linphone SIP engine (not served by any registry): in-memory calls,
// registrations, call history and settings, reported synchronously through the listeners
// (but for the echo calibration's end, which comes from the main loop).
// There is no network and no media; receiveCall() hands the core an incoming call, and
// callerGivesUp() ends it unanswered, as the network would.
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LinphoneCore {

    public enum RegistrationState {
        RegistrationNone,
        RegistrationProgress,
        RegistrationOk
    }

    public enum GlobalState {
        GlobalOn,
        GlobalOff
    }

    public enum MediaEncryption {
        None,
        SRTP,
        ZRTP
    }

    public enum EcCalibratorStatus {
        Done,
        DoneNoEcho,
        Failed
    }

    private final List<LinphoneCoreListener> listeners = new ArrayList<>();
    private final LpConfig config;
    private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<>();
    private final List<LinphoneAuthInfo> authInfos = new ArrayList<>();
    private final List<LinphoneCall> calls = new ArrayList<>();
    private final List<LinphoneCallLog> callLogs = new ArrayList<>();
    private PayloadType[] audioCodecs = {
            new PayloadType("PCMU"), new PayloadType("PCMA"), new PayloadType("GSM"), new PayloadType("G729"),
            new PayloadType("iLBC"), new PayloadType("speex"), new PayloadType("SILK"), new PayloadType("G722")
    };
    private LinphoneProxyConfig defaultProxyConfig;
    private boolean networkReachable = true;
    private boolean speakerEnabled;
    private boolean micMuted;
    private String playFile;
    private String ring;
    private MediaEncryption mediaEncryption = MediaEncryption.None;

    LinphoneCore(LinphoneCoreListener listener, String userConfigPath) {
        config = new LpConfig(userConfigPath);
        listeners.add(listener);
        for (LinphoneCoreListener l : listenersCopy()) l.globalState(this, GlobalState.GlobalOn, "Ready");
    }

    private List<LinphoneCoreListener> listenersCopy() {
        return new ArrayList<>(listeners);
    }

    public void addListener(LinphoneCoreListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LinphoneCoreListener listener) {
        listeners.remove(listener);
    }

    /**
     * Everything is reported as it happens, so there is nothing left to process here.
     */
    public void iterate() {
    }

    /**
     * Ends every call, writes the settings back and reports GlobalOff.
     */
    public void destroy() {
        terminateAllCalls();
        config.sync();
        for (LinphoneCoreListener l : listenersCopy()) l.globalState(this, GlobalState.GlobalOff, "Off");
    }

    public LpConfig getConfig() {
        return config;
    }

    // ---- accounts and registration ----

    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister)
            throws LinphoneCoreException {
        return new LinphoneProxyConfig(identity, LinphoneAddress.parse(identity), proxy, route, enableRegister);
    }

    public void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException {
        proxyConfigs.add(cfg);
        cfg.core = this;
        register(cfg);
    }

    public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        defaultProxyConfig = cfg;
    }

    public LinphoneProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public LinphoneProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new LinphoneProxyConfig[0]);
    }

    public void clearProxyConfigs() {
        for (LinphoneProxyConfig cfg : getProxyConfigList()) {
            unregister(cfg);
            cfg.core = null;
        }
        proxyConfigs.clear();
        defaultProxyConfig = null;
    }

    public void addAuthInfo(LinphoneAuthInfo info) {
        authInfos.add(info);
    }

    public void clearAuthInfos() {
        authInfos.clear();
    }

    public LinphoneAuthInfo[] getAuthInfosList() {
        return authInfos.toArray(new LinphoneAuthInfo[0]);
    }

    public void refreshRegisters() {
        for (LinphoneProxyConfig cfg : getProxyConfigList()) register(cfg);
    }

    /**
     * Losing the network drops every registration; getting it back registers again.
     */
    public void setNetworkReachable(boolean reachable) {
        if (reachable == networkReachable) return;
        networkReachable = reachable;
        refreshRegisters();
    }

    public boolean isNetworkReachable() {
        return networkReachable;
    }

    /**
     * A config that registers, while the network is reachable, goes through Progress to Ok;
     * otherwise it drops back to None.
     */
    void register(LinphoneProxyConfig cfg) {
        if (cfg.isRegisterEnabled() && networkReachable) {
            reportRegistration(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
            reportRegistration(cfg, RegistrationState.RegistrationOk, "Registration successful");
        } else {
            unregister(cfg);
        }
    }

    private void unregister(LinphoneProxyConfig cfg) {
        if (cfg.state != RegistrationState.RegistrationNone) {
            reportRegistration(cfg, RegistrationState.RegistrationNone, "Unregistered");
        }
    }

    private void reportRegistration(LinphoneProxyConfig cfg, RegistrationState state, String message) {
        cfg.state = state;
        for (LinphoneCoreListener l : listenersCopy()) l.registrationState(this, cfg, state, message);
    }

    // ---- calls ----

    /**
     * A destination with "@" is read as a full address; anything else is a user name (a number)
     * on the default proxy's domain.
     */
    public LinphoneAddress interpretUrl(String destination) throws LinphoneCoreException {
        if (destination.contains("@")) return LinphoneAddress.parse(destination);
        if (defaultProxyConfig == null) throw new LinphoneCoreException("No default proxy for " + destination);
        String user = destination.startsWith("sip:") ? destination.substring(4) : destination;
        return new LinphoneAddress(user, defaultProxyConfig.getDomain(), null);
    }

    public LinphoneCallParams createCallParams(LinphoneCall call) {
        return call == null ? new LinphoneCallParams() : call.currentParams.copy();
    }

    public LinphoneCall invite(String destination) throws LinphoneCoreException {
        return inviteAddressWithParams(interpretUrl(destination), createCallParams(null));
    }

    /**
     * The remote side answers at once: OutgoingInit, OutgoingProgress, OutgoingRinging,
     * Connected and StreamsRunning are reported in turn, unless a listener ends the call first.
     */
    public LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
        LinphoneCall call = new LinphoneCall(CallDirection.Outgoing, getLocalAddress(), to, params);
        calls.add(call);
        reportCall(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
        advance(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
        advance(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
        connect(call);
        return call;
    }

    /**
     * Stand-in only: a call from fromAddress (a full address, or a number on the default proxy's
     * domain) arrives and is reported as IncomingReceived.
     */
    public LinphoneCall receiveCall(String fromAddress) {
        LinphoneAddress from = interpretUrl(fromAddress);
        LinphoneCall call = new LinphoneCall(CallDirection.Incoming, getLocalAddress(), from, new LinphoneCallParams());
        calls.add(call);
        reportCall(call, LinphoneCall.State.IncomingReceived, "Incoming call");
        return call;
    }

    public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
        acceptCallWithParams(call, createCallParams(call));
    }

    public void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
        if (call.getState() != LinphoneCall.State.IncomingReceived) {
            throw new LinphoneCoreException("Call is not waiting to be answered");
        }
        call.currentParams = params.copy();
        connect(call);
    }

    public void declineCall(LinphoneCall call, Reason reason) {
        call.reason = reason;
        end(call, LinphoneCallLog.CallStatus.Declined, "Call declined");
    }

    /**
     * Stand-in only: the caller gives up before the incoming call is answered, as the network
     * reports it; the call is logged as missed.
     */
    public void callerGivesUp(LinphoneCall call) {
        end(call, LinphoneCallLog.CallStatus.Missed, "Call missed");
    }

    /**
     * An incoming call this phone ends before it was answered is logged as declined; an outgoing
     * one as aborted.
     */
    public void terminateCall(LinphoneCall call) {
        if (call == null) return;
        LinphoneCallLog.CallStatus status;
        if (call.connectedAt != 0) {
            status = LinphoneCallLog.CallStatus.Success;
        } else if (call.getDirection() == CallDirection.Incoming) {
            status = LinphoneCallLog.CallStatus.Declined;
        } else {
            status = LinphoneCallLog.CallStatus.Aborted;
        }
        end(call, status, "Call terminated");
    }

    public void terminateAllCalls() {
        for (LinphoneCall call : getCalls()) terminateCall(call);
    }

    /**
     * The newest call still going (also one waiting to be answered), or null.
     */
    public LinphoneCall getCurrentCall() {
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    public LinphoneCall[] getCalls() {
        return calls.toArray(new LinphoneCall[0]);
    }

    public int getCallsNb() {
        return calls.size();
    }

    public boolean isIncall() {
        return !calls.isEmpty();
    }

    public boolean isInComingInvitePending() {
        for (LinphoneCall call : calls) {
            if (call.getState() == LinphoneCall.State.IncomingReceived) return true;
        }
        return false;
    }

    /**
     * Newest first.
     */
    public LinphoneCallLog[] getCallLogs() {
        return callLogs.toArray(new LinphoneCallLog[0]);
    }

    public void removeCallLog(LinphoneCallLog log) {
        callLogs.remove(log);
    }

    private LinphoneAddress getLocalAddress() {
        if (defaultProxyConfig != null) return defaultProxyConfig.getAddress();
        return new LinphoneAddress(null, "localhost", null);
    }

    private void connect(LinphoneCall call) {
        if (!calls.contains(call)) return;
        call.connectedAt = System.currentTimeMillis();
        reportCall(call, LinphoneCall.State.Connected, "Connected");
        advance(call, LinphoneCall.State.StreamsRunning, "Streams running");
    }

    /**
     * The call leaves getCalls() and its entry goes to the head of the history before CallEnd
     * and CallReleased are reported.
     */
    private void end(LinphoneCall call, LinphoneCallLog.CallStatus status, String message) {
        if (!calls.remove(call)) return;
        call.endedAt = System.currentTimeMillis();
        call.log.status = status;
        call.log.duration = call.getDuration();
        callLogs.add(0, call.log);
        reportCall(call, LinphoneCall.State.CallEnd, message);
        reportCall(call, LinphoneCall.State.CallReleased, "Call released");
    }

    /**
     * Reports the next state only while the call is still going.
     */
    private void advance(LinphoneCall call, LinphoneCall.State state, String message) {
        if (calls.contains(call)) reportCall(call, state, message);
    }

    private void reportCall(LinphoneCall call, LinphoneCall.State state, String message) {
        call.state = state;
        for (LinphoneCoreListener l : listenersCopy()) l.callState(this, call, state, message);
    }

    // ---- audio, video and media settings ----

    public void enableSpeaker(boolean enable) {
        // Only a stored flag; no audio is routed, where the engine switches output to the speaker.
        speakerEnabled = enable;
    }

    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    public void muteMic(boolean mute) {
        micMuted = mute;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public void setPlayFile(String path) {
        // Only stored; nothing is ever played, where the engine plays this file to the remote
        // side.
        playFile = path;
    }

    public void setRing(String path) {
        // Only stored; no ringtone sounds for incoming calls, unlike the engine.
        ring = path;
    }

    public void enableEchoCancellation(boolean enable) {
        config.setBool("sound", "echocancellation", enable);
    }

    /**
     * There is no sound path to measure, so calibration finishes with no delay; its end is reported
     * afterwards from the main loop, as the engine reports it from its own.
     */
    public void startEchoCalibration(Object data) throws LinphoneCoreException {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (LinphoneCoreListener l : listenersCopy()) l.ecCalibrationStatus(this, EcCalibratorStatus.Done, 0, data);
        });
    }

    public PayloadType[] getAudioCodecs() {
        return audioCodecs.clone();
    }

    public void setAudioCodecs(PayloadType[] codecs) {
        audioCodecs = codecs.clone();
    }

    public void enablePayloadType(PayloadType pt, boolean enable) throws LinphoneCoreException {
        pt.enabled = enable;
    }

    public boolean isPayloadTypeEnabled(PayloadType pt) {
        return pt.enabled;
    }

    public String[] getSupportedVideoSizes() {
        // A fixed list; the engine reports the sizes its build and camera support.
        return new String[] {"720p", "vga", "qvga", "qcif"};
    }

    public void setPreferredVideoSizeByName(String name) {
        config.setString("video", "size", name);
    }

    public String getVideoPreset() {
        return config.getString("video", "preset", null);
    }

    public void setUploadBandwidth(int bandwidth) {
        config.setInt("net", "upload_bw", bandwidth);
    }

    public void setDownloadBandwidth(int bandwidth) {
        config.setInt("net", "download_bw", bandwidth);
    }

    /**
     * Encryption is only a stored choice here, so every kind is accepted.
     */
    public boolean mediaEncryptionSupported(MediaEncryption menc) {
        return true;
    }

    public void setMediaEncryption(MediaEncryption menc) {
        mediaEncryption = menc;
    }

    public MediaEncryption getMediaEncryption() {
        return mediaEncryption;
    }
}
