/*
 * Holds one static screen wake lock: acquire replaces any held lock with a new one that wakes the
 * screen and lasts one second, and release frees it early and clears it.
 */
package rs.vallerel.orionring2.proprietary;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLocker {
    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context) {
        // the timed lock may already have expired; releasing it again would throw
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE, "WakeLock");
        // The 1000 ms timeout releases the lock by itself.
        wakeLock.acquire(1000);
    }

    public static void release() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
    }
}
