/*
 * Drives the core's background work the way Android triggers it, through broadcasts, alarms and
 * service starts under Robolectric, then waits for the worker threads by polling. The helpers use
 * Robolectric's shadow alarm manager, activity manager and application to find alarms by receiver
 * class, fire them, fake the running services and list the started ones. Uploads and error reports
 * are checked through what BackendServer received, either inside an AppHarness or from a server
 * the test starts itself. AppLogger keeps static state, so it is reset before each test. Log files
 * are written to the files directory's logs folder, and their upload copies are expected in the
 * cache directory.
 */
package com.jalrilin.wtmobile;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.jalrilin.cordovaplugins.fcm.NeoFCMPluginBO;
import com.jalrilin.cordovaplugins.neocore.services.NeoAlarmLogSender;
import com.jalrilin.cordovaplugins.neocore.services.NeoLogSenderService;
import com.jalrilin.cordovaplugins.neocore.services.NeoServicesCheckReceiver;
import com.jalrilin.cordovaplugins.neoevents.NeoEventsService;
import com.jalrilin.cordovaplugins.neolocator.NeoLocationService;
import com.jalrilin.wtmobile.stub.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import app.util.AppLogger;
import app.util.ConfigurationManager;
import app.util.ErrorReporter;
import app.util.PeriodicLogSender;
import app.util.PostException;
import app.util.ReportLevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The core's background jobs, started as Android starts them: boot, services check, log upload, plugin log, error reports. */
@RunWith(RobolectricTestRunner.class)
public class CoreBackgroundTest {

    /**
     * Upload names are the package, the device id and the original file name, joined by
     * underscores; the device id is the same one the uploads carry as deviceId.
     */
    private static final String PREFIX = "com.jalrilin.wtmobile_a1b2c3d4e5f60718_";
    /**
     * Robolectric gives each test a fresh application, and the settings here read and write that
     * application's configuration.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConfigurationManager settings = new ConfigurationManager(app);

    /**
     * Clearing the context and the pendingLogs list makes each test's first AppLogger call start
     * with no context and no queued entries, whatever an earlier test left.
     */
    @Before
    public void resetLogger() {
        // AppLogger's state is static and outlives each test's application.
        ReflectionHelpers.setStaticField(AppLogger.class, "context", null);
        ((List<?>) ReflectionHelpers.getStaticField(AppLogger.class, "pendingLogs")).clear();
    }

    @Test
    public void bootCompletedRunsTheCoreInitWhichSchedulesTheServicesCheck() throws Exception {
        // The broadcast is delivered as Android delivers it after boot; the init runs on other
        // threads, so the test polls for its alarm instead of checking at once.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await("the check alarm", () -> alarmFor(NeoServicesCheckReceiver.class) != null);
        // After boot the services are marked as open, and the default log folder setting is in
        // place.
        assertEquals("false", settings.getParameter("all_services_closed"));
        assertEquals("logs", settings.getParameter("log_files_path"));
    }

    @Test
    public void servicesCheckAlarmRelaunchesTheStoppedServicesAndArmsItselfAgain() throws Exception {
        set("all_services_closed", "false", "locator_activated", "true", "locator_enabled", "true", "events_interception_enabled", "true");
        // The first check alarm is expected about 10 s ahead: 10000 ms with 1000 ms of slack for
        // the time the call itself takes.
        NeoServicesCheckReceiver.scheduleCheck(app, true);
        assertEquals(10000, alarmFor(NeoServicesCheckReceiver.class).triggerAtTime - System.currentTimeMillis(), 1000);
        // Firing runs the receiver, which must re-arm its own alarm and start the three services
        // whose switches are on.
        fire(NeoServicesCheckReceiver.class);
        await("the next check", () -> alarmFor(NeoServicesCheckReceiver.class) != null);
        // The log sender, locator and events services are all started because none is in the faked
        // running list.
        assertEquals(names(NeoLogSenderService.class, NeoLocationService.class, NeoEventsService.class), started());
    }

