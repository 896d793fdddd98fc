/*
 * Stand-in for the device's WebView provider behind androidx.webkit's proxy override (test scope
 * only; StandInTestRunner applies it to the start and the tests). Robolectric has no WebView
 * provider, so androidx.webkit reports no feature. These shadows play the provider: they report
 * the features CFWebViewTunnel needs (proxy override with reverse bypass, and document-start
 * scripts, which a device's WebView has; the project adds none) and keep the proxy override in
 * {@link #config}.
 */
package stubs.webview;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.Executor;

@Implements(WebViewFeature.class)
public class ShadowWebViewProxy {
    public static volatile ProxyConfig config;

    @Implementation
    public static boolean isFeatureSupported(String feature) {
        return List.of(WebViewFeature.PROXY_OVERRIDE, WebViewFeature.PROXY_OVERRIDE_REVERSE_BYPASS,
                WebViewFeature.DOCUMENT_START_SCRIPT).contains(feature);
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
}
