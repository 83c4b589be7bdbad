package wseemann.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import com.google.android.exoplayer2.Format;
import java.io.File;
import java.io.IOException;
import mediaprobe.MediaProbe;

// Stand-in for FFmpegMediaMetadataRetriever (native FFmpeg code in the real library): duration, video size and
// rotation are read with ExoPlayer's extractors; no frame is decoded, so getFrameAtTime gives null.
public class FFmpegMediaMetadataRetriever {
    public static final String METADATA_KEY_DURATION = "duration";
    public static final String METADATA_KEY_VIDEO_WIDTH = "video_width";
    public static final String METADATA_KEY_VIDEO_HEIGHT = "video_height";
    public static final String METADATA_KEY_VIDEO_ROTATION = "rotate";
    public static final int OPTION_CLOSEST = 3;

    private MediaProbe media;

    public void setDataSource(Context context, Uri uri) {
        media = read(context, uri);
    }

    public void setDataSource(String path) {
        media = read(null, path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path)));
    }

    private static MediaProbe read(Context context, Uri uri) {
        try {
            return MediaProbe.read(context, uri);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The value as text, or null when the file has none. */
    public String extractMetadata(String key) {
        Format video = media.video();
        switch (key) {
            case METADATA_KEY_DURATION:
                return media.durationMs > 0 ? String.valueOf(media.durationMs) : null;
            case METADATA_KEY_VIDEO_WIDTH:
                return video == null ? null : String.valueOf(video.width);
            case METADATA_KEY_VIDEO_HEIGHT:
                return video == null ? null : String.valueOf(video.height);
            case METADATA_KEY_VIDEO_ROTATION:
                return video == null ? null : String.valueOf(video.rotationDegrees);
            default:
                // Any other key, including those the real retriever fills from FFmpeg metadata
                // such as title, artist or codec names, gives null here.
                return null;
        }
    }

    public Bitmap getFrameAtTime(long timeUs, int option) {
        return null;
    }

    public void release() {
        media = null;
    }
}
