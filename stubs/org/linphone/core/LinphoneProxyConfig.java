// Stand-in for the linphone SIP engine (not served by any registry): one SIP account whose
// registration the in-memory core grants at once while the network is reachable.
package org.linphone.core;

public class LinphoneProxyConfig {
    private final String identity;
    private final LinphoneAddress address;
    private String proxy;
    private String route;
    private boolean registerEnabled;
    private int expires;
    LinphoneCore core;
    LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

    LinphoneProxyConfig(String identity, LinphoneAddress address, String proxy, String route, boolean enableRegister) {
        this.identity = identity;
        this.address = address;
        this.proxy = proxy;
        this.route = route;
        this.registerEnabled = enableRegister;
    }

    public String getIdentity() {
        return identity;
    }

    public LinphoneAddress getAddress() {
        return address;
    }

    public String getDomain() {
        return address.getDomain();
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) throws LinphoneCoreException {
        // Any string is accepted here, while linphone throws LinphoneCoreException for a proxy
        // address it cannot parse.
        this.proxy = proxy;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) throws LinphoneCoreException {
        this.route = route;
    }

    public void enableRegister(boolean enable) {
        registerEnabled = enable;
    }

    boolean isRegisterEnabled() {
        return registerEnabled;
    }

    public void setExpires(int seconds) {
        // The period is stored but never read, since the field is private with no getter, while
        // linphone applies it to the REGISTER expiry.
        expires = seconds;
    }

    public LinphoneCore.RegistrationState getState() {
        return state;
    }

    public boolean isRegistered() {
        return state == LinphoneCore.RegistrationState.RegistrationOk;
    }

    /**
     * Starts a change; the changed settings take effect at done().
     */
    public void edit() {
    }

    /**
     * Registers again (or unregisters) through the core this config was added to.
     */
    public void done() {
        if (core != null) core.register(this);
    }
}
