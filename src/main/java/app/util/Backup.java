package app.util;

/**
 * Holds the native sqlite3_backup* handle of a running SQLite online backup, as passed to the
 * sqlite4java JNI layer by {@link SqliteApi}.
 */
public final class Backup {
    private final long handle;

    /**
     * Whether this wrapper owns the native object. It is false for handles obtained from SQLite
     * that are released elsewhere or only by an explicit SqliteApi call.
     */
    private final boolean owned;

    Backup(long handle, boolean owned) {
        this.handle = handle;
        this.owned = owned;
    }

    /**
     * Returns the native handle of backup, or 0 when backup is null.
     */
    static long handle(Backup backup) {
        return backup == null ? 0 : backup.handle;
    }
}
