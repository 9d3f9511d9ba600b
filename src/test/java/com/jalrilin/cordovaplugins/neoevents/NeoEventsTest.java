package com.jalrilin.cordovaplugins.neoevents;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrilin.wtmobile.AppHarness;
import com.jalrilin.wtmobile.R;
import com.jalrilin.wtmobile.stub.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import static java.util.concurrent.TimeUnit.SECONDS;

import app.util.ConfigurationManager;
import app.util.DatabaseConnection;
import app.util.Event;
import app.util.EventsConfig;
import app.util.JsonConverter;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

@RunWith(RobolectricTestRunner.class)
public class NeoEventsTest {

    private static final String PLUGIN = "NeoEventsPlugin";
    private static final String EVENTS = "/api/events";
    private static final String ALERT = "com.jalrilin.cordovaplugins.neoevents.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetStatics() {
        setStaticField(NeoEventsReceiver.class, "lastEvent", null);
        setStaticField(NeoEventsReceiver.class, "lastNetworkChange", "");
        setStaticField(PopUpActivity.class, "lastAlert", null);
        setStaticField(NeoEventsWidgetDeviceTilted.class, "isTiltEnabled", false);
        for (Class<?> widget : Arrays.asList(NeoEventsWidget.class, NeoEventsWidgetDeviceTilted.class)) {
            setStaticField(widget, "tapCount", 0);
            setStaticField(widget, "firstTapTime", 0L);
        }
    }

    // ---- Jobs ----

    @Test
    public void systemBroadcastsBecomeEventsStoredAndSent() throws Exception {
        try (AppHarness a = start(true)) {
            // The events plugin's pluginInit enabled the manifest's receiver.
            assertEquals(COMPONENT_ENABLED_STATE_ENABLED, receiverState());
            for (String action : new String[]{ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_AIRPLANE_MODE_CHANGED,
                    Intent.ACTION_POWER_CONNECTED, Intent.ACTION_USER_PRESENT, Intent.ACTION_SHUTDOWN, Intent.ACTION_BOOT_COMPLETED,
                    Intent.ACTION_REBOOT, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_BATTERY_LOW,
                    LocationManager.PROVIDERS_CHANGED_ACTION}) {
                broadcast(new Intent(action));
            }
            // The receivers that the events service registers (screen off reaches only these).
            Robolectric.buildService(NeoEventsService.class).create().startCommand(0, 1);
            broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
            broadcast(new Intent(Intent.ACTION_SCREEN_OFF));

            List<String> codes = Arrays.asList("NETWORK_CHANGE", "AIRPLANE_CHANGE", "CHARGE_CHANGE", "SCREEN_ON", "SHUTDOWN",
                    "BOOT_COMPLETED", "REBOOT", "TIME_CHANGED", "TIMEZONE_CHANGED", "BATTERY_LOW", "GPS_CHANGE", "APP_CHANGE", "SCREEN_OFF");
            assertEquals(codes, sentCodes(a));
            List<String> sent = new ArrayList<>();
            for (String code : codes) {
                sent.add("2 " + code);
            }
            assertEquals(sent, rows());
        }
    }

    @Test
    public void pluginAnswersItsActionsThroughTheBridge() throws Exception {
        try (AppHarness a = start(true)) {
            broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
            broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
            JSONArray events = new JSONArray(a.call(PLUGIN, "getEvents").value);
            assertEquals("Cargador desconectado", events.getJSONObject(0).getString("message"));
            assertEquals("Cargador conectado", events.getJSONObject(1).getString("message"));
            assertEquals("{\"eventsInterceptionActive\":true}", a.call(PLUGIN, "checkIfActive").value);
            JSONObject configuration = new JSONObject(a.call(PLUGIN, "getConfiguration").value);
            assertEquals("{\"events_interception_enabled\":\"true\",\"events_user_can_set_events_to_monitor\":\"true\"}",
                    sorted(configuration));
            // EventsConfig's defaults, call flags off.
            assertEquals("{\"AIRPLANE_CHANGE\":\"true\",\"APP_CHANGE\":\"true\",\"BATTERY_LOW\":\"true\",\"BOOT_COMPLETED\":\"true\","
                    + "\"CALL_IN\":\"false\",\"CALL_OUT\":\"false\",\"CHARGE_CHANGE\":\"true\",\"FALLENMAN\":\"false\","
                    + "\"FORCE_FALLENMAN\":\"18\",\"GPS_CHANGE\":\"true\",\"NETWORK_CHANGE\":\"true\",\"REBOOT\":\"true\","
                    + "\"SCREEN_OFF\":\"true\",\"SCREEN_ON\":\"true\",\"SHUTDOWN\":\"true\",\"TIMEZONE_CHANGED\":\"true\","
                    + "\"TIME_CHANGED\":\"true\",\"TIME_FALLENMAN\":\"30\"}",
                    sorted(new JSONObject(a.call(PLUGIN, "getEventsMonitorConfiguration").value)));

            // Interception off: the listener disables the receiver and closes the fall listener.
            assertTrue(a.call(PLUGIN, "changeConfiguration", new JSONObject().put("events_interception_enabled", "false")).ok);
            assertEquals(COMPONENT_ENABLED_STATE_DISABLED, receiverState());
            assertEquals("close", lastFallListenerAction());
            // Turned on elsewhere; the monitor change runs the listener, which enables it again.
            a.call("NeoCorePlugin", "changeConfiguration", new JSONObject().put("events_interception_enabled", "true"));
            AppHarness.Answer changed = a.call(PLUGIN, "changeEventsMonitorConfiguration",
                    new JSONObject().put("FALLENMAN", "true").put("SCREEN_ON", "false").put("CALL_IN", "true"));
            assertEquals("changeEventsMonitorConfiguration OK", changed.value);
            assertEquals(COMPONENT_ENABLED_STATE_ENABLED, receiverState());
            assertEquals("open", lastFallListenerAction());
            // Stored; SCREEN_OFF follows SCREEN_ON; the call flags stay off.
            SharedPreferences monitor = app.getSharedPreferences(EventsConfig.PREFS_NAME, 0);
            assertEquals("true false false false", monitor.getString("FALLENMAN", "") + " " + monitor.getString("SCREEN_ON", "")
                    + " " + monitor.getString("SCREEN_OFF", "") + " " + monitor.getString("CALL_IN", ""));

            AppHarness.Answer error = a.call(PLUGIN, "changeEventsMonitorConfiguration");
            assertFalse(error.ok);
            assertTrue(error.value, error.value.startsWith("changeEventsMonitorConfiguration KO: "));
        }
    }

    @Test
    public void fallOverTheForceThresholdOpensTheAlertWhileTheListenerIsOn() throws Exception {
        intercepting(true);
        Sensor accelerometer = accelerometer();
        Robolectric.buildService(NeoEventsService.class).create().startCommand(0, 1);

        feed(accelerometer, 11, 11, 11); // FALLENMAN is off by default
        new EventsConfig(app).setValue("FALLENMAN", "true");
        feed(accelerometer, 10, 10, 10); // 17.3 m/s², under FORCE_FALLENMAN 18
        assertNull(shadowOf(app).getNextStartedActivity());
        feed(accelerometer, 11, 11, 11); // 19.1 m/s²
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(PopUpActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(ALERT + "MAN_FALLEN", alert.getStringExtra("eventCode"));

        app.sendBroadcast(new Intent(ALERT + "MAN_FALLEN.CHANGED").putExtra("action", "close"));
        eventually(0, () -> shadowOf(app.getSystemService(SensorManager.class)).getListeners().size());
        app.sendBroadcast(new Intent(ALERT + "MAN_FALLEN.CHANGED").putExtra("action", "open"));
        eventually(1, () -> shadowOf(app.getSystemService(SensorManager.class)).getListeners().size());
        feed(accelerometer, 11, 11, 11);
        assertEquals(PopUpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alertDialogCountsDownThenSendsTheAlertOnceOrIsCancelled() throws Exception {
        try (AppHarness a = start(true)) {
            ActivityController<PopUpActivity> tilt = popUp("DEVICE_TILTED");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.events_widget_devicetilted_notification_title), shadowOf(dialog).getTitle());
            assertEquals(app.getString(R.string.events_widget_devicetilted_notification_text), shadowOf(dialog).getMessage());
            assertTrue(alertOpen());
            ShadowLooper.idleMainLooper(5, SECONDS);
            assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().matches("Cancel \\(2\\d\\)"));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(tilt.get().isFinishing());
            assertFalse(alertOpen());
            ShadowLooper.idleMainLooper(30, SECONDS);
            assertEquals(Arrays.asList(), rows());

            new EventsConfig(app).setValue("TIME_FALLENMAN", "5");
            for (int i = 0; i < 2; i++) {
                ActivityController<PopUpActivity> fall = popUp("MAN_FALLEN");
                assertEquals(app.getString(R.string.events_widget_fallenman_notification_title),
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
                ShadowLooper.idleMainLooper(4, SECONDS);
                assertTrue(alertOpen());
                ShadowLooper.idleMainLooper(2, SECONDS);
                assertTrue(fall.get().isFinishing());
                assertFalse(alertOpen());
                assertEquals(app.getString(R.string.events_widget_notification_send), ShadowToast.getTextOfLatestToast());
            }
            // The same alert within a minute is not sent again.
            eventually(Arrays.asList("2 MAN_FALLEN"), this::rows);
            assertEquals(Arrays.asList("MAN_FALLEN"), sentCodes(a));
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            String date = new JSONArray(a.call(PLUGIN, "getEvents").value).getJSONObject(0).getString("date");
            assertTrue(date, Math.abs(utc.parse(date).getTime() - System.currentTimeMillis()) < 5000);
        }
    }

    @Test
    public void panicWidgetSendsAnAlertOnThreeTapsWithinFiveSeconds() throws Exception {
        try (AppHarness a = start(true)) {
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
            View button = widgets.getViewFor(widgets.createWidget(NeoEventsWidget.class, R.layout.widget)).findViewById(R.id.tvWidget);
            tap(button, R.string.events_widget_message1);
            tap(button, R.string.events_widget_message2);
            // The first tap is more than 5 s old: the count starts again.
            setStaticField(NeoEventsWidget.class, "firstTapTime", System.currentTimeMillis() - 5001);
            tap(button, R.string.events_widget_message1);
            tap(button, R.string.events_widget_message2);
            assertEquals(Arrays.asList(), rows());
            tap(button, R.string.events_widget_message3);
            eventually(Arrays.asList("2 PANIC_BUTTON_PRESSED"), this::rows);
            assertEquals(Arrays.asList("PANIC_BUTTON_PRESSED"), sentCodes(a));
        }
    }

    @Test
    public void tiltWidgetTurnsMonitoringOnAndOffAndAFlatDeviceOpensTheAlert() throws Exception {
        try (AppHarness a = start(true)) {
            Sensor accelerometer = accelerometer();
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
            // A home screen rebuilds the widget's views from what the widget manager holds.
            widgets.setAlwaysRecreateViewsDuringUpdate(true);
            int id = widgets.createWidget(NeoEventsWidgetDeviceTilted.class, R.layout.widgetdevicetilted);
            View button = widgets.getViewFor(id).findViewById(R.id.tvWidget2);
            int listeners = shadowOf(app.getSystemService(SensorManager.class)).getListeners().size();
            tap(button, R.string.events_widget_message1_enable_devicetilted);
            tap(button, R.string.events_widget_message2_enable_devicetilted);
            tap(button, R.string.events_widget_message3_enable_devicetilted);
            eventually(Arrays.asList("2 DEVICE_TILTED_ENABLE"), this::rows);
            assertWidget(widgets.getViewFor(id), R.drawable.devicetilted_enable_button, R.string.events_widget_lossverticality_enable);

            for (int i = 0; i < 499; i++) {
                feed(accelerometer, 0.5f, -0.5f, 9.8f);
            }
            assertNull(shadowOf(app).getNextStartedActivity());
            feed(accelerometer, 0.5f, -0.5f, 9.8f);
            Intent alert = shadowOf(app).getNextStartedActivity();
            assertEquals(ALERT + "DEVICE_TILTED", alert.getStringExtra("eventCode"));

            setStaticField(NeoEventsWidgetDeviceTilted.class, "firstTapTime", System.currentTimeMillis() - 5001);
            button = widgets.getViewFor(id).findViewById(R.id.tvWidget2);
            tap(button, R.string.events_widget_message1_disable_devicetilted);
            tap(button, R.string.events_widget_message2_disable_devicetilted);
            tap(button, R.string.events_widget_message3_disable_devicetilted);
            eventually(Arrays.asList("2 DEVICE_TILTED_ENABLE", "2 DEVICE_TILTED_DISABLE"), this::rows);
            assertWidget(widgets.getViewFor(id), R.drawable.devicetilted_button, R.string.events_widget_lossverticality_disable);
            assertEquals(Arrays.asList("DEVICE_TILTED_ENABLE", "DEVICE_TILTED_DISABLE"), sentCodes(a));

            // On a device each tap reaches a new provider: switching off there still stops the
            // accelerometer listener that another one registered.
            setStaticField(NeoEventsWidgetDeviceTilted.class, "firstTapTime", System.currentTimeMillis() - 5001);
            button = widgets.getViewFor(id).findViewById(R.id.tvWidget2);
            tap(button, R.string.events_widget_message1_enable_devicetilted);
            tap(button, R.string.events_widget_message2_enable_devicetilted);
            tap(button, R.string.events_widget_message3_enable_devicetilted);
            setStaticField(NeoEventsWidgetDeviceTilted.class, "firstTapTime", System.currentTimeMillis() - 5001);
            for (int i = 0; i < 3; i++) {
                new NeoEventsWidgetDeviceTilted().onReceive(app, new Intent("ACTION_WIDGET"));
            }
            assertEquals(listeners, shadowOf(app.getSystemService(SensorManager.class)).getListeners().size());
        }
    }

    // ---- Rules ----

    @Test
    public void receiverDropsEventsWhenOffUnmonitoredOrRepeated() throws Exception {
        intercepting(false);
        new ConfigurationManager(app).setParameter("events_endpoint", "http://127.0.0.1:1/api/events");
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(Arrays.asList(), rows());

        new ConfigurationManager(app).setParameter("events_interception_enabled", "true");
        new EventsConfig(app).setValue("CHARGE_CHANGE", "false");
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(Arrays.asList(), rows());

        new EventsConfig(app).setValue("CHARGE_CHANGE", "true");
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED)); // same name and message at once
        assertEquals(Arrays.asList("0 CHARGE_CHANGE"), rows());
        Event last = getStaticField(NeoEventsReceiver.class, "lastEvent");
        setStaticField(NeoEventsReceiver.class, "lastEvent",
                new Event(new Date(last.getDate().getTime() - 60000), last.getTitle(), last.getMessage(), last.getCode()));
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED)); // a minute later
        broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED)); // another message
        assertEquals(Arrays.asList("0 CHARGE_CHANGE", "0 CHARGE_CHANGE", "0 CHARGE_CHANGE"), rows());

        // A network change equal to the last network change is dropped, whatever came between.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(Arrays.asList("0 CHARGE_CHANGE", "0 CHARGE_CHANGE", "0 CHARGE_CHANGE", "0 NETWORK_CHANGE", "0 AIRPLANE_CHANGE"), rows());
    }

    @Test
    public void unsentEventsStayNewAndGoWithTheNextWhileOldSentOnesAreTrimmed() throws Exception {
        try (AppHarness a = start(true)) {
            ConfigurationManager settings = new ConfigurationManager(app);
            String endpoint = settings.getParameter("events_endpoint");
            settings.setParameter("events_endpoint", "http://127.0.0.1:1/api/events");
            broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
            assertEquals(Arrays.asList("0 CHARGE_CHANGE"), rows());

            // 500 events sent before: with the next one there are more than 500, and the sent ones go.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(settings.getParameter("device_database_path"), null, 0);
            for (int i = 0; i < 500; i++) {
                db.execSQL("INSERT INTO NEO_EVENT (State, Value) VALUES (2, '{\"code\":\"OLD\"}')");
            }
            db.close();
            settings.setParameter("events_endpoint", endpoint);
            broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
            assertEquals(Arrays.asList("2 CHARGE_CHANGE", "2 CHARGE_CHANGE"), rows());
            List<BackendServer.Received> sent = a.backend.received(EVENTS);
            assertEquals(1, sent.size());
            assertEquals(2, new JSONObject(sent.get(0).body).getJSONArray("events").length());
        }
    }

    // ---- Helpers ----

    private void intercepting(boolean on) {
        ConfigurationManager settings = new ConfigurationManager(app);
        settings.importDefaultSettings();
        settings.setParameter("events_interception_enabled", String.valueOf(on));
    }

    private AppHarness start(boolean interception) throws Exception {
        intercepting(interception);
        return new AppHarness();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private int receiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, NeoEventsReceiver.class));
    }

    private String lastFallListenerAction() {
        String action = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((ALERT + "MAN_FALLEN.CHANGED").equals(intent.getAction())) {
                action = intent.getStringExtra("action");
            }
        }
        return action;
    }

    private boolean alertOpen() {
        return app.getSharedPreferences("com.jalrilin.cordovaplugins.neoevents", 0).getBoolean("is_alert_dialog_open", false);
    }

    private ActivityController<PopUpActivity> popUp(String code) {
        return Robolectric.buildActivity(PopUpActivity.class,
                new Intent(app, PopUpActivity.class).putExtra("eventCode", ALERT + code)).setup();
    }

    private Sensor accelerometer() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
        return accelerometer;
    }

    private void feed(Sensor accelerometer, float x, float y, float z) {
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, z}).setTimestamp(1).build());
    }

    private void tap(View button, int toast) {
        assertTrue(button.performClick());
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    private void assertWidget(View widget, int image, int state) {
        assertEquals(image, shadowOf(((ImageView) widget.findViewById(R.id.tvWidget2)).getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(R.string.events_widget_lossverticality) + "\n" + app.getString(state),
                ((TextView) widget.findViewById(R.id.lossVerticalityText)).getText().toString());
    }

    /** Each stored event as "<state ordinal> <code>", oldest first. */
    private List<String> rows() throws Exception {
        List<String> rows = new ArrayList<>();
        new DatabaseConnection(app).closeDatabase(); // the app creates its tables on first use
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new ConfigurationManager(app).getParameter("device_database_path"), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT State, Value FROM NEO_EVENT ORDER BY Id", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getInt(0) + " " + new JSONObject(cursor.getString(1)).getString("code"));
            }
        }
        db.close();
        return rows;
    }

    private static List<String> sentCodes(AppHarness a) throws Exception {
        List<String> codes = new ArrayList<>();
        for (BackendServer.Received request : a.backend.received(EVENTS)) {
            JSONArray events = new JSONObject(request.body).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                codes.add(events.getJSONObject(i).getJSONObject("Value").getString("code"));
            }
        }
        return codes;
    }

    private static String sorted(JSONObject object) throws Exception {
        return new JSONObject(new TreeMap<>(JsonConverter.toMap(object))).toString();
    }

    private static void eventually(Object expected, Callable<Object> actual) throws Exception {
        Object now = actual.call();
        for (int i = 0; i < 250 && !expected.equals(now); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            now = actual.call();
        }
        assertEquals(expected, now);
    }
}
