package app.util;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Streams JSON text to a Writer; the error reports are written with it.
 */
public class JsonWriter {

    /**
     * An object that writes itself as one JSON value.
     */
    public interface JsonSerializable {
        void serialize(JsonWriter writer) throws IOException;
    }

    private final Writer out;
    // One entry per open object or array: whether a value has been written in it yet.
    private final Deque<Boolean> scopes = new ArrayDeque<>();
    private boolean afterName;

    public JsonWriter(Writer out) {
        this.out = out;
    }

    public JsonWriter beginObject() throws IOException {
        return open('{');
    }

    public JsonWriter endObject() throws IOException {
        return close('}');
    }

    public JsonWriter beginArray() throws IOException {
        return open('[');
    }

    public JsonWriter endArray() throws IOException {
        return close(']');
    }

    public JsonWriter name(String name) throws IOException {
        separate();
        string(name);
        out.write(':');
        afterName = true;
        return this;
    }

    /**
     * A null value is written as JSON null.
     */
    public JsonWriter value(String value) throws IOException {
        separate();
        if (value == null) {
            out.write("null");
        } else {
            string(value);
        }
        return this;
    }

    public JsonWriter value(long value) throws IOException {
        separate();
        out.write(Long.toString(value));
        return this;
    }

    public JsonWriter value(boolean value) throws IOException {
        separate();
        out.write(Boolean.toString(value));
        return this;
    }

    public void flush() throws IOException {
        out.flush();
    }

    private JsonWriter open(char bracket) throws IOException {
        separate();
        out.write(bracket);
        scopes.push(false);
        return this;
    }

    private JsonWriter close(char bracket) throws IOException {
        scopes.pop();
        out.write(bracket);
        return this;
    }

    // Writes the comma before every value of an object or array but its first one; a value that
    // follows its name needs none.
    private void separate() throws IOException {
        if (afterName) {
            afterName = false;
            return;
        }
        if (!scopes.isEmpty()) {
            if (scopes.peek()) {
                out.write(',');
            }
            scopes.pop();
            scopes.push(true);
        }
    }

    private void string(String value) throws IOException {
        out.write('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    out.write("\\\"");
                    break;
                case '\\':
                    out.write("\\\\");
                    break;
                case '\n':
                    out.write("\\n");
                    break;
                case '\r':
                    out.write("\\r");
                    break;
                case '\t':
                    out.write("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        out.write(String.format("\\u%04x", (int) c));
                    } else {
                        out.write(c);
                    }
            }
        }
        out.write('"');
    }
}
