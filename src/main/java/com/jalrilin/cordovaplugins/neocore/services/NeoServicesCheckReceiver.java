package com.jalrilin.cordovaplugins.neocore.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.util.AppLogger;
import app.util.ConfigurationManager;
import app.util.UtilManager;

/**
 * Watchdog: about every 10 seconds it relaunches those services from getInmortalServicesClasses
 * that are not running, then arms itself again.
 */
public class NeoServicesCheckReceiver extends BroadcastReceiver {

    public static void scheduleCheck(Context context,boolean firstTime){
        final Intent intent = new Intent(context.getApplicationContext(), NeoServicesCheckReceiver.class);
        intent.setAction("com.jalrilin.cordovaplugins.checkservices");
        // Request code 9998 together with this action identifies the PendingIntent. cancel
        // followed by setExact replaces a pending check instead of adding a second one.
        final PendingIntent alarmIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 9998, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);

        // Both branches below give now + 10000 ms, so firstTime does not change the schedule and
        // this initial value is always overwritten.
        long alarmTime = Long.parseLong("10000");
        long alarmInterval = 10000;
        if (firstTime){
            alarmInterval = 10000;
            alarmTime = System.currentTimeMillis() + alarmInterval;
        }
        else{
            alarmTime = System.currentTimeMillis() + alarmInterval;
        }
        // Establecemos el tiempo para siguiente repetición
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // An exact one-shot alarm allowed in Doze. It repeats only because onReceive calls
            // scheduleCheck again.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {


        // Runs off the main thread because it reads configuration and checks every service.
        new Thread() {
            public void run() {
                ConfigurationManager configurationManager = new ConfigurationManager(context);
                // Comprobamos que el usuario no ha cerrado todos los servicios de manera intencionada
                String parameterAllClosed = new ConfigurationManager(context).getParameter("all_services_closed");
                AppLogger.logInfo("NeoServicesCheckReceiver", "onReceive - parameterAllClosed: " + parameterAllClosed, "core_bugsnag_api_key");
                // Only the exact string "false" relaunches services. Any other value takes the
                // stop branch, which does not reschedule, so the checks end there.
                if (parameterAllClosed.equals("false")){
                    AppLogger.logInfo("NeoServicesCheckReceiver", "onReceive - check services to relaunch.", "core_bugsnag_api_key");
                    UtilManager utilManager = new UtilManager(context);
                    try{
                        // Si se ha cerrado algún servicio se relanza
                        for (Class serviceClass :  utilManager.getInmortalServicesClasses(context)){
                            if (!utilManager.isServiceRunning(serviceClass)){
                                Intent serviceIntent = new Intent(context, serviceClass);
                                boolean isLocationService = false;
                                boolean isEventsService = false;
                                boolean enableLocator = false;
                                boolean enableEventsInterception = false;
                                //Comprobamos si es el servicio de localización
                                if (serviceClass.getSimpleName().equals("NeoLocationService")){
                                    isLocationService = true;
                                }
                                if (serviceClass.getSimpleName().equals("NeoEventsService")){
                                    isEventsService = true;
                                }
                                // Obtenemos los diferentes parámetros de configuración para comprobar que el localizador está activado
                                String parameterLocatorActivated = configurationManager.getParameter("locator_activated");
                                String parameterLocatorEnabled = configurationManager.getParameter("locator_enabled");
                                if (Boolean.parseBoolean(parameterLocatorActivated) && Boolean.parseBoolean(parameterLocatorEnabled)){
                                    enableLocator = true;
                                }
                                String parameterEnableEventsInterception = configurationManager.getParameter("events_interception_enabled");
                                enableEventsInterception = Boolean.parseBoolean(parameterEnableEventsInterception);

                                // From API 26 the location service is started as a foreground
                                // service, and it must then call startForeground promptly.
                                if(isLocationService && enableLocator && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    AppLogger.logInfo("NeoServicesCheckReceiver", "startService" + serviceClass + " " + serviceClass.getCanonicalName() + " " + serviceClass.getSimpleName(), "core_bugsnag_api_key");
                                    context.startForegroundService(serviceIntent);
                                }
                                else {
                                    // Other services always restart. The events service restarts
                                    // only with interception enabled. The location service
                                    // restarts only when both locator_activated and
                                    // locator_enabled are true.
                                    if((!isEventsService && !isLocationService) || (isEventsService && enableEventsInterception) || (isLocationService && enableLocator)){
                                        AppLogger.logInfo("NeoServicesCheckReceiver", "startService" + serviceClass + " " + serviceClass.getCanonicalName() + " " + serviceClass.getSimpleName(), "core_bugsnag_api_key");
                                        context.startService(serviceIntent);
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex){
                        AppLogger.logErrorWithStack("NeoServicesCheckReceiver", "Exception: "+ex.getMessage(), ex, "core_bugsnag_api_key");
                    }
                    finally{
                        AppLogger.logInfo("NeoServicesCheckReceiver", "onReceive - finally.", "core_bugsnag_api_key");
                        //reprogramar comprobación
                        scheduleCheck(context, false);
                    }
                }else{
                    AppLogger.logInfo("NeoServicesCheckReceiver", "onReceive - check services to stop.", "core_bugsnag_api_key");
                    UtilManager utilManager = new UtilManager(context);
                    try {
                        // This branch never calls scheduleCheck, so no further check runs until
                        // something else schedules one.
                        new UtilManager(context).forceStopAll();
                    }catch (Exception ex) {
                        AppLogger.logErrorWithStack("NeoServicesCheckReceiver", "forceStopAll KO - Exception: "+ex.getMessage(), ex, "core_bugsnag_api_key");
                    }
                }
            }
        }.start();

    }


}
