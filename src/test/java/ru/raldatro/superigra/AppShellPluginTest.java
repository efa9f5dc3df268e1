/*
 * Robolectric tests that start the real MainActivity with its Capacitor bridge and check the app
 * shell from outside: which pages get the injected shell script, the reply to the isMaxInstalled
 * plugin call, the WebView cache mode as connectivity changes, and where link navigations go.
 * Links are fed through bridge.launchIntent, and launches are read from the shadowed activity's
 * queue of started intents, which each read consumes. Several tests depend on the order of their
 * own calls, because the paying state and the registered package resolvers persist within a test.
 */
package ru.raldatro.superigra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.raldatro.superigra.AppShellPlugin.GAME_ORIGIN;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class AppShellPluginTest {

    private MainActivity activity;
    private Bridge bridge;
    private WebView webView;

    @Before
    public void setUp() {
        // Each test gets a freshly started activity, and the bridge and WebView used below belong
        // to it.
        activity = MainActivityTest.start();
        bridge = activity.getBridge();
        webView = bridge.getWebView();
    }

    /**
     * True when the bridge keeps the link out of the WebView, either handing it to another app or
     * starting nothing; false when the WebView may load it.
     */
    private boolean open(String url) {
        return bridge.launchIntent(Uri.parse(url));
    }

    /**
     * Each call takes the next intent from the activity's started queue, so two calls see two
     * different launches and null means no further launch.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    // With checkActivities on, only intents given a resolver here find an app.
    private void appFor(Intent intent) {
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "some.app";
        app.activityInfo.name = "some.app.Main";
        // Resolvers accumulate, so a later call adds an app without removing the ones added
        // before.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    @Test
    public void injectsTheShellOnlyIntoTheGameOrigin() {
        // Each URL is loaded and its page start reported by hand; the game URL comes last, so a
        // script injected for it can't be what an earlier non-game URL is judged on.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        for (String url : new String[] {"https://other.example/", "https://arcade.example.evil.test/", GAME_ORIGIN + "/play"}) {
            webView.loadUrl(url);
            client.onPageStarted(webView, url, null);
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Appending the slash means that a URL whose text merely continues the origin, with no
            // path boundary after it, must not get the shell.
            assertEquals(url, url.startsWith(GAME_ORIGIN + "/"), js != null && js.contains("window.AppShell"));
        }
    }

    @Test
    public void answersWhetherMaxIsInstalled() {
        // Capacitor's page-to-native channel: posting a JSON message to it is how the page calls a
        // plugin method.
        MessageHandler page = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The false case runs first, because once the package is installed it stays installed for
        // the rest of the test.
        for (boolean installed : new boolean[] {false, true}) {
            if (installed) {
                PackageInfo max = new PackageInfo();
                max.packageName = "ru.oneme.app";
                shadowOf(activity.getPackageManager()).installPackage(max);
            }
            page.postMessage("{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"AppShell\","
                    + "\"methodName\":\"isMaxInstalled\",\"options\":{}}");
            // Every looper is idled and then the main one, so both the call and the reply it
            // evaluates in the WebView have run.
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idle();
            String reply = shadowOf(webView).getLastEvaluatedJavascript();
            // The reply is the last evaluated script, carrying the same callbackId 7 and the
            // installed flag as its JSON result.
            assertTrue(reply, reply.contains("\"callbackId\":\"7\"") && reply.contains("{\"installed\":" + installed + "}"));
        }
    }

    @Test
    public void cacheModeFollowsTheNetwork() {
        // The first activity starts with no internet capability on the active network, so it loads
        // cache first.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Giving the active network the internet capability before starting a second activity
        // makes that activity start with the default cache mode.
        shadowOf(cm).setNetworkCapabilities(network, online);
        WebSettings settings = MainActivityTest.start().getBridge().getWebView().getSettings();
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());

        // Delivers one event to every registered callback, from both activities, then idles the
        // main looper so that any change they post is applied.
        Consumer<Consumer<ConnectivityManager.NetworkCallback>> fire = event -> {
            shadowOf(cm).getNetworkCallbacks().forEach(event);
            shadowOf(Looper.getMainLooper()).idle();
        };
        fire.accept(c -> c.onCapabilitiesChanged(network, ShadowNetworkCapabilities.newInstance()));
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, settings.getCacheMode());
        fire.accept(c -> c.onCapabilitiesChanged(network, online));
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        // The active network is cleared before onLost is fired, matching the state after a real
        // loss.
        shadowOf(cm).setActiveNetworkInfo(null);
        fire.accept(c -> c.onLost(network));
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, settings.getCacheMode());

        // A destroyed activity's callback, which holds its WebView, is released.
        assertEquals(2, shadowOf(cm).getNetworkCallbacks().size());
        // Two callbacks are registered, one per started activity; destroying the first leaves only
        // the second's.
        activity.onDestroy();
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
    }

    @Test
    public void httpLinksStayForTheGameAndPaymentsAndGoOutOtherwise() {
        assertFalse(open(GAME_ORIGIN + "/play"));
        // A host that only ends with the payment host's name, without a dot boundary, goes out
        // like any other site.
        assertTrue(open("https://notyoomoney.ru/"));
        // A page on the payment host stays and starts a paying state in which other hosts, here a
        // bank page, also stay.
        assertFalse(open("https://pay.yoomoney.ru/checkout"));
        assertFalse(open("https://bank.example/3ds"));
        // Of the four links only this one launched an app.
        assertEquals("https://notyoomoney.ru/", started().getDataString());
        assertNull(started());
        // Returning to the game origin ends the paying state, so the same bank link now goes out.
        assertFalse(open(GAME_ORIGIN + "/"));
        assertTrue(open("https://bank.example/3ds"));
        assertEquals("https://bank.example/3ds", started().getDataString());
    }

    @Test
    public void maxAndNspkLinksOpenInApps() {
        // This link goes out even though no resolver was registered, because checkActivities is
        // still off here.
        assertTrue(open("https://qr.nspk.ru/AS100"));
        assertEquals("https://qr.nspk.ru/AS100", started().getDataString());
        Uri max = Uri.parse("https://max.ru/u/game");
        // With only a generic resolver, the link goes out as an intent with no package.
        appFor(new Intent(Intent.ACTION_VIEW, max));
        assertTrue(open(max.toString()));
        assertNull(started().getPackage());
        // Once the ru.oneme.app package resolves the link, the intent targets that package and
        // carries FLAG_ACTIVITY_NEW_TASK.
        appFor(new Intent(Intent.ACTION_VIEW, max).setPackage("ru.oneme.app"));
        assertTrue(open(max.toString()));
        Intent intent = started();
        assertEquals("ru.oneme.app", intent.getPackage());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void otherSchemesStayOrGoToTheirApps() {
        assertFalse(open("about:blank"));
        assertNull(started());
        assertTrue(open("tel:+79990000000"));
        assertEquals("tel:+79990000000", started().getDataString());
        // An intent: URL naming an explicit component and a selector is launched only as a
        // browsable view of its data: the component and selector are removed and
        // CATEGORY_BROWSABLE is added.
        assertTrue(open("intent://scan/#Intent;scheme=zxing;component=com.bank/.Secret;SEL;package=com.bank;end"));
        Intent deepLink = started();
        assertEquals("zxing://scan/", deepLink.getDataString());
        assertNull(deepLink.getComponent());
        assertNull(deepLink.getSelector());
        assertTrue(deepLink.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Without the closing end token the URI can't be parsed; the link is still kept from the
        // WebView, but nothing starts.
        assertTrue(open("intent://scan/#Intent;scheme=zxing"));
        assertNull(started());
    }

    @Test
    public void deepLinkFallsBackOutsideOrInsideWhilePaying() {
        String fallback = "https://bank.example/pay";
        // The fallback URL is percent-encoded inside the intent URI, and no resolver is registered
        // for the ru.bank package, so the deep link itself can't start.
        String link = "intent://x#Intent;scheme=bank;package=ru.bank;S.browser_fallback_url=" + Uri.encode(fallback) + ";end";
        appFor(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)));
        // Outside a payment, the fallback goes to another app as a view intent.
        assertTrue(open(link));
        assertEquals(fallback, started().getDataString());
        // Opening the payment host starts the paying state.
        assertFalse(open("https://yoomoney.ru/"));
        assertTrue(open(link));
        // While paying, the fallback is loaded into the WebView by a posted task, so the main
        // looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(started());
        assertEquals(fallback, shadowOf(webView).getLastLoadedUrl());
    }
}