    @Test
    public void servicesCheckSkipsRunningOrSwitchedOffServicesAndStopsTheRunningOnesWhenClosed() throws Exception {
        // Locator only activated, events interception off, the log service running: none to relaunch.
        set("all_services_closed", "false", "locator_activated", "true", "locator_enabled", "false", "events_interception_enabled", "false");
        // Only the log sender is listed as running, so it is treated as alive and not started
        // again.
        running(NeoLogSenderService.class);
        NeoServicesCheckReceiver.scheduleCheck(app, true);
        fire(NeoServicesCheckReceiver.class);
        await("the next check", () -> alarmFor(NeoServicesCheckReceiver.class) != null);
        // An empty set shows that the locator needs locator_enabled as well as locator_activated,
        // and that events need their interception switch.
        assertEquals(new HashSet<>(), started());

        // all_services_closed not "false": the running ones are stopped and no check follows.
        settings.setParameter("all_services_closed", "");
        // Both services are now listed as running, so closing has to stop exactly these two.
        running(NeoLogSenderService.class, NeoEventsService.class);
        fire(NeoServicesCheckReceiver.class);
        Set<String> stopped = new HashSet<>();
        await("the stops", () -> {
            // Each call takes the next stopped-service intent until none is left, so every stop is
            // collected once across the polls.
            for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getClassName());
            return stopped.size() == 2;
        });
        assertEquals(names(NeoLogSenderService.class, NeoEventsService.class), stopped);
        assertEquals("true", settings.getParameter("all_services_closed"));
        // The pause gives the worker time to set an alarm if it were going to; the null check that
        // follows would miss an alarm set later.
        Thread.sleep(300);
        assertNull(alarmFor(NeoServicesCheckReceiver.class));
    }

    @Test
    public void logSenderServiceArmsTheAlarmWhoseRunUploadsTheLogsAndRestartsTheService() throws Exception {
        try (AppHarness harness = new AppHarness()) {
            // Log sending must be on, or the service stops itself without arming the alarm.
            settings.setParameter("log_sending_enabled", "true");
            File log = logFile("day1.log", "first line");
            Robolectric.buildService(NeoLogSenderService.class).create().startCommand(0, 1);
            // The upload alarm is expected 330000 ms ahead, that is 5.5 minutes, with 1 s of
            // slack.
            assertEquals(330000, alarmFor(NeoAlarmLogSender.class).triggerAtTime - System.currentTimeMillis(), 1000);
            // Clearing the start list means that only a start caused by the fired alarm can
            // satisfy the restart check below.
            shadowOf(app).clearStartedServices();
            fire(NeoAlarmLogSender.class);

            // Waits up to 15000 ms for one upload and takes the first received.
            BackendServer.Received upload = harness.backend.awaitReceived("/api/upload/logs", 1, 15000).get(0);
            assertEquals(PREFIX + "day1.log", upload.fileName);
            assertEquals("first line", new String(upload.file, StandardCharsets.UTF_8));
            assertEquals("a1b2c3d4e5f60718", upload.form.get("deviceId"));
            // The file travels under its prefixed name through a copy in the cache directory; that
            // copy has to be gone once the upload ends.
            File sent = new File(app.getCacheDir(), PREFIX + "day1.log");
            await("the restart and cleanup", () -> started().contains(NeoLogSenderService.class.getName()) && !sent.exists());
            // The original in the logs folder is removed after a successful upload.
            assertFalse(log.exists());
        }
    }

    @Test
    public void logSendingOffStopsTheServiceAndThePeriodicRunNotTheDemandOneAndAFailedFileIsPutBack() throws Exception {
        try (AppHarness harness = new AppHarness()) {
            // log_sending_enabled is "false" by default.
            NeoLogSenderService service = Robolectric.buildService(NeoLogSenderService.class).create().startCommand(0, 1).get();
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertNull(alarmFor(NeoAlarmLogSender.class));
            File a = logFile("a.log", "A");
            File b = logFile("b.log", "B");
            // A subfolder inside the logs folder checks that only files are sent and folders are
            // left in place.
            File folder = new File(a.getParentFile(), "old");
            assertTrue(folder.mkdir());
            // A periodic run with sending off uploads nothing and keeps both files.
            new PeriodicLogSender(PeriodicLogSender.SendMode.PERIODIC, app).sendLogFilesToServer();
            assertTrue(a.exists() && b.exists());

            // The push handler's sendLogFiles command sends on demand, whatever the setting says.
            Map<String, Object> push = new HashMap<>();
            // The notification value is itself a JSON string whose userdata carries the command
            // flags.
            push.put("notification", "{\"userdata\":{\"stopPropagation\":true,\"sendLogFiles\":true}}");
            push.put("wasTapped", "false");
            new NeoFCMPluginBO(app).onMessageReceived(push);
            Set<String> sent = new HashSet<>();
            for (BackendServer.Received r : harness.backend.received("/api/upload/logs")) sent.add(r.fileName);
            // Exactly the two files arrive, by their prefixed names; the subfolder is not among
            // them.
            assertEquals(new HashSet<>(Arrays.asList(PREFIX + "a.log", PREFIX + "b.log")), sent);
            assertFalse(a.exists() || b.exists());
            assertTrue(folder.isDirectory());

            File c = logFile("c.log", "C");
            // Nothing is expected to listen on port 1 of the loopback address, so the connection
            // is refused.
            settings.setParameter("log_sending_endpoint", "http://127.0.0.1:1/api/upload/logs");
            try {
                // A demand run passes the connection failure on to the caller instead of
                // swallowing it.
                new PeriodicLogSender(PeriodicLogSender.SendMode.DEMAND, app).sendLogs();
                fail("the upload cannot succeed");
            } catch (ConnectException expected) {
                // After the failed upload the original keeps its content and the cache copy is
                // removed.
                assertEquals("C", read(c));
                assertFalse(new File(app.getCacheDir(), PREFIX + "c.log").exists());
            }
        }
    }

    @Test
    public void pluginLogFileGetsTheLinesUnderItsHeaderOnlyWhileEnabled() throws Exception {
        settings.setParameter("log_sending_enabled", "true");
        // The first start runs with log_into_file still off, so its lines must not reach the file.
        Robolectric.buildService(NeoLogSenderService.class).create().startCommand(0, 1);
        settings.setParameter("log_into_file", "true");
        // The second start, with the file on, is the one whose lines should appear.
        Robolectric.buildService(NeoLogSenderService.class).create().startCommand(0, 2);
        File file = new File(app.getFilesDir(), "plugins.log");
        // The file may exist before the service's lines are written, so the wait is for the
        // startAlarm text, not just the file.
        await("the log", () -> file.exists() && read(file).contains("startAlarm"));
        String text = read(file);
        // The file must begin with a space, a millisecond timestamp and the INICIO LOG header line
        // ending in CRLF; then come any number of lines and a timestamped onCreate line tagged
        // NeoLogSenderService.
        assertTrue(text, text.matches(" \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[INICIO LOG]: Se inicia log\r\n"
                + "(?s)(.*\r\n)?\\d{4}-\\S+ \\S+ \\[NeoLogSenderService]:onCreate\r\n.*"));
        // The first start ran with the file off: its lines are not there.
        assertEquals(1, text.split("onCreate").length - 1);
    }

    @Test
    public void aFailedJobsErrorReachesTheReportReceiverWithItsPayload() throws Exception {
        try (AppHarness harness = new AppHarness()) {
            // A wrong client secret makes the login fail, and the new core key is the one the
            // report must carry.
            JSONObject change = new JSONObject().put("core_bugsnag_api_key", "core-key").put("device_login_client_secret", "wrong");
            assertTrue(harness.call("NeoCorePlugin", "changeConfiguration", change).ok);
            assertFalse(harness.call("NeoCorePlugin", "loginDevice", "").ok);

            // The report is found by its context tag and the start of its message, polling the
            // /errors endpoint.
            BackendServer.Received report = awaitReport(harness.backend, "NeoCorePluginBO", "loginDevice KO");
            assertEquals("core-key", report.headers.get("bugsnag-api-key"));
            JSONObject body = new JSONObject(report.body);
            JSONObject event = body.getJSONArray("events").getJSONObject(0);
            assertEquals("core-key", body.getString("apiKey"));
            assertEquals("error", event.getString("severity"));
            assertEquals("a1b2c3d4e5f60718", event.getJSONObject("user").getString("id"));
            assertEquals("com.jalrilin.wtmobile", event.getJSONObject("app").getString("id"));
            JSONArray exceptions = event.getJSONArray("exceptions");
            assertEquals(1, exceptions.length());
            assertEquals("java.lang.Exception", exceptions.getJSONObject(0).getString("errorClass"));
            JSONObject top = exceptions.getJSONObject(0).getJSONArray("stacktrace").getJSONObject(0);
            // The first stack frame is the REST client's login method, so the report carries the
            // frame where the exception was created.
            assertEquals("app.util.RestClient.loginDevice", top.getString("method"));
            assertEquals("RestClient.java", top.getString("file"));
            assertTrue(top.getInt("lineNumber") > 0 && top.getBoolean("inProject"));
        }
    }

    @Test
    public void reportsGoOnlyWithTheAliasKeyListTheCauseChainAndAFailedPostIsOnlyPrinted() throws Exception {
        // The test runs its own server so that the error endpoint can point at it without an
        // AppHarness.
        BackendServer backend = new BackendServer(0);
        backend.start();
        try {
            set("error_report_endpoint", backend.url("/errors"), "events_bugsnag_api_key", "events-key");
            AppLogger.initialize(app);
            AppLogger.logError("NoKey", "not sent", "core_bugsnag_api_key");
            // A message with quotes and CRLF checks the JSON escaping, and the two-level cause
            // chain checks that each throwable becomes its own entry.
            AppLogger.logErrorWithStack("Chain", "a \"quoted\"\r\nmessage", new IOException("outer", new IllegalStateException("inner")), "events_bugsnag_api_key");
            AppLogger.logInfo("Info", "here", "events_bugsnag_api_key");

            // The message starts with "a", which is enough to tell this report from the others.
            JSONObject chain = event(awaitReport(backend, "Chain", "a"));
            assertEquals("error", chain.getString("severity"));
            assertEquals("a \"quoted\"\r\nmessage", chain.getString("message"));
            JSONArray exceptions = chain.getJSONArray("exceptions");
            // The chain is listed from the outer exception to its cause, so the IOException comes
            // first and the IllegalStateException second.
            assertEquals(2, exceptions.length());
            assertEquals("java.io.IOException", exceptions.getJSONObject(0).getString("errorClass"));
            assertEquals("inner", exceptions.getJSONObject(1).getString("message"));
            assertEquals("java.lang.IllegalStateException", exceptions.getJSONObject(1).getString("errorClass"));
            JSONArray frames = exceptions.getJSONObject(0).getJSONArray("stacktrace");
            // The first frame is marked inProject, while the last frame carries no inProject key
            // at all.
            assertTrue(frames.getJSONObject(0).getBoolean("inProject"));
            assertFalse(frames.getJSONObject(frames.length() - 1).has("inProject"));

            // Without a throwable: the tag as the class and the caller's frames, not the worker's.
            BackendServer.Received info = awaitReport(backend, "Info", "here");
            assertEquals("events-key", info.headers.get("bugsnag-api-key"));
            assertEquals("info", event(info).getString("severity"));
            JSONObject error = event(info).getJSONArray("exceptions").getJSONObject(0);
            assertEquals("Info", error.getString("errorClass"));
            // The stack trace holds this test method's frame, which shows that it was taken from
            // the caller.
            assertTrue(error.getJSONArray("stacktrace").toString().contains("CoreBackgroundTest.reportsGoOnly"));
            // The pause lets a report for the unset key arrive if one were sent, before the
            // endpoint's list is checked.
            Thread.sleep(300);
            for (BackendServer.Received r : backend.received("/errors")) assertNotEquals("NoKey", event(r).getString("context"));
        } finally {
            backend.stop();
        }

        settings.setParameter("error_report_endpoint", "http://127.0.0.1:1/errors");
        try {
            // Called directly, the reporter throws a PostException whose cause is the refused
            // connection.
            ErrorReporter.report(app, "k", "T", "m", new StackTraceElement[0], ReportLevel.ERROR, null);
            fail("nothing listens there");
        } catch (PostException expected) {
            assertTrue(expected.getCause() instanceof ConnectException);
        }
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard error is captured with autoflush, so the printed text is visible to the polling
        // loop; the finally block puts the real stream back.
        System.setErr(new PrintStream(printed, true));
        try {
            // Through AppLogger the same failure does not throw, and the test waits for the
            // exception's class name in the captured output.
            AppLogger.logError("T", "unreachable", "events_bugsnag_api_key");
            await("the printed failure", () -> printed.toString().contains(PostException.class.getName()));
        } finally {
            System.setErr(err);
        }
    }

    /**
     * Takes key and value pairs; an odd count throws on the last key.
     */
    private void set(String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) settings.setParameter(pairs[i], pairs[i + 1]);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Matches the class name of the component in each alarm's saved intent and returns the first
     * match, or null when no alarm targets that receiver.
     */
    private ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return alarm;
        }
        return null;
    }

    /** As the alarm manager does when the time comes: the alarm goes and its broadcast is delivered. */
    private void fire(Class<?> receiver) {
        // Idling the main looper delivers the broadcast that the fired alarm's pending intent
        // sends.
        alarms().fireAlarm(alarmFor(receiver));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Replaces the activity manager's running-service list with these classes, so the code under
     * test sees exactly them as running.
     */
    private void running(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    private Set<String> started() {
        Set<String> names = new HashSet<>();
        // Reads every started-service intent without taking it off, so repeated calls see the same
        // starts until they are cleared.
        for (Intent intent : shadowOf(app).getAllStartedServices()) names.add(intent.getComponent().getClassName());
        return names;
    }

    private static Set<String> names(Class<?>... classes) {
        Set<String> names = new HashSet<>();
        for (Class<?> c : classes) names.add(c.getName());
        return names;
    }

    private File logFile(String name, String text) throws IOException {
        // mkdirs is a no-op when the folder already exists, so several files can share it.
        File folder = new File(app.getFilesDir(), "logs");
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An unreadable or missing file reads as empty, so a polling condition sees false
            // instead of throwing.
            return "";
        }
    }

    private static JSONObject event(BackendServer.Received report) throws Exception {
        return new JSONObject(report.body).getJSONArray("events").getJSONObject(0);
    }

    private static BackendServer.Received awaitReport(BackendServer backend, String tag, String messageStart) throws Exception {
        // A one-element array holds the result because the lambda can only capture an effectively
        // final variable.
        BackendServer.Received[] found = new BackendServer.Received[1];
        await("the report " + messageStart, () -> {
            for (BackendServer.Received r : backend.received("/errors")) {
                try {
                    // When several reports match, the last one in the received list is kept.
                    if (event(r).getString("context").equals(tag) && event(r).getString("message").startsWith(messageStart)) found[0] = r;
                } catch (Exception e) {
                    // A body that does not parse fails the test with that body as the message,
                    // instead of waiting out the timeout.
                    throw new AssertionError(r.body, e);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Polls (up to ~15 s) letting the main looper run, as the background threads finish. */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The loop allows 750 rounds of 20 ms, about 15 s, running queued main-thread work each
        // round so that posted callbacks also complete.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out waiting for " + what, i < 750);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
