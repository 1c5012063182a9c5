// Stand-in for the linphone SIP engine (not served by any registry): an audio codec the
// in-memory core offers; no media is ever encoded.
package org.linphone.core;

public class PayloadType {
    private final String mime;
    boolean enabled = true;

    PayloadType(String mime) {
        this.mime = mime;
    }

    public String getMime() {
        return mime;
    }
}
