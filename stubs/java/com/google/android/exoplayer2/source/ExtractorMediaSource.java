// Stand-in for ExoPlayer 2.x's ExtractorMediaSource: one clip, a local MP4 file, whose length is
// read from the file's own header (the mvhd box: timescale and duration).
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.FileDataSourceFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public final class ExtractorMediaSource implements MediaSource {

    private final Uri uri;

    private ExtractorMediaSource(Uri uri) {
        this.uri = uri;
    }

    @Override
    public long[] loadWindowDurationsMs() throws IOException {
        if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
            throw new IOException("Not a local file: " + uri);
        }
        return new long[]{readDurationMs(new File(uri.getPath()))};
    }

    /**
     * Only an MP4 movie header gives a length here, and any other file fails with IOException;
     * ExoPlayer's extractors also read other containers.
     */
    private static long readDurationMs(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long[] moov = findBox(in, 0, in.length(), "moov");
            long[] mvhd = moov == null ? null : findBox(in, moov[0], moov[1], "mvhd");
            if (mvhd == null) {
                throw new IOException("No MP4 movie header in " + file);
            }
            in.seek(mvhd[0]);
            int version = in.readUnsignedByte();
            in.skipBytes(3);
            long timescale;
            long duration;
            if (version == 1) {
                in.skipBytes(16);
                timescale = in.readInt() & 0xFFFFFFFFL;
                duration = in.readLong();
            } else {
                in.skipBytes(8);
                timescale = in.readInt() & 0xFFFFFFFFL;
                duration = in.readInt() & 0xFFFFFFFFL;
            }
            if (timescale == 0) {
                throw new IOException("MP4 movie header without timescale in " + file);
            }
            return duration * 1000 / timescale;
        }
    }

    /**
     * Finds the box of the given type among the boxes from start to end; returns the start of its
     * content and its end, or null.
     */
    private static long[] findBox(RandomAccessFile in, long start, long end, String type) throws IOException {
        long position = start;
        while (position + 8 <= end) {
            in.seek(position);
            long size = in.readInt() & 0xFFFFFFFFL;
            byte[] name = new byte[4];
            in.readFully(name);
            long headerSize = 8;
            if (size == 1) {
                size = in.readLong();
                headerSize = 16;
            } else if (size == 0) {
                size = end - position;
            }
            if (size < headerSize) {
                return null;
            }
            if (type.equals(new String(name, StandardCharsets.US_ASCII))) {
                return new long[]{position + headerSize, Math.min(position + size, end)};
            }
            position += size;
        }
        return null;
    }

    public static final class Factory {

        /**
         * The data source factory is ignored and files are opened directly; ExoPlayer's source
         * reads media through the factory's data sources.
         */
        public Factory(FileDataSourceFactory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri);
        }
    }
}
