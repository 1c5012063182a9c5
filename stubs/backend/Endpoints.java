// Stand-in backend's endpoints (see Backend.java): each works out its reply from the request
// and the store, with the request and reply shapes the app's callers use.
package backend;

final class Endpoints {

    private Endpoints() {
    }

    static void register() {
        ProvisioningEndpoints.register();
        CallEndpoints.register();
        ContactEndpoints.register();
        ChatEndpoints.register();
        SettingsEndpoints.register();
        StickerEndpoints.register();
    }
}
