package com.jalrilin.wtmobile;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Build;
import android.view.WindowManager;

import com.jalrilin.cordovaplugins.neocore.NeoDeviceAdminReceiver;
import com.jalrilin.cordovaplugins.neocore.services.NeoLogSenderService;
import com.jalrilin.cordovaplugins.neoevents.NeoEventsService;
import com.jalrilin.wtmobile.AppHarness.Answer;
import com.jalrilin.wtmobile.stub.BackendServer.Received;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import app.util.ConfigurationManager;
import app.util.RestClient;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The core plugin's jobs through Cordova's bridge against the backend stand-in, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CorePluginTest {

    private static final String CORE = "NeoCorePlugin";
    private static final String ID = "a1b2c3d4e5f60718";
    private static final String PKG = "com.jalrilin.wtmobile";
    private AppHarness app;
    private ConfigurationManager settings;
    private ShadowApplication shadowApp;

    @Before
    public void start() throws Exception {
        app = new AppHarness();
        settings = new ConfigurationManager(app.activity);
        shadowApp = shadowOf(app.activity.getApplication());
    }

    @After
    public void stop() {
        app.close();
    }

    private String ok(String action, Object... args) throws Exception {
        Answer answer = app.call(CORE, action, args);
        assertTrue(action + ": " + answer, answer.ok);
        return answer.value;
    }

    private List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(settings.getParameter("device_database_path"), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        } finally {
            db.close();
        }
        return values;
    }

    private String bearer() {
        return "bearer " + column("SELECT ACCESS_TOKEN FROM NEO_AUTHORIZATION").get(0);
    }

    private List<String> grants() {
        List<String> grants = new ArrayList<>();
        for (Received r : app.backend.received("/token")) {
            grants.add(r.form.get("grant_type"));
        }
        return grants;
    }

    private long servicesCheckAt() {
        for (ScheduledAlarm alarm : shadowOf(app.activity.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if ("com.jalrilin.cordovaplugins.checkservices".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.triggerAtTime;
            }
        }
        return -1;
    }

    private static List<String> classes(Supplier<Intent> next) {
        List<String> names = new ArrayList<>();
        for (Intent intent = next.get(); intent != null; intent = next.get()) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    // region Jobs

    @Test
    public void loginDeviceStoresTheIdAndTheTokensOrAnswersTheRefusal() throws Exception {
        ShadowBuild.setModel("Galaxy S10+");
        JSONObject tokens = new JSONObject(ok("loginDevice", ""));
        assertEquals(ID, settings.getParameter("device_id"));
        Received login = app.backend.received("/token").get(0);
        assertEquals("password", login.form.get("grant_type"));
        assertEquals("wtmobile", login.form.get("client_id"));
        assertEquals("wtmobile-secret", login.form.get("client_secret"));
        assertEquals(ID, login.form.get("username"));
        assertTrue(login.form.get("terminal_properties"), login.form.get("terminal_properties").contains("\"Model\":\"Galaxy S10+\""));
        assertEquals(asList(tokens.getString("access_token")), column("SELECT ACCESS_TOKEN FROM NEO_AUTHORIZATION"));
        assertEquals(asList(tokens.getString("refresh_token")), column("SELECT REFRESH_TOKEN FROM NEO_AUTHORIZATION"));
        assertTrue(System.currentTimeMillis() - Long.parseLong(settings.getParameter("device_login_last_login")) < 60000);

        settings.setParameter("device_login_client_secret", "wrong");
        Answer refused = app.call(CORE, "loginDevice", "terminal-7");
        assertEquals("terminal-7", settings.getParameter("device_id"));
        assertFalse(refused.ok);
        assertTrue(refused.value, refused.value.startsWith("loginDevice KO: {\"error\":\"invalid_client\""));
    }

    @Test
    public void aSendThatGets401RefreshesOnceAndIsSentAgainWithTheNewToken() throws Exception {
        ok("loginDevice", "");
        String first = bearer();
        app.backend.expireAccessTokens();
        ok("sendAppState", 1);
        assertEquals(asList("password", "refresh_token"), grants());
        assertNotEquals(first, bearer());
        assertEquals(bearer(), app.backend.received("/api/appstate").get(0).headers.get("authorization"));

        // Past device_login_expiration_login_time the refresh is a full login.
        settings.setParameter("device_login_last_login", "1");
        app.backend.expireAccessTokens();
        ok("sendFcmDeviceId", "fcm-1");
        assertEquals(asList("password", "refresh_token", "password"), grants());
        assertEquals(bearer(), app.backend.received("/api/fcmdeviceid").get(0).headers.get("authorization"));
    }

    @Test
    public void changeConfigurationStoresTheSettingsAndRestartsTheLogSender() throws Exception {
        shadowApp.clearStartedServices();
        classes(shadowApp::getNextStoppedService);
        assertEquals("changeConfiguration OK", ok("changeConfiguration", new JSONObject().put("log_level", "DEBUG").put("log_sending_enabled", "true")));
        assertEquals("DEBUG", settings.getParameter("log_level"));
        String logSender = NeoLogSenderService.class.getName();
        assertEquals(asList(logSender), classes(shadowApp::getNextStoppedService));
        assertEquals(asList(logSender), classes(shadowApp::getNextStartedService));

        JSONObject some = new JSONObject(ok("getConfiguration"));
        assertEquals(2, some.length());
        assertEquals("logs", some.getString("log_files_path"));
        assertEquals("DEBUG", some.getString("log_level"));
        JSONObject all = new JSONObject(ok("getAllConfiguration"));
        assertEquals(settings.getAllParameters().size(), all.length());
        assertEquals("true", all.getString("log_sending_enabled"));
    }

    @Test
    public void userAuthorizationInfoIsOneRowPerUserName() throws Exception {
        ok("saveUserAuthorizationInfo", "ana", "{\"pin\":1}");
        ok("saveUserAuthorizationInfo", "ana", "{\"pin\":2}");
        ok("saveUserAuthorizationInfo", "bob", "{\"pin\":3}");
        assertEquals(asList("ana", "bob"), column("SELECT UserName FROM NEO_USER_AUTHORIZATION ORDER BY UserName"));
        assertEquals("{\"pin\":2}", ok("getUserAuthorizationInfo", "ana"));
        assertNull(ok("getUserAuthorizationInfo", "eve"));
        ok("deleteUserAuthorizationInfo", "ana");
        assertNull(ok("getUserAuthorizationInfo", "ana"));
        assertEquals("{\"pin\":3}", ok("getUserAuthorizationInfo", "bob"));
    }

    @Test
    public void deviceDataReachesEachEndpointWithTheBearerToken() throws Exception {
        ok("loginDevice", "");
        LocationManager locations = app.activity.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ok("sendAppState", 1700000000000L);
        ok("sendFcmDeviceId", "fcm-1");
        ok("sendPushWooshDeviceId", "pw-1");
        ok("sendConfiguration");

        JSONObject[] bodies = new JSONObject[4];
        String[] paths = {"/api/appstate", "/api/fcmdeviceid", "/api/pushwooshdeviceid", "/api/configuration"};
        for (int i = 0; i < 4; i++) {
            Received r = app.backend.received(paths[i]).get(0);
            assertEquals(bearer(), r.headers.get("authorization"));
            bodies[i] = new JSONObject(r.body);
            assertEquals(ID, bodies[i].getString("TerminalCode"));
            assertEquals(PKG, bodies[i].getString("AppCode"));
        }
        assertEquals(1700000000000L, bodies[0].getLong("TerminalAppStatus"));
        assertEquals("fcm-1", bodies[1].getString("FirebaseDeviceId"));
        assertEquals("pw-1", bodies[2].getString("PushWooshDeviceId"));
        JSONObject config = new JSONObject(bodies[3].getString("ConfigParams"));
        assertEquals("INFO", config.getJSONObject("configParams").getString("log_level"));
        assertEquals("GPS", config.getJSONObject("others").getString("statusGPS"));
    }

    @Test
    public void logWritesToNeoLogOnlyWhenLogIntoDatabaseIsTrue() throws Exception {
        ok("log", "not kept");
        settings.setParameter("log_into_database", "true");
        ok("log", "kept");
        assertEquals(asList("kept"), column("SELECT Value FROM NEO_LOG"));
    }

    @Test
    public void deviceIdVersionNameAndDeviceAdmin() throws Exception {
        assertEquals(ID, ok("getDeviceId"));
        assertEquals("1.0", ok("getAppVersionName"));
        // Not an active admin yet: Android's add-admin screen is asked for, naming the app's receiver.
        ok("requestDeviceAdmin");
        Intent screen = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, screen.getAction());
        ComponentName admin = new ComponentName(app.activity, NeoDeviceAdminReceiver.class);
        assertEquals(admin, screen.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        shadowOf(app.activity.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        ok("requestDeviceAdmin");
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void autoStartScreenIsAskedForOnTheMakersNamed() throws Exception {
        String maker = Build.MANUFACTURER;
        String[][] screens = {
                {"Xiaomi", "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity"},
                {"oppo", "com.coloros.safecenter/com.coloros.safecenter.permission.startup.StartupAppListActivity"},
                {"vivo", "com.iqoo.secure/com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
                {"HUAWEI", "com.huawei.systemmanager/com.huawei.systemmanager.optimize.process.ProtectActivity"},
                {"letv", "com.letv.android.letvsafe/com.letv.android.letvsafe.AutobootManageActivity"},
                {"honor", "com.huawei.systemmanager/com.huawei.systemmanager.optimize.process.ProtectActivity"},
                {"samsung", null}};
        try {
            shadowApp.clearNextStartedActivities();
            for (String[] screen : screens) {
                ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", screen[0]);
                if (!screen[0].equals("honor")) {
                    assertEquals(screen[0], screen[1] != null ? "true" : "false", ok("isDeviceToRequestAutoStart"));
                }
                ok("requestPersmissionAutoStart");
                Intent started = shadowApp.getNextStartedActivity();
                assertEquals(screen[0], screen[1], started == null ? null : started.getComponent().flattenToString());
            }

            // Where a screen is missing, the next one of the maker's list is asked for.
            shadowApp.checkActivities(true);
            ComponentName second = new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
            shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(second);
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "vivo");
            ok("requestPersmissionAutoStart");
            assertEquals(second, shadowApp.getNextStartedActivity().getComponent());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
    }

    @Test
    public void screenCaptureIsBlockedOnlyByFalse() throws Exception {
        ok("setAvailableScreenCapture", "false");
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        ok("setAvailableScreenCapture", "FALSE");
        assertEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void closeAllServicesStopsTheRunningServicesUntilTheConfigurationChanges() throws Exception {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> service : asList(NeoLogSenderService.class, NeoEventsService.class)) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.activity, service);
            running.add(info);
        }
        shadowOf(app.activity.getSystemService(ActivityManager.class)).setServices(running);
        classes(shadowApp::getNextStoppedService);
        ok("closeAllServices");
        assertEquals("true", settings.getParameter("all_services_closed"));
        List<String> stopped = classes(shadowApp::getNextStoppedService);
        Collections.sort(stopped);
        assertEquals(asList(NeoLogSenderService.class.getName(), NeoEventsService.class.getName()), stopped);

        // A configuration change opens them again and schedules the services check anew.
        Thread.sleep(10);
        long now = System.currentTimeMillis();
        ok("changeConfiguration", new JSONObject());
        assertEquals("false", settings.getParameter("all_services_closed"));
        assertTrue(servicesCheckAt() >= now + 10000);
    }

    @Test
    public void sendAttachementsUploadsEachFileOfTheFolder() throws Exception {
        ok("loginDevice", "");
        File folder = new File(app.activity.getFilesDir(), "attachments");
        new File(folder, "photos").mkdirs();
        Files.write(new File(folder, "note.txt").toPath(), "alpha".getBytes());
        Files.write(new File(folder, "scan.bin").toPath(), new byte[]{0, 13, 10, -1});
        ok("sendAttachements", "file://" + folder.getPath());

        List<Received> uploads = app.backend.received("/api/upload/attachments");
        assertEquals(2, uploads.size());
        for (Received upload : uploads) {
            assertEquals(ID, upload.form.get("deviceId"));
            assertEquals(PKG, upload.form.get("appId"));
            assertArrayEquals(upload.fileName, Files.readAllBytes(new File(folder, upload.fileName).toPath()), upload.file);
        }
        assertNotEquals(uploads.get(0).fileName, uploads.get(1).fileName);
    }

    @Test
    public void sendLocalDatabaseUploadsTheDatabaseFile() throws Exception {
        ok("loginDevice", "");
        ok("sendLocalDatabase");
        Received upload = app.backend.received("/api/upload/databases").get(0);
        assertEquals(bearer(), upload.headers.get("authorization"));
        assertEquals(ID, upload.form.get("deviceId"));
        assertEquals(PKG + "_" + ID + "_neo.db", upload.fileName);
        assertArrayEquals(Files.readAllBytes(new File(settings.getParameter("device_database_path")).toPath()), upload.file);
        assertFalse(new File(app.activity.getCacheDir(), upload.fileName).exists());
    }

    // endregion

    // region Rules the jobs rest on

    @Test
    public void restClientRefreshesOncePerInstanceAndStopsAfterThreeRefreshes() throws Exception {
        ok("loginDevice", "");
        String url = settings.getParameter("send_app_state_endpoint");
        RestClient client = new RestClient(app.activity, url);
        app.backend.expireAccessTokens();
        client.sendAppState(1);
        app.backend.expireAccessTokens();
        try {
            client.sendAppState(2);
            fail("a second 401 on one instance must fail");
        } catch (Exception expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Codigo error: 401"));
        }
        assertEquals(asList("password", "refresh_token"), grants());

        RestClient spent = new RestClient(app.activity, url);
        spent.refreshDeviceSession();
        spent.refreshDeviceSession();
        spent.sendAppState(3);
        assertEquals(2, app.backend.received("/api/appstate").size());
        spent.refreshDeviceSession();
        spent.sendAppState(4);
        spent.sendFcmDeviceId("fcm-1");
        assertFalse(spent.sendAppConfigParams(settings.getAllParameters()));
        spent.sendLogFile(new File(settings.getParameter("device_database_path")));
        assertEquals(2, app.backend.received("/api/appstate").size());
    }

    @Test
    public void aFailedHeadProbeStopsTheSend() throws Exception {
        ok("loginDevice", "");
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        down.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        settings.setParameter("send_app_state_endpoint", "http://127.0.0.1:" + down.getAddress().getPort() + "/api/appstate");
        String refused = "sendAppState KO: No se puede conectar con el servidor";
        try {
            assertEquals(refused, app.call(CORE, "sendAppState", 1).value);
            assertEquals(asList("HEAD /"), seen);
        } finally {
            down.stop(0);
        }
        // Nothing listening at all.
        assertEquals(refused, app.call(CORE, "sendAppState", 1).value);
    }

    @Test
    public void neoLogDropsEntriesOfThreeDaysAgoAndNeoAuthorizationKeepsOneRow() throws Exception {
        settings.setParameter("log_into_database", "true");
        ok("log", "today");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(settings.getParameter("device_database_path"), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO NEO_LOG (State, Value, Date) VALUES (0, 'three days old', date('now', '-3 day')), (0, 'two days old', date('now', '-2 day'))");
        db.close();
        ok("log", "later");
        assertEquals(asList("today", "two days old", "later"), column("SELECT Value FROM NEO_LOG ORDER BY Id"));

        ok("loginDevice", "");
        ok("loginDevice", "");
        JSONObject last = new JSONObject(ok("loginDevice", ""));
        assertEquals(asList(last.getString("access_token")), column("SELECT ACCESS_TOKEN FROM NEO_AUTHORIZATION"));
    }

    // endregion
}
