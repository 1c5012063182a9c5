// Stand-in backend's start, sign-up and profile endpoints (see Backend.java).
package backend;

final class ProvisioningEndpoints {

    private ProvisioningEndpoints() {
    }

    static void register() {
    }
}
