package app.util;

/**
 * Loads the native library of the SQLite Android bindings once, before their first call.
 */
public final class NativeLoader {

    private static boolean loaded;

    private NativeLoader() {
    }

    public static synchronized void loadLibraries() {
        if (loaded) {
            return;
        }
        try {
            System.loadLibrary("sqliteX");
        } catch (UnsatisfiedLinkError e) {
            // Bindings that carry no library of their own (such as the host's stand-in) need
            // nothing; real bindings without it fail on their first call instead.
            System.err.println("NativeLoader: sqliteX not loaded: " + e.getMessage());
        }
        loaded = true;
    }
}
