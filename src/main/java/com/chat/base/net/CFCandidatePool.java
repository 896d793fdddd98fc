/*
 * Keeps, for each of three project names, a list of signed host and IPv4 pairs that a client can
 * reach by pinning the host name to that address, and picks one by live probing. requestRefresh
 * hands runRefresh to a shared background pool. refresh then fetches signed pools from the
 * discovery hosts through remembered and seed IPs, merges them with the cached pool, checks every
 * envelope through validate and verifiedPayload, and publishes the result in the volatile
 * candidates list and in SharedPreferences. fastest waits briefly for a running refresh, then
 * races probes over the live candidates through CFProbeRace, trying the last good pair first.
 * Until initialize is called, nothing is read from or written to preferences.
 */
package com.chat.base.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.chat.base.config.WKApiConfig;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CFCandidatePool {
    public static final String CONFIG_HOST = "pool.config-a.example";
    public static final String CONFIG_FALLBACK_HOST = "pool-fallback.config-b.example";
    /**
     * Each IP batch in refresh queries both hosts, so every IP yields two discovery requests.
     */
    private static final String[] DISCOVERY_HOSTS = {CONFIG_HOST, CONFIG_FALLBACK_HOST};
    /**
     * These are appended after the remembered IPs, and the list is cut to 8. With 6 remembered
     * IPs, only the first 2 seeds are tried.
     */
    private static final String[] SEEDS = {
        "104.26.8.81", "162.159.82.230", "172.64.148.164",
        "104.17.26.168", "172.66.0.48", "104.26.11.188"
    };
    /**
     * allowedIP accepts an address only inside one of these CIDR blocks. Every IP read from
     * preferences or from a payload must pass it.
     */
    private static final String[] RANGES = {
        "103.21.244.0/22", "103.22.200.0/22", "103.31.4.0/22",
        "104.16.0.0/13", "104.24.0.0/14", "108.162.192.0/18",
        "131.0.72.0/22", "141.101.64.0/18", "162.158.0.0/15",
        "172.64.0.0/13", "173.245.48.0/20", "188.114.96.0/20",
        "190.93.240.0/20", "197.234.240.0/22", "198.41.128.0/17"
    };
    /** The dream candidate hosts: the only ones the pool accepts and the WebView tunnel carries. */
    public static final List<String> DREAM_HOSTS = Collections.unmodifiableList(Arrays.asList(
        "api-backup.site-f.example", "node.site-g.example", "node.site-h.example"));
    /**
     * There is one pool per project name. get with any other name throws from the constructor, and
     * computeIfAbsent passes that exception through.
     */
    private static final Map<String, CFCandidatePool> INSTANCES = new ConcurrentHashMap<>();
    /**
     * Both executors are static and shared by all projects. A refresh batch submits up to six
     * tasks (3 IPs times 2 hosts) to the four PROBES threads, so some tasks wait in the queue.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(3);
    private static final ExecutorService PROBES = Executors.newFixedThreadPool(4);
    private final String project;
    /**
     * This stays null until initialize runs. Every preference access checks for null first.
     */
    private SharedPreferences prefs;
    /**
     * The whole list is replaced by an unmodifiable list. Readers go through candidates(), which
     * copies it and drops expired entries.
     */
    private volatile List<Candidate> candidates = Collections.emptyList();
    /**
     * Maps a candidate key to the epoch millisecond until which fastest skips that pair. Entries
     * are compared with the current time rather than deleted.
     */
    private final Map<String, Long> failed = new ConcurrentHashMap<>();
    /**
     * Written inside the monitor in runRefresh and read in the synchronized requestRefresh.
     */
    private long fetchedAt;
    private volatile boolean refreshing;
    private volatile Candidate selected;

    /**
     * An immutable host and IP pair. expires is the expiresAt of the payload it came from, in
     * epoch milliseconds, so all pairs from one payload share it.
     */
    public static final class Candidate {
        public final String host;
        public final String ip;
        public final long expires;
        Candidate(String host, String ip, long expires) {
            this.host = host; this.ip = ip; this.expires = expires;
        }
        /**
         * This key identifies a pair in validate's merge map, in failed, and in the last_good
         * preference.
         */
        public String key() { return host + "|" + ip; }
        public String nodeId() {
            return "cf-" + ip.replace('.', '-') + "-" + (host.endsWith(".pages.dev") ? "pages" : "custom");
        }
        public String origin() { return "https://" + host; }
    }

    public static CFCandidatePool get(String project) {
        return INSTANCES.computeIfAbsent(project, CFCandidatePool::new);
    }

    private CFCandidatePool(String project) {
        if (!project.equals("changji") && !project.equals("dream") && !project.equals("zhonghe")) {
            throw new IllegalArgumentException("project");
        }
        this.project = project;
    }

    /**
     * A second call does nothing. The application context is used so no shorter-lived context is
     * held. Each project gets its own preference file.
     */
    public synchronized void initialize(Context context) {
        if (prefs != null) return;
        prefs = context.getApplicationContext().getSharedPreferences(
            "cf_candidates_staging_" + project, Context.MODE_PRIVATE);
    }

    /**
     * Returns a new mutable list on each call. fastest relies on this when it calls removeIf and
     * sort on the result.
     */
    public List<Candidate> candidates() {
        long now = System.currentTimeMillis();
        List<Candidate> output = new ArrayList<>();
        for (Candidate candidate : candidates) {
            if (candidate.expires > now) output.add(candidate);
        }
        return output;
    }

    /**
     * An expired selection reads as null but is not cleared.
     */
    public Candidate selected() {
        Candidate candidate = selected;
        return candidate == null || candidate.expires <= System.currentTimeMillis()
            ? null : candidate;
    }

    /**
     * Stores the key as last_good so fastest tries this pair first. Passing null clears only the
     * in-memory selection and leaves the stored key.
     */
    public void selected(Candidate candidate) {
        selected = candidate;
        if (candidate != null && prefs != null) {
            prefs.edit().putString("last_good", candidate.key()).apply();
        }
    }

    /**
     * Keeps the current selection out of fastest for 60 seconds, then clears it.
     */
    public void failSelected() {
        Candidate candidate = selected;
        if (candidate != null) failed.put(candidate.key(),
            System.currentTimeMillis() + 60_000L);
        selected = null;
    }

    public void refreshAsync() { requestRefresh(false); }

    public void refreshAfterFailureAsync() { requestRefresh(true); }

    /**
     * Starts one background refresh unless one is running or, when not forced, live candidates
     * were fetched within the last 10 minutes.
     */
    private synchronized void requestRefresh(boolean force) {
        // A forced call is blocked only by a running refresh. A non-forced call also goes ahead
        // when no live candidates remain, however recent the last fetch.
        if (refreshing || !force && !candidates().isEmpty()
            && System.currentTimeMillis() - fetchedAt < 600_000L) return;
        // The flag is set under the monitor before the task is queued, so a second caller cannot
        // queue another refresh.
        refreshing = true;
        IO.execute(this::runRefresh);
    }

    /**
     * The finally block clears the flag even when refresh throws. It also stamps fetchedAt on
     * failure, so a failed refresh that leaves old live candidates blocks non-forced refreshes for
     * 10 minutes.
     */
    private void runRefresh() {
        try {
            refresh();
        } finally {
            synchronized (this) {
                refreshing = false;
                fetchedAt = System.currentTimeMillis();
            }
        }
    }

    /**
     * IPs are tried in this order, without duplicates: the last IP that gave a valid config, the
     * stored discovery IPs, the IPs of live candidates, then SEEDS. Only the first 8 are kept, and
     * an empty entry is added at the end. The first response that passes validation and the merge
     * wins.
     */
    private void refresh() {
        LinkedHashSet<String> seed = new LinkedHashSet<>();
        String last = prefs == null ? "" : prefs.getString("last_config_ip", "");
        if (allowedIP(last)) seed.add(last);
        // Splitting an empty preference yields one empty string, which allowedIP rejects.
        if (prefs != null) for (String item : prefs.getString("discovery_ips", "").split(",")) {
            if (allowedIP(item)) seed.add(item);
        }
        for (Candidate candidate : candidates()) seed.add(candidate.ip);
        Collections.addAll(seed, SEEDS);
        List<String> ips = new ArrayList<>(seed);
        // For example, 10 distinct IPs become the first 8, plus the empty entry, so 9 entries are
        // probed.
        if (ips.size() > 8) ips = new ArrayList<>(ips.subList(0, 8));
        ips.add(""); // 空 IP 表示通过系统 DNS 解析
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(12);
        // The loop works in batches of 3 IPs until the 12-second budget runs out. With 9 entries,
        // batches start at 0, 3 and 6, and the last batch holds two IPs and the system-DNS entry.
        for (int start = 0; start < ips.size() && System.nanoTime() < deadline; start += 3) {
            CompletionService<String[]> completion =
                new ExecutorCompletionService<>(PROBES);
            List<Future<String[]>> futures = new ArrayList<>();
            for (int index = start; index < Math.min(start + 3, ips.size()); index++) {
                String ip = ips.get(index);
                // Any read or validation failure returns null. The outer loop counts it as
                // received and keeps waiting for the others.
                for (String host : DISCOVERY_HOSTS) futures.add(completion.submit(() -> {
                    try {
                        String body = read(host, ip,
                            "/v1/cf-candidates/" + project, 2400);
                        validate(body, project, System.currentTimeMillis());
                        return new String[]{body, ip};
                    } catch (Exception ignored) { return null; }
                }));
            }
            try {
                for (int received = 0; received < futures.size(); received++) {
                    // Each wait is capped at 3 seconds or the time left before the deadline,
                    // whichever is smaller. It is kept at no less than 1 nanosecond.
                    Future<String[]> finished = completion.poll(Math.max(1L, Math.min(
                        TimeUnit.SECONDS.toNanos(3), deadline - System.nanoTime())),
                        TimeUnit.NANOSECONDS);
                    // If nothing finished in time, the batch is abandoned. The finally block
                    // cancels its tasks and the next batch starts.
                    if (finished == null) break;
                    String[] retrieved = finished.get();
                    if (retrieved == null) continue;
                    JSONObject external = new JSONObject(retrieved[0]);
                    // 与已缓存的签名来源合并，每个测量来源保留最新的一份
                    JSONObject source = mergeSources(external, prefs == null ? "" :
                        prefs.getString("signed_pool", ""));
                    // The merged document is validated again as a whole. If it fails, for example
                    // with more than two sources, the exception ends this batch and nothing is
                    // stored.
                    List<Candidate> loaded = validate(source.toString(), project,
                        System.currentTimeMillis());
                    candidates = Collections.unmodifiableList(loaded);
                    if (prefs != null) {
                        LinkedHashSet<String> discovered = new LinkedHashSet<>();
                        for (Candidate candidate : loaded) discovered.add(candidate.ip);
                        // Stores the merged pool for the next merge, the IP that answered so it is
                        // tried first next time, and the candidate IPs as future discovery IPs.
                        prefs.edit()
                            .putString("signed_pool", source.toString())
                            .putString("last_config_ip", retrieved[1])
                            .putString("discovery_ips", TextUtils.join(",", discovered))
                            .apply();
                    }
                    // The first success ends refresh. The finally block still cancels the
                    // remaining tasks of this batch.
                    return;
                }
            } catch (Exception ignored) {
            } finally { for (Future<String[]> item : futures) item.cancel(true); }
        }
    }

    /**
     * The cached pool is read first, then the new one. A source is replaced only by a strictly
     * newer generatedAt, so on a tie the cached envelope stays. Each envelope is checked against
     * the current time, so one expired or invalid entry makes the catch skip the rest of that
     * input.
     */
    private JSONObject mergeSources(JSONObject discovered, String previousRaw) throws Exception {
        Map<String, JSONObject> signatures = new LinkedHashMap<>();
        String[] inputs = {previousRaw, discovered.toString()};
        for (String raw : inputs) {
            try {
                JSONArray pools = new JSONObject(raw).getJSONArray("signedSourcePools");
                for (int index = 0; index < pools.length(); index++) {
                    JSONObject item = pools.getJSONObject(index);
                    JSONObject payload = verifiedPayload(item.getJSONObject("envelope"),
                        project, System.currentTimeMillis());
                    if (!item.getString("source").equals(payload.getString("measurementSource")))
                        throw new IOException("source wrapper");
                    JSONObject previous = signatures.get(payload.getString("measurementSource"));
                    // For example, a cached envelope from cn-macmini that is older than the new
                    // one for the same source is replaced, while an equal timestamp keeps the
                    // cached one.
                    if (previous == null || timestamp(payload.getString("generatedAt")) >
                        timestamp(payload(previous).getString("generatedAt"))) {
                        signatures.put(payload.getString("measurementSource"),
                            item.getJSONObject("envelope"));
                    }
                }
            } catch (Exception ignored) { /* 无法验证时跳过该输入的其余条目 */ }
        }
        JSONArray output = new JSONArray();
        for (Map.Entry<String, JSONObject> entry : signatures.entrySet()) {
            output.put(new JSONObject()
                .put("source", entry.getKey())
                .put("envelope", entry.getValue()));
        }
        return new JSONObject().put("schema", 2).put("signedSourcePools", output);
    }

    /**
     * Decodes without checking the signature. It is only called on envelopes that verifiedPayload
     * has already accepted.
     */
    private static JSONObject payload(JSONObject envelope) throws Exception {
        return new JSONObject(new String(Base64.decode(
            envelope.getString("payloadBase64"), Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    /**
     * Accepts at most 200,000 characters, schema 2, and one or two pools with distinct sources,
     * each verified by verifiedPayload. Pairs repeated across sources are merged by key and keep
     * the later expiry. For example, expiries T1 and T2 with T1 < T2 keep T2. Results stay in
     * first-seen order.
     */
    public static List<Candidate> validate(String source, String project, long now)
        throws Exception {
        if (source == null || source.length() > 200_000) throw new IOException("pool size");
        JSONObject root = new JSONObject(source);
        JSONArray pools = root.getJSONArray("signedSourcePools");
        if (root.getInt("schema") != 2 || pools.length() < 1 || pools.length() > 2)
            throw new IOException("pool schema");
        Set<String> seenSources = new HashSet<>();
        Map<String, Candidate> merged = new LinkedHashMap<>();
        for (int index = 0; index < pools.length(); index++) {
            JSONObject item = pools.getJSONObject(index);
            JSONObject payload = verifiedPayload(item.getJSONObject("envelope"), project, now);
            if (!item.getString("source").equals(payload.getString("measurementSource")))
                throw new IOException("source wrapper");
            if (!seenSources.add(payload.getString("measurementSource")))
                throw new IOException("duplicate source");
            long payloadExpires = timestamp(payload.getString("expiresAt"));
            JSONArray candidates = payload.getJSONArray("candidates");
            for (int offset = 0; offset < candidates.length(); offset++) {
                JSONObject value = candidates.getJSONObject(offset);
                Candidate candidate = new Candidate(value.getString("hostname"),
                    value.getString("connectIP"), payloadExpires);
                Candidate previous = merged.get(candidate.key());
                if (previous == null || previous.expires < candidate.expires)
                    merged.put(candidate.key(), candidate);
            }
        }
        return new ArrayList<>(merged.values());
    }

    /**
     * The keyId selects both the public key and the measurementSource the payload must name. Two
     * signers are built in, and any other keyId is looked up through WKApiConfig.cfSigner as a
     * pair of source and key. An unknown keyId throws.
     */
    private static JSONObject verifiedPayload(JSONObject envelope, String project, long now)
        throws Exception {
        String keyId = envelope.getString("keyId");
        String key;
        String mustBeSource;
        String[] setting;
        if (keyId.equals("business-cf-staging-1")) {
            key = "brVtQbD4C635qwc1OswwKyg7Wz9gGrt9XDju4JQnHQU=";
            mustBeSource = "hk-builder";
        } else if (keyId.equals("business-cf-cn-macmini-1")) {
            key = "GQ7COy5RZVeLyawl2qU1+CeUsMEfTeI4f33BxMljhkA=";
            mustBeSource = "cn-macmini";
        } else if ((setting = WKApiConfig.cfSigner(keyId)) != null) {
            key = setting[1];
            mustBeSource = setting[0];
        } else throw new IOException("unknown signer");
        byte[] payloadBytes = Base64.decode(envelope.getString("payloadBase64"), Base64.DEFAULT);
        byte[] signature = Base64.decode(envelope.getString("signatureBase64"), Base64.DEFAULT);
        // The signature must be exactly 64 bytes, and the payload is capped at 64 KiB before any
        // crypto work is done.
        if (!envelope.getString("algorithm").equals("Ed25519") ||
            payloadBytes.length > 65536 || signature.length != 64) throw new IOException("envelope");
        Ed25519Signer verifier = new Ed25519Signer();
        verifier.init(false, new Ed25519PublicKeyParameters(Base64.decode(key, Base64.DEFAULT), 0));
        verifier.update(payloadBytes, 0, payloadBytes.length);
        // The signature is checked over the raw decoded bytes before the JSON is parsed.
        if (!verifier.verifySignature(signature)) throw new IOException("signature");

        JSONObject payload = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        long generated = timestamp(payload.getString("generatedAt"));
        long expires = timestamp(payload.getString("expiresAt"));
        // generatedAt may be at most 5 minutes in the future. expiresAt must be after now and
        // after generatedAt, and no more than 259,200,000 ms (72 hours) after generatedAt.
        if (payload.getInt("schema") != 1 || !payload.getString("project").equals(project) ||
            !payload.getString("mode").equals("staging") || !payload.getBoolean("clientMustProbe") ||
            !payload.getString("measurementSource").equals(mustBeSource) ||
            !payload.getString("regionSemantics").equals(
                "observed-from-measurement-source-only") ||
            generated > now + 300_000 || expires <= now || expires <= generated ||
            expires - generated > 259_200_000L) throw new IOException("payload policy");
        JSONArray candidates = payload.getJSONArray("candidates");
        if (candidates.length() < 3 || candidates.length() > 25)
            throw new IOException("candidate count");
        Set<String> ips = new HashSet<>();
        Set<String> keys = new HashSet<>();
        for (int index = 0; index < candidates.length(); index++) {
            JSONObject value = candidates.getJSONObject(index);
            String host = value.getString("hostname");
            String ip = value.getString("connectIP");
            // Each entry needs a host allowed for the project, TLS and HTTP host names equal to
            // it, port 443, exactly 2 successful samples, an IP inside RANGES, and a host and IP
            // pair not already seen in this payload.
            if (!allowedHost(project, host) || !host.equals(value.getString("tlsServerName")) ||
                !host.equals(value.getString("httpHost")) ||
                value.getInt("port") != 443 || value.getInt("successfulSamples") != 2 ||
                !allowedIP(ip) || !keys.add(host + "|" + ip))
                throw new IOException("candidate policy");
            ips.add(ip);
        }
        // For example, three entries that use only two IPs under different hosts pass the
        // per-entry checks but are rejected here.
        if (ips.size() < 3) throw new IOException("distinct IP count");
        return payload;
    }

    /**
     * Accepts a date-time with an optional fraction and a zone of Z or ±hh:mm. The fraction is
     * padded or cut to milliseconds, so ".5" becomes "500" and ".123456" becomes "123". "+08:00"
     * becomes "+0800". Strict parsing rejects out-of-range fields such as month 13. A new
     * formatter is built on each call because SimpleDateFormat is not thread-safe.
     */
    private static long timestamp(String raw) throws Exception {
        Matcher matcher = Pattern.compile(
            "([0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2})" +
            "(?:\\.([0-9]{1,9}))?(Z|[+-][0-9]{2}:[0-9]{2})").matcher(raw);
        if (!matcher.matches()) throw new IOException("timestamp");
        String milliseconds = matcher.group(2) == null ? "000" :
            (matcher.group(2) + "000").substring(0, 3);
        String zone = matcher.group(3).equals("Z") ? "+0000" : matcher.group(3).replace(":", "");
        SimpleDateFormat format = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setLenient(false);
        return format.parse(matcher.group(1) + "." + milliseconds + zone).getTime();
    }

    /**
     * Each project has a fixed host list. Any project name outside the three known ones gets
     * false.
     */
    public static boolean allowedHost(String project, String host) {
        if (project.equals("zhonghe")) return Arrays.asList(
            "api-backup.config-a.example", "gateway-backup.site-c.example").contains(host);
        if (!project.equals("changji") && !project.equals("dream")) return false;
        List<String> hosts = project.equals("changji") ? Arrays.asList(
            "legacy-api.site-d.example", "api.site-e.example") :
            DREAM_HOSTS;
        return hosts.contains(host);
    }

    static long ipNumber(String value) {
        if (value == null || !value.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return -1;
        long output = 0;
        for (String part : value.split("\\.")) {
            int parsed = Integer.parseInt(part);
            if (parsed > 255 || part.length() > 1 && part.startsWith("0")) return -1;
            output = output << 8 | parsed;
        }
        return output;
    }

    public static boolean allowedIP(String value) {
        long candidate = ipNumber(value);
        if (candidate < 0) return false;
        for (String range : RANGES) {
            String[] parts = range.split("/");
            long network = ipNumber(parts[0]);
            long mask = (0xffffffffL << (32 - Integer.parseInt(parts[1]))) & 0xffffffffL;
            if ((candidate & mask) == (network & mask)) return true;
        }
        return false;
    }

    /**
     * Builds a new client on each call with redirects and retries turned off, and one timeout for
     * both connecting and the whole call. Only the given host is pinned to ip. Other names, or an
     * empty ip, fall back to system DNS.
     */
    public static OkHttpClient client(String host, String ip, int timeoutMilliseconds) {
        return new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
            .connectTimeout(timeoutMilliseconds, TimeUnit.MILLISECONDS)
            .callTimeout(timeoutMilliseconds, TimeUnit.MILLISECONDS)
            .dns(hostname -> !ip.isEmpty() && hostname.equalsIgnoreCase(host) ?
                Collections.singletonList(InetAddress.getByName(ip)) : Dns.SYSTEM.lookup(hostname))
            .build();
    }

    public static String read(String host, String ip, String path, int timeoutMilliseconds)
        throws IOException {
        Request request = new Request.Builder()
            .url(WKApiConfig.route("https://" + host + path))
            .header("Cache-Control", "no-store")
            .header("User-Agent", "Business-CF-Candidate-Client/1.0")
            .build();
        try (Response response = client(host, ip, timeoutMilliseconds)
            .newCall(request).execute()) {
            // An unknown content length (-1) passes this check. The size check after peekBody
            // catches such bodies.
            if (response.code() != 200 || response.body() == null ||
                response.body().contentLength() > 200_000) throw new IOException("HTTP status");
            // peekBody reads at most one byte past the limit, which is enough to tell an oversized
            // body without reading all of it.
            byte[] bytes = response.peekBody(200_001).bytes();
            if (bytes.length > 200_000) throw new IOException("response size");
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * Waits up to 4 seconds, in 20 ms steps, only while no live candidates exist and a refresh is
     * running. An interrupt restores the flag and returns null. Pairs still in failed are dropped,
     * and last_good is sorted first. The stable sort keeps the order of the rest.
     */
    public Candidate fastest() {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(4);
        while (candidates().isEmpty() && refreshing && System.nanoTime() < deadline) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException interruption) {
                Thread.currentThread().interrupt(); return null;
            }
        }
        List<Candidate> working = candidates();
        String preferred = prefs == null ? "" : prefs.getString("last_good", "");
        working.removeIf(candidate -> failed.getOrDefault(candidate.key(), 0L) >
            System.currentTimeMillis());
        working.sort(Comparator.comparingInt(candidate -> candidate.key().equals(preferred) ? 0 : 1));
        // Each probe registers its call before checking cancelled, and the finally block sets
        // cancelled before cancelling the registered calls. So every call is either cancelled by
        // that loop or cancels itself.
        Set<Call> calls = ConcurrentHashMap.newKeySet();
        AtomicBoolean cancelled = new AtomicBoolean();
        try {
            Candidate selected = CFProbeRace.select(working, candidate -> {
                // A candidate passes only if two probes in a row succeed. Any bad status, size or
                // body returns null for that candidate.
                for (int attempt = 0; attempt < 2; attempt++) {
                    if (cancelled.get() || Thread.currentThread().isInterrupted()) return null;
                    String nonce = UUID.randomUUID().toString();
                    String probePath = project.equals("dream") ?
                        "/node-probe.json?nonce=" + nonce :
                        "/v1/common/network-probe?nonce=" + nonce;
                    Call call = client(candidate.host, candidate.ip, 2000).newCall(
                        new Request.Builder().url(WKApiConfig.route(candidate.origin() + probePath))
                            .header("Cache-Control", "no-store").build());
                    calls.add(call);
                    if (cancelled.get()) { calls.remove(call); call.cancel(); return null; }
                    try (Response response = call.execute()) {
                        if (response.code() != 200 || response.body() == null) return null;
                        byte[] bytes = response.peekBody(200_001).bytes();
                        if (bytes.length > 200_000) return null;
                        JSONObject value = new JSONObject(
                            new String(bytes, StandardCharsets.UTF_8));
                        // For the dream project, only the app field must equal "dream-h5". For
                        // other projects, app must equal the project name, the nonce must be
                        // echoed back, and status must be "ok".
                        if (!value.optString("app").equals(project.equals("dream") ?
                            "dream-h5" : project)) return null;
                        if (!project.equals("dream") && (!nonce.equals(value.optString("nonce")) ||
                            !"ok".equals(value.optString("status")))) return null;
                    } finally { calls.remove(call); }
                }
                // Expiry is checked again after probing, because a probe can outlast the
                // candidate's expiresAt.
                return candidate.expires <= System.currentTimeMillis() ? null : candidate;
            }, 7_000, 150);
            return selected != null && selected.expires > System.currentTimeMillis() ?
                selected : null;
        } finally {
            cancelled.set(true);
            for (Call call : calls) call.cancel();
        }
    }
}
