package app.util;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tracked fix with the device state at that moment; toString is the JSON stored as
 * NEO_POSITION.Value.
 */
public class Position {

    private final Location location;
    private final int battery;
    private final String statusDetail;
    private final double distance;
    private final String address;

    public Position(Location location, int battery, String statusDetail, double distance, String address) {
        this.location = location;
        this.battery = battery;
        this.statusDetail = statusDetail;
        this.distance = distance;
        this.address = address;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("altitude", location.getAltitude())
                    .put("accuracy", (double) location.getAccuracy())
                    .put("speed", (double) location.getSpeed())
                    .put("provider", location.getProvider())
                    .put("time", location.getTime())
                    .put("battery", battery)
                    .put("statusDetail", statusDetail)
                    .put("distance", distance)
                    .put("address", address)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
