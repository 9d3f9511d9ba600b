/*
 * Business logic behind the locator plugin. It reads and writes configuration parameters, asks
 * Android for airplane mode, GPS provider and service state, reads stored positions, and starts or
 * restarts NeoLocationService. The context and configurationManager come from the base class. The
 * constructor installs a configurationChangedListener that restarts the service, and
 * setTextNotificationBg fires it after storing a changed text. Most public methods log any
 * exception with its stack and rethrow it, so the plugin layer can turn it into an error callback.
 */
package com.jalrilin.cordovaplugins.neolocator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

import app.util.Callback;
import app.util.NeoBasePluginBO;
import app.util.LocationFetcher;
import app.util.DatabaseConnection;
import app.util.JsonConverter;
import app.util.AppLogger;
import app.util.UtilManager;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NeoLocatorPluginBO extends NeoBasePluginBO {
    // Private propierties
    private static final int MAX_RECENT_LOCATIONS = 50;

    public NeoLocatorPluginBO(Context context) {
        super(context);

        // Stops and then starts the service, so a running instance is replaced by a fresh one.
        // From Android O a foreground start is used, and the started service must then call
        // startForeground promptly.
        this.configurationChangedListener = new Callback() {
            @Override
            public void onComplete() {
                NeoLocatorPluginBO.this.context.stopService(new Intent(NeoLocatorPluginBO.this.context, NeoLocationService.class));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    NeoLocatorPluginBO.this.context.startForegroundService(new Intent(NeoLocatorPluginBO.this.context, NeoLocationService.class));
                else
                    NeoLocatorPluginBO.this.context.startService(new Intent(NeoLocatorPluginBO.this.context, NeoLocationService.class));
            }
        };
    }

    /**
     * Great-circle distance in metres between two locations by the haversine formula with a 6371
     * km radius, then combined with the altitude difference by Pythagoras. For example, points
     * 0.001° of latitude apart on the equator give d ≈ 111.2 m; with altitudes 10 m apart the
     * result is about 111.6 m.
     */
    public static double distance(Location l1, Location l2) {
        final double lat1 = l1.getLatitude();
        final double lat2 = l2.getLatitude();
        final double lon1 = l1.getLongitude();
        final double lon2 = l2.getLongitude();
        final double alt1 = l1.getAltitude();
        final double alt2 = l2.getAltitude();

        double R = 6371; // kilometres
        double Δφ = Math.toRadians(lat2 - lat1);
        double Δλ = Math.toRadians(lon2 - lon1);

        double a = Math.sin(Δφ / 2) * Math.sin(Δφ / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(Δλ / 2) * Math.sin(Δλ / 2);
        // c is the central angle in radians. Multiplying by R gives kilometres, and the extra
        // factor of 1000 converts that to metres.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c * 1000; // meters

        double height = alt1 - alt2;
        return Math.sqrt(Math.pow(d, 2) + Math.pow(height, 2));
    }

    public boolean checkIfLocationEnabled() throws Exception {
        boolean result = false;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // Boolean.valueOf is true only for the text "true" in any letter case, so a missing or
            // null locator_enabled counts as disabled. The method then returns true, meaning
            // location is treated as enabled.
            if (Boolean.valueOf(this.configurationManager.getParameter("locator_enabled"))) {
                // When the locator is on, the result depends only on the GPS provider; the second
                // locator_enabled test is already known to be true here.
                result = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                     Boolean.valueOf(this.configurationManager.getParameter("locator_enabled"));
            } else
                // Si el plugin no está activo, la posición se considera habilitada
                result = true;
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocatorPluginBO", "checkIfLocationEnabled KO - Exception: " + ex.getMessage(), ex, "locator_bugsnag_api_key");
            throw ex;
        }
        return result;
    }

    public JSONObject getConfiguration() throws JSONException {
        Map<String, String> properties = this.configurationManager.getAllParameters();
        Map<String, String> result = new HashMap<>();
        for ( Map.Entry<String, String> entry: properties.entrySet()) {
            // Only these twelve keys, matched without regard to case, are copied into the result;
            // every other parameter is left out. Keys keep their stored spelling, and a key that
            // is not stored is simply absent.
            if (entry.getKey().equalsIgnoreCase("locator_location_mode") ||
                entry.getKey().equalsIgnoreCase("locator_activation_condition") ||
                entry.getKey().equalsIgnoreCase("locator_activated") ||
                entry.getKey().equalsIgnoreCase("locator_location_provider") ||
                entry.getKey().equalsIgnoreCase("locator_min_distance") ||
                entry.getKey().equalsIgnoreCase("locator_min_time") ||
                entry.getKey().equalsIgnoreCase("locator_enabled") ||
                entry.getKey().equalsIgnoreCase("locator_send_locations_to_server_enabled") ||
                entry.getKey().equalsIgnoreCase("locator_user_can_set_location_settings") ||
                entry.getKey().equalsIgnoreCase("locator_locations_endpoint") ||
                entry.getKey().equalsIgnoreCase("locator_locations_endpoint_secondary") ||
                entry.getKey().equalsIgnoreCase("locator_only_foreground"))
                result.put(entry.getKey(), entry.getValue());
        }
        try {
            return (JSONObject) JsonConverter.toJson(result);
        } catch (JSONException ex) {
            AppLogger.logErrorWithStack("NeoLocatorPluginBO", "getConfiguration KO - JSONException: " + ex.getMessage(), ex, "locator_bugsnag_api_key");
            throw ex;
        }
    }

    public void getCurrentLocation(CallbackContext callbackContext, JSONArray args) throws Exception {
        try {
            // A new fetcher is built for each call and holds the Cordova callback, so it answers
            // that request itself.
            LocationFetcher fetcher = new LocationFetcher(this.context, callbackContext, args);
            fetcher.requestCurrentLocation();
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocatorPluginBO", "requestToLocationActive KO - Exception: " + ex.getMessage(), ex, "locator_bugsnag_api_key");
            throw ex;
        }
    }

    public JSONArray getRecentLocations() throws Exception {
        try {
            String result;
            JSONArray array;

            DatabaseConnection dbcon = new DatabaseConnection(this.context);
            // Reads at most MAX_RECENT_LOCATIONS (50) rows as JSON text; each row carries a
            // "Value" field that is itself JSON text holding latitude and longitude.
            String positions = dbcon.getRecentPositions(MAX_RECENT_LOCATIONS);

            result = "[";

            array = new JSONArray(positions);

            for (int i = 0; i < array.length(); i++) {
                JSONObject jObj = array.getJSONObject(i);
                JSONObject value = new JSONObject(jObj.getString("Value"));
                // The coordinates are inserted without quotes, so numeric text such as latitude
                // "40.4" becomes the number 40.4 in the rebuilt array.
                result += String.format("{\"lat\":%s, \"lng\":%s}", value.getString("latitude"), value.getString("longitude")) + ",";
            }
            // Removes the comma left after the last item: "[{…},{…}," becomes "[{…},{…}]". With no
            // rows the text stays "[", and the closing bracket below makes it "[]".
            if (result.endsWith(","))
                result = result.substring(0, result.length() - 1);
            result += "]";

            return new JSONArray(result);
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocatorPluginBO", "getRecentLocations KO - Exception: " + ex.getMessage(), ex, "locator_bugsnag_api_key");
            throw ex;
        }
    }

    public boolean isAirplaneModeActive() throws Exception {
        boolean result = false;
        try {
            // Below API 17 the setting is read from Settings.System, and from 17 on from
            // Settings.Global. Any non-zero value means airplane mode is on, and a missing setting
            // defaults to 0, which means off.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                result = Settings.System.getInt(this.context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            } else {
                result = Settings.Global.getInt(this.context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            }
            return result;
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocatorPluginBO", "isAirplaneModeActive KO - Exception: " + ex.getMessage(), ex, "locator_bugsnag_api_key");
            throw ex;
        }
    }

    public boolean isLocationServiceAlive() throws Exception {
        try {
            UtilManager um = new UtilManager(this.context);
            return um.isServiceRunning(NeoLocationService.class);
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocatorPluginBO", "isLocationServiceAlive KO - Exception: " + ex.getMessage(), ex, "locator_bugsnag_api_key");
            throw ex;
        }
    }

    public boolean isPluginActive() throws Exception {
        try {
            // Same rule as checkIfLocationEnabled: true only when locator_enabled holds "true" in
            // any letter case.
            return Boolean.valueOf(this.configurationManager.getParameter("locator_enabled"));
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocatorPluginBO", "isPluginActive KO - Exception: " + ex.getMessage(), ex, "locator_bugsnag_api_key");
            throw ex;
        }
    }

    @Override
    public void pluginInit() throws Exception {
        try {
            if (Boolean.valueOf(this.configurationManager.getParameter("locator_enabled"))) {
                UtilManager um = new UtilManager(this.context);
                // The running check prevents a second start request while the service is already
                // up; when the locator is disabled the service is neither started nor stopped
                // here.
                if (!um.isServiceRunning(NeoLocationService.class)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        context.startForegroundService(new Intent(this.context, NeoLocationService.class));
                    else
                        context.startService(new Intent(this.context, NeoLocationService.class));
                }
            }
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocatorPluginBO", "pluginInit KO - Exception: " + ex.getMessage(), ex, "locator_bugsnag_api_key");
            throw ex;
        }
    }

    public void removeLocationsEndpointSecondary() throws Exception {
        try {
            // Removal stores the literal "NONE" instead of deleting the parameter.
            this.configurationManager.setParameter("locator_locations_endpoint_secondary", "NONE");
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocatorPluginBO", "setLocationsEndpointSecondary KO - Exception: " + ex.getMessage(), ex, "locator_bugsnag_api_key");
            throw ex;
        }
    }

    public void requestToLocationActive() throws Exception {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Opens the system location settings screen and returns once the activity has been
            // started, not once the user has changed anything.
            context.startActivity(intent);
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocatorPluginBO", "requestToLocationActive KO - Exception: " + ex.getMessage(), ex, "locator_bugsnag_api_key");
            throw ex;
        }
    }
    
    public void setLocationsEndpointSecondary(String newLocationsEndpoint) throws Exception {
        try {
            // The endpoint is stored exactly as given, with no format check.
            this.configurationManager.setParameter("locator_locations_endpoint_secondary", newLocationsEndpoint);
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocatorPluginBO", "setLocationsEndpointSecondary KO - Exception: " + ex.getMessage(), ex, "locator_bugsnag_api_key");
            throw ex;
        }
    }

    public void setTextNotificationBg(String text) throws Exception {
        try {
            SharedPreferences prefs = this.context.getSharedPreferences("com.jalrilin.cordovaplugins.neocore", Context.MODE_PRIVATE);
            // The previous text defaults to "" when none is stored, so an empty first text counts
            // as unchanged and does not restart the service.
            String value = prefs.getString("locator_text_notification_bg", "");
            if (!value.equals(text)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("locator_text_notification_bg", text);
                // commit writes synchronously, so the new text is stored before the restart below
                // begins; sending the same text twice restarts the service only once.
                editor.commit();
                this.configurationChangedListener.onComplete();
            }
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocatorPluginBO", "setTextNotificationBg KO - Exception: " + ex.getMessage(), ex, "locator_bugsnag_api_key");
            throw ex;
        }
    }
}
