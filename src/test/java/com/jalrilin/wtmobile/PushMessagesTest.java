package com.jalrilin.wtmobile;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import com.gae.scaffolder.plugin.FCMPlugin;
import com.jalrilin.cordovaplugins.fcm.NeoFCMPluginBO;
import com.jalrilin.cordovaplugins.fcm.NeoPlayMediaService;
import com.jalrilin.wtmobile.stub.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.util.ConfigurationManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages as the push plugin hands them to NeoFCMPluginBO: ACK, delivery, silent commands. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    private static final String DEVICE = "com.jalrilin.wtmobile_a1b2c3d4e5f60718";
    private AppHarness app;
    private Application context;
    private ConfigurationManager settings;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        context = RuntimeEnvironment.getApplication();
        settings = new ConfigurationManager(context);
        assertTrue(app.call("NeoCorePlugin", "loginDevice", "").ok);
        FCMPlugin.lastPush = null;
    }

    @After
    public void tearDown() {
        app.close();
    }

    private Map<String, Object> push(String userdata, boolean tapped) throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("notification", new JSONObject().put("title", "t").put("userdata", new JSONObject(userdata)).toString());
        data.put("wasTapped", String.valueOf(tapped));
        new NeoFCMPluginBO(context).onMessageReceived(data);
        return data;
    }

    private List<BackendServer.Received> silent(String commands, String path) throws Exception {
        push("{\"stopPropagation\":true," + commands + "}", false);
        assertNull(FCMPlugin.lastPush);
        return app.backend.received(path);
    }

    private String ack() {
        List<BackendServer.Received> acks = app.backend.received("/api/ack");
        return acks.isEmpty() ? null : acks.get(acks.size() - 1).body;
    }

    private File file(String name, String text) throws Exception {
        File file = new File(context.getFilesDir(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    // --- one test per job ---

    @Test
    public void tappedMessageAcknowledgesItsOpening() throws Exception {
        push("{\"push-uid\":\"p1\"}", true);
        assertTrue(ack(), ack().startsWith("{'uid':'p1', 'dateOpened': '"));
    }

    @Test
    public void messageIsDeliveredToThePushPlugin() throws Exception {
        Map<String, Object> data = push("{\"push-uid\":\"p2\"}", false);
        assertSame(data, FCMPlugin.lastPush);
    }

    @Test
    public void setConfigurationAppliesEachPluginsSettings() throws Exception {
        silent("\"setConfiguration\":true,\"configurationSettings\":{"
                + "\"NeoEventsPlugin\":{\"generalSettings\":{\"events_interception_enabled\":\"true\"},"
                + "\"specificSettings\":{\"methodToExecute\":\"changeEventsMonitorConfiguration\",\"settings\":{\"FALLENMAN\":\"true\"}}},"
                + "\"NeoLocatorPlugin\":{\"locator_min_time\":\"30000\"}}", "/");
        assertEquals("true", settings.getParameter("events_interception_enabled"));
        assertEquals("true", context.getSharedPreferences("com.jalrilin.cordovaplugins.neoevents.eventsconfiguration", 0).getString("FALLENMAN", null));
        // A plugin's settings without sections are general settings.
        assertEquals("30000", settings.getParameter("locator_min_time"));
    }

    @Test
    public void sendConfigurationUploadsTheSettings() throws Exception {
        List<BackendServer.Received> sent = silent("\"sendConfiguration\":true", "/api/configuration");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).body, sent.get(0).body.contains("\\\"fcm_message_endpoint\\\": \\\"" + app.backend.url("/api/ack")));
    }

    @Test
    public void sendLogFilesUploadsAndRemovesTheLogFiles() throws Exception {
        File log = file("logs/a.log", "log line");
        List<BackendServer.Received> sent = silent("\"sendLogFiles\":true", "/api/upload/logs");
        assertEquals(1, sent.size());
        assertEquals(DEVICE + "_a.log", sent.get(0).fileName);
        assertEquals("log line", new String(sent.get(0).file));
        assertFalse(log.exists());
    }

    @Test
    public void sendDatabasesUploadsTheLocalAndTheAppsDatabases() throws Exception {
        context.openOrCreateDatabase("page.db", Context.MODE_PRIVATE, null).close();
        List<String> names = new ArrayList<>();
        for (BackendServer.Received r : silent("\"sendDatabases\":true", "/api/upload/databases")) {
            names.add(r.fileName);
        }
        assertTrue(names.toString(), names.containsAll(Arrays.asList(DEVICE + "_neo.db", DEVICE + "_page.db")));
    }

    @Test
    public void playAlarmPlaysUntilTheAppComesToTheForeground() throws Exception {
        app.controller.pause();
        ShadowMediaPlayer alarm = startAlarm();
        assertEquals(ShadowMediaPlayer.State.STARTED, alarm.getState());
        app.controller.resume();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.END, alarm.getState());
    }

    @Test
    public void vibrateRunsTheWaveformForTheGivenTime() throws Exception {
        app.controller.pause();
        silent("\"vibrate\":true,\"vibrateTime\":3000,\"vibrateOnlyWhenBackground\":true", "/");
        // Off and on by turns, a second each, three seconds of vibration.
        assertArrayEquals(new long[]{1000, 1000, 1000, 1000, 1000, 1000}, vibrator().getPattern());
        // Under a second still vibrates, for one second.
        silent("\"vibrate\":true,\"vibrateTime\":500,\"vibrateOnlyWhenBackground\":true", "/");
        assertArrayEquals(new long[]{1000, 1000}, vibrator().getPattern());
    }

    @Test
    public void setLogPluginsTurnsThePluginLogOn() throws Exception {
        silent("\"setLogPlugins\":\"true\"", "/");
        push("{}", false);
        assertTrue(awaitLog("onMessageReceived - wasTapped: false"));
    }

    @Test
    public void removeLogPluginsDeletesThePluginLog() throws Exception {
        File log = file("plugins.log", "old");
        silent("\"removeLogPlugins\":true", "/");
        assertFalse(log.exists());
    }

    @Test
    public void sendLogPluginsUploadsACopyOfThePluginLog() throws Exception {
        File log = file("plugins.log", "plugin line");
        List<BackendServer.Received> sent = silent("\"sendLogPlugins\":true", "/api/upload/databases");
        assertEquals(1, sent.size());
        assertEquals(DEVICE + ".log", sent.get(0).fileName);
        assertEquals("plugin line", new String(sent.get(0).file));
        assertTrue(log.exists());
        assertFalse(new File(context.getFilesDir(), DEVICE + ".log").exists());
    }

    @Test
    public void sendInitializeOKLogsTheServicesStatusWithTheToken() throws Exception {
        for (String name : new String[]{"com.android.vending", "com.google.android.gms"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = 231;
            shadowOf(context.getPackageManager()).installPackage(info);
        }
        settings.setParameter("log_into_file", "true");
        new NeoFCMPluginBO(context).sendInitializeOK("tok1");
        assertTrue(awaitLog("pluginInit: {statusGms: \"SUCCESS\", versionGms: 231\", token: \"tok1\"}"));
    }

    @Test
    public void getConfigurationAnswersTheMessageEndpointOnly() throws Exception {
        JSONObject configuration = new NeoFCMPluginBO(context).getConfiguration();
        assertEquals(1, configuration.length());
        assertEquals(app.backend.url("/api/ack"), configuration.getString("fcm_message_endpoint"));
    }

    // --- the rules they rest on ---

    @Test
    public void ackFollowsTheAppStateAndNeedsAUidAndAnEndpoint() throws Exception {
        push("{\"push-uid\":\"p3\"}", false);
        assertTrue(ack(), ack().matches("\\{'uid':'p3', 'dateReceived': '(.+)','dateOpened': '\\1'}"));
        app.controller.pause();
        app.backend.expireAccessTokens();
        push("{\"push-uid\":\"p4\"}", false);
        assertTrue(ack(), ack().matches("\\{'uid':'p4', 'dateReceived': '[^']+'}"));
        assertEquals(2, app.backend.received("/token").size());

        push("{}", true);
        settings.setParameter("fcm_message_endpoint", "NONE");
        push("{\"push-uid\":\"p5\"}", true);
        assertEquals(2, app.backend.received("/api/ack").size());
    }

    @Test
    public void deliveryIsHeldBackWhenDisabledOrTheAppIsClosed() throws Exception {
        Map<String, Object> data = push("{\"stopPropagationIfAppIsClosed\":true}", false);
        assertSame(data, FCMPlugin.lastPush);
        FCMPlugin.lastPush = null;
        app.controller.pause().stop().destroy();
        push("{\"stopPropagationIfAppIsClosed\":true}", false);
        assertNull(FCMPlugin.lastPush);
        settings.setParameter("push_notications_enabled", "false");
        push("{}", false);
        assertNull(FCMPlugin.lastPush);
    }

    @Test
    public void alarmStopsWhenTheSoundEndsAndIsSilentInTheForeground() throws Exception {
        app.controller.pause();
        ShadowMediaPlayer alarm = startAlarm();
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.STARTED, alarm.getState());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.END, alarm.getState());

        app.controller.resume();
        assertNull(startAlarm());
    }

    @Test
    public void anAlarmWhoseSoundCannotBeOpenedDoesNotCrashTheService() throws Exception {
        app.controller.pause();
        silent("\"playAlarm\":true", "/");
        // No media info for the sound: the player cannot be made.
        NeoPlayMediaService service = Robolectric.buildService(NeoPlayMediaService.class, shadowOf(context).getNextStartedService())
                .create().startCommand(0, 1).get();
        assertNull(service.player);
    }

    @Test
    public void vibrationLastsFiveSecondsByDefaultAndCanBeKeptToTheBackground() throws Exception {
        silent("\"vibrate\":true,\"vibrateOnlyWhenBackground\":true", "/");
        assertNull(vibrator().getPattern());
        silent("\"vibrate\":true", "/");
        long[] fiveSeconds = new long[10];
        Arrays.fill(fiveSeconds, 1000);
        assertArrayEquals(fiveSeconds, vibrator().getPattern());
    }

    // --- helpers ---

    /** Sends playAlarm, runs the service Android starts and returns the player it made, or null. */
    private ShadowMediaPlayer startAlarm() throws Exception {
        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaPlayer[] created = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        silent("\"playAlarm\":true", "/");
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(NeoPlayMediaService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(NeoPlayMediaService.class, started).create().startCommand(0, 1);
        return created[0] == null ? null : shadowOf(created[0]);
    }

    private org.robolectric.shadows.ShadowVibrator vibrator() {
        return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
    }

    private boolean awaitLog(String text) throws Exception {
        File log = new File(context.getFilesDir(), "plugins.log");
        for (int i = 0; i < 250; i++) {
            if (log.exists() && new String(Files.readAllBytes(log.toPath())).contains(text)) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
