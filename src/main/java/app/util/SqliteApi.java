/*
 * Exposes SQLite C functions as static Java methods by forwarding each call to the sqlite4java
 * SWIG-generated JNI layer. Each method turns its Statement, Database, Blob or Backup argument
 * into a native handle through that type's static handle method, then returns the native result
 * unchanged, usually an SQLite result code or value. The class keeps no state of its own, so any
 * required call order is SQLite's: bind, step, read columns, then reset or finalize a statement;
 * init, step, then finish a backup. Only dbHandleOf and backupInit create new wrapper objects.
 */
package app.util;

import com.almworks.sqlite4java._SQLiteSwiggedJNI;

public class SqliteApi {

    // A zero native handle means there is no database, so null is returned.
    public static Database dbHandleOf(Statement stmt) {
        // Each call builds a fresh Database wrapper, so two calls on the same statement yield
        // distinct objects around one connection handle.
        long dbHandle = _SQLiteSwiggedJNI.sqlite3_db_handle(Statement.handle(stmt));
        return dbHandle == 0 ? null : new Database(dbHandle, false);
    }

    /**
     * SQLite returns 1 for a read-only database, 0 for read/write, and -1 when dbName, such as
     * "main", names no database on the connection.
     */
    public static int dbReadonly(Database db, String dbName) {
        return _SQLiteSwiggedJNI.sqlite3_db_readonly(Database.handle(db), dbName);
    }

    public static int blobBytes(Blob blob) {
        return _SQLiteSwiggedJNI.sqlite3_blob_bytes(Blob.handle(blob));
    }

    /**
     * Once closed, the Blob's native handle is released and must not be passed to blobBytes or
     * blobReopen again.
     */
    public static int blobClose(Blob blob) {
        return _SQLiteSwiggedJNI.sqlite3_blob_close(Blob.handle(blob));
    }

    /**
     * Moves an open blob to another row of the same table and column, which avoids closing it and
     * opening a new one.
     */
    public static int blobReopen(Blob blob, long rowid) {
        return _SQLiteSwiggedJNI.sqlite3_blob_reopen(Blob.handle(blob), rowid);
    }

    /**
     * Parameter indices start at 1, and the count is the largest index used, not the number of
     * distinct names.
     */
    public static int bindParameterCount(Statement stmt) {
        return _SQLiteSwiggedJNI.sqlite3_bind_parameter_count(Statement.handle(stmt));
    }

    /**
     * The returned name keeps its prefix, such as ":id", and is null for an anonymous "?"
     * parameter or an index out of range.
     */
    public static String bindParameterName(Statement stmt, int ind) {
        return _SQLiteSwiggedJNI.sqlite3_bind_parameter_name(Statement.handle(stmt), ind);
    }

    /**
     * Returns 0 when nothing matches, so parName must include its prefix to be found.
     */
    public static int bindParameterIndex(Statement stmt, String parName) {
        return _SQLiteSwiggedJNI.sqlite3_bind_parameter_index(Statement.handle(stmt), parName);
    }

    public static int totalChanges(Database db) {
        return _SQLiteSwiggedJNI.sqlite3_total_changes(Database.handle(db));
    }

    /**
     * Column indices start at 0, unlike the 1-based bind indices above.
     */
    public static int columnCount(Statement stmt) {
        return _SQLiteSwiggedJNI.sqlite3_column_count(Statement.handle(stmt));
    }

    public static String columnDatabaseName(Statement stmt, int column) {
        return _SQLiteSwiggedJNI.sqlite3_column_database_name(Statement.handle(stmt), column);
    }

    /**
     * Yields null for a result column that is an expression, such as count(*), rather than a table
     * column.
     */
    public static String columnDecltype(Statement stmt, int column) {
        return _SQLiteSwiggedJNI.sqlite3_column_decltype(Statement.handle(stmt), column);
    }

    public static double columnDouble(Statement stmt, int column) {
        return _SQLiteSwiggedJNI.sqlite3_column_double(Statement.handle(stmt), column);
    }

    /**
     * Values wider than 32 bits are truncated here; columnInt64 below returns the full value.
     */
    public static int columnInt(Statement stmt, int column) {
        return _SQLiteSwiggedJNI.sqlite3_column_int(Statement.handle(stmt), column);
    }

    public static String columnName(Statement stmt, int column) {
        return _SQLiteSwiggedJNI.sqlite3_column_name(Statement.handle(stmt), column);
    }

