// Stand-in for the linphone SIP engine (not served by any registry): media options of a call.
package org.linphone.core;

public class LinphoneCallParams {
    private boolean videoEnabled;
    private boolean lowBandwidth;

    LinphoneCallParams() {
    }

    LinphoneCallParams copy() {
        LinphoneCallParams params = new LinphoneCallParams();
        params.videoEnabled = videoEnabled;
        params.lowBandwidth = lowBandwidth;
        return params;
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public void enableLowBandwidth(boolean enable) {
        lowBandwidth = enable;
    }
}
