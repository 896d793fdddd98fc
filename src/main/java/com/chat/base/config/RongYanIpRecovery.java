/*
 * Turns a signed route list into API and WebSocket nodes for NetworkDirectory. discover() first
 * re-verifies the response stored in SharedPreferences. Only when that yields nothing does it
 * fetch from both seed addresses at once, keep the first response that verifies, and store it raw.
 * verify() checks the Ed25519 signature, the claim window and every route before building any
 * node. retryAfter limits network attempts to one per 30 seconds, and the two-thread pool is
 * shared by all instances.
 */
package com.chat.base.config;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorvevan.wukongim.message.RongYanPagesAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/** Verifies a signed IP route list before it can affect transport. */
final class RongYanIpRecovery {
    /**
     * Receives one seed IP and returns the response body. A null fetcher passed to the constructor
     * falls back to the private HTTPS fetch.
     */
    interface Fetcher { String fetch(String ip) throws Exception; }
    private static final String HOST = "ip-directory.example", PATH = "/v1/common/ip-recovery";
    private static final String[] SEEDS = {"203.0.113.10", "203.0.113.20"};
    /**
     * Caps both the bytes read from the network and the length of the string that verify accepts.
     */
    private static final int LIMIT = 16 * 1024;
    private static final ExecutorService DISCOVERY = Executors.newFixedThreadPool(2);
    private final SharedPreferences preferences; private final byte[] publicKey; private final Fetcher fetcher; private long retryAfter;
    RongYanIpRecovery(SharedPreferences preferences, byte[] publicKey) { this(preferences, publicKey, null); }
    /**
     * The key is cloned, so later changes to the caller's array cannot alter verification.
     */
    RongYanIpRecovery(SharedPreferences preferences, byte[] publicKey, Fetcher fetcher) { this.preferences = preferences; this.publicKey = publicKey.clone(); this.fetcher = fetcher == null ? this::fetch : fetcher; }

    List<NetworkDirectory.Node> cached() {
        // Ed25519PublicKeyParameters needs exactly 32 bytes, so any other length disables
        // recovery.
        if (publicKey.length != 32) return Collections.emptyList();
        // The stored text is verified again on every call, so a stored list stops being returned
        // once its expiry passes.
        return verify(preferences.getString("signed_ip_recovery", ""));
    }

    synchronized List<NetworkDirectory.Node> discover() {
        List<NetworkDirectory.Node> cached = cached();
        if (!cached.isEmpty()) return cached;
        if (publicKey.length != 32) return Collections.emptyList();
        long now = SystemClock.elapsedRealtime();
        if (now < retryAfter) return Collections.emptyList();
        // The window is set before fetching, so a failed round makes every call in the next 30 s
        // return empty without touching the network.
        retryAfter = now + 30_000L;
        CompletionService<String> completions = new ExecutorCompletionService<>(DISCOVERY);
        List<Future<String>> futures = new ArrayList<>();
        // The deadline is 200 ms longer than each client's 8 s call timeout.
        long deadline = now + 8_200L;
        for (String seed : SEEDS) futures.add(completions.submit(() -> fetcher.fetch(seed)));
        try {
            for (int index = 0; index < SEEDS.length; index++) {
                long remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining <= 0) return Collections.emptyList();
                // Takes whichever fetch finishes first. A null result means the shared deadline
                // ran out before any fetch completed.
                Future<String> completed = completions.poll(remaining, TimeUnit.MILLISECONDS);
                if (completed == null) return Collections.emptyList();
                try {
                    String response = completed.get();
                    List<NetworkDirectory.Node> verified = verify(response);
                    if (!verified.isEmpty()) {
                        // The raw envelope is stored rather than the nodes, so cached() re-checks
                        // the signature and expiry later.
                        preferences.edit().putString("signed_ip_recovery", response).apply();
                        Log.i("RongYanIpRecovery", "verified discovery nodes=" + verified.size());
                        return verified;
                    }
                    Log.w("RongYanIpRecovery", "discovery response rejected");
                } catch (ExecutionException ignored) {
                    Log.w("RongYanIpRecovery", "discovery transport failed");
                }
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every exit, including early returns, and interrupts any fetch still in
            // flight.
            for (Future<String> future : futures) future.cancel(true);
        }
        return Collections.emptyList();
    }

