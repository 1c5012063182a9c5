// Stand-in for Firebase Realtime Database ServerValue (not served here): TIMESTAMP is a
// marker that the in-memory tree replaces with the current time in ms when it is stored.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
