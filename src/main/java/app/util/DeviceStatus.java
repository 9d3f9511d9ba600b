/*
 * Reads device state for the rest of the app: the battery charge as a percentage, and a one-line
 * postal address for a location. Geocoding failures are logged and yield an empty string rather
 * than an exception.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.BatteryManager;

import java.io.IOException;
import java.util.List;

public class DeviceStatus {

    private Context context;
    private ConfigurationManager helper;

    public DeviceStatus(Context context) {
        this.context = context;
        this.helper = new ConfigurationManager(context);
    }

    public int getBatteryLevel() {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing and only returns the current sticky battery
        // broadcast.
        Intent batteryStatus = context.registerReceiver(null, iFilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Float division keeps the fraction; for example, level 45 with scale 100 gives 0.45,
        // which becomes 45.
        return (int)(level / (float)scale * 100);
    }


    public String getGeoAddress(Location location) {

        Geocoder geocoder;
        String finalAddress ="";
        try {
            geocoder = new Geocoder(context);

            // Asks for at most one match. An empty list makes get(0) throw, which is caught below
            // and leaves the result empty.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            finalAddress = addresses.get(0).getAddressLine(0)+ " "+addresses.get(0).getLocality()+"("+addresses.get(0).getCountryName()+")["+addresses.get(0).getPostalCode()+"]";

        } catch (IOException e) {
            AppLogger.logErrorWithStack("LocationController", "getGeoLocation KO - IOException: " + e.getMessage(), e, "core_bugsnag_api_key");
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("LocationController", "getGeoLocation KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
        }

        return finalAddress;
    }

    public String getUnknownLabel() {
        return "unknown";
    }

}