    private String fetch(String ip) throws IOException {
        // A new client is built per fetch with no proxy, no redirects and no connection retry.
        OkHttpClient client = WKApiConfig.net(new OkHttpClient.Builder().proxy(Proxy.NO_PROXY).followRedirects(false).followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .callTimeout(8, TimeUnit.SECONDS)
                .dns(host -> {
                    // Only the recovery host is resolved, and always to the pinned seed address.
                    if (!HOST.equals(host)) throw new UnknownHostException(host);
                    // A literal IP makes getByName return without a lookup, while the URL keeps
                    // the recovery host name for TLS.
                    return Collections.singletonList(InetAddress.getByName(ip));
                })).build();
        try (Response response = client.newCall(new Request.Builder().url("https://" + HOST + PATH).header("Cache-Control", "no-store").build()).execute()) {
            if (response.code() != 200 || response.body() == null) return "";
            // Reads at most LIMIT + 1 bytes. Exactly 16385 bytes therefore means the body is too
            // large, and an empty string is returned.
            byte[] data = response.peekBody(LIMIT + 1L).bytes();
            return data.length > LIMIT ? "" : new String(data, StandardCharsets.UTF_8);
        }
    }

    private List<NetworkDirectory.Node> verify(String body) {
        try {
            if (body.length() > LIMIT) return Collections.emptyList();
            JSONObject envelope = JSON.parseObject(body);
            // Bad Base64 or missing fields throw runtime exceptions, which the catch at the end
            // turns into an empty list.
            byte[] payload = Base64.decode(envelope.getString("payload"), Base64.NO_WRAP);
            byte[] signature = Base64.decode(envelope.getString("signature"), Base64.NO_WRAP);
            if (signature.length != 64) return Collections.emptyList();
            // The signature covers the raw payload bytes, which are checked before they are
            // parsed.
            Ed25519Signer verifier = new Ed25519Signer(); verifier.init(false, new Ed25519PublicKeyParameters(publicKey, 0)); verifier.update(payload, 0, payload.length);
            if (!verifier.verifySignature(signature)) return Collections.emptyList();
            JSONObject claim = JSON.parseObject(new String(payload, StandardCharsets.UTF_8)); long now = System.currentTimeMillis() / 1000L;
            // schema must equal Integer 1, so "1" or 1.0 fail. Times are Unix seconds, and the
            // lifetime may be at most one day. For example, issued=1000 with expires=87401 gives
            // 86401 and is rejected.
            if (!"com.rongyan.im".equals(claim.get("audience")) || !Integer.valueOf(1).equals(claim.get("schema")) || claim.getLongValue("issued") <= 0
                    || claim.getLongValue("issued") > now || claim.getLongValue("expires") <= now || claim.getLongValue("expires") - claim.getLongValue("issued") > 86_400) return Collections.emptyList();
            JSONArray routes = claim.getJSONArray("routes");
            if (routes.isEmpty() || routes.size() > 12) return Collections.emptyList();
            List<NetworkDirectory.Node> nodes = new ArrayList<>(); Set<String> identities = new HashSet<>();
            for (int index = 0; index < routes.size(); index++) {
                JSONObject route = routes.getJSONObject(index); String routeHost = route.getString("host"), ip = route.getString("ip"), kind = route.getString("kind");
                // One bad route rejects the whole list. The same IP may appear once as api and
                // once as wss, but never twice with the same kind.
                if (!RongYanPagesAddress.permits(routeHost, ip) || (!"api".equals(kind) && !"wss".equals(kind)) || !identities.add(kind + "|" + ip)) return Collections.emptyList();
                String url = "api".equals(kind) ? "https://" + routeHost : "wss://" + routeHost + "/";
                nodes.add(new NetworkDirectory.Node("cf-" + kind + "-" + ip, url, ip, routeHost, 443, 1_000));
            }
            return nodes;
        } catch (RuntimeException ignored) { return Collections.emptyList(); }
    }
}
