/*
 * Runs a loopback-only HTTP CONNECT proxy and installs it as a WebView proxy override, so WebView
 * connections to a fixed set of hosts are tunnelled to the IP of the current candidate, and
 * everything else connects directly. prepare() publishes the candidate in the volatile route
 * field, (re)opens the listener when needed and installs the override; an accept thread hands each
 * connection to the shared IO pool, where tunnel() checks the CONNECT line against route and
 * relays bytes both ways. clear() drops the route and removes the override, and active() reports
 * the route only while the override is installed and the candidate has not expired.
 */
package com.chat.base.net;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import com.chat.base.config.WKApiConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Local CONNECT proxy that sends WebView traffic for the listed hosts to the active candidate's IP. */
public final class CFWebViewTunnel {
    /**
     * With zero core threads and a SynchronousQueue nothing is queued: a task either gets one of
     * at most 32 threads or is rejected by AbortPolicy. Idle threads exit after 30 s. Each open
     * tunnel holds two of these threads, one per direction.
     */
    private static final ExecutorService IO = new ThreadPoolExecutor(
            0, 32, 30, TimeUnit.SECONDS, new SynchronousQueue<>(),
            runnable -> { Thread thread = new Thread(runnable, "cf-web-tunnel"); thread.setDaemon(true); return thread; },
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Written under the class lock in prepare/clear but read without a lock by tunnel threads,
     * hence volatile.
     */
    private static volatile CFCandidatePool.Candidate route;
    private static ServerSocket listener;
    /**
     * Set to true only from the setProxyOverride completion callback and back to false only from
     * the clearProxyOverride callback.
     */
    private static volatile boolean installed;
    /** True from a setProxyOverride request until clear asks for its removal. */
    private static volatile boolean requested;

    public static boolean supported() {
        return WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)
                && WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE_REVERSE_BYPASS)
                && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
    }

    public static CFCandidatePool.Candidate active() {
        CFCandidatePool.Candidate current = route;
        return installed && current != null && current.expires > System.currentTimeMillis() ? current : null;
    }

    public static synchronized void prepare(CFCandidatePool.Candidate candidate, Runnable ready) {
        CFCandidatePool.Candidate previous = route;
        route = candidate;
        // In these cases the override is left as it is; ready still runs so the caller is never
        // left waiting.
        if (candidate == null || !supported()) { ready.run(); return; }
        try {
            // The same candidate key keeps the existing listener and port, and only the route swap
            // above takes effect. A new key closes the old listener, which makes its accept()
            // throw and its accept thread exit.
            if (listener == null || previous == null || !previous.key().equals(candidate.key())) {
                if (listener != null) listener.close();
                final ServerSocket current = listener = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
                Thread accept = new Thread(() -> {
                    while (!current.isClosed()) {
                        try {
                            Socket inbound = current.accept();
                            // When the pool is saturated the connection is closed at once instead
                            // of waiting.
                            try { IO.execute(() -> tunnel(inbound)); }
                            catch (RejectedExecutionException ignored) { inbound.close(); }
                        }
                        catch (IOException ignored) { break; }
                    }
                }, "cf-web-accept");
                accept.setDaemon(true);
                accept.start();
            }
            ProxyConfig.Builder config = new ProxyConfig.Builder()
                    .addProxyRule("http://127.0.0.1:" + listener.getLocalPort())
                    .setReverseBypassEnabled(true);
            for (String host : CFCandidatePool.DREAM_HOSTS) config.addBypassRule(host);
            config.addBypassRule("cover-route.example");
            requested = true;
            // installed is set before ready runs, so code in ready already sees active() report
            // the route.
            ProxyController.getInstance().setProxyOverride(config.build(), Runnable::run,
                    () -> { installed = true; ready.run(); });
        } catch (Exception ignored) {
            // Clearing route makes tunnel() refuse every connection after a failed setup.
            route = null;
            ready.run();
        }
    }

    public static synchronized void clear(Runnable cleared) {
        route = null;
        // When no override was requested there is nothing to remove, so the callback runs
        // immediately. One still being installed is removed after it.
        if (!requested || !supported()) { cleared.run(); return; }
        requested = false;
        ProxyController.getInstance().clearProxyOverride(Runnable::run, () -> {
            installed = false;
            cleared.run();
        });
    }

    private static void tunnel(Socket socket) {
        try (socket) {
            // The 10 s timeout only bounds reading the CONNECT header.
            socket.setSoTimeout(10_000);
            InputStream downstream = socket.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // Reading one byte at a time stops exactly at CRLFCRLF, so the client's first TLS
            // bytes stay in the stream for the relay. The 8192-byte cap limits header size.
            while (head.size() < 8192) {
                int next = downstream.read();
                if (next == -1) break;
                head.write(next);
                byte[] bytes = head.toByteArray();
                if (bytes.length >= 4 && bytes[bytes.length - 4] == '\r'
                        && bytes[bytes.length - 3] == '\n' && bytes[bytes.length - 2] == '\r'
                        && bytes[bytes.length - 1] == '\n') break;
            }
            // For example "CONNECT node.site-g.example:443 HTTP/1.1" splits into three parts, with
            // the target at index 1.
            String[] line = new String(head.toByteArray(), StandardCharsets.US_ASCII)
                    .split("\\r\\n", 2)[0].split(" ");
            if (line.length != 3 || !line[0].equals("CONNECT")) throw new IOException("CONNECT required");
            String target = line[1];
            int colon = target.lastIndexOf(':');
            // lastIndexOf takes the last colon; colon < 1 rejects an empty host, and any port
            // other than 443 is refused.
            if (colon < 1 || !target.substring(colon + 1).equals("443")) throw new IOException("port");
            String host = target.substring(0, colon);
            if (!CFCandidatePool.allowedHost("dream", host)
                    && !host.equals("cover-route.example")) throw new IOException("host");
            // route is read once so a concurrent prepare cannot change the destination partway
            // through.
            CFCandidatePool.Candidate selected = route;
            if (selected == null || (!selected.host.equals(host)
                    && !host.equals("cover-route.example"))
                    || selected.expires <= System.currentTimeMillis()) throw new IOException("no live route");
            try (Socket upstream = new Socket()) {
                // The raw bytes go to the candidate IP, so the client's own TLS handshake still
                // names the requested host.
                upstream.connect(WKApiConfig.socketAddress(selected.ip, 443), 2_500);
                upstream.setSoTimeout(120_000);
                socket.setSoTimeout(120_000);
                // The 200 reply is sent only after the upstream connect succeeds; on failure the
                // client sees the socket close with no reply.
                socket.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                socket.getOutputStream().flush();
                // On client EOF, shutdownOutput half-closes so the server still finishes sending.
                // On error, closing upstream ends the server-to-client copy below. A rejected
                // submit falls to the outer catch, which closes both sockets.
                Future<?> clientToServer = IO.submit(() -> {
                    try { copy(downstream, upstream.getOutputStream()); upstream.shutdownOutput(); }
                    catch (Exception ignored) { try { upstream.close(); } catch (Exception ignored2) { } }
                });
                try {
                    copy(upstream.getInputStream(), socket.getOutputStream());
                } finally {
                    // Once the server side ends, the other direction is cancelled, and
                    // try-with-resources then closes upstream and the client socket.
                    clientToServer.cancel(true);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        // Flushing after every chunk forwards interactive TLS records without delay.
        for (int length; (length = in.read(buffer)) != -1; ) { out.write(buffer, 0, length); out.flush(); }
    }
}
