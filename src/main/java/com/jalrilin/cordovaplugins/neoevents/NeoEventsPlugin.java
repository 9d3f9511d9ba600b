package com.jalrilin.cordovaplugins.neoevents;

import com.jalrilin.cordovaplugins.neocore.NeoAbstractPlugin;

import app.util.AppLogger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin for event interception. Each handler answers the callback exactly once, and on
 * any exception it sends error with the exception message.
 */
public class NeoEventsPlugin extends NeoAbstractPlugin<NeoEventsPluginBO> {

    private final String actionGetEvents;
    private final String actionCheckIfActive;
    private final String actionGetConfiguration;
    private final String actionGetEventsMonitorConfiguration;
    private final String actionChangeEventsMonitorConfiguration;

    /**
     * The action names below must match the strings the JavaScript side passes to exec.
     */
    public NeoEventsPlugin() throws java.lang.InstantiationException, IllegalAccessException {
        super(NeoEventsPluginBO.class);
        this.actionGetEvents = "getEvents";
        this.actionCheckIfActive = "checkIfActive";
        this.actionGetConfiguration = "getConfiguration";
        this.actionGetEventsMonitorConfiguration = "getEventsMonitorConfiguration";
        this.actionChangeEventsMonitorConfiguration = "changeEventsMonitorConfiguration";
    }

    // Devuelve un objeto con la configuración relativa a los eventos que se están interceptando, tanto por el usuario como las opciones de interceptación a nivel global
    private void getConfiguration(JSONArray data, CallbackContext callbackContext){
        try {

            JSONObject eventsInterceptionConfiguration = businessObject.getConfiguration();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, eventsInterceptionConfiguration));
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoEventsPlugin", "getConfiguration KO - Exception: " + ex.getMessage(), ex, "events_bugsnag_api_key");
            callbackContext.error("getConfiguration KO: " + ex.getMessage());
        }
    }

    // Comprueba que la interceptación de eventos se ha activado desde la configuración global de la plataforma
    private void checkIfActive(JSONArray data, CallbackContext callbackContext){
        try {
            // Se construye un objeto JSON para devolver el Sw de activo lo podremos consultar desde JavaScript (Sin necesidad de usar Strings)
            String eventsActivated = "{\"eventsInterceptionActive\":" + Boolean.toString(businessObject.isPluginActive()) + "}";
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, eventsActivated));
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoEventsPlugin", "checkIfActive KO - Exception: " + ex.getMessage(), ex, "events_bugsnag_api_key");
            callbackContext.error("checkIfActive KO!: " + ex.getMessage());
        }
    }

    // Devuelve un string formado por un listado de eventos disponibles
    private void getEvents(JSONArray data, CallbackContext callbackContext){
        try {
            // Devolvemos el string con los eventos que hay hasta este momento
            callbackContext.success(businessObject.getEvents());
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoEventsPlugin", "getEvents KO - Exception: " + ex.getMessage(), ex, "events_bugsnag_api_key");
            callbackContext.error("getEvents KO!: " + ex.getMessage());
        }
    }

    // Devuelve un objeto con la configuración relativa a los eventos que se van a interceptar a nivel global
    private void getEventsMonitorConfiguration(JSONArray data, CallbackContext callbackContext){
        try {
            JSONObject eventsMonitorConfiguration = businessObject.getEventsMonitorConfiguration();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, eventsMonitorConfiguration));
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoEventsPlugin", "getEventsMonitorConfiguration KO - Exception: " + ex.getMessage(), ex, "events_bugsnag_api_key");
            callbackContext.error("getEventsMonitorConfiguration KO: " + ex.getMessage());
        }
    }

    // Modifica la configuración relativa a los eventos que se van a interceptar a nivel global
    public void changeEventsMonitorConfiguration(JSONArray data, CallbackContext callbackContext) {
        try {

            // The new configuration must be the first argument. An empty array or a non-object
            // first element throws JSONException and is reported through error, as is a
            // conversion failure inside the business object.
            JSONObject newConfig = data.getJSONObject(0);
            businessObject.changeEventsMonitorConfiguration(newConfig);
            callbackContext.success("changeEventsMonitorConfiguration OK");
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoEventsPlugin", "changeEventsMonitorConfiguration KO - Exception: " + ex.getMessage(), ex, "events_bugsnag_api_key");
            callbackContext.error("changeEventsMonitorConfiguration KO: " + ex.getMessage());
        }
    }

    @Override
    public boolean execute(final String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {


        // Base-class actions are tried first, so an action name handled there shadows the matching
        // branch below.
        if (super.execute(action, data, callbackContext)) {
            return true;
        } else if (action.equals(this.actionGetEvents)) {
            getEvents(data, callbackContext);
            return true;
        }else if (action.equals(this.actionCheckIfActive)) {
            checkIfActive(data, callbackContext);
            return true;
        }
        else if (action.equals(this.actionGetConfiguration)) {
            getConfiguration(data, callbackContext);
            return true;
        }
        else if (action.equals(this.actionGetEventsMonitorConfiguration)) {
            getEventsMonitorConfiguration(data, callbackContext);
            return true;
        }
        else if (action.equals(this.actionChangeEventsMonitorConfiguration)) {
            changeEventsMonitorConfiguration(data, callbackContext);
            return true;
        }

        // Returning false tells Cordova the action is unknown.
        return false;
    }
}
