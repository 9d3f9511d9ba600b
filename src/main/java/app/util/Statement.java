package app.util;

/**
 * Holds the native sqlite3_stmt* handle of a prepared SQLite statement, as passed to the
 * sqlite4java JNI layer by {@link SqliteApi}.
 */
public final class Statement {
    private final long handle;

    /**
     * Whether this wrapper owns the native object. It is false for handles obtained from SQLite
     * that are released elsewhere or only by an explicit SqliteApi call.
     */
    private final boolean owned;

    Statement(long handle, boolean owned) {
        this.handle = handle;
        this.owned = owned;
    }

    /**
     * Returns the native handle of stmt, or 0 when stmt is null.
     */
    static long handle(Statement stmt) {
        return stmt == null ? 0 : stmt.handle;
    }
}
