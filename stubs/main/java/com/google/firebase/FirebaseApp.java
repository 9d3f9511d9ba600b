// Stand-in for Firebase's FirebaseApp: this Maven build has no Firebase dependency, so the one
// member NeoCorePluginBO calls (initializeApp) is provided here.
package com.google.firebase;

import android.content.Context;

/**
 * The default Firebase app of the process.
 */
public class FirebaseApp {
    private static final Object LOCK = new Object();
    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    /**
     * Creates the default app on the first call and returns that same instance on every later
     * call in the process.
     */
    public static FirebaseApp initializeApp(Context context) {
        synchronized (LOCK) {
            if (defaultApp == null) {
                defaultApp = new FirebaseApp();
            }
            return defaultApp;
        }
    }
}
