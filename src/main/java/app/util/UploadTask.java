/*
 * Packages an Uploader call as a SynchronizationGuard critical section. The transport context and
 * attempt number are captured at construction so the guard can run it later.
 */
package app.util;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public final class UploadTask implements SynchronizationGuard.CriticalSection {
    public final Uploader uploader;
    public final TransportContext transportContext;
    public final int attempt;

    public UploadTask(Uploader uploader, TransportContext transportContext, int attemptNumber) {
        this.uploader = uploader;
        this.transportContext = transportContext;
        this.attempt = attemptNumber;
    }

    /**
     * Passes the captured context and attempt number to uploader.c unchanged and always returns
     * null, so the guard gets no result.
     */
    @Override // com.google.android.datatransport.runtime.synchronization.SynchronizationGuard.CriticalSection
    public final Object execute() {
        uploader.c(transportContext, attempt);
        return null;
    }
}
