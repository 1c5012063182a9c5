// Stand-in for the linphone SIP engine (not served by any registry): creates the in-memory core,
// addresses and credentials.
package org.linphone.core;

import android.content.Context;

public class LinphoneCoreFactory {
    private static final LinphoneCoreFactory instance = new LinphoneCoreFactory();

    public static LinphoneCoreFactory instance() {
        return instance;
    }

    /**
     * The in-memory core writes no engine log, so there is nothing to switch.
     */
    public void setDebugMode(boolean enable, String tag) {
    }

    /**
     * Settings come from userConfigPath only; the factory file and the context are not read.
     */
    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String userConfigPath, String factoryConfigPath,
                                           Object userData, Context context) throws LinphoneCoreException {
        return new LinphoneCore(listener, userConfigPath);
    }

    public LinphoneAuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        // The userid and ha1 arguments are dropped here, while linphone's factory keeps both in
        // the auth info it returns.
        return new LinphoneAuthInfo(username, passwd, realm, domain);
    }

    public LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException {
        return LinphoneAddress.parse(address);
    }

    public LinphoneAddress createLinphoneAddress(String username, String domain, String displayName) {
        return new LinphoneAddress(username, domain, displayName);
    }
}
