// Stand-in for Firebase's DefaultHeartBeatInfo: this Maven build has no Firebase dependency, so the
// obfuscated member b that HeartBeatTask calls is provided here.
package com.google.firebase.heartbeatinfo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Records heartbeats per tag in the "FirebaseAppHeartBeat" preferences file.
 */
public class DefaultHeartBeatInfo {
    static final String PREFERENCES_NAME = "FirebaseAppHeartBeat";

    private final Context context;

    public DefaultHeartBeatInfo(Context context) {
        this.context = context;
    }

    /**
     * Records a heartbeat for the tag: the current time in milliseconds is stored under the tag,
     * replacing the previous one.
     */
    public void b(String tag) {
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        preferences.edit().putLong(tag, System.currentTimeMillis()).apply();
    }
}
