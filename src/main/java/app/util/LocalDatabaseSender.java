package app.util;

import android.content.Context;

import com.jalrilin.cordovaplugins.neocore.NeoCorePluginBO;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Uploads the plugins' local database to upload_databases_endpoint.
 */
public class LocalDatabaseSender {

    private final Context context;

    public LocalDatabaseSender(Context context) {
        this.context = context;
    }

    public void send() throws Exception {
        // The path that DatabaseConnection resolved and stored; building one creates the file.
        new DatabaseConnection(context).closeDatabase();
        sendCopyOf(new File(new ConfigurationManager(context).getParameter("device_database_path")));
    }

    /**
     * Uploads a copy named after the app and the device ("<package>_<deviceId>_<name>"), taken
     * while no database call is writing, and removes the copy afterwards.
     */
    public void sendCopyOf(File file) throws Exception {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        File copy = new File(context.getCacheDir(), new UtilManager(context).getMainPackage() + "_"
                + new NeoCorePluginBO(context).getDeviceId() + "_" + file.getName());
        synchronized (DatabaseConnection.dbLock) {
            UtilManager.copyFile(file, copy);
        }
        try {
            new RestClient(context, new ConfigurationManager(context).getParameter("upload_databases_endpoint")).sendLogFile(copy);
        } finally {
            copy.delete();
        }
    }
}
