/*
 * Signals a stream reset as an IOException, exposing the error code as a public field and in the
 * message.
 */
package app.util;

import java.io.IOException;

/**
 * Thrown when a stream is reset.
 */
public final class StreamResetException extends IOException {
    public final StreamErrorCode errorCode;

    public StreamResetException(StreamErrorCode errorCode) {
        super("stream was reset: " + errorCode);
        this.errorCode = errorCode;
    }
}
