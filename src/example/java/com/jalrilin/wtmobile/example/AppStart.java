package com.jalrilin.wtmobile.example;

import com.gae.scaffolder.plugin.FCMPlugin;
import com.jalrilin.cordovaplugins.fcm.NeoFCMPluginBO;
import com.jalrilin.wtmobile.AppHarness;
import com.jalrilin.wtmobile.stub.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import app.util.JsonConverter;

/**
 * The README's start: the backend stand-in, MainActivity under Robolectric with Cordova's bridge
 * enabled as cordova.js does, then each line of the calls file (-Dcalls, default
 * src/example/calls.txt: "<service> <action> <json args>") relayed through the bridge, its answer
 * printed, and at the end what the backend received. A line whose service is "push" does the push
 * plugin's part: "push onMessageReceived <message data>", "push sendInitializeOK [token]" or
 * "push getConfiguration []" goes to a NeoFCMPluginBO on the running activity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        try (AppHarness app = new AppHarness()) {
            System.out.println("Backend stand-in on " + app.backend.url("/"));
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "src/example/calls.txt")))) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] call = line.trim().split("\\s+", 3);
                if (call[0].equals("push")) {
                    System.out.println("> " + line.trim());
                    System.out.println("< " + push(new NeoFCMPluginBO(app.activity), call[1], call.length > 2 ? call[2] : "[]"));
                    continue;
                }
                JSONArray args = new JSONArray(call.length > 2 ? call[2] : "[]");
                Object[] values = new Object[args.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = args.get(i);
                }
                System.out.println("> " + line.trim());
                System.out.println("< " + app.call(call[0], call[1], values));
            }
            System.out.println("The backend received:");
            for (String path : app.backend.receivedPaths()) {
                for (BackendServer.Received received : app.backend.received(path)) {
                    System.out.println("  " + path + " " + (received.fileName != null ? "file " + received.fileName : received.body));
                }
            }
        }
    }

    /** As the push plugin hands the app a message, its token or a request for its configuration. */
    private static String push(NeoFCMPluginBO push, String action, String args) throws Exception {
        switch (action) {
            case "onMessageReceived":
                FCMPlugin.lastPush = null;
                push.onMessageReceived(JsonConverter.toMap(new JSONObject(args)));
                return FCMPlugin.lastPush == null ? "none handed on to the page" : "handed on to the page: " + FCMPlugin.lastPush;
            case "sendInitializeOK":
                push.sendInitializeOK(new JSONArray(args).getString(0));
                return "done";
            case "getConfiguration":
                return push.getConfiguration().toString();
            default:
                return "no push action " + action;
        }
    }
}
