// Stand-in for the linphone SIP engine (not served by any registry): one in-memory call whose
// state the core moves on; no network or media.
package org.linphone.core;

import java.util.Date;

public class LinphoneCall {

    public enum State {
        IncomingReceived,
        OutgoingInit,
        OutgoingProgress,
        OutgoingRinging,
        Connected,
        StreamsRunning,
        CallEnd,
        CallReleased
    }

    private static int callCount = 0;

    private final CallDirection direction;
    private final LinphoneAddress remoteAddress;
    private final LinphoneCallParams remoteParams;
    final LogEntry log;
    State state;
    LinphoneCallParams currentParams;
    Reason reason = Reason.None;
    long connectedAt;
    long endedAt;

    LinphoneCall(CallDirection direction, LinphoneAddress localAddress, LinphoneAddress remoteAddress, LinphoneCallParams params) {
        this.direction = direction;
        this.remoteAddress = remoteAddress;
        this.currentParams = params.copy();
        this.remoteParams = params.copy();
        callCount++;
        if (direction == CallDirection.Incoming) {
            // The call ID is this process's call counter as a string, where the engine uses the
            // SIP Call-ID.
            log = new LogEntry(String.valueOf(callCount), remoteAddress, localAddress, direction);
        } else {
            log = new LogEntry(String.valueOf(callCount), localAddress, remoteAddress, direction);
        }
    }

    public State getState() {
        return state;
    }

    public LinphoneAddress getRemoteAddress() {
        return remoteAddress;
    }

    public CallDirection getDirection() {
        return direction;
    }

    public LinphoneCallLog getCallLog() {
        return log;
    }

    public LinphoneCallParams getCurrentParamsCopy() {
        return currentParams.copy();
    }

    public LinphoneCallParams getRemoteParams() {
        // There is no remote side, so these are the params the call was created with, copied once;
        // the engine reports what the peer offered.
        return remoteParams;
    }

    /**
     * Seconds since the call was connected, up to its end; 0 for a call never connected.
     */
    public int getDuration() {
        if (connectedAt == 0) return 0;
        long end = endedAt != 0 ? endedAt : System.currentTimeMillis();
        return (int) ((end - connectedAt) / 1000);
    }

    public Reason getReason() {
        return reason;
    }

    /**
     * The history entry of this call; the core fills in status and duration when the call ends.
     */
    static class LogEntry implements LinphoneCallLog {
        private final String callId;
        private final LinphoneAddress from;
        private final LinphoneAddress to;
        private final CallDirection direction;
        private final long timestamp = System.currentTimeMillis();
        CallStatus status = CallStatus.Success;
        int duration;

        LogEntry(String callId, LinphoneAddress from, LinphoneAddress to, CallDirection direction) {
            this.callId = callId;
            this.from = from;
            this.to = to;
            this.direction = direction;
        }

        @Override
        public String getCallId() {
            return callId;
        }

        @Override
        public LinphoneAddress getFrom() {
            return from;
        }

        @Override
        public LinphoneAddress getTo() {
            return to;
        }

        @Override
        public CallDirection getDirection() {
            return direction;
        }

        @Override
        public CallStatus getStatus() {
            return status;
        }

        /**
         * Start of the call in milliseconds since the epoch.
         */
        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public String getStartDate() {
            return new Date(timestamp).toString();
        }

        @Override
        public int getCallDuration() {
            return duration;
        }

        @Override
        public boolean wasConference() {
            // Always false here, as this stub has no conferences.
            return false;
        }
    }
}
