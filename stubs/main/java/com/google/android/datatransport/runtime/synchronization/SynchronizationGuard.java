// Stand-in for datatransport's SynchronizationGuard: this Maven build has no Firebase/datatransport
// dependency, so the CriticalSection interface UploadTask implements is provided here.
package com.google.android.datatransport.runtime.synchronization;

/**
 * Runs work under mutual exclusion.
 */
public interface SynchronizationGuard {

    /**
     * Work to be run while the guard is held.
     */
    interface CriticalSection<T> {
        T execute();
    }
}
