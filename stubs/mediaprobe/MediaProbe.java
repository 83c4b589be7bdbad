package mediaprobe;

import android.content.Context;
import android.net.Uri;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.upstream.DataReader;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.ParsableByteArray;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Helper of the ijkplayer and FFmpegMediaMetadataRetriever stand-ins: reads a media file's duration and track
// formats with ExoPlayer's extractors (no decoding), until they are known or MAX_READS reads have been made.
public final class MediaProbe implements ExtractorOutput {
    private static final int MAX_READS = 10000;

    /** A track: its C.TRACK_TYPE_* and, once read, its Format. Its samples are skipped. */
    public static final class Track implements TrackOutput {
        public final int type;
        public Format format;
        private final byte[] skipped = new byte[4096];

        Track(int type) {
            this.type = type;
        }

        @Override
        public void format(Format format) {
            this.format = format;
        }

        @Override
        public int sampleData(DataReader input, int length, boolean allowEndOfInput, int sampleDataPart) throws IOException {
            int read = input.read(skipped, 0, Math.min(length, skipped.length));
            if (read == C.RESULT_END_OF_INPUT && !allowEndOfInput) throw new EOFException();
            return read;
        }

        @Override
        public void sampleData(ParsableByteArray data, int length, int sampleDataPart) {
            data.skipBytes(length);
        }

        /**
         * Empty body: timestamps and flags are dropped along with the sample bytes, so unlike
         * ExoPlayer's own track outputs, which queue samples for rendering, this keeps only each
         * track's Format.
         */
        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
        }
    }

    public final List<Track> tracks = new ArrayList<>();
    /** 0 when the file does not tell. */
    public long durationMs;
    private final Map<Integer, Track> ids = new HashMap<>();
    private boolean tracksEnded, seekMapRead;

    @Override
    public TrackOutput track(int id, int type) {
        Track track = ids.get(id);
        if (track == null) {
            ids.put(id, track = new Track(type));
            tracks.add(track);
        }
        return track;
    }

    @Override
    public void endTracks() {
        tracksEnded = true;
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        seekMapRead = true;
        durationMs = seekMap.getDurationUs() == C.TIME_UNSET ? 0 : seekMap.getDurationUs() / 1000;
    }

    /** The first video track's format, or null. */
    public Format video() {
        for (Track track : tracks) if (track.type == C.TRACK_TYPE_VIDEO && track.format != null) return track.format;
        return null;
    }

    private boolean known() {
        if (!tracksEnded || !seekMapRead) return false;
        for (Track track : tracks) if (track.format == null) return false;
        return true;
    }

    /** Reads uri through a DefaultDataSource, or without a context through an http(s) or a file source. */
    public static MediaProbe read(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        DataSource source = context != null ? new DefaultDataSource(context, false)
                : "http".equals(scheme) || "https".equals(scheme) ? new DefaultHttpDataSource.Factory().createDataSource()
                : new FileDataSource();
        MediaProbe probe = new MediaProbe();
        Extractor extractor = null;
        try {
            ExtractorInput input = new DefaultExtractorInput(source, 0, source.open(new DataSpec(uri)));
            for (Extractor candidate : new DefaultExtractorsFactory().createExtractors(uri, source.getResponseHeaders())) {
                try {
                    if (candidate.sniff(input)) {
                        extractor = candidate;
                        break;
                    }
                } catch (EOFException ignored) {
                } finally {
                    input.resetPeekPosition();
                }
            }
            if (extractor == null) throw new IOException("Unrecognized media: " + uri);
            extractor.init(probe);
            PositionHolder seek = new PositionHolder();
            // Where a player's loading loop reads to the end of input, this stops once known()
            // holds or after MAX_READS reads, so a probe can come back with a format still null or
            // durationMs 0.
            for (int i = 0; i < MAX_READS && !probe.known(); i++) {
                int result = extractor.read(input, seek);
                if (result == Extractor.RESULT_END_OF_INPUT) break;
                if (result == Extractor.RESULT_SEEK) {
                    source.close();
                    long length = source.open(new DataSpec(uri, seek.position, C.LENGTH_UNSET));
                    input = new DefaultExtractorInput(source, seek.position,
                            length == C.LENGTH_UNSET ? C.LENGTH_UNSET : seek.position + length);
                }
            }
        } finally {
            if (extractor != null) extractor.release();
            source.close();
        }
        return probe;
    }
}
