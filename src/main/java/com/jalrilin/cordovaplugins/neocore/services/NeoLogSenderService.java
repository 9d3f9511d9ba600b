package com.jalrilin.cordovaplugins.neocore.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.jalrilin.cordovaplugins.neocore.NeoCorePluginBO;

import app.util.AppLogger;
import app.util.NeoBaseService;

/**
 * Only schedules the next log-sending alarm, and only while "log_sending_enabled" is true.
 * Otherwise it stops itself.
 */
public class NeoLogSenderService extends NeoBaseService {

    private static NeoCorePluginBO pluginBO;
    private static String serviceTag = "NeoLogService";

    // Tiempo en milisegundos hasta la siguiente alarma
    private static final int alarmIntervalMillis = 330000;
    private Handler handler;

    private void startAlarm() {

        AppLogger.logInfo("NeoLogSenderService", "startAlarm", "core_bugsnag_api_key");
        Intent intent = new Intent(getApplicationContext(), NeoAlarmLogSender.class);
        intent.setAction("com.jalrilin.cordovaplugins.alarmLogSender");
        // The same component, action and request code 0 identify this PendingIntent, so cancel()
        // removes an alarm set earlier with it. API 31 and later require a mutability flag.
        final PendingIntent alarmIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager manager = (AlarmManager) this.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        // Eliminamos la alarma anterior
        manager.cancel(alarmIntent);

        // Establecemos la nueva alarma
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A one-shot alarm 330000 ms (5.5 minutes) ahead that may fire in Doze. It never
            // repeats by itself: NeoAlarmLogSender restarts this service to arm it again.
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmIntervalMillis, alarmIntent);
        } else {
            manager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmIntervalMillis, alarmIntent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.logInfo("NeoLogSenderService", "onCreate", "core_bugsnag_api_key");
        // pluginBO is static, so it is created once per process and reused across service
        // restarts.
        if (pluginBO == null){
            pluginBO = new NeoCorePluginBO(this.getApplicationContext());
        }
    }

    @Override
    public void onDestroy() {
        AppLogger.logInfo("NeoLogSenderService", "onDestroy", "core_bugsnag_api_key");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.logInfo("NeoLogSenderService", "onStartCommand", "core_bugsnag_api_key");

        // Se comprueba si se tienen que enviar los logs al servidor
        String parameterLogSending = configurationManager.getParameter("log_sending_enabled");

        // parseBoolean gives false for null or anything but "true" (any case), so a missing
        // parameter stops the service.
        if (Boolean.parseBoolean(parameterLogSending)){
            AppLogger.logInfo("NeoLogSenderService", "onStartCommand - Servicio iniciado", "core_bugsnag_api_key");
            startAlarm();
        }
        else {
            AppLogger.logInfo("NeoLogSenderService", "onStartCommand - Servicio no iniciado", "core_bugsnag_api_key");
            stopSelf();
        }

        // If the process is killed the system does not recreate the service; the chain relies on
        // the pending alarm.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
