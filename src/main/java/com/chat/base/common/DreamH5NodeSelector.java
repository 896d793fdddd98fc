/*
 * Picks a base URL for the H5 page by fetching a node manifest. It then either takes the first
 * usable node in a fixed priority list, or probes every usable node twice and ranks the results,
 * or hands the choice to a shared candidate pool with a WebView tunnel. A Selection holds one
 * round's state: a closed flag, the futures and connections it owns, the canceller for the
 * manifest request, and an 8-second manifest deadline. Control runs from selectInternal to the
 * manifest callback, then to a COORDINATOR task, then to complete, and finally to deliver on the
 * main thread. The callback fires at most once, and never after cancel.
 */
package com.chat.base.common;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chat.base.WKBaseApplication;
import com.chat.base.customer.CustomerDiagnostics;
import com.chat.base.entity.DreamH5Nodes;
import com.chat.base.net.CFCandidatePool;
import com.chat.base.net.CFWebViewTunnel;
import com.chat.base.net.DreamCFQualityTest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public final class DreamH5NodeSelector {
    /**
     * The url may be null. validated is true only when a manifest node was selected or a pool
     * candidate was found; a configured fallback never sets it.
     */
    public interface Callback {
        void onSelected(@Nullable String url, boolean validated);
    }

    /**
     * Single thread, so decisions run one at a time. fastestNode blocks this thread while it waits
     * for probes, and later selections queue behind it.
     */
    private static final ExecutorService COORDINATOR = Executors.newSingleThreadExecutor();
    /**
     * Each eligible node gets two probe tasks, so with more than 16 nodes some probes wait for a
     * free thread.
     */
    private static final ExecutorService PROBES = Executors.newFixedThreadPool(32);
    /**
     * Runs the 4-second hard disconnect for each probe.
     */
    private static final ScheduledExecutorService DEADLINES = Executors.newSingleThreadScheduledExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The caller's handle for one selection round. closed flips to true once, through cancel or
     * through the first deliver, and all later work checks it and stops.
     */
    public static final class Selection {
        private final AtomicBoolean closed = new AtomicBoolean();
        /**
         * work and connections are guarded by the Selection monitor, so release cannot interleave
         * with the own methods.
         */
        private final List<Future<?>> work = new ArrayList<>();
        private final Set<HttpURLConnection> connections = new HashSet<>();
        private Runnable deadline;
        private Runnable cancelGet;
        /**
         * These three are set on the main thread in the manifest callback. They are read later on
         * the coordinator and in fallback.
         */
        private String configuredFallback;
        private boolean priority;
        private boolean cfEnabled;
        private final CustomerDiagnostics.Session diagnostics =
                new CustomerDiagnostics.Session();
        /**
         * The same round_id is attached to every log event of this selection so its events can be
         * grouped.
         */
        private final String round = UUID.randomUUID().toString();
        private String version = "unknown";
        private final long started = System.nanoTime();

        private void log(@NonNull String event, @Nullable String url, Object... values) {
            Map<String, Object> fields = new HashMap<>();
            fields.put("round_id", round);
            fields.put("manifest_version", version);
            String host = "";
            if (url != null) {
                try {
                    URI uri = new URI(url);
                    host = uri.getHost();
                    fields.put("scheme", uri.getScheme());
                    fields.put("port", uri.getPort() < 0 ? 443 : uri.getPort());
                } catch (Exception ignored) {
                }
            }
            // values are key/value pairs; a trailing unpaired key is ignored
            for (int i = 0; i + 1 < values.length; i += 2) {
                // Even positions must be Strings or the cast throws.
                fields.put((String) values[i], values[i + 1]);
            }
            diagnostics.dream(event, host, fields);
        }

        public void cancel() {
            // compareAndSet means only the first of cancel or deliver releases resources. cancel
            // never invokes the callback.
            if (closed.compareAndSet(false, true)) {
                log("dream_cancelled", null, "reason", "cancelled");
                release();
            }
        }

        /**
         * timeout also calls release, but without setting closed, so a later complete can still
         * deliver.
         */
        private synchronized void release() {
            if (deadline != null) MAIN.removeCallbacks(deadline);
            Runnable get = cancelGet;
            // Cancels the manifest request if it is still pending.
            if (get != null) get.run();
            // cancel(true) interrupts running probe and coordinator tasks. disconnect below
            // unblocks probes stuck in socket reads.
            for (Future<?> future : work) future.cancel(true);
            for (HttpURLConnection connection : connections) connection.disconnect();
            work.clear();
            connections.clear();
        }

        /**
         * If the round closed before the request returned its canceller, the request is cancelled
         * at once instead of being stored.
         */
        private synchronized void ownGet(Runnable cancel) {
            if (closed.get()) cancel.run();
            else cancelGet = cancel;
        }

        private synchronized void own(Future<?> future) {
            if (closed.get()) future.cancel(true);
            else work.add(future);
        }

        /**
         * Returns false so that probe abandons a connection created after the round closed.
         */
        private synchronized boolean own(HttpURLConnection connection) {
            if (closed.get()) {
                connection.disconnect();
                return false;
            }
            connections.add(connection);
            return true;
        }

        /**
         * A finished probe drops its connection here, so release never touches it and the set does
         * not grow.
         */
        private synchronized void forget(HttpURLConnection connection) {
            connections.remove(connection);
        }

        /**
         * Runs on the coordinator. With the pool enabled it initializes the pool, refreshes it,
         * and takes the fastest candidate only if the tunnel is supported. The incoming url is
         * then replaced by that candidate's origin or by null. Without the pool, the pool's
         * selection is reset. On the main thread the tunnel is then prepared for the candidate or
         * cleared, and delivery happens in the tunnel's completion callback.
         */
        private void complete(@Nullable String url, boolean validated, @NonNull Callback callback) {
            own(COORDINATOR.submit(() -> {
                if (closed.get()) return;
                CFCandidatePool pool = CFCandidatePool.get("dream");
                CFCandidatePool.Candidate cf = null;
                String finalUrl = url;
                if (cfEnabled) {
                    pool.initialize(WKBaseApplication.getInstance().getContext());
                    pool.refreshAsync();
                    // This local started shadows the field and times only the pool lookup.
                    long started = System.nanoTime();
                    if (CFWebViewTunnel.supported()) cf = pool.fastest();
                    finalUrl = cf == null ? null : cf.origin();
                    log("dream_selection", finalUrl, "mode", "cf_candidates",
                            "reason", cf == null ? "cf_unavailable" : "cf_selected",
                            "elapsed_ms", TimeUnit.NANOSECONDS.toMillis(
                                    System.nanoTime() - started));
                } else {
                    pool.selected(null);
                }
                // Checked again because the pool work may outlast a cancel.
                if (closed.get()) return;
                CFCandidatePool.Candidate selected = cf;
                String result = finalUrl;
                // Example: with the pool enabled, validated is false and a candidate is found, so
                // accepted is true.
                boolean accepted = validated || cf != null;
                MAIN.post(() -> {
                    if (closed.get()) return;
                    if (selected != null) {
                        pool.selected(selected);
                        CFWebViewTunnel.prepare(selected,
                                () -> deliver(result, accepted, callback));
                    } else {
                        CFWebViewTunnel.clear(() -> deliver(result, accepted, callback));
                    }
                });
            }));
        }

        /**
         * Posts once more, so the callback runs after the tunnel callback returns. The
         * compareAndSet lets only the first delivery through, and resources are released before
         * the callback runs.
         */
        private void deliver(@Nullable String url, boolean validated,
                @NonNull Callback callback) {
            MAIN.post(() -> {
                if (!closed.compareAndSet(false, true)) return;
                release();
                callback.onSelected(fallback(url), validated);
            });
        }

        /**
         * A fallback is used only when no url was chosen, the manifest was not in priority mode
         * and the pool is off. selectExcluding passes null, so that path never falls back. A
         * priority-mode null is returned as-is.
         */
        private String fallback(@Nullable String url) {
            if (url == null && !priority && !cfEnabled && configuredFallback != null) {
                log("dream_fallback", configuredFallback,
                        "reason", "configured_fallback");
                return configuredFallback;
            }
            return url;
        }

        /**
         * Runs on the main thread after 8000 ms if no manifest arrived. release cancels the
         * manifest request. complete then resolves with null, which becomes the fallback or a pool
         * candidate.
         */
        private void timeout(@NonNull Callback callback) {
            if (closed.get()) return;
            release();
            log("dream_manifest", null, "reason", "manifest_timeout",
                    "elapsed_ms", 8000);
            complete(null, false, callback);
        }
    }

    /**
     * No exclusions, and the configured fallback is allowed.
     */
    @NonNull
    public static Selection select(@Nullable String configuredFallback, @NonNull Callback callback) {
        return selectInternal(Collections.emptySet(), configuredFallback, callback);
    }

    /**
     * Nodes whose origin is in excludedOrigins are skipped, and no fallback is configured.
     */
    @NonNull
    public static Selection selectExcluding(@NonNull Set<String> excludedOrigins,
            @NonNull Callback callback) {
        return selectInternal(excludedOrigins, null, callback);
    }

    @NonNull
    private static Selection selectInternal(@NonNull Set<String> excludedOrigins,
            @Nullable String configuredFallback, @NonNull Callback callback) {
        // The set is copied, so later changes by the caller do not reach coordinator threads.
        Set<String> excluded = new HashSet<>(excludedOrigins);
        CFCandidatePool.get("dream").initialize(WKBaseApplication.getInstance().getContext());
        Selection selection = new Selection();
        selection.configuredFallback = configuredFallback;
        selection.deadline = () -> selection.timeout(callback);
        // The deadline starts before the request, so a manifest that never answers still completes
        // after 8 s.
        MAIN.postDelayed(selection.deadline, 8000);
        // The value returned by getDreamH5Nodes is stored as the request canceller.
        selection.ownGet(WKCommonModel.getInstance().getDreamH5Nodes(nodes -> {
            if (selection.closed.get()) return;
            // Once the manifest arrives, the 8-second deadline no longer applies. Probing is then
            // bounded only by the per-probe deadlines.
            MAIN.removeCallbacks(selection.deadline);
            selection.priority = nodes != null
                    && "priority".equals(nodes.entryMode);
            // The pool can be enabled by the quality-test switch even when the manifest is null.
            selection.cfEnabled = (nodes != null
                    && nodes.cfCandidatePoolEnabled)
                    || DreamCFQualityTest.enabled(
                            WKBaseApplication.getInstance().getContext());
            selection.version = nodes != null && nodes.version != null
                    ? nodes.version : "unknown";
            selection.log("dream_manifest", null,
                    "manifest_count", nodes != null && nodes.nodes != null
                            ? nodes.nodes.size() : 0,
                    "reason", nodes == null ? "manifest_error" : "received");
            // Pool mode ignores the manifest nodes entirely.
            if (selection.cfEnabled) {
                selection.complete(null, false, callback);
                return;
            }
            // An empty list still goes on in priority mode. priorityNode then finds no primary id
            // among the nodes and logs invalid_priority_manifest.
            if (nodes == null || nodes.nodes == null || (nodes.nodes.isEmpty()
                    && !selection.priority)) {
                selection.complete(null, false, callback);
                return;
            }
            selection.own(COORDINATOR.submit(() -> {
                if (selection.closed.get()) return;
                String url = "priority".equals(nodes.entryMode)
                        ? priorityNode(nodes, excluded, selection)
                        : fastestNode(nodes, excluded, selection);
                selection.complete(url, url != null, callback);
            }));
        }));
        return selection;
    }

    /**
     * Priority mode validates the whole manifest. Any bad node, duplicate id, duplicate origin or
     * unknown id makes it return null, with no probing. Otherwise it returns the first id in order
     * whose origin is not excluded.
     */
    private static String priorityNode(@NonNull DreamH5Nodes nodes,
            @NonNull Set<String> excluded, @NonNull Selection selection) {
        Map<Long, DreamH5Nodes.Node> byId = new HashMap<>();
        Set<String> origins = new HashSet<>();
        boolean valid = nodes.primaryNodeId > 0 && nodes.backupNodeIds != null;
        for (DreamH5Nodes.Node node : nodes.nodes) {
            // validNode runs first, so URI.create only sees probe URLs that already parsed. The
            // probe path must be exactly /node-probe.json.
            if (!validNode(node) || node.id <= 0
                    || !"/node-probe.json".equals(URI.create(node.probeUrl).getRawPath())
                    || byId.put(node.id, node) != null
                    || !origins.add(DreamH5FailoverState.origin(node.url))) {
                valid = false;
                break;
            }
        }
        // Primary first, then backups in manifest order; every id must be unique and known
        List<Long> ids = new ArrayList<>();
        // Example: primary 3 and backups [5, 7] give [3, 5, 7]. If node 3's origin is excluded,
        // node 5 is chosen. Backups [3, 5] would make 3 repeat, so the manifest is invalid.
        ids.add(nodes.primaryNodeId);
        if (nodes.backupNodeIds != null) ids.addAll(nodes.backupNodeIds);
        Set<Long> seen = new HashSet<>();
        for (Long id : ids) {
            // The loop does not break, but one bad id is enough to set valid to false.
            if (id == null || id <= 0 || !seen.add(id) || !byId.containsKey(id)) {
                valid = false;
            }
        }
        DreamH5Nodes.Node selected = null;
        if (valid) for (Long id : ids) {
            DreamH5Nodes.Node node = byId.get(id);
            if (!excluded.contains(DreamH5FailoverState.origin(node.url))) {
                selected = node;
                break;
            }
        }
        selection.log("dream_selection", selected == null ? null : selected.url,
                "mode", "priority_direct", "node_id",
                selected != null ? selected.id : 0L,
                "manifest_count", nodes.nodes.size(),
                "measured_count", 0,
                "reason", !valid ? "invalid_priority_manifest"
                        : selected == null ? "no_candidate" : "priority_direct");
        return selected != null ? selected.url : null;
    }

    /**
     * Returns the best-ranked non-excluded node by probe results, or null. Invalid nodes and later
     * nodes that repeat an origin are skipped here instead of failing the manifest.
     */
    @Nullable
    private static String fastestNode(@NonNull DreamH5Nodes nodes,
            @NonNull Set<String> excluded, @NonNull Selection selection) {
        List<DreamH5Nodes.Node> eligible = new ArrayList<>();
        Set<String> origins = new HashSet<>();
        for (DreamH5Nodes.Node node : nodes.nodes) {
            if (!validNode(node) || !origins.add(DreamH5FailoverState.origin(node.url))) continue;
            eligible.add(node);
        }
        if (eligible.isEmpty()) {
            selection.log("dream_selection", null,
                    "manifest_count", nodes.nodes.size(),
                    "measured_count", 0, "rejected_count", nodes.nodes.size(),
                    "reason", "no_candidate");
            return null;
        }
        try {
            List<Future<ProbeResult>> futures = new ArrayList<>();
            // Submission is sample-major, so every node's first attempt is queued before any
            // second attempt.
            for (int sample = 0; sample < 2; sample++) {
                for (DreamH5Nodes.Node node : eligible) {
                    // A null return makes the caller complete with null; complete itself stops if
                    // the round is closed.
                    if (selection.closed.get() || Thread.currentThread().isInterrupted()) return null;
                    int attempt = sample + 1;
                    Future<ProbeResult> future = PROBES.submit(() -> probe(node, selection, attempt));
                    // Owned futures are interrupted by cancel or timeout.
                    selection.own(future);
                    futures.add(future);
                }
            }
            Map<String, Long> totals = new HashMap<>();
            Map<String, Integer> successes = new HashMap<>();
            Map<String, DreamH5Nodes.Node> winners = new HashMap<>();
            int probed = 0;
            // Results are read in submission order and get blocks. Each wait is bounded by that
            // probe's 4-second disconnect.
            for (Future<ProbeResult> future : futures) {
                if (selection.closed.get() || Thread.currentThread().isInterrupted()) return null;
                if (future.isCancelled()) continue;
                try {
                    ProbeResult result = future.get();
                    // A null result means the probe abandoned itself because the round closed.
                    if (result == null) continue;
                    ++probed;
                    String url = result.node.url;
                    // Excluded nodes are still probed and logged, but never ranked.
                    boolean denied = excluded.contains(DreamH5FailoverState.origin(url));
                    selection.log("dream_probe", url,
                            "node_id", result.node.id,
                            "attempt", result.attempt,
                            "success", result.success ? 1 : 0,
                            "excluded", denied ? 1 : 0,
                            "elapsed_ms", result.millis,
                            "http_status", result.status,
                            "error_code", result.error,
                            "reason", result.reason);
                    if (!result.success || denied) continue;
                    // Only successful, non-excluded samples add to a URL's total time and success
                    // count.
                    totals.put(url, totals.getOrDefault(url, 0L) + result.millis);
                    successes.put(url, successes.getOrDefault(url, 0) + 1);
                    winners.put(url, result.node);
                } catch (InterruptedException error) {
                    // Rethrown so the outer catch restores the interrupt flag; other failures,
                    // such as CancellationException, are skipped.
                    throw error;
                } catch (Exception ignored) {
                }
            }
            // Most successful probes wins, then lowest average time, then sort order, then URL
            DreamH5Nodes.Node best = null;
            double bestAverage = Double.MAX_VALUE;
            int bestSuccesses = 0;
            // The first node always wins its first comparison because bestSuccesses starts at 0
            // and every winner has at least one success. Example: A has 2 successes averaging 120
            // ms, B has 2 averaging 90 ms, and C has 1 averaging 40 ms. B wins, because the
            // success count is compared before the average.
            for (DreamH5Nodes.Node node : winners.values()) {
                int count = successes.get(node.url);
                double average = (double) totals.get(node.url) / count;
                if (count > bestSuccesses || count == bestSuccesses
                        && (average < bestAverage || average == bestAverage && (best == null
                        || node.sort < best.sort || node.sort == best.sort
                        && node.url.compareTo(best.url) < 0))) {
                    best = node;
                    bestAverage = average;
                    bestSuccesses = count;
                }
            }
            // Counts eligible nodes whose origin is excluded, so eligible_count reports only the
            // usable nodes.
            int excludedCount = 0;
            for (DreamH5Nodes.Node node : eligible) {
                if (excluded.contains(DreamH5FailoverState.origin(node.url))) excludedCount++;
            }
            selection.log("dream_selection", best == null ? null : best.url,
                    "node_id", best != null ? best.id : 0L,
                    "success_count", bestSuccesses, "sample_count", 2,
                    "manifest_count", nodes.nodes.size(),
                    "eligible_count", eligible.size() - excludedCount,
                    "excluded_count", excludedCount,
                    "rejected_count", nodes.nodes.size() - eligible.size(),
                    "measured_count", probed / 2,
                    "elapsed_ms", TimeUnit.NANOSECONDS.toMillis(
                            System.nanoTime() - selection.started),
                    "reason", best == null ? "no_candidate"
                            : bestSuccesses == 2 ? "stable_fastest" : "degraded_fastest");
            return best == null ? null : best.url;
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static boolean validNode(DreamH5Nodes.Node node) {
        if (node == null || node.url == null || node.probeUrl == null) return false;
        try {
            URI base = new URI(node.url);
            URI probe = new URI(node.probeUrl);
            return "https".equalsIgnoreCase(base.getScheme()) && base.getHost() != null
                    && base.getUserInfo() == null && (base.getRawPath() == null || base.getRawPath().isEmpty())
                    && base.getRawQuery() == null && base.getRawFragment() == null
                    && "https".equalsIgnoreCase(probe.getScheme())
                    && base.getHost().equalsIgnoreCase(probe.getHost())
                    && base.getPort() == probe.getPort() && probe.getUserInfo() == null
                    && probe.getRawPath() != null && !probe.getRawPath().isEmpty()
                    && probe.getRawQuery() == null && probe.getRawFragment() == null;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * reason starts as network_error. error stays 0 unless an exception is caught.
     */
    private static final class ProbeResult {
        final DreamH5Nodes.Node node;
        final int attempt;
        boolean success;
        long millis;
        int status;
        int error;
        String reason = "network_error";

        ProbeResult(DreamH5Nodes.Node node, int attempt) {
            this.node = node;
            this.attempt = attempt;
        }
    }

    /**
     * Returns null when abandoned because the round closed, the thread was interrupted or the
     * connection could not be owned. Otherwise it returns a result with millis always set.
     */
    private static ProbeResult probe(@NonNull DreamH5Nodes.Node node, @NonNull Selection selection,
            int attempt) {
        long begin = System.nanoTime();
        ProbeResult result = new ProbeResult(node, attempt);
        HttpURLConnection connection = null;
        Future<?> deadline = null;
        AtomicBoolean deadlineExpired = new AtomicBoolean();
        try {
            if (selection.closed.get() || Thread.currentThread().isInterrupted()) return null;
            // The random parameter keeps each request out of caches. validNode forbids a query, so
            // this forms the whole query.
            connection = (HttpURLConnection) new URL(node.probeUrl
                    + "?__dream_probe=" + UUID.randomUUID()).openConnection();
            if (!selection.own(connection)) return null;
            HttpURLConnection current = connection;
            // Hard deadline for the whole probe, independent of the socket timeouts
            deadline = DEADLINES.schedule(() -> {
                deadlineExpired.set(true);
                current.disconnect();
            }, 4000, TimeUnit.MILLISECONDS);
            // Connect and read timeouts can add up to more than 4 s, which is why the separate
            // hard deadline exists.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            // Redirects are not followed, so a 3xx counts as an http_error.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            result.status = connection.getResponseCode();
            if (result.status != 200) {
                result.reason = "http_error";
                return result;
            }
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[256];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (selection.closed.get() || Thread.currentThread().isInterrupted()) return null;
                    if (deadlineExpired.get()) {
                        result.reason = "deadline";
                        return result;
                    }
                    body.write(buffer, 0, read);
                    // Checked after each write of up to 256 bytes. A body of exactly 1024 bytes
                    // passes; 1025 fails.
                    if (body.size() > 1024) {
                        result.reason = "invalid_response";
                        return result;
                    }
                }
                // Malformed JSON throws, and the catch reports it as network_error.
                if (body.size() == 0 || !"dream-h5".equals(new JSONObject(
                        body.toString("UTF-8")).optString("app"))) {
                    result.reason = "invalid_response";
                    return result;
                }
            }
            // Even with a valid body, a probe that took 4 s or more is not a success.
            result.success = !deadlineExpired.get()
                    && System.nanoTime() - begin < TimeUnit.SECONDS.toNanos(4);
            result.reason = result.success ? "ok" : "deadline";
            return result;
        } catch (Exception error) {
            result.reason = deadlineExpired.get() || error instanceof SocketTimeoutException
                    ? "deadline" : error instanceof SSLException ? "tls_error"
                    : error instanceof UnknownHostException ? "dns_error" : "network_error";
            // -1001 marks a deadline and -1 any other exception.
            result.error = result.reason.equals("deadline") ? -1001 : -1;
            return result;
        } finally {
            // Measured in finally, so failed probes log their elapsed time too.
            result.millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - begin);
            // Stops a pending disconnect; if it already fired, the connection was closed anyway.
            if (deadline != null) deadline.cancel(false);
            if (connection != null) {
                // Forgotten first, so release cannot act on a connection that is being closed
                // here.
                selection.forget(connection);
                connection.disconnect();
            }
        }
    }
}