    public static String columnOriginName(Statement stmt, int column) {
        return _SQLiteSwiggedJNI.sqlite3_column_origin_name(Statement.handle(stmt), column);
    }

    public static String columnTableName(Statement stmt, int column) {
        return _SQLiteSwiggedJNI.sqlite3_column_table_name(Statement.handle(stmt), column);
    }

    /**
     * The type is only meaningful after step has returned a row and before another column call
     * converts the value.
     */
    public static int columnType(Statement stmt, int column) {
        return _SQLiteSwiggedJNI.sqlite3_column_type(Statement.handle(stmt), column);
    }

    /**
     * Returns null once n passes the last option, so callers can loop upward from 0 until null.
     */
    public static String compileOptionGet(int n) {
        return _SQLiteSwiggedJNI.sqlite3_compileoption_get(n);
    }

    public static int compileOptionUsed(String zOptName) {
        return _SQLiteSwiggedJNI.sqlite3_compileoption_used(zOptName);
    }

    /**
     * Returns 1 when the text ends a complete statement, so "SELECT 1;" gives 1 while "SELECT 1"
     * gives 0.
     */
    public static int isSqlComplete(String sql) {
        return _SQLiteSwiggedJNI.sqlite3_complete(sql);
    }

    /**
     * Unlike columnCount, this is 0 unless the most recent step produced a row.
     */
    public static int dataCount(Statement stmt) {
        return _SQLiteSwiggedJNI.sqlite3_data_count(Statement.handle(stmt));
    }

    /**
     * The code and message describe the most recent failing call on this connection, so they must
     * be read before another call on it.
     */
    public static int errcode(Database db) {
        return _SQLiteSwiggedJNI.sqlite3_errcode(Database.handle(db));
    }

    public static String errmsg(Database db) {
        return _SQLiteSwiggedJNI.sqlite3_errmsg(Database.handle(db));
    }

    public static int extendedErrcode(Database db) {
        return _SQLiteSwiggedJNI.sqlite3_extended_errcode(Database.handle(db));
    }

    public static int extendedResultCodes(Database db, int onoff) {
        return _SQLiteSwiggedJNI.sqlite3_extended_result_codes(Database.handle(db), onoff);
    }

    /**
     * After finalizing, the statement's handle must not be used by any other method here.
     */
    public static int finalizeStatement(Statement pStmt) {
        return _SQLiteSwiggedJNI.sqlite3_finalize(Statement.handle(pStmt));
    }

    public static int initialize() {
        return _SQLiteSwiggedJNI.sqlite3_initialize();
    }

    /**
     * Shutdown is meant to run only after every connection has been closed.
     */
    public static int shutdown() {
        return _SQLiteSwiggedJNI.sqlite3_shutdown();
    }

    public static int isStatementReadonly(Statement stmt) {
        return _SQLiteSwiggedJNI.sqlite3_stmt_readonly(Statement.handle(stmt));
    }

    public static int threadsafe() {
        return _SQLiteSwiggedJNI.sqlite3_threadsafe();
    }

    public static long columnInt64(Statement stmt, int column) {
        return _SQLiteSwiggedJNI.sqlite3_column_int64(Statement.handle(stmt), column);
    }

    /**
     * Nonzero in autocommit mode and 0 inside an explicit transaction started with BEGIN.
     */
    public static int getAutocommit(Database db) {
        return _SQLiteSwiggedJNI.sqlite3_get_autocommit(Database.handle(db));
    }

    public static void interrupt(Database db) {
        _SQLiteSwiggedJNI.sqlite3_interrupt(Database.handle(db));
    }

    public static long lastInsertRowid(Database db) {
        return _SQLiteSwiggedJNI.sqlite3_last_insert_rowid(Database.handle(db));
    }

    public static String libversion() {
        return _SQLiteSwiggedJNI.sqlite3_libversion();
    }

    /**
     * The number is X*1000000 + Y*1000 + Z, so version 3.8.7 reads as 3008007.
     */
    public static int libversionNumber() {
        return _SQLiteSwiggedJNI.sqlite3_libversion_number();
    }

    public static int releaseMemory(int N) {
        return _SQLiteSwiggedJNI.sqlite3_release_memory(N);
    }

    /**
     * A negative newVal leaves the limit as it is, and the previous value is returned in either
     * case.
     */
    public static int limit(Database db, int limit, int newVal) {
        return _SQLiteSwiggedJNI.sqlite3_limit(Database.handle(db), limit, newVal);
    }

