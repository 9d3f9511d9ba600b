/*
 * Starts the app once through AppHarness and checks what a first launch leaves behind: a plugin
 * answering through the bridge, settings imported into ConfigurationManager, and the device
 * database holding its tables.
 */
package com.jalrilin.wtmobile;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.util.ConfigurationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstLaunchLoadsThePluginsImportsTheSettingsAndCreatesTheDatabase() throws Exception {
        // Try-with-resources closes the harness even when an assertion fails.
        try (AppHarness app = new AppHarness()) {
            // A plugin of config.xml answers through the bridge.
            AppHarness.Answer answer = app.call("NeoCorePlugin", "getConfiguration");
            assertTrue(answer.toString(), answer.ok);
            // The answer is a JSON string, so the key and its value are matched together with
            // their quotes.
            assertTrue(answer.value, answer.value.contains("\"log_files_path\":\"logs\""));

            ConfigurationManager settings = new ConfigurationManager(app.activity);
            assertEquals("wtmobile", settings.getParameter("device_login_client_id"));
            assertEquals("true", settings.getParameter("mainActivityRunning"));
            assertEquals("true", settings.getParameter("isForeground"));

            // The database is opened read-only at the path stored in the settings, so checking it
            // cannot change it.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(settings.getParameter("device_database_path"), null, SQLiteDatabase.OPEN_READONLY);
            List<String> tables = new ArrayList<>();
            try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
                while (cursor.moveToNext()) {
                    tables.add(cursor.getString(0));
                }
            }
            db.close();
            // containsAll passes when other tables sit beside the five required ones.
            assertTrue(tables.toString(), tables.containsAll(java.util.Arrays.asList(
                    "NEO_EVENT", "NEO_POSITION", "NEO_LOG", "NEO_AUTHORIZATION", "NEO_USER_AUTHORIZATION")));
        }
    }
}
