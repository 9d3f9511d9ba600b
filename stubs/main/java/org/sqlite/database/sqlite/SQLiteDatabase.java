/*
 * Stand-in for the SQLite Android bindings' org.sqlite.database.sqlite.SQLiteDatabase: their native
 * library cannot load on a host JVM, so this hands every call on to Android's own
 * android.database.sqlite.SQLiteDatabase. Only the members the app calls.
 */
package org.sqlite.database.sqlite;

import android.database.Cursor;

public final class SQLiteDatabase {

    /** Builds cursors for queries; the app passes none. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        database.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public void close() {
        database.close();
    }
}
