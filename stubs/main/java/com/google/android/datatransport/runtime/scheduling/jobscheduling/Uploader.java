// Stand-in for datatransport's Uploader: this Maven build has no Firebase/datatransport dependency,
// so the obfuscated member c that UploadTask calls is provided here.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.datatransport.runtime.TransportContext;

/**
 * Performs upload attempts, recording each one in the "datatransport_uploads" preferences file.
 */
public class Uploader {
    static final String PREFERENCES_NAME = "datatransport_uploads";

    private final Context context;

    public Uploader(Context context) {
        this.context = context;
    }

    /**
     * Makes an upload attempt for the transport context: the attempt number is stored under the
     * context's backend name, replacing the previous attempt's.
     */
    public void c(TransportContext transportContext, int attemptNumber) {
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        preferences.edit().putInt(transportContext.getBackendName(), attemptNumber).apply();
    }
}
