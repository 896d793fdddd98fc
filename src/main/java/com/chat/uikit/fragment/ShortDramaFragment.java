/*
 * Hosts the short-drama web page in a WebView layered over a native video surface, and relays page
 * messages to a native player while a logged-in session and an enabled configuration stay valid.
 * onCreateView shows a placeholder and subscribes to session changes, and onResume calls
 * openContainer. openContainer either revalidates and resumes an existing WebView, starts a
 * background manifest fetch when the app config says nothing about the feature, or builds the
 * WebView, player bridge, transport and message listener before loading the entry page.
 * containerEpoch and the captured owner WebView let late callbacks recognise a torn-down
 * container, and clearContainer resets all of this state back to the placeholder.
 */
package com.chat.uikit.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConfig;
import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.base.entity.WKAPPConfig;
import com.chat.base.player.AliyunPlayerRuntime;
import com.chat.base.player.ShortDramaPlayerBridge;
import com.chat.base.player.ShortDramaPlayerTransport;
import com.chat.base.webview.RongYanShortDramaLinks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShortDramaFragment extends Fragment {
    private FrameLayout root;
    private WebView web;
    /**
     * Holds the token and generation captured at open or resume; current() compares them with the
     * live config, so clearing it makes the container untrusted until the next capture.
     */
    private final ShortDramaSession session = new ShortDramaSession();
    /**
     * The user the current WebView was built for; with ownerGeneration it lets ownerCurrent()
     * detect a user or session switch.
     */
    private String ownerUid;
    private long ownerGeneration;
    /**
     * Volatile because the manifest worker thread reads it as well as the main thread.
     */
    private volatile boolean visible;
    /**
     * Becomes true only after a fetched manifest validates, and clearContainer resets it, so a
     * later open fetches again when the app config is absent.
     */
    private boolean manifestValid;
    /**
     * Bumped on each container build and each teardown; callbacks capture the value and do nothing
     * once it has moved on.
     */
    private long containerEpoch;
    private boolean loaded;
    private ShortDramaPlayerTransport transport;
    private ShortDramaPlayerBridge player;
    /**
     * Incremented only for events actually forwarded to the page, so the page sees a strictly
     * increasing sequence.
     */
    private long eventSequence;
    /**
     * Identifies one delivery of pendingLink to the page; openEpisodeConsumed must echo it back
     * before the stored link is cleared.
     */
    private String pendingRouteId;
    private String pendingLink;
    private final Runnable sessionRefresh = this::refreshBusinessSession;
    private final ShortDramaManifestFlight manifestFlight = new ShortDramaManifestFlight();
    /**
     * Published by the manifest worker so clearContainer on the main thread can disconnect a
     * request still in flight.
     */
    private volatile HttpsURLConnection manifestConnection;
    /**
     * Origins media URLs may come from; the default is only the page origin, and a fetched
     * manifest may add up to eight more.
     */
    private Set<String> mediaOrigins = Collections.singleton(ShortDramaTrust.ORIGIN);
    /**
     * Clears the session at once so current() fails right away, then posts one refresh; removing
     * the queued refresh first merges repeated notifications into a single run.
     */
    private final Runnable sessionChanged = () -> {
        session.clear();
        if (root != null) {
            root.removeCallbacks(sessionRefresh);
            root.post(sessionRefresh);
        }
    };

    /**
     * Keeps a WebView still owned by the same user and generation, and openContainer then
     * recaptures the new token and injects it again. Otherwise it tears the container down and
     * rebuilds it, but only while visible.
     */
    private void refreshBusinessSession() {
        if (root == null) return;
        if (web != null && ownerCurrent()) {
            if (visible) openContainer();
            return;
        }
        clearContainer();
        if (visible) openContainer();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = new FrameLayout(requireContext());
        root.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        // Paired with removeBusinessSessionListener in onDestroyView.
        WKConfig.getInstance().addBusinessSessionListener(sessionChanged);
        // The placeholder stays until openContainer replaces it with the video host and WebView.
        unavailable();
        return root;
    }

    /**
     * Replaces whatever root holds with the centred "not yet available" text; clearContainer ends
     * with it too.
     */
    private void unavailable() {
        if (root == null) return;
        root.removeAllViews();
        TextView view = new TextView(requireContext());
        view.setGravity(Gravity.CENTER);
        view.setTextSize(17f);
        view.setText("短剧暂未开放");
        root.addView(view, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Stricter than ownerCurrent(): it also requires the fragment to be visible and the captured
     * session to match the live token and generation, so it turns false as soon as the session is
     * cleared on pause or change.
     */
    private boolean current() {
        WKConfig config = WKConfig.getInstance();
        WKAPPConfig app = config.getAppConfig();
        return ShortDramaVisibility.allowed() && visible && !config.isLoggingOut()
                && session.matches(config.getToken(), config.getSessionGeneration())
                && app != null
                && ShortDramaTrust.effective(app.shortdrama_enabled, app.shortdrama_url, manifestValid);
    }
    /**
     * Adds that the page has finished loading and that the WebView is still on an allowed URL.
     */
    private boolean trusted() { return current() && loaded && web != null && ShortDramaTrust.allowed(web.getUrl()); }

    /**
     * Checks only that the container belongs to the live user and generation, with a non-empty
     * token, and ignores visibility and the captured session; the message listener and page
     * callbacks use it, so they keep working while paused.
     */
    private boolean ownerCurrent() {
        WKConfig config = WKConfig.getInstance();
        WKAPPConfig app = config.getAppConfig();
        return ShortDramaVisibility.allowed() && ownerGeneration == config.getSessionGeneration()
                && Objects.equals(ownerUid, config.getUid()) && !config.isLoggingOut()
                && !config.getToken().isEmpty() && app != null
                && ShortDramaTrust.effective(app.shortdrama_enabled, app.shortdrama_url, manifestValid);
    }

    /**
     * Acts only while visible. A container that no longer passes current() is dropped first, so
     * the following openContainer builds a fresh one.
     */
    public void refreshConfiguration() {
        if (visible) {
            if (web != null && !current()) {
                clearContainer();
            }
            if (web == null) openContainer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must be set before openContainer, since current() and fetchManifest both need visible to
        // be true.
        visible = true;
        openContainer();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void openContainer() {
        // A new routeId is made only when the stored link changes, so resuming with the same link
        // reuses the routeId the page may already be acknowledging.
        String pending = WKSharedPreferencesUtil.getInstance().getSP(RongYanShortDramaLinks.PENDING_KEY);
        if (RongYanShortDramaLinks.destination(pending) != null && !pending.equals(pendingLink)) {
            pendingLink = pending;
            pendingRouteId = UUID.randomUUID().toString();
        }
        WKConfig config = WKConfig.getInstance();
        WKAPPConfig app = config.getAppConfig();
        // Without app config nothing is decided yet, apart from the pending-link bookkeeping
        // above.
        if (root == null || app == null) return;
        if (!ShortDramaVisibility.allowed()) {
            clearContainer();
            return;
        }
        // A WebView built for another user or generation, or one that has left the allowed URLs,
        // is destroyed here so the rebuild path below runs.
        if (web != null) {
            if (ownerGeneration != config.getSessionGeneration()
                    || !Objects.equals(ownerUid, config.getUid())
                    || !ShortDramaTrust.allowed(web.getUrl())) {
                clearContainer();
            }
        }
        if (web != null) {
            // Resume path: capture the possibly new token before current() compares against it.
            session.capture(config.getToken(), config.getSessionGeneration());
            if (!current()) {
                clearContainer();
                return;
            }
            web.onResume();
            if (player != null) {
                // A message while the session was withdrawn left the player untrusted; the
                // container is current again here.
                player.updateHostTrust(trusted(), true);
                player.onHostAudioInterruptionEnded(ShortDramaPlayerBridge.HostAudioInterruption.LIFECYCLE);
            }
            // Sends the session again, and any pending episode, to the page that was resumed.
            injectSession(web);
            return;
        }
        // When the app config leaves the feature unset, the remote manifest decides instead; its
        // result calls openContainer again once it is valid.
        if (ShortDramaTrust.absent(app.shortdrama_enabled, app.shortdrama_url) && !manifestValid) {
            fetchManifest();
            return;
        }
        // addWebMessageListener needs the WEB_MESSAGE_LISTENER feature, so without it no container
        // is built.
        if (!ShortDramaTrust.effective(app.shortdrama_enabled, app.shortdrama_url, manifestValid) || !WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER") || config.isLoggingOut() || config.getToken().isEmpty()) {
            return;
        }
        session.capture(config.getToken(), config.getSessionGeneration());
        ownerUid = config.getUid();
        ownerGeneration = config.getSessionGeneration();
        // The black video host goes in first and the transparent WebView on top, so native video
        // shows through behind the page's UI.
        root.removeAllViews();
        FrameLayout videoHost = new FrameLayout(requireContext());
        videoHost.setBackgroundColor(Color.BLACK);
        root.addView(videoHost, new FrameLayout.LayoutParams(-1, -1));
        web = new WebView(requireContext());
        web.setBackgroundColor(Color.TRANSPARENT);
        root.addView(web, new FrameLayout.LayoutParams(-1, -1));
        // The owner WebView and epoch are captured so callbacks from this build can tell when a
        // newer container has replaced it.
        WebView owner = web;
        long epoch = ++containerEpoch;
        // Player events arrive off the page and are posted to the main thread. They are forwarded
        // only if this same build is still live and trusted, stamped with the next sequence number
        // and the elapsed realtime.
        player = AliyunPlayerRuntime.createBridge(requireContext(), "rongyan", videoHost, event -> {
            FrameLayout host = root;
            if (host != null) {
                host.post(() -> {
                    if (web == owner && containerEpoch == epoch && trusted()) {
                        owner.evaluateJavascript("window.shortDramaPlayerEvent&&window.shortDramaPlayerEvent(" + ShortDramaPlayerTransport.event(event, ++eventSequence, SystemClock.elapsedRealtime()) + ")", null);
                    }
                });
            }
        });
        transport = new ShortDramaPlayerTransport(player);
        // JavaScript is needed for the bridge, while DOM storage, file and content access and
        // mixed content are all turned off.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setUserAgentString(web.getSettings().getUserAgentString() + " RongYan/ShortDrama Android");
        web.getSettings().setDomStorageEnabled(false);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The listener is registered only for the page origin, and the callback checks the origin
        // again along with the epoch and main frame.
        WebViewCompat.addWebMessageListener(web, "rongyanNativePlayer", Collections.singleton(ShortDramaTrust.ORIGIN), (view, message, source, isMainFrame, reply) -> {
            // Drops messages from a replaced WebView or an old epoch, from subframes, from other
            // origins, or after the owner stops being current; no ack is sent.
            if (view != web || view != owner || containerEpoch != epoch
                    || !isMainFrame || !ShortDramaTrust.ORIGIN.equals(source.toString())
                    || !ownerCurrent()) {
                return;
            }
            if (web == null || !loaded || !ShortDramaTrust.allowed(web.getUrl())) return;
            String data = message.getData();
            // The data must be present and at most 64 * 1024 = 65536 characters long.
            if (data == null || data.length() > 64 * 1024) return;
            // Player trust is refreshed on every message, so a withdrawn session reaches the
            // player before the command runs.
            player.updateHostTrust(trusted(), true);
            String response;
            try {
                JSONObject requestMessage = new JSONObject(data);
                // While the host is not trusted, only commands that stop playback are accepted.
                if (!trusted()) {
                    // Example: command setIntent with payload
                    // {"intent":{"play":false},"playerId":"p2"} is accepted and calls
                    // setIntent("p2", false). A string "false" fails the Boolean.FALSE check and
                    // gets HOST_BACKGROUND.
                    JSONObject payload = requestMessage.optJSONObject("payload");
                    JSONObject intent = payload == null ? null : payload.optJSONObject("intent");
                    boolean accepted = "stopAudio".equals(requestMessage.optString("command"))
                            || ("setIntent".equals(requestMessage.optString("command"))
                            && intent != null && Boolean.FALSE.equals(intent.opt("play")));
                    // An accepted stop reaches the player, so playback stays stopped on return.
                    if (accepted && "stopAudio".equals(requestMessage.optString("command"))) player.stopAudio();
                    else if (accepted) player.setIntent(payload.optString("playerId", "main"), false);
                    String ack = new JSONObject()
                            .put("requestId", requestMessage.optString("requestId"))
                            .put("accepted", accepted)
                            .put("errorCode", accepted ? JSONObject.NULL : "HOST_BACKGROUND")
                            .toString();
                    // The ack is passed as a quoted JSON string literal, so the page callback
                    // receives text to parse.
                    web.evaluateJavascript("window.shortDramaPlayerAck&&window.shortDramaPlayerAck(" + JSONObject.quote(ack) + ")", null);
                    return;
                }
                // Clears the pending link only if the page echoes the current routeId, the stored
                // preference still equals pendingLink, and the share link rebuilt from dramaId and
                // episodeId equals it too. Otherwise it answers STALE_ROUTE and the pending open
                // is injected again later.
                if ("openEpisodeConsumed".equals(requestMessage.optString("command"))) {
                    JSONObject payload = requestMessage.optJSONObject("payload");
                    String stored = WKSharedPreferencesUtil.getInstance().getSP(RongYanShortDramaLinks.PENDING_KEY);
                    boolean accepted = payload != null && pendingRouteId != null
                            && pendingRouteId.equals(payload.optString("routeId"))
                            && pendingLink != null && pendingLink.equals(stored)
                            && pendingLink.equals(ShortDramaTrust.shareLink(payload.optString("dramaId"), payload.optString("episodeId")));
                    if (accepted) {
                        // Clearing the preference and both fields stops injectSession from
                        // dispatching the open-episode event again.
                        WKSharedPreferencesUtil.getInstance().putSP(RongYanShortDramaLinks.PENDING_KEY, "");
                        pendingLink = null;
                        pendingRouteId = null;
                    }
                    String ack = new JSONObject()
                            .put("requestId", requestMessage.optString("requestId"))
                            .put("accepted", accepted)
                            .put("errorCode", accepted ? JSONObject.NULL : "STALE_ROUTE")
                            .toString();
                    web.evaluateJavascript("window.shortDramaPlayerAck&&window.shortDramaPlayerAck(" + JSONObject.quote(ack) + ")", null);
                    return;
                }
                // A null link or title from ShortDramaTrust, or an action other than copy or
                // system, answers INVALID_SHARE_PAYLOAD.
                if ("shareDrama".equals(requestMessage.optString("command"))) {
                    JSONObject payload = requestMessage.optJSONObject("payload");
                    String link = payload == null ? null : ShortDramaTrust.shareLink(payload.optString("dramaId"), payload.optString("episodeId"));
                    String title = payload == null ? null : ShortDramaTrust.shareTitle(payload.optString("title"), session.token());
                    String action = payload == null ? "" : payload.optString("action");
                    JSONObject ack = new JSONObject().put("requestId", requestMessage.optString("requestId"));
                    if (link == null || title == null || !("copy".equals(action) || "system".equals(action))) {
                        ack.put("accepted", false).put("errorCode", "INVALID_SHARE_PAYLOAD");
                    } else if ("copy".equals(action)) {
                        ClipboardManager manager = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        if (manager == null) {
                            ack.put("accepted", false).put("errorCode", "SHARE_UNAVAILABLE");
                        } else {
                            // The clip text is the title, a newline, then the link; the system
                            // share below uses the same text.
                            manager.setPrimaryClip(ClipData.newPlainText("融言短剧", title + "\n" + link));
                            ack.put("accepted", true).put("status", "copied");
                        }
                    } else {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND).setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, title + "\n" + link);
                        try {
                            // Without any activity able to handle the chooser,
                            // ActivityNotFoundException is turned into SHARE_UNAVAILABLE instead
                            // of crashing.
                            startActivity(Intent.createChooser(sendIntent, "分享短剧"));
                            ack.put("accepted", true).put("status", "presented");
                        } catch (ActivityNotFoundException ignored) {
                            ack.put("accepted", false).put("errorCode", "SHARE_UNAVAILABLE");
                        }
                    }
                    web.evaluateJavascript("window.shortDramaPlayerAck&&window.shortDramaPlayerAck(" + JSONObject.quote(ack.toString()) + ")", null);
                    return;
                }
                // Releases every player and is always accepted.
                if ("hostStopAudio".equals(requestMessage.optString("command"))) {
                    player.releaseAll();
                    String ack = new JSONObject().put("requestId", requestMessage.optString("requestId")).put("accepted", true).toString();
                    web.evaluateJavascript("window.shortDramaPlayerAck&&window.shortDramaPlayerAck(" + JSONObject.quote(ack) + ")", null);
                    return;
                }
                // Any other command goes to the transport. If it carries payload.media, that media
                // needs a source, the rongyan-published policy and a URL from mediaOrigins, or it
                // is refused as UNTRUSTED_SOURCE; commands with no media pass through unchanged.
                JSONObject payload = requestMessage.optJSONObject("payload");
                JSONObject media = payload == null ? null : payload.optJSONObject("media");
                JSONObject mediaSource = media == null ? null : media.optJSONObject("source");
                if (media != null && (mediaSource == null
                        || !"rongyan-published".equals(media.optString("sourcePolicy"))
                        || !ShortDramaTrust.allowedMedia(mediaSource.optString("url"), mediaOrigins))) {
                    response = new JSONObject().put("requestId", requestMessage.optString("requestId")).put("accepted", false).put("errorCode", "UNTRUSTED_SOURCE").toString();
                } else {
                    response = transport.request(data);
                }
            } catch (Exception ignored) { return; }
            web.evaluateJavascript("window.shortDramaPlayerAck&&window.shortDramaPlayerAck(" + JSONObject.quote(response) + ")", null);
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
                // A main-frame load error or HTTP error tears the whole container down;
                // subresource errors are ignored.
                if (v == web && request.isForMainFrame()) { traceState("main-frame-error"); clearContainer(); }
            }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest request, WebResourceResponse response) {
                if (v == web && request.isForMainFrame()) clearContainer();
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                // Returning true blocks the navigation, so only allowed URLs load in the current
                // WebView.
                return v != web || !ShortDramaTrust.allowed(request.getUrl().toString());
            }
            @Override public void onPageStarted(WebView v, String url, Bitmap favicon) {
                if (v != web) return;
                // A new page is not loaded until onPageFinished, and players from the previous
                // page are released so their audio cannot carry over.
                loaded = false;
                if (player != null) player.releaseAll();
                if (!ShortDramaTrust.allowed(url) || !ownerCurrent()) clearContainer();
            }
            @Override public void onPageFinished(WebView v, String url) {
                // Comparing url with getUrl() ignores finish callbacks for a page that has since
                // been redirected or replaced.
                if (v == web && ownerCurrent() && ShortDramaTrust.allowed(url) && url.equals(v.getUrl())) { loaded = true; injectSession(v); }
            }
        });
        web.loadUrl(ShortDramaTrust.ENTRY);
    }

    /**
     * Runs only while trusted. The script checks origin and path again inside the page, so if the
     * page navigated before the script ran, it does nothing.
     */
    private void injectSession(WebView view) {
        if (!trusted() || view != web) return;
        String sessionReady = "{token:" + JSONObject.quote(session.token()) + "}";
        // The destination parts are dramaId at index 0 and episodeId at index 1. The request is
        // also left in a window global, so a listener attached after the event can still read it.
        String[] target = RongYanShortDramaLinks.destination(pendingLink);
        String open = "";
        if (target != null && pendingRouteId != null) {
            try {
                JSONObject request = new JSONObject()
                        .put("dramaId", target[0])
                        .put("episodeId", target[1])
                        .put("routeId", pendingRouteId);
                open = "window.__RONGYAN_PENDING_OPEN_EPISODE__=" + request.toString()
                        + ";window.dispatchEvent(new CustomEvent('rongyan-open-episode',{detail:window.__RONGYAN_PENDING_OPEN_EPISODE__}));";
            } catch (Exception ignored) { return; }
        }
        view.evaluateJavascript("if(location.origin==='" + ShortDramaTrust.ORIGIN + "'&&location.pathname.startsWith('/shortdrama/')){window.__RONGYAN_SESSION__=" + sessionReady + ";window.dispatchEvent(new Event('rongyan-session-ready'));" + open + "}", null);
    }

    /**
     * Keeps the WebView for onResume but clears the session, interrupts the player for the
     * lifecycle, and tells the page the session is gone before pausing and muting all media
     * elements and the WebView.
     */
    private void suspendContainer() {
        session.clear();
        if (player != null) {
            player.onHostAudioInterruptionStarted(ShortDramaPlayerBridge.HostAudioInterruption.LIFECYCLE);
        }
        if (web != null) {
            web.evaluateJavascript("delete window.__RONGYAN_SESSION__;window.dispatchEvent(new Event('rongyan-session-cleared'));document.querySelectorAll('video,audio').forEach(function(v){v.pause();v.muted=true;});", null);
            web.onPause();
        }
    }

    // Loads the remote manifest that can enable the feature and extend the allowed media origins.
    private void fetchManifest() {
        // A flight generation of 0 means no fetch was started, so nothing runs.
        if (!visible) return;
        int generation = manifestFlight.begin();
        if (generation == 0) return;
        new Thread(() -> {
            long startedAt = SystemClock.elapsedRealtime();
            boolean valid = false;
            Set<String> origins = new HashSet<>();
            origins.add(ShortDramaTrust.ORIGIN);
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(WKApiConfig.route(ShortDramaTrust.ORIGIN + "/shortdrama/config.json")).openConnection();
                // Owns() is checked both before and after publishing the connection, so a cancel
                // that lands in between is still caught and the worker stops.
                if (!manifestFlight.owns(generation) || !visible) return;
                manifestConnection = connection;
                if (!manifestFlight.owns(generation) || !visible) return;
                // Redirects are not followed and both timeouts are 8 seconds, so the page stays
                // unavailable instead of hanging.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                // Any status other than 200 leaves valid false and the origins at the page origin
                // only.
                if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream stream = connection.getInputStream()) {
                        byte[] chunk = new byte[1024];
                        int read;
                        while ((read = stream.read(chunk)) != -1) {
                            // The body is capped at 8192 bytes: with 8000 bytes buffered, a
                            // further 1024-byte read makes 9024 and throws.
                            if (bytes.size() + read > 8192) throw new IOException("manifest too large");
                            bytes.write(chunk, 0, read);
                        }
                    }
                    JSONObject config = new JSONObject(bytes.toString("UTF-8"));
                    valid = ShortDramaTrust.manifestValid(config.opt("shortdrama_enabled"), config.opt("shortdrama_url"));
                    // At most eight origins are allowed, and a single non-string or non-canonical
                    // entry fails the manifest through the catch below.
                    if (config.has("media_origins")) {
                        JSONArray array = config.getJSONArray("media_origins");
                        if (array.length() > 8) throw new IOException("media origin limit");
                        for (int index = 0; index < array.length(); index++) {
                            Object item = array.get(index);
                            String canonical = item instanceof String ? ShortDramaTrust.canonicalOrigin((String) item) : null;
                            if (canonical == null) throw new IOException("invalid media origin");
                            origins.add(canonical);
                        }
                    }
                }
            } catch (Exception ignored) {
                valid = false;
            } finally {
                // The result always goes back to the main thread; when root is already gone, the
                // flight is finished directly so a later fetch can begin.
                if (connection != null) connection.disconnect();
                FrameLayout ui = root;
                if (ui != null) {
                    boolean finalValid = valid;
                    Set<String> finalOrigins = Collections.unmodifiableSet(origins);
                    ui.post(() -> {
                        // A false finish means the flight was cancelled or replaced, for example
                        // by clearContainer, so the result is discarded.
                        if (!manifestFlight.finish(generation)) return;
                        manifestConnection = null;
                        // A view recreated since the fetch began does not take this result.
                        if (root == null || root != ui) return;
                        manifestValid = finalValid;
                        mediaOrigins = finalOrigins;
                        traceState(finalValid ? "manifest-accepted" : "manifest-unavailable");
                        // Only a valid manifest reopens the container; an invalid one leaves the
                        // placeholder.
                        if (finalValid && visible) openContainer();
                    });
                } else {
                    manifestFlight.finish(generation);
                }
            }
        }, "rongyan-drama-config").start();
    }

    /**
     * Resets every piece of container state. The epoch bump makes queued player events and
     * listener callbacks from the old build do nothing, and the manifest flight and connection are
     * cancelled so a late manifest cannot re-enable the feature.
     */
    private void clearContainer() {
        traceState("clear");
        containerEpoch++;
        manifestFlight.cancel();
        manifestValid = false;
        mediaOrigins = Collections.singleton(ShortDramaTrust.ORIGIN);
        HttpsURLConnection pendingManifest = manifestConnection;
        manifestConnection = null;
        if (pendingManifest != null) pendingManifest.disconnect();
        loaded = false;
        ownerUid = null;
        // -1 keeps ownerCurrent() false until a new container records the live generation.
        ownerGeneration = -1;
        session.clear();
        if (player != null) { player.releaseAll(); player = null; }
        transport = null;
        if (web != null) {
            WebView release = web;
            // Web is cleared before stopLoading and loading about:blank, so the callbacks those
            // trigger see v != web and return instead of starting another teardown.
            web = null;
            release.stopLoading();
            release.evaluateJavascript("delete window.__RONGYAN_SESSION__;window.dispatchEvent(new Event('rongyan-session-cleared'));", null);
            WebViewCompat.removeWebMessageListener(release, "rongyanNativePlayer");
            release.loadUrl("about:blank");
            root.removeView(release);
            release.destroy();
        }
        unavailable();
    }

    private void traceState(String event) {}

    @Override
    public void onPause() {
        // Cleared first so current() fails and the manifest worker stops before the container is
        // suspended.
        visible = false;
        suspendContainer();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Drops a queued session refresh, then tears down, unsubscribes, and nulls root so late
        // worker posts and player events see no host.
        if (root != null) root.removeCallbacks(sessionRefresh);
        clearContainer();
        WKConfig.getInstance().removeBusinessSessionListener(sessionChanged);
        root = null;
        super.onDestroyView();
    }
}
