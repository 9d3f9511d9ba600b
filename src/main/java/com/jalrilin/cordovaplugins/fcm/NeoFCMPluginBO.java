package com.jalrilin.cordovaplugins.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.gae.scaffolder.plugin.FCMPlugin;
import com.jalrilin.cordovaplugins.neocore.NeoCorePluginBO;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.util.NeoBasePluginBO;
import util.PeriodicDatabasesSender;
import app.util.PeriodicLogSender;
import app.util.RestClient;
import app.util.ConfigurationManager;
import app.util.JsonConverter;
import app.util.AppLogger;
import app.util.UtilManager;

import org.json.JSONException;
import org.json.JSONObject;

public class NeoFCMPluginBO extends NeoBasePluginBO {
    private static final String TAG = "NeoFCMPluginBO";
    private Context context;

    public NeoFCMPluginBO(Context context){
        super(context);
        this.context = context;
    }

    @Override
    public void pluginInit() throws Exception {

    }

    private boolean isAppOnForeground() {
        SharedPreferences sharedPref = context.getSharedPreferences("com.jalrilin.cordovaplugins.neocore", Context.MODE_PRIVATE);
        return sharedPref.getString("isForeground", "").equals("true");
    }

    private boolean isMainActivityRunning(){
        SharedPreferences sharedPref = context.getSharedPreferences("com.jalrilin.cordovaplugins.neocore", Context.MODE_PRIVATE);
        return Boolean.parseBoolean(sharedPref.getString("mainActivityRunning", "false"));
    }

    private JSONObject sendAckAction(String pushMessage, int typeAction) {
        //Recogemos la configuración del endpoint
        ConfigurationManager configurationManager = new ConfigurationManager(this.context);
        String messageEndpoint = configurationManager.getParameter( "fcm_message_endpoint");

        JSONObject json = null;
        JSONObject userData = null;
        try {
            json = new JSONObject(pushMessage);
            userData = json.getJSONObject("userdata");
        } catch (JSONException e) {
            AppLogger.logErrorWithStack(TAG, "onMessageReceived - Exception: " + e.getMessage(), e, "fcm_bugsnag_api_key");
        }

        String PUSH_UID = "";
        try {
            if (userData != null && userData.has("push-uid")) {
                PUSH_UID = userData.getString("push-uid");
            }
        } catch (JSONException e) {
            AppLogger.logErrorWithStack(TAG, "onMessageReceived - Exception: " + e.getMessage(), e, "fcm_bugsnag_api_key");
            PUSH_UID = "";
        }

        if (!PUSH_UID.equals("") && !messageEndpoint.equals("NONE")) {
            try {
                RestClient restClient = new RestClient(this.context, messageEndpoint);
                restClient.sendAckAction(PUSH_UID, typeAction);
            } catch (Exception e) {
                AppLogger.logErrorWithStack(TAG, "doInBackground KO- Error al enviar ACK: " + e.getMessage(), e, "fcm_bugsnag_api_key");
            }
        }

        return json;
    }

    public void onMessageReceived(final Map<String, Object> data){
        final int CLICKED = 1;
        final int RECEIVED_BACKGROUND = 2;
        final int NOT_STARTED = 0;

        String message = data.get("notification").toString();
        AppLogger.logToFile(TAG, "onMessageReceived - wasTapped: " + data.get("wasTapped"), "fcm_bugsnag_api_key");
        boolean wasTapped = (data.get("wasTapped").toString().equals("true")) ? true : false;
        if (wasTapped) {
            sendAckAction(message,CLICKED);
        } else {
            if (isAppOnForeground()) {
                sendAckAction(message,RECEIVED_BACKGROUND);
            } else {
                sendAckAction(message, NOT_STARTED);
            }
        }

        try{
            String debugStrLog = " - checkIsIgnoringBatteryOptimizations: ";
            UtilManager utilManager = new UtilManager(this.context);
            debugStrLog += utilManager.checkIsIgnoringBatteryOptimizations("NeoGCMListenerService", "onMessageReceived");
            AppLogger.logInfo(TAG, "onMessageReceived - Received message: " + ((message != null) ? message : "<null>") + debugStrLog,"fcm_bugsnag_api_key");
        } catch(Exception e){
            AppLogger.logErrorWithStack(TAG, "onMessageReceived - Exception: " + e.getMessage(), e, "fcm_bugsnag_api_key");
        }

        boolean stopPropagation = false;
        boolean stopPropagationIfAppIsClosed = false;
        JSONObject userDataMessage = null;
        try {
            JSONObject jsonMessage = new JSONObject(message);
            userDataMessage = jsonMessage.getJSONObject("userdata");
        } catch (JSONException e) {
            AppLogger.logErrorWithStack(TAG, "onMessageReceived - Exception: " + e.getMessage(), e, "fcm_bugsnag_api_key");
        }
        try {
            stopPropagation = (userDataMessage != null && userDataMessage.has("stopPropagation") && userDataMessage.getBoolean("stopPropagation"));
            if (!stopPropagation) {
                stopPropagationIfAppIsClosed = (userDataMessage != null && userDataMessage.has("stopPropagationIfAppIsClosed") && 
                		userDataMessage.getBoolean("stopPropagationIfAppIsClosed") && !isMainActivityRunning());
            }
        } catch (JSONException e) {
            AppLogger.logErrorWithStack(TAG, "onMessageReceived - Exception: " + e.getMessage(), e, "fcm_bugsnag_api_key");
        }

        ConfigurationManager configurationManager = new ConfigurationManager(this.context);
        Boolean isPushNotificationsEnabled = Boolean.valueOf(configurationManager.getParameter("push_notications_enabled"));

        if (!stopPropagation) {
            if (isPushNotificationsEnabled && !stopPropagationIfAppIsClosed)
                FCMPlugin.sendPushPayload(data);
        } else
            manageSilentNotification(userDataMessage);

    }

