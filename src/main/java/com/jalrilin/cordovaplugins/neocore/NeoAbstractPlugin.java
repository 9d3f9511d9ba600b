package com.jalrilin.cordovaplugins.neocore;

import android.content.Context;

import app.util.AppLogger;
import app.util.NeoBasePluginBO;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base of the Neo plugins: builds the plugin's business object on the activity once Cordova hands
 * it in, runs its pluginInit, and answers the actions common to every plugin.
 */
public abstract class NeoAbstractPlugin<T extends NeoBasePluginBO> extends CordovaPlugin {

    protected T businessObject;
    private final Class<T> businessObjectClass;

    public NeoAbstractPlugin(Class<T> businessObjectClass) throws InstantiationException, IllegalAccessException {
        this.businessObjectClass = businessObjectClass;
    }

    /**
     * The business object gets the activity as its context (LocationFetcher needs the
     * CordovaActivity). A failing pluginInit is logged and leaves the plugin usable.
     */
    @Override
    protected void pluginInitialize() {
        try {
            businessObject = businessObjectClass.getConstructor(Context.class).newInstance(cordova.getActivity());
            businessObject.pluginInit();
        } catch (Exception ex) {
            AppLogger.logErrorWithStack(getClass().getSimpleName(), "pluginInitialize KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
        }
    }

    /**
     * Answers changeConfiguration (the settings to store are the first argument) and returns false
     * for every other action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("changeConfiguration")) {
            try {
                businessObject.changeConfiguration(args.getJSONObject(0));
                callbackContext.success("changeConfiguration OK");
            } catch (Exception ex) {
                AppLogger.logErrorWithStack(getClass().getSimpleName(), "changeConfiguration KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                callbackContext.error("changeConfiguration KO: " + ex.getMessage());
            }
            return true;
        }
        return false;
    }
}
