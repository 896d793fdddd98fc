/*
 * Starts the stand-in servers once per JVM, on this machine, and points the app's setting at them
 * (JVM property wk.api.origin). Test scope only.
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

    public static synchronized void start() {
        if (api != null) return;
        try {
            api = new ApiServer(0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("wk.api.origin", api.origin());
    }
}
