// Stand-in for the linphone SIP engine (not served by any registry): a SIP address
// ("Name" <sip:user@domain:port;transport=tcp>) parsed and printed in memory.
package org.linphone.core;

public class LinphoneAddress {

    public enum TransportType {
        LinphoneTransportUdp("udp"),
        LinphoneTransportTcp("tcp"),
        LinphoneTransportTls("tls");

        private final String param;

        TransportType(String param) {
            this.param = param;
        }
    }

    private final String userName;
    private final String domain;
    private String displayName;
    private int port;
    private TransportType transport;

    LinphoneAddress(String userName, String domain, String displayName) {
        this.userName = userName;
        this.domain = domain;
        this.displayName = displayName;
    }

    /**
     * Reads an address with an optional display name, "sip:" or "sips:" scheme, user part, port
     * and transport parameter. Only a missing domain or a bad port is refused.
     */
    static LinphoneAddress parse(String text) throws LinphoneCoreException {
        String uri = text.trim();
        String displayName = null;
        int open = uri.indexOf('<');
        if (open >= 0) {
            int close = uri.indexOf('>', open);
            if (close < 0) throw new LinphoneCoreException("Cannot parse address: " + text);
            displayName = uri.substring(0, open).trim().replace("\"", "");
            if (displayName.isEmpty()) displayName = null;
            uri = uri.substring(open + 1, close);
        }
        if (uri.startsWith("sip:")) {
            uri = uri.substring(4);
        } else if (uri.startsWith("sips:")) {
            uri = uri.substring(5);
        }

        String[] parts = uri.split(";");
        TransportType transport = null;
        for (int i = 1; i < parts.length; i++) {
            for (TransportType t : TransportType.values()) {
                if (parts[i].equalsIgnoreCase("transport=" + t.param)) transport = t;
            }
        }

        String host = parts[0];
        String user = null;
        int at = host.lastIndexOf('@');
        if (at >= 0) {
            user = host.substring(0, at);
            host = host.substring(at + 1);
        }
        int port = 0;
        int colon = host.indexOf(':');
        if (colon >= 0) {
            try {
                port = Integer.parseInt(host.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new LinphoneCoreException("Cannot parse address: " + text);
            }
            host = host.substring(0, colon);
        }
        if (host.isEmpty()) throw new LinphoneCoreException("Cannot parse address: " + text);

        LinphoneAddress address = new LinphoneAddress(user, host, displayName);
        address.port = port;
        address.transport = transport;
        return address;
    }

    public String getUserName() {
        return userName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    public String asStringUriOnly() {
        StringBuilder uri = new StringBuilder("sip:");
        if (userName != null) uri.append(userName).append('@');
        uri.append(domain);
        if (port > 0) uri.append(':').append(port);
        // UDP is the default transport, so only TCP and TLS are written out.
        if (transport != null && transport != TransportType.LinphoneTransportUdp) {
            uri.append(";transport=").append(transport.param);
        }
        return uri.toString();
    }

    public String asString() {
        if (displayName == null) return asStringUriOnly();
        return "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }

    @Override
    public String toString() {
        return asString();
    }
}
