/*
 * Stand-in for the push plugin's FCMPlugin (its Firebase messaging is not served): it keeps the
 * last payload it is handed, as the plugin keeps it for the page until the page asks for it.
 */
package com.gae.scaffolder.plugin;

import java.util.Map;

public class FCMPlugin {

    public static Map<String, Object> lastPush = null;

    public static void sendPushPayload(Map<String, Object> payload) {
        lastPush = payload;
    }
}
