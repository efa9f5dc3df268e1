/*
 * Holds the launch splash until the game page first shows or fails to load, capped at four
 * seconds, and sets up the Capacitor bridge with the shell plugin, a custom WebView client and a
 * listener that ends the splash.
 */
package ru.raldatro.superigra;

import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    // Страховка splash: даже если страница/сеть подвисла — не держим дольше этого.
    private static final long SPLASH_MAX_MS = 4000;
    private volatile boolean pageVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashScreen splash = SplashScreen.installSplashScreen(this);
        long started = SystemClock.uptimeMillis();
        // Polled while the splash is up: with the page still hidden at 1500 ms it stays, and at
        // 4000 ms it goes regardless.
        splash.setKeepOnScreenCondition(
            () -> !pageVisible && SystemClock.uptimeMillis() - started < SPLASH_MAX_MS
        );
        // Must come before super.onCreate, which builds the bridge with the registered plugins.
        registerPlugin(AppShellPlugin.class);
        super.onCreate(savedInstanceState);
        // Гасим splash, как только страница реально отрисована (или упала) — без мигания белого.
        bridge.setWebViewClient(new ShellWebViewClient(bridge));
        bridge.addWebViewListener(
            new WebViewListener() {
                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    pageVisible = true;
                }

                @Override
                public void onReceivedError(WebView view) {
                    pageVisible = true;
                }
            }
        );
    }
}
