// Stand-in for the linphone SIP engine (not served by any registry): the engine's error.
// Unchecked, because Provisioning catches it around code that never throws it.
package org.linphone.core;

/**
 * Extends RuntimeException in this stub, while linphone's LinphoneCoreException is a checked
 * Exception.
 */
public class LinphoneCoreException extends RuntimeException {

    public LinphoneCoreException(String message) {
        super(message);
    }
}
