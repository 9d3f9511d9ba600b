/*
 * Bridges JavaScript calls from a Cordova WebView to a NeoLocatorPluginBO business object, and
 * pushes location events from broadcasts back into the page. execute first lets the base class try
 * the action, then compares the action string with fixed names and calls a matching handler. Each
 * action handler calls one business-object method and answers through the callback; any exception
 * becomes a logged error result. A broadcast receiver is registered in initialize and unregistered
 * in onDestroy, and the receiverRegistered flag keeps those two calls paired. Matching events are
 * turned into a JavaScript call that runs on the UI thread.
 */
package com.jalrilin.cordovaplugins.neolocator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jalrilin.cordovaplugins.neocore.NeoAbstractPlugin;

import app.util.AppLogger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The type argument and the class passed to super tie this plugin to NeoLocatorPluginBO, whose
 * methods the handlers reach through the inherited businessObject field.
 */
public class NeoLocatorPlugin extends NeoAbstractPlugin<NeoLocatorPluginBO> {
    public static final String TAG = "Neo Locator Plugin";
    public static final String DISTANCE_TYPE = "DISTANCE";
    public static final String TIME_TYPE = "TIME";

    /**
     * Keeps registerEventReceiver and unregisterEventReceiver idempotent, so the receiver is
     * registered at most once and unregistered only after a registration.
     */
    private boolean receiverRegistered;

    /**
     * execute compares incoming action names with these strings using equals, so the match is
     * exact and case-sensitive; a name spelled differently on the JavaScript side falls through to
     * false.
     */
    private final String actionGetConfiguration = "getConfiguration";
    private final String actionCheckIfActive              = "checkIfActive";
    private final String actionCheckIfServiceIsAlive = "checkIfServiceIsAlive";
    private final String actionGetRecentLocations  = "getRecentLocations";
    private final String actionCheckIfLocationEnabled  = "checkIfLocationEnabled";
    private final String actionRequestToLocationActive = "requestToLocationActive";
    private final String actionGetCurrentLocation      = "getCurrentLocation";
    private final String actionSetLocationsEndpointSecondary = "setLocationsEndpointSecondary";
    private final String actionRemoveLocationsEndpointSecondary = "removeLocationsEndpointSecondary";
    private final String actionSetTextNotificationBg = "setTextNotificationBg";
    private final String actionCheckIfAirplaneModeIsActive = "checkIfAirplaneModeIsActive";

    /**
     * Kept in a field because unregisterReceiver must receive the same instance that was
     * registered; a fresh receiver object would not be found.
     */
    private LocationEventReceiver eventReceiver = new LocationEventReceiver();

    public NeoLocatorPlugin() throws InstantiationException, IllegalAccessException {
        super(NeoLocatorPluginBO.class);
    }

