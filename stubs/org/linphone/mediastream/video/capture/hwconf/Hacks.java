// Stand-in for the linphone media streamer's device quirks table (not served by any registry):
// no device is known to have a built-in echo canceller.
package org.linphone.mediastream.video.capture.hwconf;

public class Hacks {

    public static boolean hasBuiltInEchoCanceller() {
        // Always false in this stub, while linphone's Hacks returns true for the device models it
        // lists.
        return false;
    }
}
