package com.jalrilin.wtmobile;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;

import com.jalrilin.cordovaplugins.neolocator.NeoAlarmLocation;
import com.jalrilin.cordovaplugins.neolocator.NeoLocationService;
import com.jalrilin.cordovaplugins.neolocator.NeoLocatorPluginBO;
import com.jalrilin.wtmobile.stub.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.ConfigurationManager;
import app.util.DatabaseHelper.State;
import app.util.PositionStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocatorTest {
    private static final String LOCATOR = "NeoLocatorPlugin";
    private static final String GPS = LocationManager.GPS_PROVIDER, NET = LocationManager.NETWORK_PROVIDER;
    private Application application;
    private ConfigurationManager settings;

    @Before
    public void setUp() {
        // The service keeps these across instances; a previous test's belong to a dead context.
        ReflectionHelpers.setStaticField(NeoLocationService.class, "locationManager", null);
        ReflectionHelpers.setStaticField(NeoLocationService.class, "positionStore", null);
        application = RuntimeEnvironment.getApplication();
        settings = new ConfigurationManager(application);
        // The sticky battery broadcast every device has: 45 of 50 is 90 %.
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
    }

    // ---- jobs ----

    @Test
    public void statusActionsAnswerFromSettingsAndDevice() throws Exception {
        try (AppHarness app = new AppHarness()) {
            JSONObject configuration = new JSONObject(app.call(LOCATOR, "getConfiguration").value);
            assertEquals(configuration.toString(), 12, configuration.length());
            assertEquals("TIME", configuration.getString("locator_location_mode"));
            assertEquals("NONE", configuration.getString("locator_locations_endpoint_secondary"));

            providers(app, false, false);
            assertEquals("{\"locationActive\":false}", app.call(LOCATOR, "checkIfActive").value);
            // Off, the locator counts location as enabled; on, GPS decides.
            assertEquals("{\"status\":true}", app.call(LOCATOR, "checkIfLocationEnabled").value);
            assertTrue(app.call(LOCATOR, "changeConfiguration", new JSONObject().put("locator_enabled", "true")).ok);
            assertEquals("{\"locationActive\":true}", app.call(LOCATOR, "checkIfActive").value);
            assertEquals("{\"status\":false}", app.call(LOCATOR, "checkIfLocationEnabled").value);
            providers(app, false, true);
            assertEquals("{\"status\":true}", app.call(LOCATOR, "checkIfLocationEnabled").value);

            assertEquals("{\"isAirplaneModeActive\":false}", app.call(LOCATOR, "checkIfAirplaneModeIsActive").value);
            Settings.Global.putInt(application.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
            assertEquals("{\"isAirplaneModeActive\":true}", app.call(LOCATOR, "checkIfAirplaneModeIsActive").value);

            assertEquals("{\"locationServiceAlive\":false}", app.call(LOCATOR, "checkIfServiceIsAlive").value);
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = new ComponentName(application, NeoLocationService.class);
            shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
            assertEquals("{\"locationServiceAlive\":true}", app.call(LOCATOR, "checkIfServiceIsAlive").value);
        }
    }

    @Test
    public void settingActionsStoreAndOpenTheLocationSettings() throws Exception {
        try (AppHarness app = new AppHarness()) {
            assertTrue(app.call(LOCATOR, "requestToLocationActive").ok);
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());

            assertTrue(app.call(LOCATOR, "setLocationsEndpointSecondary", "https://second/api").ok);
            assertEquals("https://second/api", settings.getParameter("locator_locations_endpoint_secondary"));
            assertTrue(app.call(LOCATOR, "removeLocationsEndpointSecondary").ok);
            assertEquals("NONE", settings.getParameter("locator_locations_endpoint_secondary"));

            AppHarness.Answer missing = app.call(LOCATOR, "setLocationsEndpointSecondary");
            assertFalse(missing.ok);
            assertTrue(missing.value, missing.value.startsWith("setLocationsEndpointSecondary KO!"));
        }
    }

    @Test
    public void notificationTextIsStoredAndTheRestartedServiceShowsIt() throws Exception {
        try (AppHarness app = new AppHarness()) {
            assertTrue(app.call(LOCATOR, "setTextNotificationBg", "Tracking on").ok);
            assertEquals("Tracking on", application.getSharedPreferences("com.jalrilin.cordovaplugins.neocore", 0).getString("locator_text_notification_bg", null));
            assertEquals(NeoLocationService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
            NeoLocationService service = Robolectric.buildService(NeoLocationService.class, started(NeoLocationService.class)).create().get();
            assertEquals("Tracking on", notificationText(service));
            // The same text again does not restart the service.
            assertTrue(app.call(LOCATOR, "setTextNotificationBg", "Tracking on").ok);
            assertNull(started(NeoLocationService.class));
        }
    }

    @Test
    public void recentLocationsAreTheStoredPositionsOldestFirst() throws Exception {
        try (AppHarness app = new AppHarness()) {
            assertEquals("[]", app.call(LOCATOR, "getRecentLocations").value);
            PositionStore store = new PositionStore(app.activity);
            store.storeLocation(fix(GPS, 40.5, -3.5, 1000));
            store.storeLocation(fix(NET, 41.25, -2.75, 2000));
            JSONArray recent = new JSONArray(app.call(LOCATOR, "getRecentLocations").value);
            assertEquals(2, recent.length());
            assertEquals(40.5, recent.getJSONObject(0).getDouble("lat"), 0);
            assertEquals(-2.75, recent.getJSONObject(1).getDouble("lng"), 0);
        }
    }

    @Test
    public void currentLocationComesFromAProviderThenFromTheStoredFix() throws Exception {
        try (AppHarness app = new AppHarness()) {
            ShadowLocationManager lm = providers(app, true, false);
            String id = app.send(LOCATOR, "getCurrentLocation", new JSONObject().put("timeout", 10000));
            assertNull(app.answer(id));
            Location location = fix(NET, 40.5, -3.5, System.currentTimeMillis());
            location.setAltitude(650);
            location.setSpeed(2);
            lm.simulateLocation(location);
            JSONObject answer = new JSONObject(app.answer(id).value);
            assertEquals(40.5, answer.getJSONObject("coords").getDouble("latitude"), 0);
            assertEquals(-3.5, answer.getJSONObject("coords").getDouble("longitude"), 0);
            assertEquals(8, answer.getDouble("accuracy"), 0);
            assertEquals(NET, answer.getString("provider"));
            assertEquals(650, answer.getDouble("altitude"), 0);
            assertEquals(2, answer.getDouble("speed"), 0);

            // Younger than locator_time_cache_get_current_location: answered at once, no provider.
            providers(app, false, false);
            AppHarness.Answer cached = app.call(LOCATOR, "getCurrentLocation");
            assertTrue(cached.ok);
            assertEquals(answer.toString(), new JSONObject(cached.value).toString());
            // maximumAge wins over the setting; with no provider the answer is the -1 error.
            Thread.sleep(5);
            assertEquals(-1, code(app.call(LOCATOR, "getCurrentLocation", new JSONObject().put("maximumAge", 0))));
        }
    }

    @Test
    public void trackingStoresEachAcceptedFixAndTellsThePage() throws Exception {
        settings.setParameter("locator_enabled", "true");
        settings.setParameter("locator_activated", "true");
        try (AppHarness app = new AppHarness()) {
            // The locator's pluginInit started it.
            ServiceController<NeoLocationService> controller = run(started(NeoLocationService.class));
            NeoLocationService service = controller.get();
            assertEquals(application.getString(R.string.text_notification_foreground), notificationText(service));
            ShadowLocationManager lm = shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE));
            // TIME mode: 1 s updates until the first fix, then locator_min_time.
            assertEquals(1000, lm.getLocationRequests(GPS).get(0).getIntervalMillis());

            lm.simulateLocation(fix(GPS, 40.5, -3.5, 100000));
            ShadowLooper.idleMainLooper();
            List<String[]> rows = positions();
            assertEquals(1, rows.size());
            assertEquals(String.valueOf(State.SENDING.ordinal()), rows.get(0)[0]);
            JSONObject position = new JSONObject(rows.get(0)[1]);
            assertEquals(90, position.getInt("battery"));
            assertEquals(40.5, position.getDouble("latitude"), 0);
            String url = shadowOf((WebView) app.activity.findViewById(100)).getLastLoadedUrl();
            assertTrue(url, url.startsWith("javascript:cordova.require(\"cordova-plugin-neo-locator.NeoLocatorPlugin\").locationReceivedEventCallback({"));
            assertTrue(url, url.contains("\"latitude\":40.5"));
            assertEquals(60000, lm.getLocationRequests(GPS).get(0).getIntervalMillis());

            settings.setParameter("locator_activated", "false");
            controller.startCommand(0, 2);
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void alarmUploadsStoredPositionsToBothEndpoints() throws Exception {
        settings.setParameter("locator_enabled", "true");
        settings.setParameter("locator_activated", "true");
        try (AppHarness app = new AppHarness()) {
            ServiceController<NeoLocationService> service = run(started(NeoLocationService.class));
            assertTrue(app.call(LOCATOR, "setLocationsEndpointSecondary", app.backend.url("/api/second")).ok);
            PositionStore store = new PositionStore(application);
            store.storeLocation(fix(GPS, 40.5, -3.5, 1000));
            store.storeLocation(fix(GPS, 40.75, -3.25, 2000));

            assertNotNull(alarm(service));
            List<BackendServer.Received> primary = app.backend.received("/api/locations");
            assertEquals(1, primary.size());
            assertEquals(2, new JSONObject(primary.get(0).body).getJSONArray("positions").length());
            assertEquals(primary.get(0).body, app.backend.received("/api/second").get(0).body);
            assertEquals(states(State.UNCHANGED, State.UNCHANGED), states());
        }
    }

    @Test
    public void alarmsKeepTheRunningInstanceSoLocatorMinTimeHolds() throws Exception {
        settings.setParameter("locator_enabled", "true");
        settings.setParameter("locator_activated", "true");
        settings.setParameter("locator_min_time", "45000");
        try (AppHarness app = new AppHarness()) {
            ServiceController<NeoLocationService> service = run(started(NeoLocationService.class));
            ShadowLocationManager lm = shadowOf((LocationManager) service.get().getSystemService(Context.LOCATION_SERVICE));
            // A fix every 5 s for 100 s and an alarm every 10 s: those of 0, 45 and 90 s are kept.
            for (int second = 0; second <= 100; second += 5) {
                service.get().onLocationChanged(fix(GPS, 40 + second / 1000.0, -3.5, 100000 + second * 1000L));
                if (second % 10 == 5)
                    alarm(service);
            }
            int sent = 0;
            for (BackendServer.Received received : app.backend.received("/api/locations"))
                sent += new JSONObject(received.body).getJSONArray("positions").length();
            assertEquals(3, sent);
            assertEquals(45000, lm.getLocationRequests(GPS).get(0).getIntervalMillis());
        }
    }

    @Test
    public void positionsThePrimaryTookAreNotSentAgainWhenTheSecondaryFails() throws Exception {
        settings.setParameter("locator_enabled", "true");
        settings.setParameter("locator_activated", "true");
        try (AppHarness app = new AppHarness()) {
            ServiceController<NeoLocationService> service = run(started(NeoLocationService.class));
            assertTrue(app.call(LOCATOR, "setLocationsEndpointSecondary", "http://127.0.0.1:1/api/second").ok);
            new PositionStore(application).storeLocation(fix(GPS, 40.5, -3.5, 1000));
            for (int i = 0; i < 3; i++)
                alarm(service);
            assertEquals(1, app.backend.received("/api/locations").size());
        }
    }

    @Test
    public void serviceAcceptsFixesByProviderTimeForegroundAndManager() throws Exception {
        settings.setParameter("locator_enabled", "true");
        settings.setParameter("locator_activated", "true");
        settings.setParameter("locator_location_mode", "DISTANCE");
        try (AppHarness app = new AppHarness()) {
            ServiceController<NeoLocationService> running = run(started(NeoLocationService.class));
            NeoLocationService service = running.get();
            ShadowLocationManager lm = shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE));
            // DISTANCE mode: updates every locator_min_distance metres, at any time.
            for (String provider : new String[]{GPS, NET, LocationManager.FUSED_PROVIDER}) {
                assertEquals(provider, 0, lm.getLocationRequests(provider).get(0).getIntervalMillis());
                assertEquals(provider, 50, lm.getLocationRequests(provider).get(0).getMinUpdateDistanceMeters(), 0);
            }

            // DISTANCE: 2 s apart per provider; each provider keeps its own time.
            assertTrue(stored(service, fix(GPS, 40.5, -3.5, 10000)));
            assertFalse(stored(service, fix(GPS, 40.6, -3.5, 12000)));
            assertTrue(stored(service, fix(GPS, 40.7, -3.5, 12001)));
            assertTrue(stored(service, fix(NET, 40.7, -3.5, 12001)));
            // TIME: 30 s apart and locator_min_time (60 s) apart.
            settings.setParameter("locator_location_mode", "TIME");
            assertFalse(stored(service, fix(GPS, 40.8, -3.5, 42002)));
            assertTrue(stored(service, fix(GPS, 40.9, -3.5, 72001)));
            // locator_only_foreground: nothing while the app is in the background.
            settings.setParameter("locator_only_foreground", "true");
            app.controller.pause();
            assertFalse(stored(service, fix(NET, 41.0, -3.5, 200000)));
            app.controller.resume();
            assertTrue(stored(service, fix(NET, 41.1, -3.5, 300000)));
            // A fix through another location manager than the recorded one is dropped, and the
            // listener leaves.
            settings.setParameter("current_location_manager", "1");
            assertFalse(stored(service, fix(GPS, 41.2, -3.5, 400000)));
            assertFalse(lm.getLocationUpdateListeners().contains(service));

            // Once destroyed, the service no longer listens for idle-mode changes.
            Intent idle = new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            assertEquals(1, shadowOf(application).getReceiversForIntent(idle).size());
            running.destroy();
            assertEquals(0, shadowOf(application).getReceiversForIntent(idle).size());
        }
    }

    @Test
    public void positionsAreSentOnceThenDeletedAndOnlyTheNamedInstanceActs() throws Exception {
        settings.setParameter("locator_enabled", "true");
        settings.setParameter("locator_activated", "true");
        try (AppHarness app = new AppHarness()) {
            ServiceController<NeoLocationService> service = run(started(NeoLocationService.class));
            PositionStore store = new PositionStore(application);
            store.storeLocation(fix(GPS, 40.5, -3.5, 1000));
            // An alarm of another service instance does nothing.
            application.sendBroadcast(new Intent(application, NeoAlarmLocation.class)
                    .setAction("com.jalrilin.cordovaplugins.alarmlocation").putExtra("currentServiceLocation", 1L));
            ShadowLooper.idleMainLooper();
            Thread.sleep(300);
            assertNull(started(NeoLocationService.class));
            assertEquals(states(State.SENDING), states());

            service = alarm(service);
            store.storeLocation(fix(GPS, 41.5, -3.5, 2000));
            // Only the new one is sent; the sent one is marked for deletion...
            service = alarm(service);
            List<BackendServer.Received> sent = app.backend.received("/api/locations");
            assertEquals(2, sent.size());
            assertEquals(1, new JSONObject(sent.get(1).body).getJSONArray("positions").length());
            assertTrue(sent.get(1).body.contains("41.5"));
            assertEquals(states(State.FOR_DELETE, State.UNCHANGED), states());
            // ... and deleted at the next alarm, which has nothing to send.
            service = alarm(service);
            assertEquals(states(State.FOR_DELETE), states());
            // Sending switched off: nothing sent or cleaned, the service still restarted.
            settings.setParameter("locator_send_locations_to_server_enabled", "false");
            store.storeLocation(fix(GPS, 42.5, -3.5, 3000));
            alarm(service);
            assertEquals(states(State.FOR_DELETE, State.SENDING), states());
            assertEquals(2, app.backend.received("/api/locations").size());
        }
    }

    @Test
    public void currentLocationFailsThroughTheTimeoutStages() throws Exception {
        try (AppHarness app = new AppHarness()) {
            JSONObject options = new JSONObject().put("timeout", 1000);
            // Network, network again, then GPS at 20, 20 and 30 % of the timeout; -3 after 50 % more.
            ShadowLocationManager lm = providers(app, true, true);
            String id = app.send(LOCATOR, "getCurrentLocation", options);
            idle(699);
            assertTrue(lm.getLocationUpdateListeners(GPS).isEmpty());
            idle(1);
            assertEquals(1, lm.getLocationUpdateListeners(GPS).size());
            idle(499);
            assertNull(app.answer(id));
            idle(1);
            assertEquals(-3, code(app.answer(id)));

            // GPS off when its stage comes: -2.
            providers(app, true, false);
            id = app.send(LOCATOR, "getCurrentLocation", options);
            idle(700);
            assertEquals(-2, code(app.answer(id)));

            // GPS alone: one wait of the whole timeout, then -4.
            providers(app, false, true);
            id = app.send(LOCATOR, "getCurrentLocation", options);
            idle(999);
            assertNull(app.answer(id));
            idle(1);
            assertEquals(-4, code(app.answer(id)));

            // High accuracy falls back to one provider at 50 %; none is left then: -5.
            id = app.send(LOCATOR, "getCurrentLocation", new JSONObject().put("timeout", 1000).put("enableHighAccuracy", true));
            providers(app, false, false);
            idle(500);
            assertEquals(-5, code(app.answer(id)));
        }
    }

    @Test
    public void distanceIsHaversineWithTheHeightDifference() {
        Location a = fix(GPS, 40, -3, 0), b = fix(GPS, 40.01, -3, 0);
        assertEquals(1111.95, NeoLocatorPluginBO.distance(a, b), 0.01);
        b.setAltitude(100);
        assertEquals(Math.hypot(1111.95, 100), NeoLocatorPluginBO.distance(a, b), 0.01);
        assertEquals(0, NeoLocatorPluginBO.distance(a, a), 0);
        // A degree of longitude at 60 degrees of latitude is half as long.
        assertEquals(555.97, NeoLocatorPluginBO.distance(fix(GPS, 60, 0, 0), fix(GPS, 60, 0.01, 0)), 0.01);
    }

    // ---- helpers ----

    private static Location fix(String provider, double lat, double lng, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        location.setAccuracy(8);
        return location;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int code(AppHarness.Answer answer) throws Exception {
        assertFalse(answer.ok);
        return new JSONObject(answer.value).getInt("code");
    }

    private static ServiceController<NeoLocationService> run(Intent intent) {
        return Robolectric.buildService(NeoLocationService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Fires the service's pending alarm, waits until NeoAlarmLocation starts the service again, and
     * hands that start to the running instance, as Android does; returns it.
     */
    private ServiceController<NeoLocationService> alarm(ServiceController<NeoLocationService> running) throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(NeoAlarmLocation.class.getName()))
                alarm.operation.send();
        }
        Intent restart = null;
        for (int i = 0; i < 500 && (restart = started(NeoLocationService.class)) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNotNull("not started again", restart);
        assertNull("stopped", shadowOf(application).getNextStoppedService());
        return running.startCommand(0, 2);
    }

    /** Turns GPS and network on or off for the app's location manager; returns its shadow. */
    private static ShadowLocationManager providers(AppHarness app, boolean network, boolean gps) {
        ShadowLocationManager lm = shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(NET, network);
        lm.setProviderEnabled(GPS, gps);
        return lm;
    }

    /** The next started service of that class (others started meanwhile are skipped), or null. */
    private Intent started(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName()))
                return intent;
        }
        return null;
    }

    private static String notificationText(NeoLocationService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private boolean stored(NeoLocationService service, Location location) {
        int before = positions().size();
        service.onLocationChanged(location);
        return positions().size() > before;
    }

    private static String states(State... states) {
        StringBuilder text = new StringBuilder();
        for (State state : states)
            text.append(state.ordinal()).append(' ');
        return text.toString();
    }

    private String states() {
        StringBuilder text = new StringBuilder();
        for (String[] row : positions())
            text.append(row[0]).append(' ');
        return text.toString();
    }

    /** State and Value of every stored position, oldest first. */
    private List<String[]> positions() {
        List<String[]> rows = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(settings.getParameter("device_database_path"), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT State, Value FROM NEO_POSITION ORDER BY Id", null)) {
            while (cursor.moveToNext())
                rows.add(new String[]{cursor.getString(0), cursor.getString(1)});
        }
        db.close();
        return rows;
    }
}
