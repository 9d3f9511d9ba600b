/*
 * Copies the samples of one track from a MediaExtractor into a MediaSink track, one sample per
 * readSample call. The constructor hands the extractor's format for that track to the sink and
 * sizes a reusable direct buffer from its max-input-size entry. The extractor may interleave
 * several tracks, so readSample consumes a sample only when the extractor is positioned on this
 * track. When the extractor has no samples left, it writes an empty end-of-stream sample and marks
 * the reader finished.
 */
package app.util;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MediaTrackReader implements MediaTrack {
  private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
  private final MediaExtractor extractor;
  private final int trackIndex;
  private final MediaSink sink;
  private final MediaSink.MediaSinkTrack sinkTrack;
  private MediaFormat format;
  private long presentationTimeUs;
  private ByteBuffer buffer;
  private int maxInputSize;
  private boolean finished;

  public MediaTrackReader(
    MediaExtractor extractor,
    int trackIndex,
    MediaSink sink,
    MediaSink.MediaSinkTrack sinkTrack
    ) {
    this.extractor = extractor;
    this.trackIndex = trackIndex;
    this.sink = sink;
    this.sinkTrack = sinkTrack;

    format = extractor.getTrackFormat(trackIndex);
    sink.configureTrack(sinkTrack, format);

    maxInputSize = format.getInteger("max-input-size");
    buffer = ByteBuffer.allocateDirect(maxInputSize).order(ByteOrder.nativeOrder());
  }

  @Override
  public boolean isFinished() {
    return finished;
  }

  @Override
  public long getPresentationTimeUs() {
    return presentationTimeUs;
  }

  @Override
  public MediaFormat getFormat() {
    return format;
  }

  @SuppressLint("Assert")
  @Override
  public boolean readSample() {
    if (finished) return false;

    int index = extractor.getSampleTrackIndex();
    if (index < 0) {
      buffer.clear();
      bufferInfo.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
      sink.writeSample(sinkTrack, buffer, bufferInfo);
      finished = true;
      return true;
    } else if (index != trackIndex) {
      return false;
    }

    buffer.clear();
    int size = extractor.readSampleData(buffer, 0);
    boolean isSyncFrame = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
    bufferInfo.set(0, size, extractor.getSampleTime(), isSyncFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    sink.writeSample(sinkTrack, buffer, bufferInfo);
    // Updated only for real samples, never for the end-of-stream marker.
    presentationTimeUs = bufferInfo.presentationTimeUs;
    extractor.advance();
    return true;
  }

  @Override
  public void flush() {}

  @Override
  public void release() {}
}
