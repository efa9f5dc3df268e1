package ru.raldatro.superigra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Test
    public void startsTheGameInCapacitorsBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        WebView webView = bridge.getWebView();
        String loaded = shadowOf(webView).getLastLoadedUrl();
        System.out.println("MainActivity loaded " + loaded);
        assertTrue(loaded, loaded.startsWith(AppShellPlugin.GAME_ORIGIN));
        assertTrue(bridge.getPlugin("AppShell").getInstance() instanceof AppShellPlugin);
        assertSame(ShellWebViewClient.class, shadowOf(webView).getWebViewClient().getClass());
    }
}
