/*
 * Robolectric tests of MainActivity's startup: that the bridge loads the game with AppShellPlugin
 * and ShellWebViewClient in place, and that the splash holds until the first page is visible, a
 * load error arrives or a timeout runs out. AppShellPluginTest shares start() and builds its
 * activities the same way.
 */
package ru.raldatro.superigra;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {

    /**
     * Registers a current WebView package with a version name before the activity is built, so the
     * bridge's WebView version check finds one; setup() then drives the activity from creation to
     * resumed.
     */
    static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsTheGameInCapacitorsBridge() {
        Bridge bridge = start().getBridge();
        WebView webView = bridge.getWebView();
        String loaded = shadowOf(webView).getLastLoadedUrl();
        System.out.println("MainActivity loaded " + loaded);
        assertTrue(loaded, loaded.startsWith(AppShellPlugin.GAME_ORIGIN));
        assertTrue(bridge.getPlugin("AppShell").getInstance() instanceof AppShellPlugin);
        // assertSame on the class rejects any subclass or wrapper of the client.
        assertSame(ShellWebViewClient.class, shadowOf(webView).getWebViewClient().getClass());
    }

    @Test
    public void splashStaysUntilThePageIsVisibleFailsOrTimesOut() {
        // Every method of this proxy returns false, so the request reports itself as not for the
        // main frame.
        WebResourceRequest subFrame = (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> false);
        // Idling 4000 ms of main-looper time runs any task posted with that delay or less, so the
        // splash timeout must fall within it.
        List<Consumer<WebView>> ends = List.of(
                v -> shadowOf(v).getWebViewClient().onPageCommitVisible(v, AppShellPlugin.GAME_ORIGIN),
                v -> shadowOf(v).getWebViewClient().onReceivedError(v, subFrame, null),
                v -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000)));
        for (Consumer<WebView> end : ends) {
            MainActivity activity = start();
            // A pre-draw listener that returns false (draw cancelled) keeps the splash on screen.
            ViewTreeObserver observer = activity.findViewById(android.R.id.content).getViewTreeObserver();
            // dispatchOnPreDraw returns true while a listener cancels the draw, so it gives true
            // before each ending and false after.
            assertTrue(observer.dispatchOnPreDraw());
            end.accept(activity.getBridge().getWebView());
            assertFalse(observer.dispatchOnPreDraw());
        }
    }
}
