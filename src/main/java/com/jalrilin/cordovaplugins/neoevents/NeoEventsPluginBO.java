package com.jalrilin.cordovaplugins.neoevents;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import app.util.Callback;
import app.util.ConfigurationManager;
import app.util.DatabaseConnection;
import app.util.EventsConfig;
import app.util.JsonConverter;
import app.util.NeoBasePluginBO;
import app.util.AppLogger;
import app.util.UtilManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the NeoEventsReceiver component's enabled state in line with the
 * "events_interception_enabled" parameter.
 */
public class NeoEventsPluginBO extends NeoBasePluginBO {



    public NeoEventsPluginBO(Context context) {
        super(context);

        // Runs after a configuration change. It toggles the receiver only when the flag and the
        // current component state disagree, and then broadcasts MAN_FALLEN.CHANGED with action
        // "open" or "close". COMPONENT_ENABLED_STATE_DEFAULT matches neither branch, so in that
        // state nothing changes.
        this.configurationChangedListener = new Callback() {
            @Override
            public void onComplete() {
                AppLogger.logInfo("NeoEventsPluginBO", "configurationChangedListener - configurationChanged", "events_bugsnag_api_key");

                UtilManager utilMng = new UtilManager(NeoEventsPluginBO.this.context);
                int receiverEnabledState = utilMng.getReceiverEnabledSetting(NeoEventsReceiver.class);
                // Boolean.valueOf gives false for null or anything but "true", so a missing
                // parameter counts as disabled.
                boolean enableEventsInterception = Boolean.valueOf(configurationManager.getParameter("events_interception_enabled"));
                if (enableEventsInterception && receiverEnabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    AppLogger.logInfo("NeoEventsPluginBO", "configurationChangedListener - ENABLED", "events_bugsnag_api_key");
                    utilMng.setReceiverEnabled(NeoEventsReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
                    Intent i  = new Intent("com.jalrilin.cordovaplugins.neoevents.MAN_FALLEN.CHANGED");
                    i.putExtra("action", "open");
                    NeoEventsPluginBO.this.context.sendBroadcast(i);
                } else if (!enableEventsInterception && receiverEnabledState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    AppLogger.logInfo("NeoEventsPluginBO", "configurationChangedListener - DISABLED", "events_bugsnag_api_key");
                    utilMng.setReceiverEnabled(NeoEventsReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                    Intent i  = new Intent("com.jalrilin.cordovaplugins.neoevents.MAN_FALLEN.CHANGED");
                    i.putExtra("action", "close");
                    NeoEventsPluginBO.this.context.sendBroadcast(i);
                }
            }

        };
    }


    public boolean isPluginActive() throws Exception {
        try {
            // Logged and rethrown so the plugin reports the failure through its callback.
            return Boolean.valueOf(configurationManager.getParameter("events_interception_enabled"));
        } catch (java.lang.Exception ex) {
            AppLogger.logErrorWithStack("NeoEventsPluginBO", "isPluginActive KO - Exception: " + ex.getMessage(), ex, "events_bugsnag_api_key");
            throw ex;
        }
    }

    //Acceso al bo con el fin de llamar una vez se haya cargado al plugin por primera vez de el
    @Override
    public void pluginInit() throws Exception {
        try {
            String paramActivated = new ConfigurationManager(this.context).getParameter("events_interception_enabled");
            // Only ever enables the receiver. A false flag leaves its current state untouched.
            if (Boolean.valueOf(paramActivated)){
                new UtilManager(this.context).setReceiverEnabled(NeoEventsReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
            }
        } catch (java.lang.Exception ex) {
            AppLogger.logErrorWithStack("NeoEventsPluginBO", "pluginInit KO - Exception: " + ex.getMessage(), ex, "events_bugsnag_api_key");
            throw ex;
        }
    }

    // Devuelve un objeto con la configuración relativa a los eventos que se están interceptando, tanto por el usuario como las opciones de interceptación a nivel global
    public JSONObject getConfiguration() throws JSONException {
        JSONObject eventsInterceptionJSONObject = null;

        Map<String, String> parameters = configurationManager.getAllParameters();
        Map<String, String> eventsConfiguration = new HashMap<>();
        for(Map.Entry<String, String> entry : parameters.entrySet()){
            // Keys are matched ignoring case but stored with their original spelling. If two
            // spellings of a key exist, both are copied.
            if(entry.getKey().equalsIgnoreCase("events_user_can_set_events_to_monitor") || entry.getKey().equalsIgnoreCase("events_interception_enabled"))
                eventsConfiguration.put(entry.getKey(), entry.getValue());
        }

        try {
            eventsInterceptionJSONObject = (JSONObject) JsonConverter.toJson(eventsConfiguration);
        } catch (JSONException ex) {
            AppLogger.logErrorWithStack("NeoEventsPluginBO", "getConfiguration KO - JSONException: " + ex.getMessage(), ex, "events_bugsnag_api_key");
            throw ex;
        }

        return eventsInterceptionJSONObject;
    }

    // Devuelve un objeto con la configuración relativa a los eventos que se van a interceptar a nivel global
    public JSONObject getEventsMonitorConfiguration() throws JSONException {
        JSONObject eventsInterceptionJSONObject = null;
        EventsConfig config = new EventsConfig(context);
        Map<String, String> cfg = config.getAllConfig();

        try {
            eventsInterceptionJSONObject = (JSONObject) JsonConverter.toJson(cfg);
        } catch (JSONException ex) {
            AppLogger.logErrorWithStack("NeoEventsPluginBO", "getEventsMonitorConfiguration KO - JSONException: " + ex.getMessage(), ex, "events_bugsnag_api_key");
            throw ex;
        }

        return eventsInterceptionJSONObject;
    }

    // Modifica la configuración relativa a los eventos que se van a interceptar a nivel global
    public void changeEventsMonitorConfiguration(JSONObject newConfig) throws JSONException {

        try {
            Map<String, Object> cfg = JsonConverter.toMap(newConfig);
            // Actualizamos la configuración
            EventsConfig config = new EventsConfig(context);
            config.updateConfig(cfg);
            // The listener runs only after updateConfig returns. A JSONException from toMap skips
            // both steps, is logged and rethrown to the caller.
            if (this.configurationChangedListener != null) {
                this.configurationChangedListener.onComplete();
            }
        } catch (JSONException ex) {
            AppLogger.logErrorWithStack("NeoEventsPluginBO", "changeEventsMonitorConfiguration KO - JSONException: " + ex.getMessage(), ex, "events_bugsnag_api_key");
            throw ex;
        }
    }

    // Devuelve un string formado por un listado de eventos disponibles
    public String getEvents(){
        // Devolvemos el string con los eventos que hay hasta este momento
        return new DatabaseConnection(context).getLastHundredEvents();
    }
}
