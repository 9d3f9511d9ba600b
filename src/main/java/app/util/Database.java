package app.util;

/**
 * Holds the native sqlite3* handle of an open SQLite connection, as passed to the sqlite4java JNI
 * layer by {@link SqliteApi}.
 */
public final class Database {
    private final long handle;

    /**
     * Whether this wrapper owns the native object. It is false for handles obtained from SQLite
     * that are released elsewhere or only by an explicit SqliteApi call.
     */
    private final boolean owned;

    Database(long handle, boolean owned) {
        this.handle = handle;
        this.owned = owned;
    }

    /**
     * Returns the native handle of db, or 0 when db is null.
     */
    static long handle(Database db) {
        return db == null ? 0 : db.handle;
    }
}
