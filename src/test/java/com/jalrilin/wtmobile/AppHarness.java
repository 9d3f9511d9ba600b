package com.jalrilin.wtmobile;

import android.provider.Settings;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.jalrilin.wtmobile.stub.BackendServer;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import app.util.ConfigurationManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its users do: the backend stand-in on a free port, MainActivity under
 * Robolectric, and Cordova's bridge enabled as cordova.js does; then relays calls to the plugins.
 */
public class AppHarness implements AutoCloseable {

    /** One plugin answer: its callback's status and the payload, decoded from the bridge. */
    public static class Answer {
        public final boolean ok;
        public final char type;
        public final String value;

        Answer(boolean ok, char type, String value) {
            this.ok = ok;
            this.type = type;
            this.value = value;
        }

        @Override
        public String toString() {
            return (ok ? "OK " : "ERROR ") + value;
        }
    }

    public final BackendServer backend;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final ExposedJsApi bridge;
    private final int secret;
    private final Map<String, Answer> answers = new HashMap<>();
    private int callbacks;

    public AppHarness() throws Exception {
        backend = new BackendServer(0);
        backend.start();
        // Every device has an ANDROID_ID, the id the app logs in with; Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The settings name the stand-in's fixed port; the app's own settings store moves them here.
        ConfigurationManager settings = new ConfigurationManager(activity);
        for (Map.Entry<String, String> entry : settings.getAllParameters().entrySet()) {
            if (entry.getValue().contains("127.0.0.1:" + BackendServer.DEFAULT_PORT)) {
                settings.setParameter(entry.getKey(), entry.getValue().replace(":" + BackendServer.DEFAULT_PORT, ":" + backend.port()));
            }
        }
        WebView webView = activity.findViewById(100);
        // The page loads as on a device; otherwise Cordova's load timeout shows its error dialog.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://localhost/index.html", null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://localhost/index.html");
        final String[] reply = new String[1];
        JsPromptResult result = new JsPromptResult(r -> reply[0] = ((JsPromptResult) r).getStringResult());
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "https://localhost/", "", "gap_init:0", result);
        secret = Integer.parseInt(reply[0]);
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** Calls the plugin action and waits (up to 20 s) for its answer. */
    public Answer call(String service, String action, Object... args) throws Exception {
        String callbackId = send(service, action, args);
        long end = System.currentTimeMillis() + 20000;
        while (!answers.containsKey(callbackId) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            collect(bridge.retrieveJsMessages(secret, false));
            if (!answers.containsKey(callbackId)) {
                Thread.sleep(20);
            }
        }
        return answers.remove(callbackId);
    }

    /** Calls the plugin action without waiting; returns the callback id for {@link #answer}. */
    public String send(String service, String action, Object... args) throws Exception {
        String callbackId = service + (++callbacks);
        collect(bridge.exec(secret, service, action, callbackId, new JSONArray(args).toString()));
        return callbackId;
    }

    /** The answer that has arrived for a callback, or null. */
    public Answer answer(String callbackId) throws Exception {
        ShadowLooper.idleMainLooper();
        collect(bridge.retrieveJsMessages(secret, false));
        return answers.remove(callbackId);
    }

    // Messages are "<length> <message>" one after another; a callback result reads
    // "S01 <callbackId> <type><payload>" (F for an error).
    private void collect(String messages) {
        int at = 0;
        while (messages != null && at < messages.length() && messages.charAt(at) != '*') {
            int space = messages.indexOf(' ', at);
            int length = Integer.parseInt(messages.substring(at, space));
            String message = messages.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            if (message.charAt(0) == 'S' || message.charAt(0) == 'F') {
                String[] parts = message.split(" ", 3);
                char type = parts[2].isEmpty() ? 'N' : parts[2].charAt(0);
                String value = "sntfN".indexOf(type) >= 0 ? parts[2].substring(1) : parts[2];
                if (type == 't' || type == 'f') {
                    value = type == 't' ? "true" : "false";
                }
                answers.put(parts[1], new Answer(message.charAt(0) == 'S', type, type == 'N' ? null : value));
            }
        }
    }

    @Override
    public void close() {
        backend.stop();
    }
}
