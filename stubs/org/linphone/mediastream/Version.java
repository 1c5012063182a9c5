// Stand-in for the linphone media streamer's Android version check (not served by any registry).
package org.linphone.mediastream;

import android.os.Build;

public class Version {

    public static boolean sdkAboveOrEqual(int value) {
        return Build.VERSION.SDK_INT >= value;
    }
}
