package app.util;

import android.content.Context;

import com.jalrilin.cordovaplugins.neocore.NeoCorePluginBO;

import java.io.File;

/**
 * Uploads the log files of log_files_path to log_sending_endpoint: periodically from the log alarm
 * while log_sending_enabled is "true", or on demand from a push command.
 */
public class PeriodicLogSender {

    public enum SendMode {
        PERIODIC,
        DEMAND
    }

    private final SendMode mode;
    private final Context context;

    public PeriodicLogSender(SendMode mode, Context context) {
        this.mode = mode;
        this.context = context;
    }

    /**
     * Each log file is moved out of the folder under a name with the app and the device, uploaded
     * and then removed, so it is sent once and the writer starts a new file. A file whose upload
     * failed is put back.
     */
    public void sendLogFilesToServer() throws Exception {
        ConfigurationManager settings = new ConfigurationManager(context);
        if (mode == SendMode.PERIODIC && !Boolean.parseBoolean(settings.getParameter("log_sending_enabled"))) {
            AppLogger.logInfo("PeriodicLogSender", "sendLogFilesToServer - log sending disabled", "core_bugsnag_api_key");
            return;
        }
        String path = settings.getParameter("log_files_path");
        File folder = path.startsWith("/") ? new File(path) : new File(context.getFilesDir(), path);
        File[] files = folder.listFiles();
        if (files == null) {
            AppLogger.logInfo("PeriodicLogSender", "sendLogFilesToServer - no log folder: " + folder, "core_bugsnag_api_key");
            return;
        }
        String prefix = new UtilManager(context).getMainPackage() + "_" + new NeoCorePluginBO(context).getDeviceId() + "_";
        RestClient restClient = new RestClient(context, settings.getParameter("log_sending_endpoint"));
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            File sending = new File(context.getCacheDir(), prefix + file.getName());
            UtilManager.moveFile(file, sending);
            try {
                restClient.sendLogFile(sending);
                sending.delete();
            } catch (Exception ex) {
                UtilManager.moveFile(sending, file);
                throw ex;
            }
        }
        AppLogger.logInfo("PeriodicLogSender", "sendLogFilesToServer OK - mode: " + mode, "core_bugsnag_api_key");
    }

    /**
     * On demand: sends whatever is there, whatever log_sending_enabled says.
     */
    public void sendLogs() throws Exception {
        sendLogFilesToServer();
    }
}
