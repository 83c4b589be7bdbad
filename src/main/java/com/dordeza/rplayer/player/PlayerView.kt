/*
 * Wraps an ijkplayer IjkMediaPlayer in a RelativeLayout that hosts a centred TextureView, and
 * reports playback progress through a state callback. init must run first: it stores the callback
 * and adds the TextureView, whose surface texture arrives later and then fires the optional init
 * callback, after which playWithURI can build a Surface for a fresh player. Rendering settings are
 * cached in fields and reach the player only after the VIDEO_RENDERING_START info event sets
 * rendererInited; at that point every cached value is replayed. stop() tears down the player,
 * timer and surface and clears rendererInited, so each new URI starts from scratch. Progress is
 * polled on a Timer every 250 ms and handed over on the UI thread.
 */
package com.dordeza.rplayer.player

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.net.Uri
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.widget.RelativeLayout
import com.dordeza.rplayer.data.SizeF
import com.dordeza.rplayer.player.PlayerView.PlayerState.*
import com.dordeza.rplayer.utils.log
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import tv.danmaku.ijk.media.player.misc.ITrackInfo
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

/**
 * The context must be an Activity, since the cast in the activity field throws ClassCastException
 * for any other context.
 */
class PlayerView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    /**
     * StartPlay comes from the prepared listener, StartRending and Playing are reported back to
     * back on the first rendered frame, Complete from the completion listener and Error from the
     * error listener or a failed open.
     */
    enum class PlayerState {
        Error, Idle, StartPlay, StartRending, Playing, Pause, Complete
    }

    /**
     * Used only to move timer ticks onto the UI thread.
     */
    private val activity = context as Activity
    private var mAppContext: Context? = null
    private var mUri: Uri? = null
    private var mPlayer: IjkMediaPlayer? = null
    private lateinit var mTextureView: TextureView
    private var mSurfaceTexture: SurfaceTexture? = null
    private var mSurface: Surface? = null
    /**
     * Set by init, so init has to run before playWithURI or any play control reports a state.
     */
    private lateinit var mOnStateCall: (PlayerState) -> Unit
    private var mOnInitCall: (() -> Unit)? = null
    /**
     * Gates every call that reaches the renderer or the track list; true from the first rendered
     * frame until stop().
     */
    private var rendererInited = false
    private var mCurState = Idle
    /**
     * Must be set through setProgressCall before a source prepares, because the timer started in
     * the prepared listener invokes it.
     */
    private lateinit var progressCall: (Long) -> Unit

    /**
     * Cached arguments of updatePlayMode, replayed as one updateVideoMode call when rendering
     * starts.
     */
    private var sourceType = 0
    private var panoramicType = 0
    private var threedType = 0
    private var threedSceneType = 0
    private var panoramicModeType = 0

    private var style = 0
    private var distortion = 0f
    private var distance = 0f
    private var glassesMode = 0
    private var scaleX = 0f
    private var scaleY = 0f

    /**
     * Starts at 1.0 while the other cached values start at zero.
     */
    private var scale = 1.0f

    private var offsetX = 0f
    private var offsetY = 0f

    /**
     * Held only until it is pushed; pUpdateSceneImage clears it after sending, so each image
     * reaches the player once.
     */
    private var bitmap: Bitmap? = null

    private var renderScene = 0
    private var crop = 0f

    private var effect = 0
    private var brightness = 0
    private var contrast = 0
    private var saturation = 0
    private var exposure = 0f
    private var ipd = 0


    /**
     * Stores the state callback before building the view, so later state reports have a target.
     */
    fun init(stateCall: (PlayerState) -> Unit) {
        mOnStateCall = stateCall
        initVideoView(context)
    }

    /**
     * Releases any previous player first, then reports exactly one state: Idle when the player was
     * created and is preparing, or Error when creation threw IOException or
     * IllegalArgumentException. Further states arrive later from the listeners.
     */
    fun playWithURI(uri: Uri) {
        stop()
        mUri = uri
        // Idle makes togglePlay, pause and play ignore input until a listener moves the state on.
        mCurState = Idle
        try {
            createPlayer()
        } catch (e: IOException) {
            mCurState = Error
            stop()
            log("Player:: error Unable to open content: ${mUri} ,error: $e")
        } catch (e: IllegalArgumentException) {
            mCurState = Error
            stop()
            log("Player:: error Unable to open content: ${mUri} ,error: $e")
        }
        mOnStateCall(mCurState)
    }

    private fun initVideoView(context: Context) {
        mAppContext = context.applicationContext

        // Adds the TextureView, whose surface texture arrives later through its listener.
        initRenders()
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()
    }

    @Throws(IOException::class)
    private fun createPlayer() {
        // A new player is built for every URI rather than reused.
        val player = IjkMediaPlayer(context)
        // Kept at once, so playWithURI's stop() releases it if a later step throws.
        mPlayer = player
        // Options are set before setDataSource and prepareAsync.
        player.setOption(OPT_CATEGORY_PLAYER, "start-on-prepared", 1)
        player.setOption(OPT_CATEGORY_PLAYER, "overlay-format", "fcc-_es2")

        player.setOnVideoSizeChangedListener { _, videoWidth, videoHeight, _, _ ->
            log("player:: VideoSizeChanged width=$videoWidth height=$videoHeight")
        }
        player.setOnCompletionListener {
            mCurState = Complete
            mOnStateCall(mCurState)
            log("player:: PlayCompletion")
        }
        // Reports StartPlay and starts the progress timer only when the video has nonzero
        // dimensions; a source reporting 0x0 leaves the state at Idle here.
        player.setOnPreparedListener { mp ->
            if (mp.videoWidth > 0 && mp.videoHeight > 0) {
                mCurState = StartPlay
                mOnStateCall(mCurState)
                timerStart()
            }
            log("player:: Prepared")
        }
        player.setOnInfoListener { _, what, extra ->
            when (what) {
                IMediaPlayer.MEDIA_INFO_BUFFERING_START -> log("player:: info - BUFFERING_START")
                IMediaPlayer.MEDIA_INFO_BUFFERING_END -> log("player:: info - BUFFERING_END")
                // First rendered frame: the player's display is set up, then the cached settings
                // are replayed in a fixed order before the state reports.
                IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                    player.setupDisplay()
                    // Set before the replay, so any setter called from now on goes straight to the
                    // player instead of only caching.
                    rendererInited = true
                    pUpdatePlayMode()
                    pUpdateDisplayStyle()
                    pUpdateScale()
                    pUpdateOffset()
                    pUpdateSceneParam()
                    pUpdateSceneImage()
                    pUpdateRenderParams()

                    // Two reports in a row, so observers see StartRending even though the state
                    // settles on Playing.
                    mCurState = StartRending
                    mOnStateCall(mCurState)
                    mCurState = Playing
                    mOnStateCall(mCurState)

                    log("player:: info - VIDEO_RENDERING_START")
                }
                IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH -> log("player:: info - NETWORK_BANDWIDTH: $extra")
                IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING -> log("player:: info - BAD_INTERLEAVING")
                IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE -> log("player:: info - NOT_SEEKABLE")
                IMediaPlayer.MEDIA_INFO_METADATA_UPDATE -> log("player:: info - METADATA_UPDATE")
                IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE -> log("player:: info - UNSUPPORTED_SUBTITLE")
                IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT -> log("player:: info - SUBTITLE_TIMED_OUT")
                IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING -> log("player:: info - VIDEO_TRACK_LAGGING")
                IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START -> log("player:: info - AUDIO_RENDERING_START")
                IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED -> {
                    log("player:: info - VIDEO_ROTATION_CHANGED: $extra")
                    // Stored in degrees and read by getVideoSize and getRotate.
                    rotate = extra
                }
            }
            // Every info code is reported as handled, including ones not listed above.
            true
        }
        // Error makes togglePlay, pause and play no-ops until the next playWithURI.
        player.setOnErrorListener { _, what, extra ->
            mCurState = Error
            mOnStateCall(mCurState)
            log("player:: Error $what,$extra")
            true
        }
        player.setOnBufferingUpdateListener { _, _ -> }
        player.setOnSeekCompleteListener {
            log("player:: SeekComplete")
        }
        player.setOnTimedTextListener { _, timedText ->
            log("player:: TimedText ${timedText.text}")
        }
        // Uses the application context saved in initVideoView.
        player.setDataSource(mAppContext, mUri, null)
        // Needs mSurfaceTexture from onSurfaceTextureAvailable, which getIsInit reports.
        mSurface = Surface(mSurfaceTexture)
        player.setSurface(mSurface)
        player.setAudioStreamType(AudioManager.STREAM_MUSIC)
        player.setScreenOnWhilePlaying(true)
        player.setOption(OPT_CATEGORY_PLAYER, "soundtouch", 1)
        // Returns at once; progress from here on comes only through the listeners above.
        player.prepareAsync()
        requestLayout()
        invalidate()
    }

    /**
     * Empty before rendering starts; each entry pairs the reported language with the player's own
     * track index, the value setAudioTrace expects.
     */
    fun getAudioTracks(): List<AudioTrackData> {
        if (!rendererInited) return emptyList()
        val trackInfo = mPlayer!!.trackInfo
        val result = arrayListOf<AudioTrackData>()
        for (info in trackInfo!!) {
            if (info.trackType == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                result.add(AudioTrackData(info.language, info.index))
            }
        }
        return result
    }

    /**
     * Returns 0 before rendering starts, otherwise the player's selected audio track index.
     */
    fun getCurAudioIndex(): Int {
        if (!rendererInited) return 0
        return mPlayer!!.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO)
    }

    fun setAudioTrace(index: Int) {
        if (!rendererInited) return
        mPlayer!!.selectTrack(index)
    }

    private var timer: Timer? = null

    /**
     * Any running timer is cancelled first, so only one ticks; delay 0 and period 250 ms give four
     * progress reports a second, each posted from the timer thread to the UI thread.
     */
    private fun timerStart() {
        timerStop()
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                activity.runOnUiThread {
                    progressCall(getProgress())
                }
            }
        }, 0, 250)
    }

    private fun timerStop() {
        // A no-op when no timer exists.
        timer?.cancel()
        timer = null
    }

    private fun initRenders() {
        // Sized wrap_content and centred in this layout.
        mTextureView = TextureView(context)
        mTextureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // Storing the texture and then firing the init callback tells the caller that
                // playWithURI can now build a Surface.
                mSurfaceTexture = surface
                mOnInitCall?.invoke()
                val audioManager = mAppContext!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Requests permanent focus on the music stream with no listener, so focus changes
                // are not reported back.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                // Cleared so no later playback is handed the dead texture; the view releases it.
                mSurfaceTexture = null
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

            }

        }
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(CENTER_IN_PARENT)
        mTextureView.layoutParams = layoutParams
        addView(mTextureView)
    }

    /**
     * Unlike the other setters this value is not cached, so calls made before rendering starts are
     * dropped.
     */
    fun setGyroscopeValue(x: Float, y: Float, z: Float, fov: Float) {
        if (!rendererInited) return
        mPlayer?.updateDeviceMotion(x, y, z, fov)
    }

    /**
     * Caches the mode; if rendering has not started it is applied later by the replay on the first
     * rendered frame.
     */
    fun updatePlayMode(
        sourceType: Int,
        panoramicType: Int,
        threedType: Int,
        threedSceneType: Int,
        panoramicModeType: Int
    ) {
        this.sourceType = sourceType
        this.panoramicType = panoramicType
        this.threedType = threedType
        this.threedSceneType = threedSceneType
        this.panoramicModeType = panoramicModeType
        if (!rendererInited) return
        pUpdatePlayMode()
    }

    private fun pUpdatePlayMode() {
        mPlayer?.updateVideoMode(sourceType, panoramicType, threedType, threedSceneType, panoramicModeType)
    }

    /**
     * Same cache-then-push pattern as updatePlayMode.
     */
    fun updateDisplayStyle(
        style: Int,
        distortion: Float,
        distance: Float,
        glassesMode: Int,
        scaleX: Float,
        scaleY: Float
    ) {
        this.style = style
        this.distortion = distortion
        this.distance = distance
        this.glassesMode = glassesMode
        this.scaleX = scaleX
        this.scaleY = scaleY
        if (!rendererInited) return
        pUpdateDisplayStyle()
    }

    private fun pUpdateDisplayStyle() {
        mPlayer?.updateDisplayStyle(style, distortion, distance, glassesMode, scaleX, scaleY)
    }

    /**
     * Cached, so a scale set before playback still applies once rendering starts.
     */
    fun setScale(scale: Float) {
        this.scale = scale
        if (!rendererInited) return
        pUpdateScale()
    }

    private fun pUpdateScale() {
        mPlayer?.updateScale(scale)
    }

    /**
     * Cached offset, replayed by pUpdateOffset on the first rendered frame.
     */
    fun setOffset(offsetX: Float, offsetY: Float) {
        this.offsetX = offsetX
        this.offsetY = offsetY
        if (!rendererInited) return
        pUpdateOffset()
    }

    private fun pUpdateOffset() {
        mPlayer?.updateDeviceOffset(offsetX, offsetY)
    }

    /**
     * The bitmap waits in the field if rendering has not started and is sent at most once.
     */
    fun updateSceneImage(bitmap: Bitmap) {
        this.bitmap = bitmap
        if (!rendererInited) return
        pUpdateSceneImage()
    }

    private fun pUpdateSceneImage() {
        bitmap?.let {
            mPlayer?.updateSceneImage(it)
            bitmap = null
        }
    }

    /**
     * Cached scene parameters, replayed on the first rendered frame.
     */
    fun updateSceneParam(renderScene: Int, crop: Float) {
        this.renderScene = renderScene
        this.crop = crop
        if (!rendererInited) return
        pUpdateSceneParam()
    }

    private fun pUpdateSceneParam() {
        mPlayer?.updateSceneParam(renderScene, crop)
    }

    /**
     * Cached effect and picture values, replayed on the first rendered frame.
     */
    fun updateRenderParams(effect: Int, brightness: Int, contrast: Int, saturation: Int, exposure: Float, ipd: Int) {
        this.effect = effect
        this.brightness = brightness
        this.contrast = contrast
        this.saturation = saturation
        this.exposure = exposure
        this.ipd = ipd
        if (!rendererInited) return
        pUpdateRenderParams()
    }

    private fun pUpdateRenderParams() {
        // The last three arguments are always passed as false, 0f and 0f.
        mPlayer?.updateRenderParams(effect, brightness, contrast, saturation, exposure, ipd, false, 0f, 0f)
    }

    /**
     * Swaps width and height for a 90 or 270 degree rotation; for example 1920x1080 with rotate 90
     * gives 1080x1920. Returns SizeF() when there is no player.
     */
    fun getVideoSize(): SizeF {
        val player = mPlayer ?: return SizeF()
        var width = player.videoWidth.toFloat()
        var height = player.videoHeight.toFloat()
        if (rotate == 90 || rotate == 270) {
            width = player.videoHeight.toFloat()
            height = player.videoWidth.toFloat()
        }
        return SizeF(width, height)
    }

    /**
     * Toggles playback
     */
    fun togglePlay() {
        // Playing goes to Pause; Pause or Complete goes to Playing, calling start only if the
        // player is not already running. StartPlay and StartRending leave the state unchanged, yet
        // the callback still fires.
        if (mCurState == Idle || mCurState == Error) return
        mPlayer?.let {
            if (mCurState == Playing) {
                it.pause()
                mCurState = Pause
            } else if (mCurState == Pause || mCurState == Complete) {
                if (!it.isPlaying) {
                    it.start()
                }
                mCurState = Playing
            }
        }
        mOnStateCall(mCurState)
    }

    /**
     * Pause video
     */
    fun pause() {
        // The callback fires with the current state even when mPlayer is null.
        if (mCurState == Idle || mCurState == Error || mCurState == Pause) return
        mPlayer?.let {
            it.pause()
            mCurState = Pause
        }
        mOnStateCall(mCurState)
    }

    /**
     * Continuous play
     */
    fun play() {
        // Pause, Complete, StartPlay and StartRending all move to Playing here.
        if (mCurState == Idle || mCurState == Error || mCurState == Playing) return
        mPlayer?.let {
            it.start()
            mCurState = Playing
        }
        mOnStateCall(mCurState)
    }

    fun getState() = mCurState

    fun isStartPlay(): Boolean {
        // True for any state but Idle and Error, including Complete.
        return mCurState != Idle && mCurState != Error
    }

    fun isPlaying(): Boolean {
        return isStartPlay() && mCurState == Playing
    }

    fun isComplete(): Boolean {
        return mCurState == Complete
    }

    fun getDuration(): Long {
        // The player's duration, or 0 when there is no player.
        mPlayer?.let {
            return it.duration
        }
        return 0
    }

    fun getProgress(): Long {
        mPlayer?.let {
            return it.currentPosition
        }
        return 0
    }

    /**
     * Always resumes and reports Playing after seeking, even from Pause or Complete; fastSeekTo
     * below only seeks and leaves state and playback untouched.
     */
    fun seekTo(msec: Long) {
        mPlayer?.let {
            it.seekTo(msec)
            if(!it.isPlaying){
                it.start()
            }
            mCurState = Playing
            mOnStateCall(mCurState)
        }
    }

    fun fastSeekTo(msec: Long) {
        mPlayer?.seekTo(msec)
    }

    /**
     * Passed to the player directly and not cached, so a new player from playWithURI does not keep
     * it.
     */
    fun setSpeed(speed: Float) {
        mPlayer?.setSpeed(speed)
    }

    /**
     * Stop playback and release resources
     */
    fun stop() {
        // The player is stopped, reset and released before the timer and surface go, and
        // rendererInited is cleared, so later setters only cache until the next first frame.
        // mCurState is left as it was.
        mPlayer?.let {
            it.stop()
            it.reset()
            it.release()
        }
        timerStop()
        mPlayer = null
        mSurface?.release()
        mSurface = null
        rendererInited = false
    }

    fun getIsInit(): Boolean {
        // True from onSurfaceTextureAvailable until the texture is destroyed.
        return mSurfaceTexture != null
    }

    /**
     * Invoked each time a surface texture becomes available.
     */
    fun setInitCall(call: () -> Unit) {
        mOnInitCall = call
    }

    fun setProgressCall(call: (Long) -> Unit) {
        progressCall = call
    }

    /**
     * Video rotate value
     */
    private var rotate = 0

    fun getRotate() = rotate

}
