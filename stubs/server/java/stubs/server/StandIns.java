/*
 * Starts the stand-in servers once per JVM, on this machine, and points the app's setting at them
 * (JVM property wk.stand-ins, "kind=address,..."; see WKApiConfig). Test scope only.
 */
package stubs.server;

public final class StandIns {
    private static ApiServer api;

    private StandIns() {
    }

    public static synchronized ApiServer api() {
        start();
        return api;
    }

    /** Adds one kind=address pair to the app's setting; call before the app reads it. */
    public static synchronized void setting(String kind, String address) {
        String current = System.getProperty("wk.stand-ins", "");
        System.setProperty("wk.stand-ins", (current.isEmpty() ? "" : current + ",") + kind + "=" + address);
    }

    public static synchronized void start() {
        if (api != null) return;
        try {
            api = new ApiServer(0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        setting("api", api.origin());
    }
}
