package util;

import android.content.Context;

import java.io.File;

import app.util.AppLogger;
import app.util.LocalDatabaseSender;

/**
 * Uploads the app's databases to upload_databases_endpoint when a push command asks for them: the
 * plugins' local database and every database in the app's databases folder.
 */
public class PeriodicDatabasesSender {

    private final Context context;

    public PeriodicDatabasesSender(Context context) {
        this.context = context;
    }

    public void sendDatabases() throws Exception {
        LocalDatabaseSender sender = new LocalDatabaseSender(context);
        sender.send();
        File[] databases = context.getDatabasePath("neo").getParentFile().listFiles();
        if (databases != null) {
            for (File database : databases) {
                if (database.isFile()) {
                    sender.sendCopyOf(database);
                }
            }
        }
        AppLogger.logInfo("PeriodicDatabasesSender", "sendDatabases OK", "core_bugsnag_api_key");
    }
}
