/*
 * Playback here is a clock, not a decoder: while playing, the position is the stored one plus
 * elapsed uptime times speed, and completion is a runnable posted for the time left. Both
 * therefore advance only as SystemClock and the main looper do (for instance when a Robolectric
 * test idles the looper), whereas the real player reports its engine's position.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import mediaprobe.MediaProbe;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

// Stand-in for ijkplayer's IjkMediaPlayer (no native code, decodes and shows nothing): reads the tracks with
// ExoPlayer's extractors and runs a playback clock on the main looper that sends the listener events.
public class IjkMediaPlayer implements IMediaPlayer {
    public static final int IJK_LOG_INFO = 4;

    /**
     * Empty: no native library is loaded, and the native_* profiling and log-level calls below are
     * likewise no-ops.
     */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    public static void native_setLogLevel(int level) {
    }

    private static final class TrackInfo implements ITrackInfo {
        private final int type, index;
        private final String language;

        TrackInfo(int type, String language, int index) {
            this.type = type;
            this.language = language;
            this.index = index;
        }

        @Override
        public int getTrackType() {
            return type;
        }

        @Override
        public String getLanguage() {
            return language;
        }

        @Override
        public int getIndex() {
            return index;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> options = new HashMap<>();
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnBufferingUpdateListener onBufferingUpdate;
    private OnSeekCompleteListener onSeekComplete;
    private OnVideoSizeChangedListener onVideoSizeChanged;
    private OnErrorListener onError;
    private OnInfoListener onInfo;
    private OnTimedTextListener onTimedText;
    private Context context;
    private Uri uri;
    private Surface surface;
    private int audioStreamType;
    private boolean screenOnWhilePlaying;
    // The running prepareAsync: reset drops it, and what it posts is then ignored.
    private Object session;
    private MediaProbe media;
    private ITrackInfo[] tracks = new ITrackInfo[0];
    // Selected track index by ITrackInfo type.
    private final int[] selected = {-1, -1, -1, -1};
    private boolean playing, renderingStarted;
    // The clock: position (ms) at uptime since, advancing at speed while playing.
    private long position, since;
    private float speed = 1f;
    private final Runnable complete = () -> {
        position = getDuration();
        playing = false;
        if (onCompletion != null) onCompletion.onCompletion(this);
    };

    // Calls of the native VR renderer: nothing is drawn here, the last values are only kept.
    boolean displayReady;
    float[] deviceMotion, deviceOffset;
    int[] videoMode;
    Object[] displayStyle, renderParams;
    float scale, sceneCrop;
    Bitmap sceneImage;
    int renderScene, showSubtitle;
    ByteBuffer subtitle;

    public IjkMediaPlayer(Context context) {
    }

    /**
     * The category is ignored, so same-named options of different categories overwrite each other,
     * and only start-on-prepared is ever read (in prepared, which starts playback when it is 1);
     * the real player hands every option to its native engine.
     */
    public void setOption(int category, String name, long value) {
        options.put(name, value);
    }

    public void setOption(int category, String name, String value) {
        options.put(name, value);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdate = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekComplete = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChanged = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfo = listener;
    }

    public void setOnTimedTextListener(OnTimedTextListener listener) {
        onTimedText = listener;
    }

    /**
     * The headers are ignored, so the probe's requests carry none of them.
     */
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        this.context = context;
        this.uri = uri;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setAudioStreamType(int streamType) {
        audioStreamType = streamType;
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        screenOnWhilePlaying = screenOn;
    }

    /** Reads the file on a background thread, then reports on the main looper. */
    public void prepareAsync() {
        Object token = session = new Object();
        Context context = this.context;
        Uri uri = this.uri;
        new Thread(() -> {
            MediaProbe read;
            try {
                read = MediaProbe.read(context, uri);
            } catch (Exception e) {
                read = null;
            }
            MediaProbe media = read;
            handler.post(() -> {
                if (session == token) prepared(media);
            });
        }).start();
    }

    private void prepared(MediaProbe media) {
        if (media == null) {
            if (onError != null) onError.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        this.media = media;
        tracks = new ITrackInfo[media.tracks.size()];
        for (int i = 0; i < tracks.length; i++) {
            MediaProbe.Track track = media.tracks.get(i);
            int type = track.type == C.TRACK_TYPE_VIDEO ? ITrackInfo.MEDIA_TRACK_TYPE_VIDEO
                    : track.type == C.TRACK_TYPE_AUDIO ? ITrackInfo.MEDIA_TRACK_TYPE_AUDIO
                    : track.type == C.TRACK_TYPE_TEXT ? ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
                    : ITrackInfo.MEDIA_TRACK_TYPE_UNKNOWN;
            tracks[i] = new TrackInfo(type, track.format != null && track.format.language != null ? track.format.language : "und", i);
            if (selected[type] < 0) selected[type] = i;
        }
        Format video = media.video();
        if (video != null && onVideoSizeChanged != null) onVideoSizeChanged.onVideoSizeChanged(this, video.width, video.height, 1, 1);
        if (video != null && video.rotationDegrees != 0 && onInfo != null) {
            onInfo.onInfo(this, MEDIA_INFO_VIDEO_ROTATION_CHANGED, video.rotationDegrees);
        }
        if (onPrepared != null) onPrepared.onPrepared(this);
        if (Long.valueOf(1).equals(options.get("start-on-prepared"))) start();
    }

    public void start() {
        if (media == null || playing) return;
        // Started again after the end, it plays from the beginning.
        if (getDuration() > 0 && position >= getDuration()) position = 0;
        playing = true;
        since = SystemClock.uptimeMillis();
        armCompletion();
        if (renderingStarted) return;
        renderingStarted = true;
        Object token = session;
        handler.post(() -> {
            if (session != token || onInfo == null) return;
            if (selected[ITrackInfo.MEDIA_TRACK_TYPE_VIDEO] >= 0) onInfo.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
            if (selected[ITrackInfo.MEDIA_TRACK_TYPE_AUDIO] >= 0) onInfo.onInfo(this, MEDIA_INFO_AUDIO_RENDERING_START, 0);
        });
    }

    public void pause() {
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(complete);
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * The seek lands at once, clamped to 0..duration (e.g. 90000 on a 60000 ms file gives 60000),
     * and onSeekComplete is posted for a later turn of the main looper.
     */
    public void seekTo(long msec) {
        position = getDuration() > 0 ? Math.max(0, Math.min(msec, getDuration())) : Math.max(0, msec);
        since = SystemClock.uptimeMillis();
        armCompletion();
        handler.post(() -> {
            if (onSeekComplete != null) onSeekComplete.onSeekComplete(this);
        });
    }

    public void setSpeed(float speed) {
        position = getCurrentPosition();
        since = SystemClock.uptimeMillis();
        this.speed = speed;
        armCompletion();
    }

    private void armCompletion() {
        handler.removeCallbacks(complete);
        if (playing && getDuration() > 0) handler.postDelayed(complete, (long) Math.ceil((getDuration() - position) / speed));
    }

    public void stop() {
        playing = false;
        session = null;
        handler.removeCallbacksAndMessages(null);
    }

    public void reset() {
        stop();
        media = null;
        tracks = new ITrackInfo[0];
        Arrays.fill(selected, -1);
        position = 0;
        renderingStarted = false;
    }

    /**
     * The same as reset here: no native resources exist, so a released stub can be given a new
     * data source and prepared again.
     */
    public void release() {
        reset();
    }

    public long getDuration() {
        return media == null ? 0 : media.durationMs;
    }

    public long getCurrentPosition() {
        if (!playing) return position;
        long now = position + (long) ((SystemClock.uptimeMillis() - since) * speed);
        return getDuration() > 0 ? Math.min(now, getDuration()) : now;
    }

    @Override
    public int getVideoWidth() {
        Format video = media == null ? null : media.video();
        return video == null ? 0 : video.width;
    }

    @Override
    public int getVideoHeight() {
        Format video = media == null ? null : media.video();
        return video == null ? 0 : video.height;
    }

    public ITrackInfo[] getTrackInfo() {
        return tracks;
    }

    public int getSelectedTrack(int trackType) {
        return selected[trackType];
    }

    public void selectTrack(int index) {
        // A stream the file lacks is refused, as the engine does: the selection stays as it was.
        if (index < 0 || index >= tracks.length) return;
        selected[tracks[index].getTrackType()] = index;
    }

    public void setupDisplay() {
        displayReady = true;
    }

    public void updateDeviceMotion(float x, float y, float z, float fov) {
        deviceMotion = new float[]{x, y, z, fov};
    }

    public void updateVideoMode(int sourceType, int panoramicType, int threedType, int threedSceneType, int panoramicModeType) {
        videoMode = new int[]{sourceType, panoramicType, threedType, threedSceneType, panoramicModeType};
    }

    public void updateDisplayStyle(int style, float distortion, float distance, int glassesMode, float scaleX, float scaleY) {
        displayStyle = new Object[]{style, distortion, distance, glassesMode, scaleX, scaleY};
    }

    public void updateScale(float scale) {
        this.scale = scale;
    }

    public void updateDeviceOffset(float offsetX, float offsetY) {
        deviceOffset = new float[]{offsetX, offsetY};
    }

    public void updateSceneImage(Bitmap bitmap) {
        sceneImage = bitmap;
    }

    public void updateSceneParam(int renderScene, float crop) {
        this.renderScene = renderScene;
        sceneCrop = crop;
    }

    public void updateSubtitle(ByteBuffer buffer, int showSubtitle) {
        subtitle = buffer;
        this.showSubtitle = showSubtitle;
    }

    public void updateRenderParams(int effect, int brightness, int contrast, int saturation, float exposure, int ipd,
                                   boolean vrScene, float vrSceneDis, float vrSceneHeight) {
        renderParams = new Object[]{effect, brightness, contrast, saturation, exposure, ipd, vrScene, vrSceneDis, vrSceneHeight};
    }
}