    /**
     * A nonzero resetFlag resets the high-water mark to the current usage after reporting the old
     * peak.
     */
    public static long memoryHighwater(int resetFlag) {
        return _SQLiteSwiggedJNI.sqlite3_memory_highwater(resetFlag);
    }

    public static long memoryUsed() {
        return _SQLiteSwiggedJNI.sqlite3_memory_used();
    }

    /**
     * Resetting keeps existing bindings; clearBindings must be called to set every parameter back
     * to NULL.
     */
    public static int resetStatement(Statement pStmt) {
        return _SQLiteSwiggedJNI.sqlite3_reset(Statement.handle(pStmt));
    }

    /**
     * A negative N changes nothing and only reports the current limit.
     */
    public static long softHeapLimit64(long N) { return _SQLiteSwiggedJNI.sqlite3_soft_heap_limit64(N); }

    public static String sourceId() { return _SQLiteSwiggedJNI.sqlite3_sourceid(); }

    /**
     * Callers loop while this returns SQLITE_ROW and stop at SQLITE_DONE or an error code.
     */
    public static int step(Statement pStmt) { return _SQLiteSwiggedJNI.sqlite3_step(Statement.handle(pStmt)); }

    /**
     * A value of ms at or below zero turns the busy handler off.
     */
    public static int busyTimeout(Database db, int ms) { return _SQLiteSwiggedJNI.sqlite3_busy_timeout(Database.handle(db), ms); }

    public static int changes(Database db) { return _SQLiteSwiggedJNI.sqlite3_changes(Database.handle(db)); }

    /**
     * Returns SQLITE_BUSY while the connection still has unfinalized statements or unfinished
     * backups.
     */
    public static int close(Database db) { return _SQLiteSwiggedJNI.sqlite3_close(Database.handle(db)); }

    public static int bindNull(Statement stmt, int ind) { return _SQLiteSwiggedJNI.sqlite3_bind_null(Statement.handle(stmt), ind); }

    public static int bindInt(Statement stmt, int ind, int val) { return _SQLiteSwiggedJNI.sqlite3_bind_int(Statement.handle(stmt), ind, val); }

    public static int bindInt64(Statement stmt, int ind, long val) { return _SQLiteSwiggedJNI.sqlite3_bind_int64(Statement.handle(stmt), ind, val); }

    public static int bindDouble(Statement stmt, int ind, double val) { return _SQLiteSwiggedJNI.sqlite3_bind_double(Statement.handle(stmt), ind, val); }

    /**
     * Binds a blob of n zero bytes, a common way to reserve space that a Blob can later write
     * into.
     */
    public static int bindZeroblob(Statement stmt, int ind, int n) { return _SQLiteSwiggedJNI.sqlite3_bind_zeroblob(Statement.handle(stmt), ind, n); }

    public static int clearBindings(Statement stmt) { return _SQLiteSwiggedJNI.sqlite3_clear_bindings(Statement.handle(stmt)); }

    public static int enableLoadExtension(Database db, int onoff) {
        return _SQLiteSwiggedJNI.sqlite3_enable_load_extension(Database.handle(db), onoff);
    }

    /**
     * This setting applies to the whole process, not to a single connection.
     */
    public static int enableSharedCache(int enable) {
        return _SQLiteSwiggedJNI.sqlite3_enable_shared_cache(enable);
    }

    // A zero native handle means the backup could not be started, so null is returned.
    public static Backup backupInit(Database pDest, String zDestName, Database pSource, String zSourceName) {
        // The returned Backup is driven by backupStep until it reports SQLITE_DONE and is then
        // released through backupFinish.
        long backupHandle = _SQLiteSwiggedJNI.sqlite3_backup_init(Database.handle(pDest), zDestName, Database.handle(pSource), zSourceName);
        return backupHandle == 0 ? null : new Backup(backupHandle, false);
    }

    public static int backupFinish(Backup p) {
        return _SQLiteSwiggedJNI.sqlite3_backup_finish(Backup.handle(p));
    }

    public static int backupPagecount(Backup p) {
        return _SQLiteSwiggedJNI.sqlite3_backup_pagecount(Backup.handle(p));
    }

    public static int backupRemaining(Backup p) {
        return _SQLiteSwiggedJNI.sqlite3_backup_remaining(Backup.handle(p));
    }

    /**
     * A negative nPage copies every remaining page; with a pagecount of 100, one step of 10 leaves
     * backupRemaining at 90.
     */
    public static int backupStep(Backup p, int nPage) {
        return _SQLiteSwiggedJNI.sqlite3_backup_step(Backup.handle(p), nPage);
    }

}
