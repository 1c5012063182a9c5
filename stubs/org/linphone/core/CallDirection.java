// Stand-in for the linphone SIP engine (not served by any registry): direction of a call.
package org.linphone.core;

public enum CallDirection {
    Incoming,
    Outgoing
}
