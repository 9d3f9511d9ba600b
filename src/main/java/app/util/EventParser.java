/*
 * Maps a broadcast intent's action to an event code and message, keeping the code only when its
 * EventsConfig flag is "true". Every processed event is saved through DatabaseConnection first.
 * The pending ones are then read in one block, posted with RestClient to events_endpoint and given
 * their new state. A static lock makes sends from all instances and threads run one at a time.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Date;

/**
 * Turns the intents that reach the events receiver, the widgets and the alert dialog into events,
 * stores them and sends the unsent ones to the events endpoint.
 */
public class EventParser {

    private static final String ALERT_PREFIX = "com.jalrilin.cordovaplugins.neoevents.";
    private static final String TITLE = "Evento dispositivo";
    private static final String ALERT_TITLE = "Alerta seguridad";
    /**
     * One send takes at most 100 pending events; any beyond that wait for a later call of
     * sendPendingEvents.
     */
    private static final int SEND_BLOCK_SIZE = 100;
    /**
     * Static, so sends started by different parsers, for example one per received broadcast, still
     * run one after another.
     */
    private static final Object sendLock = new Object();

    private final Context context;
    private final Intent intent;

    public EventParser(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    /**
     * The event of the intent's action, named by the EventsConfig key that monitors it. An action
     * that is not known, or whose flag is not "true", gives NOT_MONITORIZED_EVENT. The fall and
     * tilt alerts that the alert dialog forwards carry no flag.
     */
    public Event parseEvent() {
        // A null action becomes "", which reaches the default branch and gives
        // NOT_MONITORIZED_EVENT with an empty message.
        String action = intent.getAction() == null ? "" : intent.getAction();
        String key;
        String message;
        switch (action) {
            case ConnectivityManager.CONNECTIVITY_ACTION:
                key = "NETWORK_CHANGE";
                NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                // The messages keep HTML entities as written, here "conexi&oacute;n"; no connected
                // network also gives the no-connection text.
                message = (info != null && info.isConnected()) ? "Conectado a la red " + info.getTypeName() : "Sin conexi&oacute;n de red";
                break;
            case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                key = "AIRPLANE_CHANGE";
                // A missing "state" extra counts as false, giving the deactivated text.
                message = intent.getBooleanExtra("state", false) ? "Modo avi&oacute;n activado" : "Modo avi&oacute;n desactivado";
                break;
            case Intent.ACTION_POWER_CONNECTED:
                // Connecting and disconnecting share CHARGE_CHANGE, so one flag turns both on or
                // off.
                key = "CHARGE_CHANGE";
                message = "Cargador conectado";
                break;
            case Intent.ACTION_POWER_DISCONNECTED:
                key = "CHARGE_CHANGE";
                message = "Cargador desconectado";
                break;
            case Intent.ACTION_PACKAGE_ADDED:
            case Intent.ACTION_PACKAGE_CHANGED:
            case Intent.ACTION_PACKAGE_REMOVED:
                key = "APP_CHANGE";
                // The package name is the data URI's scheme-specific part:
                // "package:com.example.app" gives "com.example.app"; it is empty without data.
                String packageName = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : "";
                // ADDED and REMOVED get their own prefix; CHANGED falls through to the modified
                // text.
                message = (Intent.ACTION_PACKAGE_ADDED.equals(action) ? "Aplicaci&oacute;n instalada: "
                        : Intent.ACTION_PACKAGE_REMOVED.equals(action) ? "Aplicaci&oacute;n desinstalada: "
                        : "Aplicaci&oacute;n modificada: ") + packageName;
                break;
            case Intent.ACTION_SCREEN_ON:
                key = "SCREEN_ON";
                message = "Pantalla encendida";
                break;
            // Unlocking shares SCREEN_ON, so the same flag monitors it.
            case Intent.ACTION_USER_PRESENT:
                key = "SCREEN_ON";
                message = "Dispositivo desbloqueado";
                break;
            case Intent.ACTION_SCREEN_OFF:
                key = "SCREEN_OFF";
                message = "Pantalla apagada";
                break;
            case Intent.ACTION_SHUTDOWN:
                key = "SHUTDOWN";
                message = "Dispositivo apagado";
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                key = "BOOT_COMPLETED";
                message = "Dispositivo iniciado";
                break;
            case Intent.ACTION_REBOOT:
                key = "REBOOT";
                message = "Dispositivo reiniciado";
                break;
            case Intent.ACTION_TIME_CHANGED:
                key = "TIME_CHANGED";
                message = "Hora cambiada";
                break;
            case Intent.ACTION_TIMEZONE_CHANGED:
                key = "TIMEZONE_CHANGED";
                message = "Zona horaria cambiada";
                break;
            case Intent.ACTION_BATTERY_LOW:
                key = "BATTERY_LOW";
                message = "Bater&iacute;a baja";
                break;
            case LocationManager.PROVIDERS_CHANGED_ACTION:
                key = "GPS_CHANGE";
                boolean gps = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
                message = gps ? "GPS activado" : "GPS desactivado";
                break;
            // Alert actions return before the flag check below, so they are always kept under
            // their own code.
            case ALERT_PREFIX + "MAN_FALLEN":
                return new Event(new Date(), ALERT_TITLE, "Se ha detectado una ca&iacute;da", "MAN_FALLEN");
            case ALERT_PREFIX + "DEVICE_TILTED":
                return new Event(new Date(), ALERT_TITLE, "Se ha detectado una p&eacute;rdida de verticalidad", "DEVICE_TILTED");
            default:
                // Unknown actions are not checked against any flag; the raw action string becomes
                // the message.
                return new Event(new Date(), TITLE, action, "NOT_MONITORIZED_EVENT");
        }
        // The comparison is exact and case-sensitive: a missing flag, "false" or "TRUE" all give
        // NOT_MONITORIZED_EVENT, with the computed message kept.
        if (!"true".equals(new EventsConfig(context).getValue(key))) {
            return new Event(new Date(), TITLE, message, "NOT_MONITORIZED_EVENT");
        }
        return new Event(new Date(), TITLE, message, key);
    }

    /**
     * Stores the event and sends every unsent one, on a new thread when inBackground is set.
     */
    public void processEvent(Event event, boolean inBackground) {
        AppLogger.logInfo("EventParser", "processEvent - event: " + event, "events_bugsnag_api_key");
        // Saving comes before sending, so the event stays pending even when the send fails or the
        // thread never runs.
        new DatabaseConnection(context).saveEvent(event);
        if (inBackground) {
            // In the background case processEvent returns at once, and send failures are only
            // logged, never reported to the caller.
            new Thread() {
                @Override
                public void run() {
                    sendPendingEvents();
                }
            }.start();
        } else {
            sendPendingEvents();
        }
    }

    /**
     * Sends an alert at once: it is stored and sent with whatever else is unsent.
     */
    public void sendEvent(Event event, boolean inBackground) {
        AppLogger.logInfo("EventParser", "sendEvent - alert: " + event.getCode(), "events_bugsnag_api_key");
        processEvent(event, inBackground);
    }

    /**
     * The NEW events go out in blocks, marked SENDING while on their way: UNCHANGED once the
     * server took them, NEW again when sending failed, so they are sent with the next event.
     */
    private void sendPendingEvents() {
        synchronized (sendLock) {
            DatabaseConnection database = new DatabaseConnection(context);
            ArrayList<String> ids = new ArrayList<>();
            try {
                // Each object's Id is read as a string; these ids are what the state updates below
                // change.
                JSONArray events = new JSONArray(database.getUnsentEventsAsJson(SEND_BLOCK_SIZE));
                for (int i = 0; i < events.length(); i++) {
                    ids.add(events.getJSONObject(i).getString("Id"));
                }
                // With nothing pending no request is made; returning releases the lock.
                if (ids.isEmpty()) {
                    return;
                }
                String endpoint = new ConfigurationManager(context).getParameter("events_endpoint");
                new RestClient(context, endpoint).sendEvents(events.toString());
                // Runs only after sendEvents returned without throwing.
                database.updateEventsState(ids, DatabaseHelper.State.UNCHANGED);
            } catch (Exception ex) {
                AppLogger.logErrorWithStack("EventParser", "sendPendingEvents KO - Exception: " + ex.getMessage(), ex, "events_bugsnag_api_key");
                try {
                    // The ids read before the failure go back to NEW; if the failure came while
                    // parsing, the list may be empty or partial.
                    database.updateEventsState(ids, DatabaseHelper.State.NEW);
                } catch (Exception stateEx) {
                    // A failure here is only logged, and those rows keep whatever state they had.
                    AppLogger.logErrorWithStack("EventParser", "sendPendingEvents - Exception: " + stateEx.getMessage(), stateEx, "events_bugsnag_api_key");
                }
            }
        }
    }
}
