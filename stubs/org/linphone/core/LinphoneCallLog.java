// Stand-in for the linphone SIP engine (not served by any registry): one entry of the call history.
package org.linphone.core;

public interface LinphoneCallLog {

    enum CallStatus {
        Success,
        Aborted,
        Missed,
        Declined
    }

    String getCallId();

    LinphoneAddress getFrom();

    LinphoneAddress getTo();

    CallDirection getDirection();

    CallStatus getStatus();

    long getTimestamp();

    String getStartDate();

    int getCallDuration();

    boolean wasConference();
}