    private void manageSilentNotification(JSONObject userData) {
        final String SET_CONFIGURATION = "setConfiguration";
        final String SEND_CONFIGURATION = "sendConfiguration";
        final String SEND_LOG_FILES = "sendLogFiles";
        final String SEND_DATABASES = "sendDatabases";
        final String PLAY_ALARM = "playAlarm";
        final String VIBRATE = "vibrate";
        final String VIBRATE_ONLY_WHEN_BACKGROUND = "vibrateOnlyWhenBackground";
        final String VIBRATE_TIME = "vibrateTime";
        final String CONFIGURATION_SETTINGS = "configurationSettings";
        final String SET_LOG_PLUGINS = "setLogPlugins";
        final String REMOVE_LOG_PLUGINS = "removeLogPlugins";
        final String SEND_LOG_PLUGINS = "sendLogPlugins";
        final long DEFAULT_VIBRATE_TIME = 5000;

        try {
            AppLogger.logToFile(TAG, "manageSilentNotification - silentNotificationData: " + ((userData != null) ? userData.toString() : "<null>"), "fcm_bugsnag_api_key");

            // Obtenemos la configuracion desde la misma notificacion silenciosa
            boolean shouldUpdateConfiguration = false;
            try {
                shouldUpdateConfiguration = userData != null && userData.has(SET_CONFIGURATION) && userData.getBoolean(SET_CONFIGURATION);
            } catch (JSONException e) {
                AppLogger.logErrorWithStack(TAG, "manageSilentNotification - Exception: " + e.getMessage(), e, "fcm_bugsnag_api_key");
            }
            if (shouldUpdateConfiguration)
                setPluginsConfiguration(userData.getJSONObject(CONFIGURATION_SETTINGS));

            // Comprobamos si es necesario enviar la configuracion en un momento determinado
            boolean sendConfiguration = false;
            try {
                sendConfiguration = userData != null && userData.has(SEND_CONFIGURATION) && userData.getBoolean(SEND_CONFIGURATION);
            } catch (JSONException e) {
                AppLogger.logErrorWithStack(TAG, "manageSilentNotification - Exception: " + e.getMessage(), e, "fcm_bugsnag_api_key");
            }
            if (sendConfiguration) {
                NeoCorePluginBO corePluginBO = new NeoCorePluginBO(this.context);
                corePluginBO.sendConfiguration();
            }

            // Comprobamos si es necesario enviar los ficheros de log en un momento determinado
            boolean sendLogFiles = false;
            try {
                sendLogFiles = userData != null && userData.has(SEND_LOG_FILES) && userData.getBoolean(SEND_LOG_FILES);
            } catch (JSONException e) {
                AppLogger.logErrorWithStack(TAG, "manageSilentNotification - Exception: " + e.getMessage(), e, "fcm_bugsnag_api_key");
            }
            if (sendLogFiles) {
                final PeriodicLogSender periodicLogSender = new PeriodicLogSender(PeriodicLogSender.SendMode.DEMAND, context);
                try {
                    periodicLogSender.sendLogs();
                } catch (Exception e) {
                    AppLogger.logErrorWithStack(TAG, "manageSilentNotification - Exception: " + e.getMessage(), e, "fcm_bugsnag_api_key");
                }
            }

            // Comprobamos si es necesario enviar las databases en un momento determinado
            boolean sendDatabases = false;
            try {
                sendDatabases = userData != null && userData.has(SEND_DATABASES) && userData.getBoolean(SEND_DATABASES);
            } catch (JSONException e) {
                AppLogger.logErrorWithStack(TAG, "manageSilentNotification - Exception: " + e.getMessage(), e, "fcm_bugsnag_api_key");
            }
            if (sendDatabases) {
                final PeriodicDatabasesSender periodicDatabasesSender = new PeriodicDatabasesSender(context);
                try {
                	periodicDatabasesSender.sendDatabases();
                } catch (Exception e) {
                    AppLogger.logErrorWithStack(TAG, "manageSilentNotification - Exception: " + e.getMessage(), e, "fcm_bugsnag_api_key");
                }
            }

            // Comprobamos si es necesario activar el tono
            try {
                if (userData != null && userData.has(PLAY_ALARM) && userData.getBoolean(PLAY_ALARM) == true) {
                    Intent pushIntent = new Intent(this.context, NeoPlayMediaService.class);
                    pushIntent.putExtra("uriMedia", "android.resource://" + this.context.getPackageName() + "/raw/notification");
                    this.context.startService(pushIntent);
                }
            } catch (Exception e) {
                AppLogger.logErrorWithStack(TAG, "manageSilentNotification - Exception: " + e.getMessage(), e, "fcm_bugsnag_api_key");
            }
            boolean vibrate = false;
            long timeVibration = DEFAULT_VIBRATE_TIME;
            try {
                if (userData != null && userData.has(VIBRATE) && userData.getBoolean(VIBRATE) == true) {
                    vibrate = true;
                    if (userData.has(VIBRATE_TIME)) {
                        timeVibration = userData.getInt(VIBRATE_TIME);
                    }
                } else {
                    vibrate = false;
                }
            } catch (Exception e) {
                vibrate = false;
                AppLogger.logErrorWithStack(TAG, "manageSilentNotification - Exception: " + e.getMessage(), e, "fcm_bugsnag_api_key");
            }
            if(vibrate){
                try {
                    String isAppOnForeground = this.context.getSharedPreferences("com.jalrilin.cordovaplugins.neocore",Context.MODE_PRIVATE).getString("isForeground", "false");
                    if (isAppOnForeground.equals("false") ||
                            (userData != null && (!userData.has(VIBRATE_ONLY_WHEN_BACKGROUND) || userData.getBoolean(VIBRATE_ONLY_WHEN_BACKGROUND) != true))) {
                        //hay que vibrar si la aplicación está en segundo plano o si no se pide vibrar solo en segundo plano
                        int x = 0;
                        int limit = Math.max(1, (int)(timeVibration/1000));
                        final long CONST_TIME_VIBRATION = 1000;
                        long[] pattern = new long[limit*2];
                        int[] amplitude = new int[limit*2];
                        while(x < limit*2) {
                            pattern[x] = CONST_TIME_VIBRATION;
                            pattern[x+1] = CONST_TIME_VIBRATION;
                            amplitude[x] = 0;
                            amplitude[x+1] = 255;
                            x+= 2;
                        }
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            VibrationEffect vibrationEffect = VibrationEffect.createWaveform(pattern, amplitude, -1);
                            final Vibrator vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.cancel();
                            vibrator.vibrate(vibrationEffect);
                        }
                    }
                } catch (Exception e) {
                    AppLogger.logErrorWithStack(TAG, "manageSilentNotification - Exception: " + e.getMessage(), e, "fcm_bugsnag_api_key");
                }
            }
            // Comprobamos si es necesario generar la bitacora de los plugins en un momento determinado
            try {
                if (userData != null && userData.has(SET_LOG_PLUGINS)){
                    ConfigurationManager configurationManager = new ConfigurationManager(this.context);
                    configurationManager.setParameter("log_into_file", userData.getString(SET_LOG_PLUGINS));
                }
            } catch (Exception e) {
                AppLogger.logErrorWithStack(TAG, "manageSilentNotification - Exception: " + e.getMessage(), e, "fcm_bugsnag_api_key");
            }
            // Comprobamos si es necesario eliminar la bitacora de los plugins en un momento determinado
            try {
                if (userData != null && userData.has(REMOVE_LOG_PLUGINS)){
                    final File logFile = new File(this.context.getFilesDir().getPath() + "/plugins.log");
                    if (logFile.exists())
                        logFile.delete();
                }
            } catch (Exception e) {
                AppLogger.logErrorWithStack(TAG, "manageSilentNotification - Exception: " + e.getMessage(), e, "fcm_bugsnag_api_key");
            }
            // Comprobamos si es necesario enviar la bitacora de los plugins en un momento determinado
            try {
                if (userData != null && userData.has(SEND_LOG_PLUGINS) && userData.getBoolean(SEND_LOG_PLUGINS)){
                    final File logFile = new File(this.context.getFilesDir().getPath() + "/plugins.log");
                    if (logFile.exists()) {
                        final File logFileCopy = new File(this.context.getFilesDir().getPath() +"/" + new UtilManager(this.context).getMainPackage()+"_"+ new NeoCorePluginBO(this.context).getDeviceId() + ".log");
                        UtilManager.copyFile(logFile, logFileCopy);
                        final RestClient restClient= new RestClient(this.context, new ConfigurationManager(this.context).getParameter("upload_databases_endpoint"));
                        restClient.sendLogFile(logFileCopy);
                        logFileCopy.delete();
                    }
                }
            } catch (Exception e) {
                AppLogger.logErrorWithStack(TAG, "manageSilentNotification - Exception: " + e.getMessage(), e, "fcm_bugsnag_api_key");
            }
        } catch(Exception e) {
            AppLogger.logErrorWithStack(TAG, "manageSilentNotification - Exception: " + e.getMessage(), e, "fcm_bugsnag_api_key");
        }
    }

    public void sendInitializeOK(String regId) {
        try{
            String statusGms = "";
            int versionGms = 0;
            try {
                statusGms = new UtilManager(this.context).checkPlayServices();
                versionGms = new UtilManager(this.context).getGmsVersionCode();
            } catch(Exception e) {
                AppLogger.logErrorWithStack(TAG, "pluginInit - getVersionGms KO - Exception: " + e.getMessage(), e, "fcm_bugsnag_api_key");
            }
            AppLogger.logInfo(TAG,"pluginInit: {statusGms: \""+statusGms+"\", versionGms: "+versionGms+"\", token: \""+regId+"\"}", "fcm_bugsnag_api_key");
        } catch(Exception e) {
            AppLogger.logErrorWithStack(TAG, "send initial params - Exception: " + e.getMessage(), e, "fcm_bugsnag_api_key");
        }
    }


    private void setPluginsConfiguration(JSONObject receivedConfiguration) throws InstantiationException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, JSONException {
        final String GENERAL_SETTINGS = "generalSettings";
        final String SPECIFIC_SETTINGS = "specificSettings";
        final String METHOD_NAME_SETTINGS = "methodToExecute";
        final String SETTINGS = "settings";

        AppLogger.logInfo(TAG, "setPluginsConfiguration - Configuracion: " + ((receivedConfiguration != null) ? receivedConfiguration.toString() : "<null>"), "fcm_bugsnag_api_key");
        Iterator<String> pluginsIterator = receivedConfiguration.keys();

        while (pluginsIterator.hasNext()) {
            String pluginName = pluginsIterator.next();
            Class<?> instanceClass = new UtilManager(this.context).getPluginBOClass(pluginName);
            NeoBasePluginBO instancePlugin = (NeoBasePluginBO) instanceClass.getConstructor(Context.class).newInstance(context);
            JSONObject pluginConfiguration = (JSONObject) receivedConfiguration.get(pluginName);
            if (pluginConfiguration.has(GENERAL_SETTINGS) || pluginConfiguration.has(SPECIFIC_SETTINGS)) {
                if (pluginConfiguration.has(GENERAL_SETTINGS)) {
                    instancePlugin.changeConfiguration((JSONObject) pluginConfiguration.get(GENERAL_SETTINGS));
                }
                if (pluginConfiguration.has(SPECIFIC_SETTINGS)) {
                    JSONObject specificSettings = (JSONObject) pluginConfiguration.get(SPECIFIC_SETTINGS);
                    String methodToExecute = specificSettings.getString(METHOD_NAME_SETTINGS);
                    JSONObject settings = (JSONObject) specificSettings.get(SETTINGS);
                    Method method = instanceClass.getMethod(methodToExecute, JSONObject.class);
                    method.invoke(instancePlugin, settings);
                }
            } else {
                //si es una configuración genérica la aplicamos directamente
                instancePlugin.changeConfiguration(pluginConfiguration);
            }
        }
    }

    public JSONObject getConfiguration() throws JSONException {
        Map<String, String> configuration = configurationManager.getAllParameters();
        Map<String, String> myConfiguration = new HashMap<String,String>();
        for (Map.Entry<String, String> entry : configuration.entrySet()) {
            if(entry.getKey().equalsIgnoreCase("fcm_message_endpoint")){
                myConfiguration.put(entry.getKey(), entry.getValue());
            }
        }
        try {
            return (JSONObject) JsonConverter.toJson(myConfiguration);
        } catch (JSONException e) {
            AppLogger.logErrorWithStack(TAG,"getConfiguration KO - Exception: " + e.getMessage(), e, "fcm_bugsnag_api_key");
            throw e;
        }
    }
}
