/*
 * Robolectric runner for runs and tests against the stand-in servers: starts them before the
 * app's Application is created, and shares the stubs.server classes (and so the servers' state)
 * between the test and the sandbox. It applies the WebView provider stand-in (ShadowWebViewProxy).
 * Test scope only.
 */
package stubs.server;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.webview.ShadowWebViewProxy;

public class StandInTestRunner extends RobolectricTestRunner {
    public StandInTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        StandIns.start();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubs.server")
                // Sandboxes are shared by configurations that compare equal, and packages are not
                // compared: naming a class keeps plain Robolectric sandboxes (which would load
                // their own copy of the servers) apart from these.
                .doNotAcquireClass(StandIns.class.getName())
                .addInstrumentedClass("androidx.webkit.WebViewFeature")
                .addInstrumentedClass("androidx.webkit.ProxyController")
                .addInstrumentedClass("androidx.webkit.WebViewCompat")
                .build();
    }

    /** The WebView provider stand-in, then the test's own shadows (which replace it for a class they both shadow). */
    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        List<Class<?>> shadows = new ArrayList<>(List.of(ShadowWebViewProxy.class, ShadowWebViewProxy.Controller.class, ShadowWebViewProxy.Messages.class));
        shadows.addAll(Arrays.asList(super.getExtraShadows(method)));
        return shadows.toArray(new Class<?>[0]);
    }

    /** At each boot of the app, the device's part (stubs.host.DeviceBoot). */
    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return stubs.host.DeviceBoot.class;
    }
}
