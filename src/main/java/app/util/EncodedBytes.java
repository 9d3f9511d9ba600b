package app.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The bytes of a text in a given charset.
 */
public final class EncodedBytes {
    private final byte[] bytes;

    private EncodedBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Encodes the text into bytes with the charset.
     */
    public static EncodedBytes encode(String text, Charset charset) {
        return new EncodedBytes(text.getBytes(charset));
    }

    /**
     * Returns the bytes in Base64 on a single line, without line breaks.
     */
    public String toBase64() {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
