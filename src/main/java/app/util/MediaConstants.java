/*
 * Shared string keys and MIME types for Android media formats, covering codec profile and level,
 * codec-specific data and rotation.
 */
package app.util;

public class MediaConstants {

    private MediaConstants() {
        super();
        // Throwing here blocks instantiation, even through reflection.
        throw new RuntimeException();
    }

    public static final String PROFILE = "profile";
    public static final String LEVEL = "level";

    public static final String CSD_0 = "csd-0";
    public static final String CSD_1 = "csd-1";

    public static final String ROTATION_DEGREES = "rotation-degrees";

    public static final String MIME_AVC = "video/avc";
    public static final String MIME_3GPP = "video/3gpp";
    public static final String MIME_VP8 = "video/x-vnd.on2.vp8";
    public static final String MIME_AAC = "audio/mp4a-latm";

}
