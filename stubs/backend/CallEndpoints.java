// Stand-in backend's call endpoints (see Backend.java).
package backend;

final class CallEndpoints {

    private CallEndpoints() {
    }

    static void register() {
    }
}
