/*
 * Stores and reads an app's events, tracked positions, log lines and authorization data in a local
 * SQLite database, and returns stored rows as JSON text. Every public method takes the shared
 * dbLock, opens a new connection through openDatabase, and closes it before returning, so no
 * connection is kept between calls. Events and positions carry a state column holding
 * DatabaseHelper.State ordinals, and callers move rows through these states. Events go in as NEW,
 * are read and marked SENDING by getUnsentEventsAsJson, and are later set to other states and
 * trimmed. Positions go in as SENDING, are read by getPositions, and are set UNCHANGED by
 * resetPositionsState, then FOR_DELETE by clearDeletedPositionsState, then removed by
 * deletePendingPositions.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Class for handle database connection and data access
 */
public class DatabaseConnection {
    /**
     * Monitor held by every data-access method. Java monitors are reentrant, so methods such as
     * trimEvents and trimLog can call getEventsCount or getLogEntries while already holding it.
     * String literals are interned, so any code that locks on an equal literal shares this
     * monitor.
     */
    public static String dbLock = "dbLock";
    /**
     * Guards the one-time native library load in the static block, so that load runs one at a time
     * with any other code that synchronizes on this object.
     */
    public static String loadLibLock = "loadLibLock";
    /**
     * Passed to DatabaseHelper each time a connection is opened.
     */
    private static int databaseVersion = 2;
    private Context context;
    private ConfigurationManager preferences;
    /**
     * Absolute database file path, resolved once in the constructor and used by openDatabase.
     */
    private String databasePath;

    static {
        // Runs once at class initialization, which Java completes before any constructor runs, so
        // the native libraries are loaded before any instance can open a database.
        synchronized (loadLibLock) {
            NativeLoader.loadLibraries();
        }
    }

    /**
     * Default class constructor
     * @param context Activity context
     */
    public DatabaseConnection(Context context) {
        this.context = context;
        preferences = new ConfigurationManager(context);

        // The configured path is treated as relative. A single leading slash is removed so it can
        // be joined under an app directory.
        databasePath = preferences.getParameter("database_path");
        // For example, a setting of "/data/app.db" becomes "data/app.db", and with internal
        // storage the final path is the files directory plus "/data/app.db". Only one leading
        // slash is removed.
        if (databasePath.startsWith("/")) {
            databasePath = databasePath.substring(1);
        }
        // Any value other than "yes", ignoring case, selects internal storage.
        if (preferences.getParameter("store_database_in_external_storage").equalsIgnoreCase("yes")) {
            // The app's own folder on external storage, which other apps cannot read.
            databasePath = context.getExternalFilesDir(null).getAbsolutePath() + File.separator + databasePath;
        } else {
            // Internal app storage, from Context.getFilesDir.
            databasePath = context.getFilesDir().getPath() + "/" + databasePath;
        }
        // Each construction overwrites this setting with the newly resolved absolute path.
        preferences.setParameter("device_database_path", databasePath);
    }

