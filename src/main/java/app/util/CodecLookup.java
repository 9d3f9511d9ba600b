/*
 * Finds codec names for a format's MIME type by walking the platform codec list with
 * CodecIterator, which fetches each MediaCodecInfo by index through the static getCodecCount and
 * getCodecInfo wrappers. findDecoderName and findEncoderName both delegate to findCodecName, and
 * getAllCodecInfos copies every codec into an array sized by the codec count. The constructor
 * accepts only KIND_REGULAR and throws UnsupportedOperationException for any other kind.
 */
package app.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Encapsulates a scheme of looking up codecs.
 */
public class CodecLookup {
    public final static int KIND_REGULAR = 0;
    public final static int KIND_ALL_CODECS = 1;

    private String findCodecName(MediaFormat format, boolean isEncoder) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        for (Iterator<MediaCodecInfo> it = new CodecIterator(); it.hasNext(); ) {
            MediaCodecInfo codecInfo = it.next();
            // Codecs of the other direction are skipped, so a decoder lookup never returns an
            // encoder name.
            if (codecInfo.isEncoder() != isEncoder)
                continue;
            List<String> supportedTypesList = Arrays.asList(codecInfo.getSupportedTypes());
            // The first codec in index order whose supported types contain the MIME string exactly
            // is returned; if none matches, the loop ends and null is returned.
            if (supportedTypesList.contains(mime))
                return codecInfo.getName();
        }
        return null;
    }

    public final String findDecoderName(MediaFormat format) {
        return findCodecName(format, false);
    }

    public final String findEncoderName(MediaFormat format) {
        return findCodecName(format, true);
    }

    private static int countCodecs() {
        return MediaCodecList.getCodecCount();
    }

    private static MediaCodecInfo codecInfoAt(int index) {
        return MediaCodecList.getCodecInfoAt(index);
    }

    public final MediaCodecInfo[] getAllCodecInfos() {
        MediaCodecInfo[] infos = new MediaCodecInfo[countCodecs()];
        int i = 0;
        for (Iterator<MediaCodecInfo> it = new CodecIterator(); it.hasNext(); ) {
            MediaCodecInfo codecInfo = it.next();
            infos[i] = codecInfo;
            ++i;
        }
        return infos;
    }

    /**
     * @param kind  one of KIND_REGULAR or KIND_ALL_CODECS.
     *              Currently, only KIND_REGULAR is implemented.
     */
    public CodecLookup(int kind) {
        if (kind != KIND_REGULAR)
            throw new UnsupportedOperationException(
                    "kind other than REGULAR_CODECS is not implemented."
            );
    }

    public final class CodecIterator implements Iterator<MediaCodecInfo> {
        /**
         * The count is read once when the iterator is created, and hasNext compares against that
         * snapshot.
         */
        private int codecTotal = CodecLookup.getCodecCount();
        /**
         * Starting at -1 lets the first next() step to index 0; with 3 codecs, hasNext is true for
         * indices 0, 1 and 2 and false after that.
         */
        private int index = -1;

        private CodecIterator() {}

        @Override
        public MediaCodecInfo next() {
            if (!hasNext())
                throw new NoSuchElementException();
            ++index;
            return CodecLookup.getCodecInfo(index);
        }

        @Override
        public boolean hasNext() {
            return (index + 1) < codecTotal;
        }

        @Override
        public void remove() {
            // The iterator only reads, so removal always throws.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Returns the number of available codecs.
     */
    public static int getCodecCount() {
        return CodecLookup.countCodecs();
    }

    /**
     * Returns the codec info at the given index.
     */
    public static MediaCodecInfo getCodecInfo(int index) {
        return CodecLookup.codecInfoAt(index);
    }
}
