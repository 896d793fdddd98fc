/*
 * The live example host (test scope, no part of the app): the screen an app gives
 * com.chat.base.live.LiveMediaController. A WebView shows the page (the intent's "page" URL) with a
 * layer for the video over it; the page's window.zhongheLive.request(json) goes to the controller's
 * request(json, reply) and each reply back to the page as window.zhongheLiveReply(json); the
 * activity's lifecycle (resume, pause, stop, destroy) and permission results go to the controller.
 */
package stubs.host;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.chat.base.live.LiveMediaController;

import org.json.JSONObject;

public class LiveHostActivity extends Activity {
    public WebView web;
    public FrameLayout surface;
    public LiveMediaController controller;
    /** Whether the page may use the bridge: an app clears it once the page or account is no longer its own. */
    public volatile boolean trusted = true;
    /** The presentation the page last asked for (null: none yet). */
    public Boolean immersive;

    /** The page's bridge object, window.zhongheLive. */
    public final class Bridge {
        @JavascriptInterface
        public void request(String json) {
            controller.request(json, reply -> web.evaluateJavascript("window.zhongheLiveReply(" + JSONObject.quote(reply) + ");", null));
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = page();
        surface = new FrameLayout(this);
        FrameLayout root = new FrameLayout(this);
        root.addView(web);
        root.addView(surface);
        setContentView(root);
        controller = new LiveMediaController(this, web, surface, () -> trusted, true, value -> immersive = value);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(), "zhongheLive");
        web.loadUrl(getIntent().getStringExtra("page"));
    }

    /** The page's WebView. */
    protected WebView page() {
        return new WebView(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.onResume();
    }

    @Override
    protected void onPause() {
        controller.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        controller.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        controller.close();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        controller.permissionsResult(requestCode);
    }
}
