package ru.raldatro.superigra;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

/**
 * Нативные «швы» обёртки: переход в MAX, intent://-диплинки, платёжные страницы
 * внутри обёртки, режим кэша в зависимости от наличия сети.
 */
@CapacitorPlugin(name = "AppShell")
public class AppShellPlugin extends Plugin {

    private static final String MAX_PACKAGE = "ru.oneme.app";

    // Домены внешних сервисов — по ним открываем в нужном месте/приложении.
    private static final String[] PAYMENT_HOSTS = {"yoomoney.ru", "yookassa.ru"};
    private static final String[] MAX_HOSTS = {"max.ru"};
    private static final String[] SYSTEM_HOSTS = {"qr.nspk.ru", "sub.nspk.ru"};

    // Пока идёт платёж — внешние http(s)-ссылки открываются внутри обёртки.
    // Сброс при возврате на хост игры.
    private volatile boolean paying = false;

    // Origin и хост игры.
    static final String GAME_ORIGIN = "https://arcade.example";
    static final String GAME_HOST = "arcade.example";

    // Текущее состояние сети; пишется из колбэка сети.
    static volatile boolean offline = false;

    // Колбэк сети этого экземпляра; снимается в handleOnDestroy.
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void load() {
        WebView wv = bridge.getWebView();
        injectShell(wv);
        watchNetwork(wv);
    }

