package app.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Clase de log que gestiona el guardado de los log de error en bugsnag
 * y los archivos de log
 */
@SuppressWarnings("ALL")
public class AppLogger {


    // Variables de contexto y preferencias
    private static Context context;
    private static ConfigurationManager prefs;
    private static List<String[]> pendingLogs = new ArrayList<>();

    public static Context getContext() {
        return context;
    }


    // ====================================================================================
    // Métodos principales de la clase

    public static void flushLogs() {
        writePendingLogs();
    }

    /**
     * Escribe en el log y en bugsnag (si esta activo) un error
     * @param tag Nombre del log
     * @param msg Mensaje del log
     * @param pluginAlias Clave del parámetro de configuración usado para bugsnag
     */
    public static void logError(String tag, String msg, String pluginAlias)
    {
        // Enviar a BugSnag
        reportToBugsnag(pluginAlias, tag, msg, ReportLevel.ERROR, null);

        // Si el archivo esta desactivado se sale
        appendToFile(tag, msg);
    }

    /**
     * Escribe en el log el error y su stacktrace y en bugsnag (si esta activo)
     * @param tag Nombre del log
     * @param msg Mensaje del log
     * @param e Excepción arrojada
     * @param pluginAlias Clave del parámetro de configuración usado para bugsnag
     */
    public static void logErrorWithStack(String tag, String msg, Throwable e, String pluginAlias)
    {
        // Enviar a BugSnag
        reportToBugsnag(pluginAlias, tag, msg, ReportLevel.ERROR, e);

        // Si el archivo esta desactivado se sale
        appendToFile(tag, msg + "\r\n" + Log.getStackTraceString(e));
    }

    /**
     * Escribe en el log y en bugsnag (si esta activo) un mensaje de nivel informativo
     * @param tag Nombre del log
     * @param msg Mensaje del log
     * @param pluginAlias Clave del parámetro de configuración usado para bugsnag
     */
    public static void logInfo(String tag, String msg, String pluginAlias)
    {
        // Enviar a BugSnag
        reportToBugsnag(pluginAlias, tag, msg, ReportLevel.INFO, null);

        // Si el archivo esta desactivado se sale
        appendToFile(tag, msg);
    }

    /**
     * Escribe en el log el error y su stacktrace y en bugsnag (si esta activo)
     * de nivel informativo
     * @param tag Nombre del log
     * @param msg Mensaje del log
     * @param e Excepción arrojada
     * @param pluginAlias Clave del parámetro de configuración usado para bugsnag
     */
    public static void logInfoWithStack(String tag, String msg, Throwable e, String pluginAlias)
    {
        // Enviar a BugSnag
        reportToBugsnag(pluginAlias, tag, msg, ReportLevel.INFO, e);

        // Si el archivo esta desactivado se sale
        appendToFile(tag, msg + "\r\n" + Log.getStackTraceString(e));
    }

    private static String currentTimestamp()
    {
        Calendar calendario = Calendar.getInstance();
        Date date = calendario.getTime();
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe, and
        // this runs from several threads. The result has millisecond precision.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS" );
        return dateFormat.format(date);
    }

    private static void reportToBugsnag(final String pluginAlias, final String tag,
                                        final String msg, final ReportLevel level, final Throwable e)
    {
        try
        {
            // Before initialize runs, nothing is reported.
            if (context == null)
                return;

            // The setting is read on the caller's thread, using the alias as the key.
            final String parameterValue = prefs.getParameter(pluginAlias);
            // The stack is taken on the calling thread before the worker starts; otherwise it
            // would show the worker's own frames.
            final StackTraceElement[] stackTrace = e == null ?
                    Thread.currentThread().getStackTrace() :
                    e.getStackTrace();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ErrorReporter.report(getContext(), parameterValue, tag, msg, stackTrace, level, e);
                    } catch (Exception e) {
                        // Failures on the worker thread are only printed and never reach the
                        // caller.
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Shares the class lock with writePendingLogs, so adding to pendingLogs never overlaps with
     * draining it.
     */
    private static synchronized void appendToFile(final String tag, final String msg)
    {
        try
        {
            // Nothing is queued before initialize has run, or unless "log_into_file" is "true" in
            // any letter case; parseBoolean yields false for null or any other text.
            if (context == null || !Boolean.parseBoolean(prefs.getParameter("log_into_file")))
                return;

            pendingLogs.add(new String[] { tag, msg, currentTimestamp() });
            // A worker starts when the queue goes from empty to one entry. Once more than 200
            // entries are waiting, every further add starts another worker too.
            if (pendingLogs.size() == 1 || pendingLogs.size() > 200)
            {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        flushLogs();
                    }
                });
                thread.start();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Inicializa la clase con el contexto y las preferencias
     */
    public static void initialize(Context appContext)
    {
        // Must run before any logging; until then, every log call returns without effect.
        context = appContext;
        prefs = new ConfigurationManager(context);
    }

    /**
     * Writes only to the file. No report is sent.
     */
    public static void logToFile(String tag, String msg, String pluginAlias)
    {
        // Si el archivo esta desactivado se sale
        appendToFile(tag, msg);
    }

    public static void logToFileWithStack(String tag, String msg, Throwable e, String pluginAlias)
    {
        // Si el archivo esta desactivado se sale
        appendToFile(tag, msg + "\r\n" + Log.getStackTraceString(e));
    }


    private static synchronized void writePendingLogs() {
        try {
            if (pendingLogs.size() <= 0)
                return;

            while (pendingLogs.get(0) == null)
                pendingLogs.remove(0);

            String tag = pendingLogs.get(0)[0];
            String msg = pendingLogs.get(0)[1];
            String timestamp = pendingLogs.get(0)[2];
            pendingLogs.remove(0);

            context.getPackageName().replace(".", "_");
            // The log file lives in the app's private files directory.
            final File file = new File(context.getFilesDir().getPath() + "/plugins.log");

            // The header line is written only when the file is first created, using the timestamp
            // of the entry that triggered it.
            if (!file.exists()) {
                file.createNewFile();
                BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
                bw.write(String.format(" %1s [%2s]:%3s\r\n", timestamp, "INICIO LOG", " Se inicia log"));
                bw.close();
            }

            BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
            bw.write(String.format("%1s [%2s]:%3s\r\n", timestamp, tag, msg));
            bw.close();
            // Writes one entry per call and recurses until the queue is empty, so the stack depth
            // equals the queue length. The lock is reentrant, so the recursive call does not block
            // itself.
            writePendingLogs();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
