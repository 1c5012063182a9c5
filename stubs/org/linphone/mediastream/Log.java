// Stand-in for the linphone media streamer's logger (not served by any registry): the app only
// constructs it with its tag, and the in-memory engine writes no log of its own.
package org.linphone.mediastream;

public class Log {

    /**
     * Both arguments are ignored here, while linphone's Log sets the tag and the debug switch.
     */
    public Log(String tag, boolean enable) {
    }
}
