// Stand-in for the linphone SIP engine (not served by any registry): why a call was refused.
package org.linphone.core;

public enum Reason {
    None,
    Declined,
    Busy
}
