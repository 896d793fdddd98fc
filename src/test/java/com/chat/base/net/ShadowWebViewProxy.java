package com.chat.base.net;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

/**
 * Robolectric has no WebView provider, so androidx.webkit reports no proxy override. These shadows
 * play the provider: every feature is reported and the proxy override is kept in {@link #config}.
 */
@Implements(WebViewFeature.class)
public class ShadowWebViewProxy {
    public static volatile ProxyConfig config;

    @Implementation
    public static boolean isFeatureSupported(String feature) {
        return true;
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
