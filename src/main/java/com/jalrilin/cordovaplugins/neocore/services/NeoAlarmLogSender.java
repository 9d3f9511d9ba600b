package com.jalrilin.cordovaplugins.neocore.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;

import app.util.AppLogger;
import app.util.PeriodicLogSender;

/**
 * Receives the log-sending alarm broadcast. Each delivery runs one upload and restarts
 * NeoLogSenderService, which sets the next alarm, so the cycle lasts only as long as that restart
 * keeps happening.
 */
public class NeoAlarmLogSender extends BroadcastReceiver {

    private PowerManager.WakeLock wakeLock;
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            this.context = context;

            // The work runs on its own thread so onReceive returns at once. The surrounding
            // try/catch only covers starting the thread, not exceptions thrown inside run().
            new Thread() {
                public void run() {
                    AppLogger.logInfo("NeoAlarmLogSender", "onReceive", "core_bugsnag_api_key");
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    // The lock is kept in a field shared with LogSenderTask. The timeout of 30 *
                    // 1000L = 30000 ms bounds how long it stays held.
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NeoAlarmLogSender:NeoAlarmLogSenderWakeLock");
                    // Establecemos un tiempo máximo de adquisición del WakeLock para que no se quede bloqueado el sistema para siempre
                    wakeLock.acquire(30 * 1000L);
                    // Se inicia el servicio en background y este deberá de ir llamando a esta clase de manera periódica
                    AppLogger.logInfo("NeoAlarmLogSender", "onReceive - iniciamos alarma para servicio", "core_bugsnag_api_key");

                    // A partir de Honeycomb (3.0) la tarea se lanza en el pool de hilos
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        new LogSenderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new LogSenderTask().execute();
                    }

                    //Reiniciamos el servicio de logs para que se vuelva a ejecutar la alarma y se mantenga activo
                    context.stopService(new Intent(context, NeoLogSenderService.class));
                    // Only onStartCommand of the service sets the next one-shot alarm, so skipping
                    // this restart ends the periodic sending.
                    context.startService(new Intent(context, NeoLogSenderService.class));
                }
            }.start();
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoAlarmLogSender", "onReceive - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
        }
    }

    /**
     * An inner, non-static class, so it reads the enclosing receiver's context and wakeLock
     * fields.
     */
    public class LogSenderTask extends AsyncTask<String, Integer, String> {

        @Override
        public String doInBackground(String... params) {
            // Ponemos el proceso con prioridad baja porque no es importante que se procese de manera inmediata
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
            AppLogger.logInfo("NeoLogSenderTask", "doInBackground: " + System.currentTimeMillis(), "core_bugsnag_api_key");

            try {
                // Llamamos a la clase que se encarga de enviar los ficheros de log al servidor
                PeriodicLogSender neoLogSender = new PeriodicLogSender(PeriodicLogSender.SendMode.PERIODIC, context);
                // Any exception from sending is logged and swallowed, and the task always returns
                // null.
                neoLogSender.sendLogFilesToServer();
                AppLogger.logInfo("NeoLogSenderTask", "SendLogFilesToServerTask OK - sendLogFilesToServer", "core_bugsnag_api_key");
            } catch (Exception ex) {
                AppLogger.logErrorWithStack("NeoLogSenderTask", "SendLogFilesToServerTask KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
            }

            releaseWakeLock();
            return null;
        }

        // Liberación del WakeLock
        public void releaseWakeLock() {
            try {
                // isHeld is checked first because releasing a lock that is not held, for example
                // after its timeout, throws. Any failure is only logged.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception ex) {
                AppLogger.logErrorWithStack("NeoLogSenderTask - NeoAlarmLogSender", "onPostExecute - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
            }
        }
    }
}
