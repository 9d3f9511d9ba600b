// Stand-in for sqlite4java's _SQLiteSwiggedJNI: the served sqlite4java jar (1.0.392) keeps that
// class package-private, so app.util.SqliteApi could not call its natives. This public copy
// declares the natives SqliteApi calls with the signatures the served JNI library
// (libsqlite4java-linux-amd64 1.0.392) exports, so they bind to the same native symbols.
package com.almworks.sqlite4java;

import java.io.File;

/**
 * JNI entry points of sqlite4java. Every pointer (sqlite3*, sqlite3_stmt*, sqlite3_blob*,
 * sqlite3_backup*) travels as a long holding the native address.
 */
public final class _SQLiteSwiggedJNI {

    static {
        // The sqlite4java.library.path property names the folder holding the native library;
        // without it the library is looked up on java.library.path.
        String libraryPath = System.getProperty("sqlite4java.library.path");
        // The native library is loaded when this class is first used. In sqlite4java this class
        // loads nothing itself, and SQLite.loadLibrary chooses the library file for the running
        // operating system and architecture. Here only the linux-amd64 build is ever loaded, by a
        // fixed name.
        if (libraryPath != null) {
            System.load(new File(libraryPath, "libsqlite4java-linux-amd64.so").getAbsolutePath());
        } else {
            // A library that cannot be found makes this initializer throw UnsatisfiedLinkError,
            // and every later use of the class fails with NoClassDefFoundError; sqlite4java's own
            // loading reports the failure as an SQLiteException.
            System.loadLibrary("sqlite4java-linux-amd64");
        }
    }

    private _SQLiteSwiggedJNI() {
    }

    public static final native int sqlite3_initialize();
    public static final native int sqlite3_shutdown();
    public static final native int sqlite3_extended_errcode(long db);
    public static final native String sqlite3_libversion();
    public static final native String sqlite3_sourceid();
    public static final native int sqlite3_libversion_number();
    public static final native int sqlite3_compileoption_used(String zOptName);
    public static final native String sqlite3_compileoption_get(int n);
    public static final native int sqlite3_threadsafe();
    public static final native int sqlite3_close(long db);
    public static final native int sqlite3_extended_result_codes(long db, int onoff);
    public static final native long sqlite3_last_insert_rowid(long db);
    public static final native int sqlite3_changes(long db);
    public static final native int sqlite3_total_changes(long db);
    public static final native void sqlite3_interrupt(long db);
    public static final native int sqlite3_complete(String sql);
    public static final native int sqlite3_busy_timeout(long db, int ms);
    public static final native long sqlite3_memory_used();
    public static final native long sqlite3_memory_highwater(int resetFlag);
    public static final native int sqlite3_errcode(long db);
    public static final native String sqlite3_errmsg(long db);
    public static final native int sqlite3_bind_double(long stmt, int index, double value);
    public static final native int sqlite3_bind_int(long stmt, int index, int value);
    public static final native int sqlite3_bind_int64(long stmt, int index, long value);
    public static final native int sqlite3_bind_null(long stmt, int index);
    public static final native int sqlite3_bind_zeroblob(long stmt, int index, int n);
    public static final native int sqlite3_bind_parameter_count(long stmt);
    public static final native String sqlite3_bind_parameter_name(long stmt, int index);
    public static final native int sqlite3_bind_parameter_index(long stmt, String name);
    public static final native int sqlite3_clear_bindings(long stmt);
    public static final native int sqlite3_column_count(long stmt);
    public static final native String sqlite3_column_name(long stmt, int column);
    public static final native String sqlite3_column_database_name(long stmt, int column);
    public static final native String sqlite3_column_table_name(long stmt, int column);
    public static final native String sqlite3_column_origin_name(long stmt, int column);
    public static final native String sqlite3_column_decltype(long stmt, int column);
    public static final native int sqlite3_step(long stmt);
    public static final native int sqlite3_data_count(long stmt);
    public static final native double sqlite3_column_double(long stmt, int column);
    public static final native int sqlite3_column_int(long stmt, int column);
    public static final native long sqlite3_column_int64(long stmt, int column);
    public static final native int sqlite3_column_type(long stmt, int column);
    public static final native int sqlite3_finalize(long stmt);
    public static final native int sqlite3_reset(long stmt);
    public static final native int sqlite3_get_autocommit(long db);
    public static final native long sqlite3_db_handle(long stmt);
    public static final native int sqlite3_enable_shared_cache(int enable);
    public static final native int sqlite3_release_memory(int n);
    public static final native long sqlite3_soft_heap_limit64(long n);
    public static final native int sqlite3_blob_close(long blob);
    public static final native int sqlite3_blob_bytes(long blob);
    public static final native int sqlite3_stmt_readonly(long stmt);
    public static final native int sqlite3_blob_reopen(long blob, long rowid);
    public static final native int sqlite3_limit(long db, int id, int newVal);
    public static final native long sqlite3_backup_init(long dest, String destName, long source,
            String sourceName);
    public static final native int sqlite3_backup_step(long backup, int nPage);
    public static final native int sqlite3_backup_finish(long backup);
    public static final native int sqlite3_backup_remaining(long backup);
    public static final native int sqlite3_backup_pagecount(long backup);
    public static final native int sqlite3_enable_load_extension(long db, int onoff);
    public static final native int sqlite3_db_readonly(long db, String dbName);
}
