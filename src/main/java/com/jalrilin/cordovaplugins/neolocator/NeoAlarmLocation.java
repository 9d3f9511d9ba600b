package com.jalrilin.cordovaplugins.neolocator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;

import java.util.ArrayList;

import app.util.AppLogger;
import app.util.ConfigurationManager;
import app.util.DatabaseConnection;
import app.util.RestClient;

/**
 * Receives NeoLocationService's 10 s alarm: uploads the stored positions and starts the service
 * again, so the running instance (its state kept) arms the next alarm. Only the alarm of the
 * service instance that runs now acts.
 */
public class NeoAlarmLocation extends BroadcastReceiver {

    private static final int POSITIONS_BLOCK_SIZE = 100;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final PendingResult pendingResult = goAsync();
        new Thread() {
            public void run() {
                try {
                    ConfigurationManager configurationManager = new ConfigurationManager(context);
                    String currentService = configurationManager.getParameter("current_service_location");
                    long alarmService = intent.getLongExtra("currentServiceLocation", 0);
                    if (currentService.isEmpty() || Long.parseLong(currentService) != alarmService) {
                        AppLogger.logToFile("NeoAlarmLocation", "onReceive - alarm of another service instance: " + alarmService, "locator_bugsnag_api_key");
                        return;
                    }
                    try {
                        if (Boolean.parseBoolean(configurationManager.getParameter("locator_send_locations_to_server_enabled"))) {
                            sendPositions(context, configurationManager);
                        }
                    } catch (Exception ex) {
                        AppLogger.logErrorWithStack("NeoAlarmLocation", "sendPositions KO - Exception: " + ex.getMessage(), ex, "locator_bugsnag_api_key");
                    }
                    // The running instance gets onStartCommand, whose startTask arms the next alarm.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        context.startForegroundService(new Intent(context, NeoLocationService.class));
                    else
                        context.startService(new Intent(context, NeoLocationService.class));
                } catch (Exception ex) {
                    AppLogger.logErrorWithStack("NeoAlarmLocation", "onReceive - Exception: " + ex.getMessage(), ex, "locator_bugsnag_api_key");
                } finally {
                    pendingResult.finish();
                }
            }
        }.start();
    }

    /**
     * Positions are stored as SENDING. Those the primary endpoint took are marked UNCHANGED; a
     * failed post to the secondary endpoint is logged. At the next alarm they
     * become FOR_DELETE and at the one after they are deleted, so the recent ones stay readable a
     * while and none is sent twice.
     */
    private static void sendPositions(Context context, ConfigurationManager configurationManager) throws Exception {
        DatabaseConnection database = new DatabaseConnection(context);
        database.deletePendingPositions();
        database.clearDeletedPositionsState();

        JSONArray positions = new JSONArray(database.getPositions(POSITIONS_BLOCK_SIZE));
        if (positions.length() == 0) {
            return;
        }
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < positions.length(); i++) {
            ids.add(positions.getJSONObject(i).getString("Id"));
        }
        new RestClient(context, configurationManager.getParameter("locator_locations_endpoint")).sendLocations(positions.toString());
        database.resetPositionsState(ids);
        String secondary = configurationManager.getParameter("locator_locations_endpoint_secondary");
        if (!secondary.isEmpty() && !secondary.equalsIgnoreCase("NONE")) {
            try {
                new RestClient(context, secondary).sendLocations(positions.toString());
            } catch (Exception ex) {
                AppLogger.logErrorWithStack("NeoAlarmLocation", "sendPositions secondary KO - Exception: " + ex.getMessage(), ex, "locator_bugsnag_api_key");
            }
        }
        AppLogger.logToFile("NeoAlarmLocation", "sendPositions OK - " + ids.size() + " positions", "locator_bugsnag_api_key");
    }
}