    // Инжектим app-shell.js только в origin игры: через document-start скрипт AndroidX WebKit,
    // а если он недоступен — evaluateJavascript на onPageStarted с проверкой URL.
    private void injectShell(WebView wv) {
        String script = readAsset("app-shell.js");
        if (script == null) return;
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                // The origin allow-list keeps the script out of other sites. An
                // IllegalArgumentException on a rejected rule falls through to the page-start
                // listener.
                WebViewCompat.addDocumentStartJavaScript(wv, script, Collections.singleton(GAME_ORIGIN));
                return;
            } catch (IllegalArgumentException e) {
                Logger.warn("AppShell", "addDocumentStartJavaScript: " + e.getMessage());
            }
        }
        // Posted: load() runs while the bridge is built, and the builder then replaces its listeners.
        bridge.executeOnMainThread(() -> bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView view) {
                String url = view.getUrl();
                if (url != null && (url.equals(GAME_ORIGIN) || url.startsWith(GAME_ORIGIN + "/"))) view.evaluateJavascript(script, null);
            }
        }));
    }

    private String readAsset(String name) {
        try (InputStream in = getContext().getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            Logger.error("AppShell", "no " + name, e);
            return null;
        }
    }

    // Есть ли на устройстве приложение MAX.
    @PluginMethod
    public void isMaxInstalled(PluginCall call) {
        boolean installed;
        try {
            getContext().getPackageManager().getPackageInfo(MAX_PACKAGE, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        JSObject ret = new JSObject();
        ret.put("installed", installed);
        call.resolve(ret);
    }

    // Следим за сетью: в офлайне WebView берёт ресурсы из кэша, онлайн — обычная загрузка.
    private void watchNetwork(WebView wv) {
        ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        offline = !hasInternet(cm, cm.getActiveNetwork());
        wv.getSettings().setCacheMode(offline ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);
        // If registration fails, the cache mode set above stays fixed for the whole session.
        try {
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    setOffline(wv, !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
                }

                @Override
                public void onLost(Network network) {
                    // The lost network may no longer be the active one, so the current default
                    // network is checked again.
                    setOffline(wv, !hasInternet(cm, cm.getActiveNetwork()));
                }
            };
            cm.registerDefaultNetworkCallback(callback);
            networkCallback = callback;
        } catch (RuntimeException e) {
            Logger.warn("AppShell", "network callback: " + e.getMessage());
        }
    }

    // The callback holds the WebView, so it is released with the activity.
    @Override
    protected void handleOnDestroy() {
        ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && networkCallback != null) cm.unregisterNetworkCallback(networkCallback);
        networkCallback = null;
    }

    // Есть ли у сети возможность выхода в интернет.
    private static boolean hasInternet(ConnectivityManager cm, Network net) {
        if (net == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(net);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void setOffline(WebView wv, boolean nowOffline) {
        offline = nowOffline;
        // Network callbacks arrive off the UI thread, so the settings change is posted to the
        // WebView.
        wv.post(() -> wv.getSettings().setCacheMode(
                nowOffline ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT));
    }

    // Перехват навигации: хост игры — сайту (со сбросом «paying»), платёжные домены — внутри
    // обёртки, MAX и NSPK — во внешнем приложении, intent:// — разбор диплинка, прочие
    // не-web схемы — внешнему обработчику.
    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        String scheme = (url.getScheme() == null) ? "" : url.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.equals("http") || scheme.equals("https")) {
            String host = (url.getHost() == null) ? "" : url.getHost().toLowerCase(Locale.ROOT);
            // Return values follow Capacitor: null lets the default handling decide, false loads
            // in this WebView, and true cancels the load because it was handled here. The game
            // host is checked first, so returning to the game always ends payment mode.
            if (host.equals(GAME_HOST)) { paying = false; return null; } // возврат сайту
            if (matches(host, PAYMENT_HOSTS)) { paying = true; return false; } // остаётся
            if (matches(host, MAX_HOSTS)) {
                // Сначала прямо в MAX; не вышло — любому приложению-обработчику.
                if (!openExternal(new Intent(Intent.ACTION_VIEW, url).setPackage(MAX_PACKAGE)))
                    openExternal(new Intent(Intent.ACTION_VIEW, url));
                return true;
            }
            if (matches(host, SYSTEM_HOSTS)) {
                openExternal(new Intent(Intent.ACTION_VIEW, url));
                return true;
            }
            // Прочий внешний http(s): во время платежа — внутри обёртки.
            if (paying) return false;
            return null;
        }
        // These schemes have no host and never leave the WebView.
        if (scheme.equals("about") || scheme.equals("data") || scheme.equals("blob") || scheme.equals("javascript")) {
            return false;
        }
        if (scheme.equals("intent")) {
            openIntentUri(url);
            return true;
        }
        openExternal(new Intent(Intent.ACTION_VIEW, url));
        return true;
    }

    private static boolean matches(String host, String[] list) {
        // Matches the exact host or any subdomain. For example, "pay.yoomoney.ru" matches, but
        // "notyoomoney.ru" does not, because of the leading dot.
        for (String h : list) if (host.equals(h) || host.endsWith("." + h)) return true;
        return false;
    }

    // Разбор intent://-диплинка → открыть нужное приложение. Если приложения нет —
    // browser_fallback_url: во время платежа внутри обёртки, иначе во внешнем обработчике.
    private void openIntentUri(Uri uri) {
        Intent intent;
        try {
            intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            // A malformed intent URI is dropped. The caller still returns true, so nothing loads.
            return;
        }
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Clearing component and selector and requiring BROWSABLE limits a page-supplied intent to
        // activities that accept browsable links, never a component named by the page.
        intent.setComponent(null);
        intent.setSelector(null);
        if (openExternal(intent)) return;

        String fallback = intent.getStringExtra("browser_fallback_url");
        if (fallback != null) {
            Uri fallbackUri = Uri.parse(fallback);
            String fallbackScheme = (fallbackUri.getScheme() == null) ? "" : fallbackUri.getScheme().toLowerCase(Locale.ROOT);
            // While paying, only an http(s) fallback loads in the WebView. It is posted because
            // loadUrl must run on the WebView's thread. Other fallback schemes always go to an
            // external handler.
            if (paying && (fallbackScheme.equals("http") || fallbackScheme.equals("https"))) {
                bridge.getWebView().post(() -> bridge.getWebView().loadUrl(fallback));
                return;
            }
            openExternal(new Intent(Intent.ACTION_VIEW, fallbackUri));
        }
    }

    private boolean openExternal(Intent i) {
        try {
            // Needed because the target app runs in its own task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(i);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Logger.warn("AppShell", "no app for " + i.getData());
            return false;
        }
    }
}
