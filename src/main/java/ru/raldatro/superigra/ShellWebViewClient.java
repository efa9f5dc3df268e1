package ru.raldatro.superigra;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * The app's WebView client: Capacitor's, which routes links through the plugins and reports page
 * events (such as onPageCommitVisible, which ends the splash) to the bridge's listeners.
 */
public class ShellWebViewClient extends BridgeWebViewClient {

    public ShellWebViewClient(Bridge bridge) {
        super(bridge);
    }
}
