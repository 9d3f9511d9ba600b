/*
 * Serializes error details as a JSON array of objects, each holding errorClass, message and a
 * stacktrace written by a Stacktrace built from the shared Configuration. The Throwable
 * constructor reports the whole cause chain. The other constructor takes a class name, message and
 * frames directly and yields one entry.
 */
package app.util;

import java.io.IOException;

public final class ErrorPayload implements JsonWriter.JsonSerializable {
    private Configuration config;
    private String errorClass;
    private String errorMessage;
    private StackTraceElement[] stackTrace;
    private Throwable throwable;

    public ErrorPayload(Configuration configuration, Throwable throwable) {
        this.config = configuration;
        this.throwable = throwable;
    }

    public ErrorPayload(Configuration configuration, String errorClass, String errorMessage, StackTraceElement[] stackTrace) {
        this.config = configuration;
        this.errorClass = errorClass;
        this.errorMessage = errorMessage;
        this.stackTrace = stackTrace;
    }

    private void writeError(JsonWriter jsonWriter, String errorClass, String message, StackTraceElement[] stackTrace) throws IOException {
        JsonWriter.JsonSerializable stacktraceWriter = new Stacktrace(this.config, stackTrace);
        jsonWriter.beginObject();
        jsonWriter.name("errorClass").value(errorClass);
        jsonWriter.name("message").value(message);
        // name("stacktrace") must run before the nested serializer, which writes the value for
        // that key inside the current object.
        stacktraceWriter.serialize(jsonWriter.name("stacktrace"));
        jsonWriter.endObject();
    }

    // Writes one entry per throwable in the cause chain, or a single entry from the stored fields.
    @Override
    public final void serialize(JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginArray();
        if (this.throwable != null) {
            Throwable current = this.throwable;
            // The outermost error comes first, so a RuntimeException caused by an IOException
            // yields the RuntimeException object, then the IOException object. The loop stops when
            // getCause returns null.
            while (true) {
                Throwable error = current;
                if (error == null) {
                    break;
                }
                writeError(jsonWriter, error.getClass().getName(), error.getLocalizedMessage(), error.getStackTrace());
                current = error.getCause();
            }
        } else {
            writeError(jsonWriter, this.errorClass, this.errorMessage, this.stackTrace);
        }
        jsonWriter.endArray();
    }
}
