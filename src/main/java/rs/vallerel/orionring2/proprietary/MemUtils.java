/*
 * Converts JVM heap figures to megabytes: free is the maximum heap the runtime may grow to, minus
 * the heap currently reserved.
 */
package rs.vallerel.orionring2.proprietary;

public class MemUtils {
    public static final float BYTES_IN_MB = 1024 * 1024;
    
    public static float megabytesFree() {
        float usedMegs = Runtime.getRuntime().totalMemory() / BYTES_IN_MB;
        return megabytesAvailable() - usedMegs;
    }
    
    public static float megabytesAvailable() {
        return Runtime.getRuntime().maxMemory() / BYTES_IN_MB;
    }
}
