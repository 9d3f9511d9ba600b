// Stand-in for datatransport's TransportContext: this Maven build has no Firebase/datatransport
// dependency, so the context UploadTask and Uploader pass around is provided here.
package com.google.android.datatransport.runtime;

/**
 * Names the backend that events are uploaded to.
 */
public class TransportContext {
    private final String backendName;

    public TransportContext(String backendName) {
        this.backendName = backendName;
    }

    public String getBackendName() {
        return backendName;
    }
}
