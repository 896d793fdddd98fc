/*
 * Keeps one process-wide pool of API and IM routes taken from a NetworkDirectory, probes them in
 * parallel and picks the fastest healthy one. select() refreshes the directory when its TTL
 * lapses, races probes through EndpointRace, may swap in signed IP-recovery nodes, and stores the
 * winner in active. selectIM does the same for IM routes on its own single thread and reports to a
 * callback on the main thread. Failing routes get a cooldown in failedUntil, and a generation
 * counter, bumped on each connectivity change, lets in-flight work see that its results are stale.
 * The failedUntil map also serves as the lock guarding generation, cooldowns and the recovery
 * backoff times.
 */
package com.chat.base.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.R;
import com.lorvevan.wukongim.message.ConnectionAttemptBudget;
import com.lorvevan.wukongim.message.WKConnection;
import com.lorvevan.wukongim.message.WssConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Singleton: all route state lives in INSTANCE, and initialize must run before routing turns on,
 * since enabled starts false.
 */
public final class WKNetworkPool {
    private static final WKNetworkPool INSTANCE = new WKNetworkPool();
    /**
     * Runs background select calls one at a time; imControl does the same for IM selections.
     */
    private final ExecutorService control = Executors.newSingleThreadExecutor();
    private final ExecutorService imControl = Executors.newSingleThreadExecutor();
    /**
     * Separate pools keep domain, direct-IP and Pages probes from starving each other; direct
     * nodes go to directProbes and other nodes to probes.
     */
    private final ExecutorService pagesProbes = Executors.newFixedThreadPool(2);
    private final ExecutorService probes = Executors.newFixedThreadPool(3);
    private final ProbeFailureDiagnostics probeFailures = new ProbeFailureDiagnostics();
    private final ExecutorService directProbes = Executors.newFixedThreadPool(3);
    private final ExecutorService imDomainProbes = Executors.newFixedThreadPool(2);
    private final ExecutorService imDirectProbes = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Maps node key to its cooldown and is also the lock for generation and the recovery backoff
     * fields. Cooldown objects are compared by identity, so remove(key, observed) clears only the
     * exact cooldown seen earlier and never a newer failure.
     */
    private final Map<String, Cooldown> failedUntil = new ConcurrentHashMap<>();
    /**
     * One OkHttpClient per node key, built on first use and kept for the life of the process.
     */
    private final Map<String, OkHttpClient> clients = new ConcurrentHashMap<>();
    private final Set<Call> calls = ConcurrentHashMap.newKeySet();
    /**
     * Only grows: hosts from earlier directories stay managed after a newer directory drops them.
     */
    private final Set<String> managedHosts = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean diagnosticRunning = new AtomicBoolean();
    /**
     * The cast holds because newFixedThreadPool returns a ThreadPoolExecutor; it is needed for
     * purge() after a diagnostic.
     */
    private final ThreadPoolExecutor diagnosticDomains = (ThreadPoolExecutor) Executors.newFixedThreadPool(4);
    private final ThreadPoolExecutor diagnosticIPs = (ThreadPoolExecutor) Executors.newFixedThreadPool(4);
    /**
     * Incremented on every IM cancel; a selection whose captured value no longer matches drops its
     * result.
     */
    private final AtomicLong imSelectionGeneration = new AtomicLong();
    private final Object imSelectionLock = new Object();
    private SharedPreferences prefs;
    private volatile RongYanIpRecovery ipRecovery;
    private Future<?> imSelection;
    private volatile NetworkDirectory directory = NetworkDirectory.bootstrap();
    private volatile NetworkDirectory.Node active;
    /**
     * Route handed to the IM callback but not yet confirmed by imConnected.
     */
    private volatile NetworkDirectory.Node imPending;
    private volatile NetworkDirectory.Node imConnectedRoute;
    private volatile boolean initialized;
    private volatile boolean enabled;
    /**
     * Times come from now(); zero forces the next select to re-probe (selectedAt) or refetch the
     * directory (fetchedAt).
     */
    private volatile long selectedAt;
    private volatile long fetchedAt;
    private volatile long generation;
    /**
     * Earliest time the next cooldown-recovery probe round may start, spaced 5 s apart; guarded by
     * failedUntil.
     */
    private long imRecoveryAfter;
    private long apiRecoveryAfter;
    /**
     * uid of the most recent IM selection, used to tell a retry by the same user from a new user.
     */
    private String imOwner = "";

