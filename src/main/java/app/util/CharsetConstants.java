package app.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Charsets used when turning text into bytes.
 */
public final class CharsetConstants {
    /** The charset used when none is given. */
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    private CharsetConstants() {
        // Constants class
    }
}
