/*
 * Starts the stand-in servers once per JVM, on this machine, and points the app's setting at them
 * (JVM property wk.stand-ins, "kind=address,..."; see WKApiConfig). A test certificate, made here,
 * serves the stand-ins' TLS listeners; the JVM's trust store setting (javax.net.ssl.trustStore)
 * is pointed at it, so the app's HTTPS and WSS clients trust only it. Test scope only.
 */
package stubs.server;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class StandIns {
    private static ApiServer api;
    private static ImServer im;
    private static HandshakeCertificates serverCertificates;

    private StandIns() {
    }

    public static synchronized ApiServer api() {
        start();
        return api;
    }

    public static synchronized ImServer im() {
        start();
        return im;
    }

    /** The TLS context of every stand-in listener (made on first use). */
    public static synchronized SSLContext tls() {
        if (serverCertificates == null) {
            HeldCertificate certificate = new HeldCertificate.Builder()
                    .commonName("stand-in")
                    .addSubjectAlternativeName("localhost")
                    .addSubjectAlternativeName("127.0.0.1")
                    .addSubjectAlternativeName("im-ws.service.example")
                    .addSubjectAlternativeName("*.service.example")
                    .addSubjectAlternativeName("ip-directory.example")
                    .addSubjectAlternativeName("node.site-g.example") // the Dream CF candidates (DreamRoutes)
                    .addSubjectAlternativeName("node.site-h.example")
                    .addSubjectAlternativeName("api-backup.site-f.example")
                    .duration(2, java.util.concurrent.TimeUnit.DAYS)
                    .build();
            serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
            try {
                KeyStore trust = KeyStore.getInstance("PKCS12");
                trust.load(null, null);
                trust.setCertificateEntry("stand-in", certificate.certificate());
                File file = File.createTempFile("stand-in-trust", ".p12");
                file.deleteOnExit();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    trust.store(out, "stand-in".toCharArray());
                }
                System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
                System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return serverCertificates.sslContext();
    }

    /** Adds one kind=address pair to the app's setting; call before the app reads it. */
    public static synchronized void setting(String kind, String address) {
        String current = System.getProperty("wk.stand-ins", "");
        System.setProperty("wk.stand-ins", (current.isEmpty() ? "" : current + ",") + kind + "=" + address);
    }

    public static synchronized void start() {
        if (api != null) return;
        // The JDK's HTTP server closes a connection idle for 30 s, while OkHttp pools it for 5 min
        // and the route pool's clients do not retry a dead one: keep idle connections as long.
        System.setProperty("sun.net.httpserver.idleInterval", "300");
        try {
            api = new ApiServer(0, tls());
            im = new ImServer(api.accounts, tls());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        HttpRoutes.install(api);
        ShortDramaRoutes.install(api);
        DreamRoutes.install(api);
        VideoRoutes.install(api);
        CrystalGiftRoutes.install(api);
        PoolRoutes.install(api);
        CallRoutes.install(api, im);
        MediaRoutes.install(api);
        setting("api", api.origin());
        setting("tls", api.tlsOrigin());
        setting("im", im.tcpAddress());
        setting("wss", im.wssAddress());
    }
}
