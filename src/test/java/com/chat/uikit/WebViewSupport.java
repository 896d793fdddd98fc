package com.chat.uikit;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Robolectric has no WebView provider, so androidx.webkit reports no feature and cannot add a
 * message listener. These shadows stand in for a provider that has WEB_MESSAGE_LISTENER and keep
 * the listener so a test can post the page's messages (use with instrumentedPackages
 * "androidx.webkit").
 */
public final class WebViewSupport {
    public static final Map<WebView, WebViewCompat.WebMessageListener> LISTENERS = new HashMap<>();

    @Implements(WebViewFeature.class)
    public static class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        @Implementation
        public static void addWebMessageListener(WebView view, String name, Set<String> origins,
                                                 WebViewCompat.WebMessageListener listener) {
            LISTENERS.put(view, listener);
        }

        @Implementation
        public static void removeWebMessageListener(WebView view, String name) {
            LISTENERS.remove(view);
        }
    }
}
