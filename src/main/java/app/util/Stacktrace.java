package app.util;

import java.io.IOException;

/**
 * Writes stack frames as a JSON array of {"method", "file", "lineNumber"} objects, marking the
 * app's own frames with "inProject".
 */
public class Stacktrace implements JsonWriter.JsonSerializable {

    private final Configuration config;
    private final StackTraceElement[] frames;

    public Stacktrace(Configuration config, StackTraceElement[] frames) {
        this.config = config;
        this.frames = frames;
    }

    @Override
    public void serialize(JsonWriter writer) throws IOException {
        writer.beginArray();
        if (frames != null) {
            for (StackTraceElement frame : frames) {
                writer.beginObject();
                writer.name("method").value(frame.getClassName() + "." + frame.getMethodName());
                writer.name("file").value(frame.getFileName() == null ? "Unknown" : frame.getFileName());
                writer.name("lineNumber").value(frame.getLineNumber());
                if (config.inProject(frame.getClassName())) {
                    writer.name("inProject").value(true);
                }
                writer.endObject();
            }
        }
        writer.endArray();
    }
}
