/*
 * Stand-in for the device's WebView provider behind androidx.webkit (test scope only;
 * StandInTestRunner applies it to the start and the tests). Robolectric has no WebView provider,
 * so androidx.webkit reports no feature. These shadows play the provider: they report the features
 * the app needs (proxy override with reverse bypass and document-start scripts for CFWebViewTunnel,
 * the web message listener for the short-drama tab), which a device's WebView has, keep the proxy
 * override in {@link #config} and each WebView's message listener in {@link #LISTENERS}, where the
 * page's messages arrive.
 */
package stubs.webview;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

@Implements(WebViewFeature.class)
public class ShadowWebViewProxy {
    public static volatile ProxyConfig config;
    public static final Map<WebView, WebViewCompat.WebMessageListener> LISTENERS = new ConcurrentHashMap<>();

    @Implementation
    public static boolean isFeatureSupported(String feature) {
        return List.of(WebViewFeature.PROXY_OVERRIDE, WebViewFeature.PROXY_OVERRIDE_REVERSE_BYPASS,
                WebViewFeature.DOCUMENT_START_SCRIPT, WebViewFeature.WEB_MESSAGE_LISTENER).contains(feature);
    }

    @Implements(ProxyController.class)
    public static class Controller {
        @Implementation
        public static ProxyController getInstance() {
            return new ProxyController() {
                @Override
                public void setProxyOverride(ProxyConfig proxyConfig, Executor executor, Runnable listener) {
                    config = proxyConfig;
                    executor.execute(listener);
                }

                @Override
                public void clearProxyOverride(Executor executor, Runnable listener) {
                    config = null;
                    executor.execute(listener);
                }
            };
        }
    }

    @Implements(WebViewCompat.class)
    public static class Messages {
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