    /**
     * Converts a position cursor to a JSON string
     * @param positionsCursor Input cursor
     * @return Position object as a JSON string
     * @throws Exception Exception generated when building positions JSON string
     */
    private String cursorToJson(Cursor positionsCursor) throws Exception {
        // Builds a JSON array text by hand. It reads column 0 as the id and column 2 as the stored
        // value, and inserts the value unquoted, so the result is valid JSON only if each stored
        // value is itself JSON. A null or empty cursor gives "[]".
        String positionsJson = "[";
        try {
            if ((positionsCursor != null) && (positionsCursor.moveToFirst())) {
                do {
                    // For example, a row with Id 7 and value {"a":1} adds {"Id":7,
                    // "Value":{"a":1}}, followed by a comma.
                    positionsJson += "{\"Id\":" + positionsCursor.getString(0) + ", \"Value\":" + positionsCursor.getString(2) + "},";
                } while (positionsCursor.moveToNext());
            }

            // Removes the comma after the last object. With no rows the text is just "[", so
            // nothing is removed.
            if (positionsJson.endsWith(",")) {
                positionsJson = positionsJson.substring(0, positionsJson.length() - 1);
            }

            positionsJson += "]";
        } catch (Exception ex) {
            // Logs the failure and rethrows it, so callers decide what to return. getPositions and
            // getRecentPositions turn it into "[]".
            AppLogger.logErrorWithStack("DatabaseConnection", "buildPositionsInfo KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
            throw ex;
        }

        return positionsJson;
    }

    /**
     * Open database connection
     * @return SQLiteDatabase
     */
    private SQLiteDatabase openDatabase() {
        // Creates the parent directories when the file does not yet exist, so the helper can
        // create the database file there. The result of mkdirs is ignored, and a failure shows up
        // only when the database is opened.
        File databaseFile = new File(databasePath);
        if (!databaseFile.exists()) {
            if (databaseFile.getParentFile() != null) {
                //noinspection ResultOfMethodCallIgnored
                databaseFile.getParentFile().mkdirs();
            }
        }

        // A new helper is built on every call, with no cached instance. This is why each caller
        // closes the returned database itself.
        DatabaseHelper dh = new DatabaseHelper(context, databasePath, null, databaseVersion);

        // Returns a writable handle. Every caller in this class closes it in a finally block or
        // right after use.
        return dh.getWritableDatabase();
    }

    /**
     * Marks unchanged positions as pending to be deleted
     * @throws Exception Exception generated when updating positions
     */
    public void clearDeletedPositionsState() throws Exception {
        // First step of position cleanup: every position already marked UNCHANGED, which
        // resetPositionsState does, becomes FOR_DELETE so deletePendingPositions can remove it.
        // Failures are logged and rethrown.
        synchronized (dbLock) {
            SQLiteDatabase db = openDatabase();
            try {
                if (db != null) {
                    // States are stored as enum ordinals, which follow declaration order.
                    // Reordering the DatabaseHelper.State constants would change the meaning of
                    // rows already stored.
                    db.execSQL("UPDATE NEO_POSITION SET STATE = " + DatabaseHelper.State.FOR_DELETE.ordinal() +
                            " WHERE STATE = " + DatabaseHelper.State.UNCHANGED.ordinal());
                }
            } catch (Exception ex) {
                AppLogger.logErrorWithStack("DatabaseConnection", "deletePositions KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                throw ex;
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Removes log entries older than three days and writes a new log entry
     *
     * @param entry Log entry to be written
     * @return Result of the write transaction
     */
    public boolean writeToLog(String entry) {
        // Returns false when no database could be opened or either statement fails. The failure is
        // logged but not thrown.
        synchronized (dbLock) {
            boolean result = true;
            SQLiteDatabase db = openDatabase();
            if (db != null) {
                try {
                    // The %s is filled with 3, giving date('now','-3 day'), which is the date
                    // three days before the current UTC date in SQLite. Rows whose Date is on or
                    // before it are removed.
                    db.execSQL(String.format("DELETE FROM NEO_LOG WHERE Date <= date('now','-%s day')", 3));
                    // The entry is bound as a parameter. String.valueOf turns a null entry into
                    // the text "null".
                    db.execSQL("INSERT INTO NEO_LOG (State, Value) VALUES (" + DatabaseHelper.State.NEW.ordinal() + ",?)",
                            new Object[]{String.valueOf(entry)});
                } catch (Exception ex) {
                    AppLogger.logErrorWithStack("DatabaseConnection", "writeToLog KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                    result = false;
                } finally {
                    db.close();
                }
            } else {
                result = false;
            }

            return result;
        }
    }

    /**
     * Deletes event records when appropriate
     *
     * @return Result of the deletion transaction
     */
    public boolean trimEvents() {
        // Clears room in the event table before an insert, and is called from saveEvent. Only
        // events in the UNCHANGED state are removed, so NEW and SENDING events are kept however
        // many there are. Returns false and logs on any failure.
        synchronized (dbLock) {
            boolean result = true;
            SQLiteDatabase db = openDatabase();
            try {
                // getEventsCount takes the same lock again, which Java allows, and opens and
                // closes its own connection. Its exception on failure is caught below.
                if (getEventsCount() > 500) {
                    if (db != null) {
                        // Removes up to 2000 of the oldest UNCHANGED events. For example, with 600
                        // events of which 300 are UNCHANGED, those 300 are deleted. With 450
                        // events, nothing is deleted whatever their state.
                        db.execSQL("DELETE FROM NEO_EVENT WHERE Id IN (SELECT Id FROM NEO_EVENT WHERE State = " +
                                DatabaseHelper.State.UNCHANGED.ordinal() + " ORDER BY Id asc LIMIT 2000)");
                    }
                }
            } catch (Exception ex) {
                AppLogger.logErrorWithStack("DatabaseConnection", "deleteEvents KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                result = false;
            } finally {
                if (db != null) {
                    db.close();
                }
            }

            return result;
        }
    }

    /**
     * Deletes positions records
     *
     * @return Result of the deletion transaction
     * @throws Exception Exception that occurred when deleting the positions
     */
    public boolean deleteFirstPositions(int block) throws Exception {
        // Removes the block positions with the lowest Ids, whatever their state. It rethrows
        // failures, returns false only when no database is opened, and otherwise returns true.
        synchronized (dbLock) {
            boolean result = true;
            SQLiteDatabase db = openDatabase();
            if (db != null) {
                try {
                    // blockSize is an int placed straight into LIMIT. Zero deletes nothing, and a
                    // negative value deletes every row because SQLite treats a negative LIMIT as
                    // no limit.
                    db.execSQL("DELETE FROM NEO_POSITION WHERE ID IN (SELECT ID FROM  NEO_POSITION ORDER BY Id asc Limit " + block + ")");
                } catch (Exception ex) {
                    AppLogger.logErrorWithStack("DatabaseConnection", "deleteFirstPositionsBlock KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                    throw ex;
                } finally {
                    db.close();
                }
            } else {
                result = false;
            }

            return result;
        }
    }

    /**
     * Deletes the oldest log entries when the log holds too many of them
     *
     * @return Result of the deletion transaction
     */
    public boolean trimLog() {
        // Counts log rows by parsing the full getLogEntries output. If any stored value is not
        // valid JSON, JSONArray throws, the failure is logged, nothing is deleted, and false is
        // returned.
        synchronized (dbLock) {
            boolean result = true;
            SQLiteDatabase db = null;
            try {
                // getLogEntries takes dbLock again while it is already held, which Java monitors
                // allow. It returns "[]" on its own failures, so the count is then 0.
                JSONArray logEntries = new JSONArray(getLogEntries());
                if (logEntries.length() > 500) {
                    db = openDatabase();
                    if (db != null) {
                        // Deletes up to 2000 of the oldest log rows whatever their state. For
                        // example, 700 entries are all removed, while 500 trigger nothing.
                        db.execSQL("DELETE FROM NEO_LOG WHERE Id IN (SELECT Id FROM NEO_LOG ORDER BY Id asc LIMIT 2000)");
                    }
                }
            } catch (Exception ex) {
                AppLogger.logErrorWithStack("DatabaseConnection", "deleteLogEntries KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                result = false;
            } finally {
                if (db != null) {
                    db.close();
                }
            }

            return result;
        }
    }

    /**
     * Deletes all positions that are in pending state to be deleted
     * @throws Exception Exception generated when deleting positions
     */
    public void deletePendingPositions() throws Exception {
        // Last step of position cleanup: removes rows that clearDeletedPositionsState marked
        // FOR_DELETE. Failures are logged and rethrown.
        synchronized (dbLock) {
            SQLiteDatabase db = openDatabase();
            try {
                if (db != null) {
                    db.execSQL("DELETE FROM NEO_POSITION WHERE State=" + DatabaseHelper.State.FOR_DELETE.ordinal());
                }
            } catch (Exception ex) {
                AppLogger.logErrorWithStack("DatabaseConnection", "deletePositions KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                throw ex;
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Deletes user authorization info stored
     *
     * @param userName Name of the registered user
     * @throws Exception Exception generated when deleting the authorization info
     */
    public void deleteUserAuthorization(String userName) throws Exception {
        // Removes every stored row for the user name. Failures are logged and rethrown.
        synchronized (dbLock) {
            SQLiteDatabase db = openDatabase();
            try {
                // A null userName is bound as the text "null" by String.valueOf, so it matches
                // only a row stored under that text.
                db.execSQL("DELETE FROM  NEO_USER_AUTHORIZATION WHERE UserName = ?", new Object[]{String.valueOf(userName)});
            } catch (Exception ex) {
                AppLogger.logErrorWithStack("DatabaseConnection", "deleteUserAuthorizationInfo KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                throw ex;
            } finally {
                db.close();
            }
        }
    }

    /**
     * Gets all the entries from Events Table
     *
     * @return Events records as a JSON string
     */
    public String getEvents() {
        // Returns every event value, oldest Id first, as a JSON array of the raw column 2 texts.
        // It returns "[]" when there are no rows, when no database could be opened, or when
        // reading fails.
        synchronized (dbLock) {
            String response = "[";
            SQLiteDatabase db = openDatabase();
            if (db != null) {
                Cursor eventsCursor = db.rawQuery("SELECT * FROM NEO_EVENT ORDER BY Id asc", null);
                try {
                    if ((eventsCursor != null) && (eventsCursor.moveToFirst())) {
                        do {
                            // Values are inserted unquoted, so the result is valid JSON only if
                            // each stored value is a JSON text. saveEvent stores Event.toString().
                            response += eventsCursor.getString(2) + ",";
                        } while (eventsCursor.moveToNext());
                    }
                    // Removes the trailing comma. With no rows the response is still "[", so the
                    // result becomes "[]".
                    if (response.endsWith(",")) {
                        response = response.substring(0, response.length() - 1);
                    }
                    response += "]";
                } catch (Exception ex) {
                    response = "[]";
                    AppLogger.logErrorWithStack("DatabaseConnection", "getEvents KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                } finally {
                    db.close();
                    if (eventsCursor != null) {
                        eventsCursor.close();
                    }
                }
            } else {
                response = "[]";
            }

            return response;
        }
    }

    /**
     * Get quantity of tracked events stored
     *
     * @return Quantity of tracked events
     * @throws Exception Exception that occurred when getting events count
     */
    public int getEventsCount() throws Exception {
        // Counts all events whatever their state. Failures are logged and rethrown, so trimEvents
        // depends on this throwing instead of returning a false count.
        synchronized (dbLock) {
            int result;
            SQLiteDatabase db = openDatabase();
            Cursor countCursor = null;
            try {
                countCursor = db.rawQuery("SELECT COUNT(1) FROM NEO_EVENT", null);
                // COUNT always yields exactly one row, so moveToFirst needs no check here.
                countCursor.moveToFirst();
                result = countCursor.getInt(0);
            } catch (Exception ex) {
                AppLogger.logErrorWithStack("DatabaseConnection", "getEventsCount KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                throw ex;
            } finally {
                db.close();
                if (countCursor != null) {
                    countCursor.close();
                }
            }

            return result;
        }
    }

    /**
     * Get quantity of tracked events stored
     *
     * @param state Target events state
     * @return Quantity of tracked events with the defined state
     * @throws Exception Exception that occurred when getting events count
     */
    public int getEventsCountByState(DatabaseHelper.State state) throws Exception {
        // Same as getEventsCount, but counts only rows whose state equals the given state's
        // ordinal.
        synchronized (dbLock) {
            int result;
            SQLiteDatabase db = openDatabase();
            Cursor countCursor = null;
            try {
                countCursor = db.rawQuery("SELECT COUNT(1) FROM NEO_EVENT  WHERE State = " + state.ordinal(), null);
                countCursor.moveToFirst();
                result = countCursor.getInt(0);
            } catch (Exception ex) {
                AppLogger.logErrorWithStack("DatabaseConnection", "getEventsCount KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                throw ex;
            } finally {
                db.close();
                if (countCursor != null) {
                    countCursor.close();
                }
            }

            return result;
        }
    }

    /**
     * Gets the last 100 entries from Events Table
     *
     * @return Events records as a JSON string
     */
    public String getLastHundredEvents() {
        // Same building and fallback rules as getEvents, but it returns at most 100 events, newest
        // first because of Id desc.
        synchronized (dbLock) {
            String response = "[";
            SQLiteDatabase db = openDatabase();
            if (db != null) {
                Cursor eventsCursor = db.rawQuery("SELECT * FROM NEO_EVENT ORDER BY Id desc LIMIT 100", null);
                try {
                    if ((eventsCursor != null) && (eventsCursor.moveToFirst())) {
                        do {
                            response += eventsCursor.getString(2) + ",";
                        } while (eventsCursor.moveToNext());
                    }
                    if (response.endsWith(",")) {
                        response = response.substring(0, response.length() - 1);
                    }
                    response += "]";
                } catch (Exception ex) {
                    response = "[]";
                    AppLogger.logErrorWithStack("DatabaseConnection", "getLastHundredEvents KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                } finally {
                    db.close();
                    if (eventsCursor != null) {
                        eventsCursor.close();
                    }
                }
            } else {
                response = "[]";
            }

            return response;
        }
    }

    /**
     * Gets neo Log entries as a JSON string
     *
     * @return neo Log entries as a JSON string
     */
    public String getLogEntries() {
        // Builds a JSON array from column 2 of every log row, oldest first. It falls back to "[]"
        // in the same cases as getEvents, and trimLog depends on this output to count entries.
        synchronized (dbLock) {
            String response = "[";
            SQLiteDatabase db = openDatabase();
            if (db != null) {
                Cursor logCursor = db.rawQuery("SELECT * FROM NEO_LOG ORDER BY Id asc", null);
                try {
                    if ((logCursor != null) && (logCursor.moveToFirst())) {
                        do {
                            response += logCursor.getString(2) + ",";
                        } while (logCursor.moveToNext());
                    }
                    if (response.endsWith(",")) {
                        response = response.substring(0, response.length() - 1);
                    }
                    response += "]";
                } catch (Exception ex) {
                    response = "[]";
                    AppLogger.logErrorWithStack("DatabaseConnection", "getLogEntries KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                } finally {
                    db.close();
                    if (logCursor != null) {
                        logCursor.close();
                    }
                }
            } else {
                response = "[]";
            }

            return response;
        }
    }

    /**
     * Get quantity of tracked positions stored
     *
     * @return Quantity of tracked positions stored
     */
    public int getPositionsCount() {
        // Counts every position whatever its state. It returns 0 when no database opens, when the
        // cursor has no row, or on failure; failures are logged, not thrown.
        synchronized (dbLock) {
            int result = 0;
            SQLiteDatabase db = openDatabase();
            if (db != null) {
                Cursor posCursor = db.rawQuery("SELECT count(*) FROM  NEO_POSITION", null);
                try {
                    if (posCursor != null) {
                        if (posCursor.moveToFirst()) {
                            result = posCursor.getInt(0);
                        }
                    }
                } catch (Exception ex) {
                    AppLogger.logErrorWithStack("DatabaseConnection", "getPositionRows KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                } finally {
                    db.close();
                    if (posCursor != null) {
                        posCursor.close();
                    }
                }
            }

            return result;
        }
    }

    /**
     * Gets tracked position stored
     *
     * @param blockSize Max number of positions to return
     * @return Position stored as a JSON string
     */
    public String getPositions(int blockSize) {
        synchronized (dbLock) {
            String result;
            SQLiteDatabase db = openDatabase();

            if (db != null) {
                // Only SENDING positions are read, which is the state savePosition writes, newest
                // Id first and at most blockSize of them. The output is shaped by cursorToJson.
                Cursor posCursor = db.rawQuery("SELECT * FROM NEO_POSITION WHERE STATE = " + DatabaseHelper.State.SENDING.ordinal() + " ORDER BY Id DESC Limit " + blockSize, null);
                try {
                    result = cursorToJson(posCursor);
                } catch (Exception ex) {
                    result = "[]";
                    AppLogger.logErrorWithStack("DatabaseConnection", "getPositions KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                } finally {
                    db.close();
                    if (posCursor != null) {
                        posCursor.close();
                    }
                }
            } else {
                result = "[]";
            }

            return result;
        }
    }

    /**
     * Get last quantity of tracked position stored
     *
     * @param blockSize Max number of positions to return
     * @return Position stored as a JSON string
     */
    public String getRecentPositions(int blockSize) {
        synchronized (dbLock) {
            String positions;
            SQLiteDatabase db = openDatabase();

            // The inner query takes the newest blockSize rows of any state, and the outer query
            // puts them back in ascending order. For example, with Ids 1 to 10 and blockSize 3,
            // the inner query yields 10, 9, 8 and the result lists 8, 9, 10.
            if (db != null) {
                // All columns are selected because cursorToJson reads the value from the third column
                Cursor posCursor = db.rawQuery("SELECT * FROM (SELECT * FROM NEO_POSITION ORDER BY Id DESC LIMIT "
                        + blockSize + ") T1 ORDER BY Id", null);

                try {
                    positions = cursorToJson(posCursor);
                } catch (Exception ex) {
                    positions = "[]";
                    AppLogger.logErrorWithStack("DatabaseConnection", "getRecentPositions KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                } finally {
                    db.close();
                    if (posCursor != null) {
                        posCursor.close();
                    }
                }
            } else {
                positions = "[]";
            }

            return positions;
        }
    }

    /**
     * Gets terminal authorization info
     *
     * @return AuthTokens object
     */
    public AuthTokens getTerminalAuthorization() {
        // Returns null when no database opens or when reading fails. When the table is empty it
        // returns an AuthTokens on which neither setter was called, not null.
        synchronized (dbLock) {
            AuthTokens authTokens = null;
            SQLiteDatabase db = openDatabase();
            Cursor authCursor;

            if (db != null) {
                authTokens = new AuthTokens();
                authCursor = db.rawQuery("SELECT ACCESS_TOKEN, REFRESH_TOKEN  FROM  NEO_AUTHORIZATION", null);
                try {
                    // Only the first row is read. saveTerminalAuthorization clears the table
                    // before each insert, so it keeps at most one row.
                    if (authCursor.moveToFirst()) {
                        authTokens.setAccessToken(authCursor.getString(0));
                        authTokens.setRefreshToken(authCursor.getString(1));
                    }
                } catch (Exception ex) {
                    // Discards any token already copied, so a caller never gets a half-filled
                    // object after a failure.
                    authTokens = null;
                    AppLogger.logErrorWithStack("DatabaseConnection", "getTerminalAuthorization KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                } finally {
                    db.close();
                    if (authCursor != null) {
                        authCursor.close();
                    }
                }
            }

            return authTokens;
        }
    }

    /**
     * Gets new events as a JSON string and marks them as being sent
     *
     * @param blockSize Max number of events to return
     * @return Events as a JSON string
     */
    public String getUnsentEventsAsJson(int blockSize) {
        // Reads up to blockSize of the oldest NEW events and marks those same rows SENDING in one
        // transaction, so reading and marking commit together. On failure the transaction is not
        // marked successful, endTransaction rolls back the state change, the events stay NEW, and
        // "[]" is returned.
        synchronized (dbLock) {
            String entries = "[";
            String ids = "";
            String result;
            SQLiteDatabase db = openDatabase();
            // The cursor below is opened inside the transaction, so the rows read are the same
            // rows the UPDATE later marks.
            db.beginTransaction();
            Cursor eventsCursor = db.rawQuery("SELECT * FROM NEO_EVENT WHERE STATE = " + DatabaseHelper.State.NEW.ordinal() +
                    " ORDER BY Id asc LIMIT " + blockSize, null);
            try {
                if (eventsCursor != null && eventsCursor.moveToFirst()) {
                    do {
                        entries += "{\"Id\":" + eventsCursor.getString(0) + ", \"Value\":" + eventsCursor.getString(2) + "},";
                        // Collects the Ids as a comma-separated list for the IN clause. For
                        // example, rows 4 and 5 give "4,5" and then "UPDATE ... WHERE Id IN
                        // (4,5)".
                        ids += eventsCursor.getString(0) + ",";
                    } while (eventsCursor.moveToNext());
                }
                if (entries.endsWith(",")) {
                    entries = entries.substring(0, entries.length() - 1);
                }
                if (ids.endsWith(",")) {
                    ids = ids.substring(0, ids.length() - 1);
                }
                result = entries + "]";
                // Ids come from the database's own Id column and are not parameter-bound.
                db.execSQL("UPDATE NEO_EVENT SET STATE = " + DatabaseHelper.State.SENDING.ordinal() + " WHERE Id IN (" + ids + ")");
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                AppLogger.logErrorWithStack("DatabaseConnection", "getUnsentEventsAsJSON KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                result = "[]";
            } finally {
                // Commits only if setTransactionSuccessful was reached, and otherwise rolls back.
                // The connection is closed after the transaction ends.
                db.endTransaction();
                db.close();
                if (eventsCursor != null) {
                    eventsCursor.close();
                }
            }

            return result;
        }
    }

    /**
     * Gets user authorization info
     *
     * @param userName Name of the registered user
     * @return Authorization info related to the user name
     * @throws Exception Exception when getting user authorization info
     */
    public String getUserAuthorizationInfo(String userName) throws Exception {
        // Returns the stored AuthInfo text for the user, or null when there is no row or no
        // database opened. Failures are logged and rethrown.
        synchronized (dbLock) {
            String result = null;
            SQLiteDatabase db = openDatabase();

            if (db != null) {
                Cursor authCursor = null;
                try {
                    authCursor = db.rawQuery("SELECT AuthInfo FROM  NEO_USER_AUTHORIZATION WHERE UserName = ?", new String[]{String.valueOf(userName)});

                    if (authCursor.moveToFirst()) {
                        result = authCursor.getString(0);
                    }
                } catch (Exception ex) {
                    AppLogger.logErrorWithStack("DatabaseConnection", "getUserAuthorizationInfo KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                    throw ex;
                } finally {
                    db.close();
                    if (authCursor != null) {
                        authCursor.close();
                    }
                }
            }

            return result;
        }
    }

    /**
     * Close database
     */
    public void closeDatabase() {
        // Waits for dbLock, so it cannot overlap any other call in this class. It then opens a new
        // connection and closes it at once.
        synchronized (dbLock) {
            SQLiteDatabase db = openDatabase();
            db.close();
        }
    }

    /**
     * Saves event to database
     *
     * @param event Event object
     * @return Result of save transaction
     */
    public boolean saveEvent(Event event) {
        // The trim and the insert both run under one hold of dbLock, so no other call can add
        // events between them. The result is declared outside the lock but is written only inside
        // it.
        boolean result = true;

        synchronized (dbLock) {
            // Its own result is ignored. A failed trim does not stop the insert.
            trimEvents();
            SQLiteDatabase db = openDatabase();
            db.beginTransaction();
            try {
                // New events are stored as NEW with Event.toString() as the value. getEvents and
                // getUnsentEventsAsJson later insert that text into JSON unquoted.
                db.execSQL("INSERT INTO NEO_EVENT (State, Value) VALUES (" + DatabaseHelper.State.NEW.ordinal() + ",?)",
                        new Object[]{event.toString()});
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                result = false;
                AppLogger.logErrorWithStack("DatabaseConnection", "saveEvent KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                db.execSQL("DELETE FROM sqlite_sequence WHERE NAME='NEO_EVENT';");
            } finally {
                db.endTransaction();
                db.close();
            }
        }

        return result;
    }

    /**
     * Saves position to database
     *
     * @param pos Position object
     * @return Result of save transaction
     */
    public boolean savePosition(Position pos) {
        synchronized (dbLock) {
            boolean result = true;
            SQLiteDatabase db = openDatabase();
            if (db != null) {
                Cursor positionCursor = null;
                try {
                    // Skips duplicates: the count covers stored values that contain the position's
                    // text anywhere. SQLite's LIKE ignores ASCII case, and % or _ inside the text
                    // act as wildcards.
                    positionCursor = db.rawQuery("SELECT COUNT(1) FROM NEO_POSITION WHERE Value LIKE ?", new String[]{"%" + pos.toString() + "%"});
                    positionCursor.moveToFirst();
                    int posCount = positionCursor.getInt(0);
                    // Inserts only when no match was found. The method still returns true when a
                    // duplicate is skipped.
                    if (posCount == 0) {
                        db.execSQL("INSERT INTO NEO_POSITION (State, Value) VALUES (" + DatabaseHelper.State.SENDING.ordinal() + ",?)",
                                new Object[]{pos.toString()});
                    }
                } catch (Exception ex) {
                    result = false;
                    // This statement runs outside any transaction, so it takes effect. It removes
                    // the table's row in sqlite_sequence, where SQLite keeps the AUTOINCREMENT
                    // counter, so the next Id is chosen from the largest Id still present.
                    db.execSQL("DELETE FROM sqlite_sequence WHERE NAME='NEO_POSITION';");
                    AppLogger.logErrorWithStack("DatabaseConnection", "savePosition KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                } finally {
                    db.close();
                    if (positionCursor != null) {
                        positionCursor.close();
                    }
                }
            } else {
                result = false;
            }

            return result;
        }
    }

    /**
     * Save terminal authorization info
     *
     * @param auth AuthTokens object
     * @return Result of the save transaction
     */
    public boolean saveTerminalAuthorization(AuthTokens auth) {
        // Replaces the stored tokens. Returns false when no database opens or a statement fails;
        // failures are logged, not thrown.
        synchronized (dbLock) {
            boolean result = true;
            SQLiteDatabase db = openDatabase();
            if (db != null) {
                try {
                    // Clearing first keeps at most one row, which getTerminalAuthorization reads.
                    // The two statements are not in a transaction, so if the insert fails the
                    // table is left empty.
                    db.execSQL("DELETE FROM NEO_AUTHORIZATION");
                    // A null token is stored as the text "null" by String.valueOf.
                    db.execSQL("INSERT INTO NEO_AUTHORIZATION VALUES (?, ?)",
                            new Object[]{String.valueOf(auth.getAccessToken()), String.valueOf(auth.getRefreshToken())});
                } catch (Exception ex) {
                    AppLogger.logErrorWithStack("DatabaseConnection", "saveTerminalAuthorization KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                    result = false;
                } finally {
                    db.close();
                }
            } else {
                result = false;
            }

            return result;
        }
    }

    /**
     * Saves user authorization info
     *
     * @param userName Name of the registered user
     * @param authInfo Authorization Info to be stored
     * @throws Exception Exception thrown when saving user authorization info
     */
    public void saveUserAuthorizationInfo(String userName, String authInfo) throws Exception {
        synchronized (dbLock) {
            SQLiteDatabase db = openDatabase();
            Cursor authCursor = null;
            try {
                // Insert-or-update by user name: a count of 0 inserts a row, and any other count
                // updates every matching row. Failures are logged and rethrown.
                authCursor = db.rawQuery("SELECT COUNT(1) FROM  NEO_USER_AUTHORIZATION WHERE UserName = ?", new String[]{String.valueOf(userName)});
                authCursor.moveToFirst();
                int authCount = authCursor.getInt(0);
                if (authCount == 0) {
                    db.execSQL("INSERT INTO NEO_USER_AUTHORIZATION (UserName, AuthInfo) VALUES(?, ?)",
                            new Object[]{String.valueOf(userName), String.valueOf(authInfo)});
                } else {
                    // SQLite column names are case-insensitive, so userName here refers to the
                    // same column as UserName above.
                    db.execSQL("UPDATE NEO_USER_AUTHORIZATION SET AuthInfo = ? WHERE userName = ?",
                            new Object[]{String.valueOf(authInfo), String.valueOf(userName)});
                }
            } catch (Exception ex) {
                AppLogger.logErrorWithStack("DatabaseConnection", "saveUserAuthorizationInfo KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                throw ex;
            } finally {
                db.close();
                if (authCursor != null) {
                    authCursor.close();
                }
            }
        }
    }

    /**
     * Set a block of record events as unchanged
     *
     * @param blockSize Number of events in the block
     * @return Result of the update operation
     */
    public boolean setFirstEventsBlock(int blockSize) {
        // Marks the oldest blockSize NEW events as UNCHANGED, and so makes them eligible for
        // deletion by trimEvents. Returns false on failure or when no database opens.
        synchronized (dbLock) {
            boolean result = true;
            SQLiteDatabase db = openDatabase();
            if (db != null) {
                try {
                    db.execSQL("UPDATE NEO_EVENT SET STATE =" + DatabaseHelper.State.UNCHANGED.ordinal() + " WHERE ID IN " +
                            "(SELECT ID FROM  NEO_EVENT WHERE STATE = " + DatabaseHelper.State.NEW.ordinal() + " " +
                            "ORDER BY Id asc Limit " + blockSize + ")");
                } catch (Exception ex) {
                    result = false;
                    AppLogger.logErrorWithStack("DatabaseConnection", "setFirstEventsBlock KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                } finally {
                    db.close();
                }
            } else {
                result = false;
            }

            return result;
        }
    }

    /**
     * Sets the state of the given event records
     *
     * @param ids IDs of the events to be updated
     * @param state Target state
     * @throws Exception Exception when setting events with new state
     */
    public void updateEventsState(ArrayList<String> ids, DatabaseHelper.State state) throws Exception {
        synchronized (dbLock) {
            SQLiteDatabase db = openDatabase();
            if (db != null) {
                // All updates share one transaction. If any update fails, none of them are kept
                // and the exception is rethrown. An empty list commits with no change, and when no
                // database opens the method returns without doing anything.
                db.beginTransaction();
                try {
                    // Each Id is bound as a parameter, and Ids that match no row are skipped
                    // without error.
                    for (String id: ids) {
                        db.execSQL("UPDATE NEO_EVENT SET STATE = " + state.ordinal() + " WHERE Id = ?",
                                new Object[]{String.valueOf(id)});
                    }

                    db.setTransactionSuccessful();
                } catch (Exception ex) {
                    AppLogger.logErrorWithStack("DatabaseConnection", "updateEventsAsSent KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                    throw ex;
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }

    /**
     * Sets the given position records as unchanged
     *
     * @param ids IDs of the positions to be updated
     * @throws Exception Exception when updating the positions state
     */
    public void resetPositionsState(ArrayList<String> ids) throws Exception {
        synchronized (dbLock) {
            SQLiteDatabase db = openDatabase();
            if (db != null) {
                try {
                    // Unlike updateEventsState, this loop has no transaction, so each update
                    // commits on its own. If one fails, the earlier ones stay applied before the
                    // exception is rethrown.
                    for (String id: ids) {
                        db.execSQL("UPDATE NEO_POSITION SET STATE = " + DatabaseHelper.State.UNCHANGED.ordinal() + " WHERE Id = ?",
                                new Object[]{String.valueOf(id)});
                    }
                } catch (Exception ex) {
                    AppLogger.logErrorWithStack("DatabaseConnection", "deletePositions KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
                    throw ex;
                } finally {
                    db.close();
                }
            }
        }
    }
}
