// Stand-in for the linphone SIP engine (not served by any registry): the engine's checked error.
package org.linphone.core;

public class LinphoneCoreException extends Exception {

    public LinphoneCoreException(String message) {
        super(message);
    }
}
