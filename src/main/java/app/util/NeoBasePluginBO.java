package app.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the plugins' business objects. UtilManager finds the concrete subclasses by name and
 * NeoFCMPluginBO builds them through the (Context) constructor.
 */
public abstract class NeoBasePluginBO {

    protected Context context;
    protected ConfigurationManager configurationManager;
    /**
     * Set by each subclass; runs after changeConfiguration has stored the new values.
     */
    protected Callback configurationChangedListener;

    public NeoBasePluginBO(Context context) {
        this.context = context;
        // Every plugin and push handler passes through here, so logging starts with the first one.
        AppLogger.initialize(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        this.configurationManager = new ConfigurationManager(context);
    }

    public abstract void pluginInit() throws Exception;

    /**
     * Stores every entry of the given object as a configuration parameter, then lets the plugin
     * react to the change.
     */
    public void changeConfiguration(JSONObject newConfiguration) throws JSONException {
        configurationManager.setConfigurationParams(JsonConverter.toMap(newConfiguration));
        if (configurationChangedListener != null) {
            configurationChangedListener.onComplete();
        }
    }
}