    public static WKNetworkPool get() {
        return INSTANCE;
    }

    private WKNetworkPool() {
        // Built-in hosts are known before any stored directory is loaded.
        rememberHosts(directory);
    }

    public synchronized void initialize(Context context, boolean enabled) {
        // Set on every call, even after setup, so a later call with false turns off manages and
        // usesIndependentPages without undoing the rest of the setup.
        this.enabled = enabled;
        if (!enabled || initialized) {
            return;
        }
        initialized = true;
        prefs = context.getApplicationContext().getSharedPreferences("network_directory", Context.MODE_PRIVATE);
        String encodedKey = WKApiConfig.standIn("recovery_key", context.getString(R.string.rongyan_ip_recovery_public_key));
        // Without a usable key ipRecovery stays null, which disables signed fallback, cf- nodes
        // and the IM eight-second cap.
        if (!encodedKey.isEmpty()) {
            try {
                ipRecovery = new RongYanIpRecovery(prefs, Base64.decode(encodedKey, Base64.NO_WRAP));
            } catch (IllegalArgumentException ignored) {
                // IP recovery stays disabled when the key cannot be decoded.
            }
        }
        try {
            directory = NetworkDirectory.parse(prefs.getString("directory", ""));
            rememberHosts(directory);
        } catch (RuntimeException ignored) {
            // The built-in directory is kept when the stored one is missing or invalid.
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            // Any gain or loss of the default network resets route state through networkChanged.
            manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    networkChanged();
                }

                @Override
                public void onLost(Network network) {
                    networkChanged();
                }
            });
        }
        // The first selection runs off the caller's thread so initialize returns at once.
        control.execute(() -> {
            try {
                select(false, Collections.emptySet());
            } catch (IOException ignored) {
                // Selection runs again on the next call to select.
            }
        });
    }

    /**
     * Resets all route state for a new network: bumping generation makes in-flight selections
     * discard their results, cooldowns and backoff are cleared, and the zeroed timestamps force
     * the next select to refetch and re-probe. active itself is kept, so a failed re-selection
     * still leaves a route to read.
     */
    private void networkChanged() {
        synchronized (failedUntil) {
            generation++;
            imConnectedRoute = null;
            selectedAt = 0;
            fetchedAt = 0;
            failedUntil.clear();
            imRecoveryAfter = 0;
            apiRecoveryAfter = 0;
        }
        control.execute(() -> {
            try {
                select(false, Collections.emptySet());
            } catch (IOException ignored) {
                // Selection runs again on the next call to select.
            }
        });
    }

    private void rememberHosts(NetworkDirectory data) {
        for (NetworkDirectory.Node node : data.api) {
            managedHosts.add(node.host);
        }
    }

    /**
     * Only HTTPS URLs whose host has appeared in some API node list are routed through this pool.
     */
    public boolean manages(HttpUrl url) {
        return enabled && "https".equals(url.scheme()) && managedHosts.contains(url.host());
    }

    private List<NetworkDirectory.Node> cfNodes() {
        return ipRecovery == null ? Collections.emptyList() : ipRecovery.cached();
    }

    /**
     * Runs only when no healthy, available, non-direct result exists, so a list with only healthy
     * direct IPs still triggers it. The signed nodes of the matching kind are probed within 8200
     * ms, and the probed list replaces the original one (it is not merged) only if it holds a
     * healthy available node.
     */
    private List<Result> signedFallback(List<Result> results, Set<String> excluded, boolean im) {
        if (ipRecovery == null || results.stream()
                .anyMatch(result -> result.healthy && !result.node.direct() && available(result.node, excluded))) {
            return results;
        }
        List<NetworkDirectory.Node> fallback = new ArrayList<>(ipRecovery.discover());
        fallback.removeIf(node -> node.websocket() != im);
        fallback.removeIf(node -> !available(node, excluded));
        List<Result> probed = probeGroups(fallback, excluded, im, true, 8200);
        return probed.stream().anyMatch(result -> result.healthy && available(result.node, excluded))
                ? probed : results;
    }

    private int routeSelectionBudget(int remoteBudget, boolean im) {
        // For example, if the shared budget yields 12000 ms, API selection keeps 12000 while IM
        // selection with recovery gets 8000.
        int normal = ConnectionAttemptBudget.routeSelectionMillis(remoteBudget);
        // IM selection is capped at eight seconds when signed IP recovery is available.
        return im && ipRecovery != null ? Math.min(normal, 8000) : normal;
    }

    public NetworkDirectory directory() {
        return directory;
    }

    public boolean enabled() {
        return enabled;
    }

    public NetworkDirectory.Node current() {
        return active;
    }

    /** Whether the active API route, or the authenticated IM route, is an independent Pages route. */
    public boolean usesIndependentPages() {
        // Local copies make the null check and the use read the same volatile value. An IM route
        // counts only while its endpoint is the one the connection authenticated.
        NetworkDirectory.Node active = this.active;
        NetworkDirectory.Node route = imConnectedRoute;
        return enabled && (active != null && active.independent()
                || route != null && route.independent()
                && route.imEndpoint().equals(WKConnection.getInstance().getAuthenticatedEndpoint()));
    }

    public void failed(NetworkDirectory.Node node) {
        if (node == null) {
            return;
        }
        synchronized (failedUntil) {
            // A new Cooldown object replaces any earlier one; with cooldownSeconds of 30 the node
            // stays out until now()+30000. Zeroing fetchedAt makes the next select refetch the
            // directory.
            failedUntil.put(node.key(), new Cooldown(now() + directory.cooldownSeconds * 1000L));
            fetchedAt = 0;
            NetworkDirectory.Node active = this.active;
            if (active != null && active.key().equals(node.key())) {
                // Only a failure of the active node forces the next select to re-probe instead of
                // taking the fast path.
                selectedAt = 0;
            }
        }
    }

    /**
     * Re-probes the node in the background and puts it on cooldown only if it is unhealthy and
     * nothing changed meanwhile, that is, no network change and no other failure or recovery
     * replaced the cooldown seen here.
     */
    public void failedIfUnhealthy(NetworkDirectory.Node node) {
        if (node == null) {
            return;
        }
        final long observedGeneration;
        final Cooldown observedCooldown;
        synchronized (failedUntil) {
            observedGeneration = generation;
            observedCooldown = failedUntil.get(node.key());
        }
        (node.direct() ? directProbes : probes).execute(() -> {
            // A node whose origin is not HTTPS is probed as an IM endpoint (websocket or raw
            // socket) rather than over HTTP.
            Result result = probe(node, !node.origin.startsWith("https://"));
            synchronized (failedUntil) {
                if (observedGeneration != generation || observedCooldown != failedUntil.get(node.key())) {
                    return;
                }
                if (!result.healthy) {
                    failed(node);
                }
            }
        });
    }

    private void recover(List<Result> results, long observedGeneration, Map<String, Cooldown> eligible) {
        synchronized (failedUntil) {
            if (observedGeneration != generation) {
                return;
            }
            for (Result result : results) {
                if (!result.healthy) {
                    continue;
                }
                Cooldown observed = eligible.get(result.node.key());
                if (observed != null) {
                    failedUntil.remove(result.node.key(), observed);
                }
            }
        }
    }

    private boolean available(NetworkDirectory.Node node, Set<String> exclude) {
        // A signed-pool node stays usable only while it is still in the recovery cache.
        if (node.id.startsWith("cf-") && cfNodes().stream().noneMatch(current -> current.key().equals(node.key()))) {
            return false;
        }
        Cooldown cooldown = failedUntil.get(node.key());
        // A cooldown ends exactly at its until time: until 10000 and now 10000 counts as
        // available.
        return !exclude.contains(node.key()) && (cooldown == null || cooldown.until <= now());
    }

    /**
     * synchronized, so callers queue behind one running selection; it throws IOException when the
     * network changed during probing or no healthy route is left.
     */
    public synchronized NetworkDirectory.Node select(boolean force, Set<String> exclude) throws IOException {
        NetworkDirectory.Node current = active;
        // Fast path: the current route is reused while it is available and was chosen within the
        // directory TTL.
        if (!force && current != null && available(current, exclude)
                && selectedAt > 0 && now() - selectedAt < directory().ttlSeconds * 1000L) {
            return current;
        }
        long observedGeneration = generation;
        // The directory is refetched when forced, when its TTL lapsed, or when it was never
        // fetched (or a failure zeroed fetchedAt).
        if (force || now() - fetchedAt >= directory().ttlSeconds * 1000L || fetchedAt == 0) {
            refreshDirectory();
        }
        NetworkDirectory snapshot = directory();
        List<Result> results = signedFallback(probeAutomatically(
                snapshot.api, exclude, false, routeSelectionBudget(snapshot.selectionTimeoutMs, false)), exclude, false);
        // Holding failedUntil makes the availability check, the generation check and the
        // assignment of active one step with respect to failed and networkChanged.
        synchronized (failedUntil) {
            results.removeIf(result -> !available(result.node, exclude));
            NetworkDirectory.Node best = best(results, current);
            // A route measured on the old network is never stored.
            if (observedGeneration != generation) {
                throw new IOException("网络已变化，请重新连接");
            }
            if (best == null) {
                throw new IOException("暂时没有可用线路，请稍后重试");
            }
            active = best;
            selectedAt = now();
            return best;
        }
    }

    /**
     * Only healthy results compete. A non-fallback node beats any fallback node; within the same
     * class the lower latency wins, and at equal latency the lower priority value wins.
     */
    private NetworkDirectory.Node best(List<Result> results, NetworkDirectory.Node current) {
        Result best = null;
        Result retainedCurrent = null;
        for (Result result : results) {
            if (result.healthy) {
                if (best == null
                        || best.node.fallback() && !result.node.fallback()
                        || best.node.fallback() == result.node.fallback()
                        && (result.ms < best.ms
                        || result.ms == best.ms && result.node.priority < best.node.priority)) {
                    best = result;
                }
                if (current != null && result.node.key().equals(current.key())) {
                    retainedCurrent = result;
                }
            }
        }
        // Sticky choice: the current route is kept if it is in the same fallback and direct class
        // as the winner and at most 150 ms slower. With the winner at 200 ms, a current route at
        // 350 ms is kept and one at 351 ms is replaced.
        if (retainedCurrent != null && best != null
                && retainedCurrent.node.fallback() == best.node.fallback()
                && retainedCurrent.node.direct() == best.node.direct()
                && retainedCurrent.ms <= best.ms + 150) {
            return retainedCurrent.node;
        }
        return best != null ? best.node : null;
    }

    private void refreshDirectory() {
        // Built-in nodes not in the current list are added, so a bad stored directory can still be
        // replaced through the built-in hosts.
        List<NetworkDirectory.Node> candidates = new ArrayList<>(directory().api);
        Set<String> seen = new HashSet<>();
        for (NetworkDirectory.Node node : candidates) {
            seen.add(node.key());
        }
        for (NetworkDirectory.Node node : NetworkDirectory.bootstrap().api) {
            if (seen.add(node.key())) {
                candidates.add(node);
            }
        }
        String response = null;
        // Domain nodes are tried first; direct IPs are tried only if no domain returned a
        // parseable payload, and each round waits at most 3500 ms.
        for (boolean direct : new boolean[]{false, true}) {
            List<Callable<String>> tasks = new ArrayList<>();
            for (NetworkDirectory.Node node : candidates) {
                if (node.direct() == direct) {
                    tasks.add(() -> {
                        try {
                            String payload = read(node, "/v1/common/network-nodes", directory().probeTimeoutMs);
                            // Parsing here rejects invalid payloads inside the task, so first()
                            // moves on to the next response.
                            NetworkDirectory.parse(payload);
                            return payload;
                        } catch (Exception ignored) {
                            return null;
                        }
                    });
                }
            }
            response = first(tasks, 3500, direct);
            if (response != null) {
                break;
            }
        }
        if (response != null) {
            NetworkDirectory remote = NetworkDirectory.parse(response);
            // An equal version replaces the current directory too; only an older one is ignored.
            if (remote.version >= directory().version) {
                directory = remote;
                rememberHosts(remote);
                if (prefs != null) {
                    prefs.edit().putString("directory", response).apply();
                }
                // A route missing from the new list is dropped so the next select cannot take the
                // fast path onto it.
                if (active != null && remote.api.stream().noneMatch(node -> node.key().equals(active.key()))) {
                    active = null;
                }
            }
        }
        // Set even when every fetch failed, so the next attempt waits for the TTL unless failed()
        // zeroes it.
        fetchedAt = now();
    }

    /**
     * Returns the first non-null task result in completion order, or null when all tasks finish
     * empty or the shared deadline passes; direct picks the executor.
     */
    private <T> T first(List<Callable<T>> tasks, int timeoutMs, boolean direct) {
        ExecutorCompletionService<T> ready = new ExecutorCompletionService<>(direct ? directProbes : probes);
        List<Future<T>> futures = new ArrayList<>();
        for (Callable<T> task : tasks) {
            futures.add(ready.submit(task));
        }
        long deadline = now() + timeoutMs;
        try {
            for (int i = 0; i < futures.size(); i++) {
                // Each poll gets only the time left until the shared deadline, so the total wait
                // never exceeds timeoutMs.
                Future<T> completed = ready.poll(Math.max(0, deadline - now()), TimeUnit.MILLISECONDS);
                if (completed == null) {
                    break;
                }
                T value = completed.get();
                if (value != null) {
                    return value;
                }
            }
        } catch (InterruptedException error) {
            // Restores the interrupt flag so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
            // A failed task ends the wait without a result.
        } finally {
            // Every other task is cancelled with interruption once a result is found or the wait
            // ends; cancelling a finished future has no effect.
            for (Future<T> future : futures) {
                future.cancel(true);
            }
        }
        return null;
    }

    /**
     * Returns false while another diagnostic runs. Results go only into the text report and change
     * no cooldowns or routes; the text reaches the callback on the main thread.
     */
    public boolean diagnose(Consumer<String> callback) {
        if (!diagnosticRunning.compareAndSet(false, true)) {
            return false;
        }
        new Thread(() -> {
            ExecutorService domains = diagnosticDomains;
            ExecutorService ips = diagnosticIPs;
            StringBuilder text = new StringBuilder();
            long observedGeneration = generation;
            try {
                List<NetworkDirectory.Node> signed = ipRecovery == null
                        ? Collections.emptyList()
                        : ipRecovery.discover();
                text.append("签名 IP 池：")
                        .append(signed.isEmpty() ? "未取得有效节点" : "已取得验签有效节点")
                        .append('\n');
                NetworkDirectory snapshot = directory();
                for (boolean im : new boolean[]{false, true}) {
                    // API nodes are checked first, then IM nodes, each list extended by the signed
                    // nodes of the matching kind without duplicate keys.
                    List<NetworkDirectory.Node> nodes = new ArrayList<>(im ? snapshot.im : snapshot.api);
                    Set<String> seen = new HashSet<>();
                    for (NetworkDirectory.Node node : nodes) {
                        seen.add(node.key());
                    }
                    for (NetworkDirectory.Node node : signed) {
                        if (node.websocket() == im && seen.add(node.key())) {
                            nodes.add(node);
                        }
                    }
                    List<Result> results = new ArrayList<>();
                    BlockingQueue<Future<Result>> completed = new LinkedBlockingQueue<>();
                    List<Future<Result>> futures = new ArrayList<>();
                    // Each kind gets its own 12-second window, so a full run can take about 24
                    // seconds.
                    long diagnosticDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(12);
                    for (NetworkDirectory.Node node : nodes) {
                        // done() runs on completion or cancellation, so the queue yields futures
                        // in the order they finish.
                        FutureTask<Result> task = new FutureTask<Result>(() -> probe(node, im)) {
                            @Override
                            protected void done() {
                                completed.add(this);
                            }
                        };
                        futures.add(task);
                        (node.direct() ? ips : domains).execute(task);
                    }
                    try {
                        for (int received = 0; received < futures.size(); received++) {
                            Future<Result> future = completed.poll(
                                    Math.max(0, diagnosticDeadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                            // Nodes still running at the deadline are listed as unfinished below.
                            if (future == null) {
                                break;
                            }
                            try {
                                results.add(future.get());
                            } catch (ExecutionException ignored) {
                                // Reported as unfinished below.
                            }
                        }
                    } finally {
                        for (Future<Result> future : futures) {
                            future.cancel(true);
                        }
                    }
                    text.append(im
                            ? "\nIM 通道（仅连通检测，不代表认证/收发成功）\n"
                            : "\nAPI 线路\n");
                    // Lines follow the node order, not the completion order, each labelled by node
                    // kind.
                    for (NetworkDirectory.Node node : nodes) {
                        Result result = null;
                        for (Result item : results) {
                            if (item.node.key().equals(node.key())) {
                                result = item;
                                break;
                            }
                        }
                        text.append(node.id.startsWith("cf-")
                                        ? "签名池 IP " + node.connectIP
                                        : node.independent() ? "Pages 备用"
                                        : node.fallback() ? "备用域名"
                                        : node.direct() ? "内置 IP" : "主域名")
                                .append("：");
                        if (result == null) {
                            text.append("检测超时 / 未完成");
                        } else {
                            text.append(result.detail).append(" · ")
                                    .append(result.ms).append(" ms");
                        }
                        text.append('\n');
                    }
                }
                if (observedGeneration != generation) {
                    text.append("\n检测期间网络已变化，请在网络稳定后重新检测。\n");
                }
                text.append("\n延时为本次连接与响应耗时；未完成不代表永久不可用。\n检测不会提交注册、验证码或登录请求。");
            } catch (Exception e) {
                text.append("\n检测未完成：").append(NetworkDiagnosticPolicy.failure(e));
            } finally {
                // purge drops cancelled tasks from the pool queues so they do not hold slots for
                // the next run.
                diagnosticDomains.purge();
                diagnosticIPs.purge();
                // Cleared in finally so a failed run never blocks later diagnostics.
                diagnosticRunning.set(false);
            }
            String result = text.toString();
            main.post(() -> callback.accept(result));
        }, "rongyan-line-diagnostic").start();
        return true;
    }

    /**
     * Races the nodes that pass available, with executors chosen by IM or API; signedPool is
     * passed through to EndpointRace.
     */
    private List<Result> probeGroups(List<NetworkDirectory.Node> nodes, Set<String> exclude,
                                     boolean im, boolean signedPool, int deadlineMs) {
        return EndpointRace.measure(nodes, node -> available(node, exclude),
                node -> probe(node, im),
                im ? imDomainProbes : probes,
                im ? imDirectProbes : directProbes,
                pagesProbes,
                deadlineMs,
                signedPool);
    }

    private List<Result> probeAutomatically(List<NetworkDirectory.Node> nodes, Set<String> exclude,
                                            boolean im, int deadlineMs) {
        long startedAt = now();
        final long observedGeneration = generation;
        // Collects nodes now on cooldown, and not excluded, as candidates for a recovery probe,
        // but only after the backoff for this kind has passed.
        Map<String, Cooldown> eligible = new HashMap<>();
        synchronized (failedUntil) {
            if (startedAt >= (im ? imRecoveryAfter : apiRecoveryAfter)) {
                for (NetworkDirectory.Node node : nodes) {
                    Cooldown cooldown = failedUntil.get(node.key());
                    if (!exclude.contains(node.key()) && cooldown != null && cooldown.until > startedAt) {
                        eligible.put(node.key(), cooldown);
                    }
                }
            }
        }
        List<Result> normal = probeGroups(nodes, exclude, im, false, deadlineMs);
        // Recovery runs only when the normal race found nothing usable and there are cooled-down
        // nodes to retry.
        if (normal.stream().anyMatch(result -> result.healthy && available(result.node, exclude))
                || eligible.isEmpty()) {
            return normal;
        }
        int remaining = (int) Math.max(0, deadlineMs - (now() - startedAt));
        if (remaining == 0) {
            return normal;
        }
        synchronized (failedUntil) {
            // The generation and backoff are checked again under the lock, and the next recovery
            // round is pushed 5 s out so repeated selections do not keep probing failing nodes.
            if (observedGeneration != generation || now() < (im ? imRecoveryAfter : apiRecoveryAfter)) {
                return normal;
            }
            if (im) {
                imRecoveryAfter = now() + 5000;
            } else {
                apiRecoveryAfter = now() + 5000;
            }
        }
        // Only the cooled-down candidates are probed, within the time left of the same budget.
        List<Result> recovered = EndpointRace.measure(nodes,
                node -> eligible.containsKey(node.key()) && !exclude.contains(node.key()),
                node -> probe(node, im),
                im ? imDomainProbes : probes,
                im ? imDirectProbes : directProbes,
                pagesProbes,
                remaining,
                false);
        synchronized (failedUntil) {
            for (Result result : recovered) {
                // A recovered result is kept only on the same network, when healthy, when its
                // cooldown is still the one seen at the start (the remove clears it), and when the
                // node is then available. If another failure had installed a newer cooldown,
                // remove fails and the result is dropped.
                if (observedGeneration == generation && result.healthy && failedUntil.remove(
                        result.node.key(), eligible.get(result.node.key()))
                        && available(result.node, exclude)) {
                    normal.add(result);
                }
            }
        }
        return normal;
    }

    /**
     * Never throws: any error becomes an unhealthy Result, and ms includes the time spent failing.
     */
    private Result probe(NetworkDirectory.Node node, boolean im) {
        long started = now();
        boolean healthy = false;
        String detail = "未通过检测";
        try {
            if (im) {
                if (node.websocket()) {
                    WssConnection.probeOrThrow(node.imEndpoint());
                    healthy = true;
                } else {
                    // Non-websocket IM nodes count as healthy once a TCP connect succeeds within
                    // probeTimeoutMs.
                    try (Socket socket = new Socket()) {
                        socket.connect(WKApiConfig.im(node.host, node.port), directory().probeTimeoutMs);
                        // A completed connect counts as reachable even if closing the socket fails.
                        healthy = true;
                    }
                }
            } else {
                // A fresh nonce that must be echoed back stops a cached or foreign response from
                // passing as healthy.
                String nonce = UUID.randomUUID().toString();
                JSONObject body = JSON.parseObject(read(node,
                        "/v1/common/network-probe?nonce=" + nonce,
                        node.id.startsWith("cf-") ? 8000
                                : node.fallback() ? 5000 : directory().probeTimeoutMs));
                healthy = "zhonghe".equals(body.getString("app")) && "ok".equals(body.getString("status"))
                        && nonce.equals(body.getString("nonce"));
            }
            if (!healthy) {
                // Only the API path can reach here without an exception, which is why im is passed
                // as false.
                probeFailures.identityMismatch(false, node.direct());
                detail = "业务探针校验失败";
            }
        } catch (Exception error) {
            probeFailures.failure(im, node.direct(), error);
            detail = NetworkDiagnosticPolicy.failure(error);
        }
        return new Result(node, healthy, now() - started, healthy ? "可用" : detail);
    }

    private String read(NetworkDirectory.Node node, String path, int timeoutMs) throws IOException {
        // A per-call copy of the cached client takes the given timeouts while sharing its DNS and
        // proxy setup.
        Call call = client(node).newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build()
                .newCall(new Request.Builder()
                        .url(node.origin + path)
                        .header("Cache-Control", "no-store")
                        .build());
        // Tracked so cancelCalls can abort it, and removed in finally whether it succeeds or not.
        calls.add(call);
        try (Response response = call.execute()) {
            // A declared length over 64 KiB is rejected before reading.
            if (response.code() != 200 || response.body() == null
                    || response.body().contentLength() > 64 * 1024) {
                throw new IOException("线路响应不可用");
            }
            // Peeking one byte past the limit lets the length check catch oversized bodies whose
            // length was not declared.
            String body = response.peekBody(64 * 1024 + 1L).string();
            if (body.length() > 64 * 1024) {
                throw new IOException("线路响应无效");
            }
            return body;
        } finally {
            calls.remove(call);
        }
    }

    public OkHttpClient client(NetworkDirectory.Node node) {
        // Redirects and retries are off, so a probe measures exactly the route it targets.
        return clients.computeIfAbsent(node.key(), key -> {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .retryOnConnectionFailure(false)
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(2, TimeUnit.MINUTES)
                    .dns(host -> {
                        // The node's own host resolves to its pinned connectIP; every other host,
                        // or a node without a connectIP, goes through the shared resolver.
                        if (!node.connectIP.isEmpty() && node.host.equalsIgnoreCase(host)) {
                            return Collections.singletonList(InetAddress.getByName(node.connectIP));
                        }
                        return WKApiConfig.DNS.lookup(host);
                    });
            if (node.id.startsWith("cf-")) {
                // Signed pool addresses are connected to directly, bypassing any system proxy.
                builder.proxy(Proxy.NO_PROXY);
            }
            return WKApiConfig.net(builder).build();
        });
    }

    public void track(Call call) {
        calls.add(call);
    }

    public void untrack(Call call) {
        calls.remove(call);
    }

    /**
     * Cancels every tracked call; entries leave the set when their owner untracks them.
     */
    public void cancelCalls() {
        for (Call call : calls) {
            call.cancel();
        }
    }

    public void imConnected() {
        NetworkDirectory.Node pending = imPending;
        String authenticatedEndpoint = WKConnection.getInstance().getAuthenticatedEndpoint();
        // The pending route becomes the connected one only if the connection authenticated against
        // its endpoint; otherwise it stays pending, and the next selectIM by the same uid puts it
        // on cooldown.
        if (pending != null && pending.imEndpoint().equals(authenticatedEndpoint)) {
            imConnectedRoute = pending;
            imPending = null;
        }
    }

    public void imDisconnected() {
        imConnectedRoute = null;
    }

    public void cancelIMSelection() {
        synchronized (imSelectionLock) {
            // The generation is bumped before cancelling, so a selection that has already finished
            // probing still drops its callback.
            imSelectionGeneration.incrementAndGet();
            Future<?> active = imSelection;
            if (active != null) {
                active.cancel(true);
            }
            imSelection = null;
        }
    }

    public void selectIM(String uid, String fallbackHost, int fallbackPort,
                         Consumer<NetworkDirectory.Node> callback) {
        // The request counts as valid for its whole lifetime.
        selectIM(uid, fallbackHost, fallbackPort, callback, () -> true);
    }

    public void selectIM(String uid, String fallbackHost, int fallbackPort,
                         Consumer<NetworkDirectory.Node> callback, BooleanSupplier valid) {
        synchronized (imSelectionLock) {
            if (!valid.getAsBoolean()) {
                // An invalid request leaves any running selection untouched.
                return;
            }
            // Any earlier selection is cancelled and the connected route forgotten before the new
            // one starts.
            cancelIMSelection();
            imDisconnected();
            final long requestGeneration = imSelectionGeneration.get();
            imSelection = imControl.submit(() -> {
            // With routing off, the caller's fallback host and port are wrapped in a node with id
            // legacy and still delivered on the main thread.
            if (!enabled) {
                main.post(() -> {
                    if (requestGeneration == imSelectionGeneration.get() && valid.getAsBoolean()) {
                        callback.accept(new NetworkDirectory.Node("legacy", "", "",
                                fallbackHost, fallbackPort, 0));
                    }
                });
                return;
            }
            if (requestGeneration != imSelectionGeneration.get() || !valid.getAsBoolean()) {
                return;
            }
            // A repeated selection by the same owner puts its previously pending route on cooldown.
            NetworkDirectory.Node attempted = imPending;
            if (attempted != null && Objects.equals(imOwner, uid)) {
                failed(attempted);
            }
            imOwner = uid;
            long observedGeneration = generation;
            // IM probes run with no exclusions and the IM-specific budget.
            List<Result> results = signedFallback(probeAutomatically(
                    directory().im, Collections.emptySet(), true,
                    routeSelectionBudget(directory().selectionTimeoutMs, true)),
                    Collections.emptySet(), true);
            NetworkDirectory.Node selected;
            synchronized (failedUntil) {
                // Availability may have changed while the probes were running.
                results.removeIf(result -> !available(result.node, Collections.emptySet()));
                // A cancelled or no longer valid request does not record a pending route.
                if (requestGeneration != imSelectionGeneration.get() || !valid.getAsBoolean()) {
                    return;
                }
                // After a network change the pending route is cleared and the callback receives
                // null.
                selected = observedGeneration == generation ? best(results, null) : null;
                imPending = selected;
            }
            // Validity is checked again on the main thread; null tells the callback that no route
            // was found or the network changed.
            main.post(() -> {
                if (requestGeneration == imSelectionGeneration.get() && valid.getAsBoolean()) {
                    callback.accept(observedGeneration == generation ? selected : null);
                }
            });
            });
        }
    }

    /**
     * Uses elapsedRealtime, which counts time spent in deep sleep and ignores wall-clock changes,
     * so cooldowns and TTLs survive clock adjustments.
     */
    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Compared by identity so conditional removes can tell one failure from a later one on the
     * same node.
     */
    private static final class Cooldown {
        final long until;

        Cooldown(long until) {
            this.until = until;
        }
    }

    /**
     * detail is the text shown in diagnostics; the three-argument constructor fills in a default
     * from healthy.
     */
    public static final class Result extends EndpointRace.Measurement {
        public final String detail;

        Result(NetworkDirectory.Node node, boolean healthy, long ms) {
            this(node, healthy, ms, healthy ? "可用" : "未通过检测");
        }

        Result(NetworkDirectory.Node node, boolean healthy, long ms, String detail) {
            super(node, healthy, ms);
            this.detail = detail;
        }
    }
}
