package com.jalrilin.wtmobile.example;

import com.jalrilin.wtmobile.AppHarness;
import com.jalrilin.wtmobile.stub.BackendServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The README's start: the backend stand-in, MainActivity under Robolectric with Cordova's bridge
 * enabled as cordova.js does, then each line of the calls file (-Dcalls, default
 * src/example/calls.txt: "<service> <action> <json args>") relayed through the bridge, its answer
 * printed, and at the end what the backend received.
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
                JSONArray args = new JSONArray(call.length > 2 ? call[2] : "[]");
                Object[] values = new Object[args.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = args.get(i);
                }
                System.out.println("> " + line.trim());
                System.out.println("< " + app.call(call[0], call[1], values));
            }
            System.out.println("The backend received:");
            for (String path : new String[]{BackendServer.TOKEN_PATH, "/api/appstate", "/api/configuration", "/api/upload/databases"}) {
                for (BackendServer.Received received : app.backend.received(path)) {
                    System.out.println("  " + path + " " + (received.fileName != null ? "file " + received.fileName : received.body));
                }
            }
        }
    }
}
