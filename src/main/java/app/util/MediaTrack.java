package app.util;

import android.media.MediaFormat;

/**
 * One track of media that is read sample by sample.
 */
public interface MediaTrack {
    /** Returns whether the track has reached its end and is read no further. */
    boolean isFinished();

    /** Returns the presentation time, in microseconds, of the sample read last. */
    long getPresentationTimeUs();

    /** Returns the format of the track. */
    MediaFormat getFormat();

    /**
     * Reads the next sample of the track, returning false when no sample of this track was read.
     */
    boolean readSample();

    /** Hands on any samples still held. */
    void flush();

    /** Frees the resources of the track. */
    void release();
}
