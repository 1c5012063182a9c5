// Stand-in backend's store (see Backend.java): what the endpoints keep, in memory.
package backend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Store {

    /** Uploaded or served files by name. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
}
