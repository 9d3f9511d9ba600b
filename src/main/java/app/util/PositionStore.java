package app.util;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the tracked fixes and tells the locator plugin about each one.
 */
public class PositionStore {

    private final Context context;

    public PositionStore(Context context) {
        this.context = context;
    }

    /**
     * Saves the fix as a Position with the battery level of the sticky battery broadcast, then
     * broadcasts it to NeoLocatorPlugin's receiver, which passes it to the page.
     */
    public void storeLocation(Location location) throws JSONException {
        DeviceStatus status = new DeviceStatus(context);
        Position position = new Position(location, status.getBatteryLevel(), status.getUnknownLabel(), 0.0, "");
        new DatabaseConnection(context).savePosition(position);

        JSONObject event = new JSONObject()
                .put("code", "NEO_LOCATOR_LOCATION_RECEIVED")
                .put("data", position.toString());
        Intent intent = new Intent(context.getPackageName() + ".action.NEO_LOCATOR_EVENT_RECEIVE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("NEO_LOCATOR_EVENT", event.toString());
        context.sendBroadcast(intent);
    }
}
