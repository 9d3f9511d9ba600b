package app.util;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Receives the samples of one or more tracks, such as a muxer writing them to a file.
 */
public interface MediaSink {
    /** The tracks a sink accepts. */
    enum MediaSinkTrack {
        VIDEO,
        AUDIO
    }

    /**
     * Sets the format of a track; called before any sample of that track is written.
     */
    void configureTrack(MediaSinkTrack track, MediaFormat format);

    /**
     * Writes one sample of the track; info gives its size, time and flags, and a sample flagged
     * with end of stream ends the track.
     */
    void writeSample(MediaSinkTrack track, ByteBuffer buffer, MediaCodec.BufferInfo info);
}
