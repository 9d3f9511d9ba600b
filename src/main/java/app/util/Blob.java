package app.util;

/**
 * Holds the native sqlite3_blob* handle of an open SQLite blob, as passed to the sqlite4java JNI
 * layer by {@link SqliteApi}.
 */
public final class Blob {
    private final long handle;

    /**
     * Whether this wrapper owns the native object. It is false for handles obtained from SQLite
     * that are released elsewhere or only by an explicit SqliteApi call.
     */
    private final boolean owned;

    Blob(long handle, boolean owned) {
        this.handle = handle;
        this.owned = owned;
    }

    /**
     * Returns the native handle of blob, or 0 when blob is null.
     */
    static long handle(Blob blob) {
        return blob == null ? 0 : blob.handle;
    }
}
