package app.util;

import android.app.Service;

/**
 * Base of the services that UtilManager keeps alive: each concrete subclass is relaunched by the
 * services check when it is not running.
 */
public abstract class NeoBaseService extends Service {

    protected ConfigurationManager configurationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.initialize(getApplicationContext());
        configurationManager = new ConfigurationManager(getApplicationContext());
    }
}
