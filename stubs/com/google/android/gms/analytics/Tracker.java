// Stand-in for the Google Analytics Tracker (not served here): holds what is set, sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Sends nothing, while the real Tracker dispatches the hit.
     */
    public void send(Map<String, String> hit) {
    }
}