    /**
     * An inner (non-static) class, so each receiver is bound to the plugin that created it and
     * delivers events to that plugin's WebView; the private constructor leaves creation to the
     * plugin.
     */
    public class LocationEventReceiver extends BroadcastReceiver {
        private LocationEventReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The event arrives as JSON text in the NEO_LOCATOR_EVENT extra. A JSONException
                // from a malformed payload is logged and dropped here, so only that event is lost
                // and the receiver keeps handling later ones.
                NeoLocatorPlugin.deliverEvent(NeoLocatorPlugin.this, intent.getStringExtra("NEO_LOCATOR_EVENT"));
            } catch (JSONException ex) {
                AppLogger.logErrorWithStack("NeoLocatorEventsReceiver", "onReceive - JSONException:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
            }
        }
    }




    private void handleCheckIfActive(JSONArray args, CallbackContext callback) {
        try {
            // The result is JSON built as text and sent with the String form of PluginResult, so
            // JavaScript receives a string such as {"locationActive":true} and must parse it
            // itself.
            final String result = String.format("{\"locationActive\":%s}", Boolean.toString(this.businessObject.isPluginActive()));
            callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocatorPlugin", "checkIfActive - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
            callback.error("checkIfActive KO!: " + ex.getMessage());
        }
    }

    private void handleCheckIfAirplaneModeIsActive(JSONArray args, CallbackContext callback) {
        try {
            // Same pattern as checkIfActive: a JSON string such as {"isAirplaneModeActive":false},
            // not a JSON object.
            final String result = String.format("{\"isAirplaneModeActive\":%s}", Boolean.toString(this.businessObject.isAirplaneModeActive()));
            callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocatorPlugin", "checkIfAirplaneModeIsActive - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
            callback.error("Error en checkIfAirplaneModeIsActive: " + ex.getMessage());
        }
    }

    private void handleCheckIfLocationEnabled(JSONArray args, CallbackContext callback) {
        try {
            // The key is "status" and not a name tied to the action. The value also reads true
            // when the locator is switched off in configuration, because checkIfLocationEnabled
            // treats that case as enabled.
            final String result = String.format("{\"status\":%s}", Boolean.toString(this.businessObject.checkIfLocationEnabled()));
            callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocatorPlugin", "checkIfLocationActive - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
            callback.error("checkIfLocationActive KO!: " + ex.getMessage());
        }
    }

    private void handleCheckIfServiceIsAlive(JSONArray args, CallbackContext callback) {
        try {
            // True only while NeoLocationService is found running, so a stopped or crashed service
            // reports {"locationServiceAlive":false}.
            final String result = String.format("{\"locationServiceAlive\":%s}", Boolean.toString(this.businessObject.isLocationServiceAlive()));
            callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocatorPlugin", "checkIfServiceIsAlive - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
            callback.error("Error en checkIfAlive: " + ex.getMessage());
        }
    }

    /**
     * Events with any other code are ignored without a callback. A missing "code" or "data" field
     * makes getString throw, and the receiver then logs the JSONException.
     */
    private void handleLocationReceived(String eventInfo) throws JSONException {
        JSONObject event = new JSONObject(eventInfo);
        if (!event.getString("code").equals("NEO_LOCATOR_LOCATION_RECEIVED")) {
            return;
        }
        // The "data" field is itself JSON text, so it is parsed once more. The result can be an
        // object, an array, a number, a boolean, a string or JSONObject.NULL.
        Object data = new JSONTokener(event.getString("data")).nextValue();
        // Turns the parsed value into a JavaScript literal. Strings are re-quoted and escaped, and
        // other values print as JSON; for example, data "12.5" becomes 12.5, and data {"lat":1}
        // becomes {"lat":1}.
        String dataLiteral = (data instanceof String) ? JSONObject.quote((String) data) : String.valueOf(data);
        final String script = String.format("cordova.require(\"cordova-plugin-neo-locator.NeoLocatorPlugin\").locationReceivedEventCallback(%s);", dataLiteral);
        // The script is posted to the UI thread because Android requires WebView methods to run on
        // that thread.
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NeoLocatorPlugin.this.webView.loadUrl("javascript:" + script);
            }
        });
    }

    private void handleGetConfiguration(JSONArray args, CallbackContext callback) {
        try {
            JSONObject result = this.businessObject.getConfiguration();
            // Unlike the check actions, the result is sent as a JSONObject, so JavaScript receives
            // an object rather than a string.
            callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocatorPlugin", "getConfiguration - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
            callback.error("getConfiguration KO: " + ex.getMessage());
        }
    }

    private void handleGetCurrentLocation(JSONArray args, CallbackContext callback) {
        try {
            // Nothing is sent here on success. The callback and args are passed on, so any success
            // result has to come from the business object; this method only answers when a call
            // throws.
            this.businessObject.getCurrentLocation(callback, args);
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocatorPlugin", "getCurrentLocation - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
            callback.error("getCurrentLocation KO!: " + ex.getMessage());
        }
    }

    private void handleGetRecentLocations(JSONArray args, CallbackContext callback) {
        try {
            JSONArray result = this.businessObject.getRecentLocations();
            // Sent as a JSONArray, so JavaScript receives an array; with no stored positions it is
            // empty.
            callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocatorPlugin", "getRecentLocations - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
            callback.error("getRecentLocations KO: " + ex.getMessage());
        }
    }


    private void registerEventReceiver() {
        if (receiverRegistered)
            return;
        // The action name comes from the app package, for example pkg plus
        // ".action.NEO_LOCATOR_EVENT_RECEIVE", so only intents carrying that exact action reach
        // eventReceiver.
        IntentFilter filter = new IntentFilter(this.cordova.getActivity().getPackageName() + ".action.NEO_LOCATOR_EVENT_RECEIVE");
        // From API 33 a receiver registered at runtime can declare whether it is exported.
        // RECEIVER_NOT_EXPORTED means broadcasts from other apps are not delivered. Below 33 the
        // sender must hold the app's signature permission, which other apps cannot get.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            cordova.getActivity().registerReceiver(eventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            cordova.getActivity().registerReceiver(eventReceiver, filter, this.cordova.getActivity().getPackageName() + ".permission.NEO_LOCATOR_EVENT", null);
        // Set only after registerReceiver returns, so a registration that throws leaves the flag
        // false and unregisterEventReceiver does nothing.
        this.receiverRegistered = true;
    }


    private void handleRemoveLocationsEndpointSecondary(JSONArray args, CallbackContext callback) {
        try {
            this.businessObject.removeLocationsEndpointSecondary();
            // An empty OK message signals success; JavaScript gets no data back.
            callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, ""));
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocatorPlugin", "removeLocationsEndpointSecondary - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
            callback.error("removeLocationsEndpointSecondary KO!: " + ex.getMessage());
        }
    }

    private void handleRequestToLocationActive(JSONArray args, CallbackContext callback) {
        try {
            this.businessObject.requestToLocationActive();
            // Success only means the settings screen was opened, not that the user turned location
            // on; checkIfLocationEnabled has to be called again to know.
            callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, ""));
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocatorPlugin", "requestToLocationActive - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
            callback.error("requestToLocationActive KO!: " + ex.getMessage());
        }
    }

    private void handleSetLocationsEndpointSecondary(JSONArray args, CallbackContext callback) {
        try {
            // args.getString(0) throws JSONException when args is empty, for example [], and the
            // catch below turns that into an error callback.
            this.businessObject.setLocationsEndpointSecondary(args.getString(0));
            callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, ""));
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocatorPlugin", "setLocationsEndpointSecondary - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
            callback.error("setLocationsEndpointSecondary KO!: " + ex.getMessage());
        }
    }

    private void handleSetTextNotificationBg(JSONArray args, CallbackContext callback) {
        try {
            // The text is the first argument, with the same empty-args behaviour as
            // setLocationsEndpointSecondary. The business object restarts the location service
            // only when the text actually changes.
            this.businessObject.setTextNotificationBg(args.getString(0));
            callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, ""));
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocatorPlugin", "setTextNotificationBg - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
            callback.error("setTextNotificationBg KO!: " + ex.getMessage());
        }
    }


    @Override
    public boolean execute(final String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // The base class gets the first chance, so an action it handles takes precedence over a
        // same-named action below.
        if (super.execute(action, args, callbackContext))
            return true;

        if (action.equals(this.actionGetConfiguration)) {
            this.handleGetConfiguration(args, callbackContext);
            return true;
        }
        if (action.equals(this.actionCheckIfActive)) {
            this.handleCheckIfActive(args, callbackContext);
            return true;
        }
        if (action.equals(this.actionCheckIfServiceIsAlive)) {
            this.handleCheckIfServiceIsAlive(args, callbackContext);
            return true;
        }
        if (action.equals(this.actionGetRecentLocations)) {
            this.handleGetRecentLocations(args, callbackContext);
            return true;
        }
        if (action.equals(this.actionCheckIfLocationEnabled)) {
            this.handleCheckIfLocationEnabled(args, callbackContext);
            return true;
        }
        if (action.equals(this.actionRequestToLocationActive)) {
            this.handleRequestToLocationActive(args, callbackContext);
            return true;
        }
        if (action.equals(this.actionGetCurrentLocation)) {
            this.handleGetCurrentLocation(args, callbackContext);
            return true;
        }
        if (action.equals(this.actionSetLocationsEndpointSecondary)) {
            this.handleSetLocationsEndpointSecondary(args, callbackContext);
            return true;
        }
        if (action.equals(this.actionRemoveLocationsEndpointSecondary)) {
            this.handleRemoveLocationsEndpointSecondary(args, callbackContext);
            return true;
        }
        if (action.equals(this.actionSetTextNotificationBg)) {
            this.handleSetTextNotificationBg(args, callbackContext);
            return true;
        }
        if (action.equals(this.actionCheckIfAirplaneModeIsActive)) {
            this.handleCheckIfAirplaneModeIsActive(args, callbackContext);
            return true;
        }
        // Cordova treats a false return as an unknown action and reports that to the JavaScript
        // caller.
        return false;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Registration happens after super.initialize, because registerEventReceiver uses the
        // cordova reference.
        this.registerEventReceiver();
    }

    @Override
    public void onDestroy() {
        // Pairs the registration made in initialize, so the activity does not keep a receiver for
        // a plugin that is gone.
        this.unregisterEventReceiver();
    }

    /**
     * Public and idempotent. Any exception from unregisterReceiver is ignored, and the flag is
     * cleared either way, so a later registerEventReceiver registers again.
     */
    public void unregisterEventReceiver() {
        if (!this.receiverRegistered)
            return;
        try {
            cordova.getActivity().unregisterReceiver(eventReceiver);
        } catch (Exception e) {
        }
        this.receiverRegistered = false;
    }

    /**
     * Static entry that lets the receiver reach the private handler; an event string passed here
     * is handled exactly like one that arrived by broadcast.
     */
    public static void deliverEvent(NeoLocatorPlugin self, String eventInfo) throws JSONException {
        self.handleLocationReceived(eventInfo);
    }
}
