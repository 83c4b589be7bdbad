/*
 * Plays a media URI through IjkMediaPlayer behind the IPlayer interface and draws it into a
 * TextureView placed in a caller-supplied RelativeLayout. init must come first: it stores the
 * context, activity and state callback and adds the TextureView, whose surface-available callback
 * stores the SurfaceTexture and fires the init callback. playWithURI then builds a player on that
 * texture, and its listeners move mCurState forward and report it through the state callback.
 * Display and render settings are cached in fields and sent to the player right away only after
 * rendering has started; the rendering-start event sends all cached values at once. stop()
 * releases the player, surface and progress timer, and each playWithURI calls it first.
 */
package com.dordeza.rplayer.player

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import android.widget.RelativeLayout
import com.dordeza.rplayer.data.SizeF
import com.dordeza.rplayer.utils.log
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Timer
import java.util.TimerTask
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import tv.danmaku.ijk.media.player.IjkTimedText
import tv.danmaku.ijk.media.player.misc.ITrackInfo

class FFPlayerHolder : IPlayer {
    private lateinit var mContext: Context
    private lateinit var activity: Activity
    /**
     * Null whenever no playback is set up: before the first playWithURI and after every stop().
     */
    private var mPlayer: IjkMediaPlayer? = null
    private var mOnInitCall: (() -> Unit)? = null
    /**
     * Only assigned in init, so any method that reports state throws if init was not called first.
     */
    private lateinit var mOnStateCall: (state: PlayerState) -> Unit
    /**
     * Lateinit: setProgressCall must run before a video is prepared, because the progress timer
     * calls this from its first tick.
     */
    private lateinit var progressCall: (progress: Long) -> Unit
    private var mCurState: PlayerState = PlayerState.Idle
    private var mSurfaceTexture: SurfaceTexture? = null
    private var mSurface: Surface? = null
    private lateinit var container: RelativeLayout
    private lateinit var mTextureView: TextureView
    /**
     * Gate for every setting and track call: false until VIDEO_RENDERING_START fires, and false
     * again after stop().
     */
    private var rendererInited: Boolean = false
    private var mUri: Uri? = null

    /**
     * Cached display settings; each setter stores its values here so they can be replayed when
     * rendering starts on a new player.
     */
    private var sourceType: Int = 0
    private var panoramicType: Int = 0
    private var threedType: Int = 0
    private var threedSceneType: Int = 0
    private var panoramicModeType: Int = 0
    private var style: Int = 0
    private var distortion: Float = 0f
    private var distance: Float = 0f
    private var glassesMode: Int = 0
    private var scaleX: Float = 0f
    private var scaleY: Float = 0f
    private var scale: Float = 1f
    private var offsetX: Float = 0f
    private var offsetY: Float = 0f
    /**
     * One-shot image: held only until it has been sent to the player once, then cleared.
     */
    private var bitmap: Bitmap? = null
    private var renderScene: Int = 0
    private var crop: Float = 0f

    override fun isExoPlayer(): Boolean = false

    // 特效
    private var effect: Int = 0
    // 亮度模式
    private var brightness: Int = 0
    // 对比度
    private var contrast: Int = 0
    // 饱和度
    private var saturation: Int = 0
    // 曝光
    private var exposure: Float = 0f
    // 瞳距
    private var ipd: Int = 0
    // 虚拟场景
    private var vrScene: Boolean = false
    private var vrSceneDis: Float = 0f
    private var vrSceneHeight: Float = 0f

    /**
     * The container's context must be an Activity, or the cast throws; the activity is later used
     * to post progress updates to the UI thread.
     */
    override fun init(container: RelativeLayout, stateCall: (state: PlayerState) -> Unit) {
        activity = container.context as Activity
        this.container = container
        this.mContext = container.context
        mOnStateCall = stateCall
        initVideoView()
    }

    /**
     * Any previous player is released first, so two players never exist at once.
     */
    override fun playWithURI(uri: Uri) {
        stop()
        mUri = uri
        mCurState = PlayerState.Idle
        try {
            createPlayer()
        } catch (e: IOException) {
            mCurState = PlayerState.Error
            stop()
            log("Player:: error Unable to open content: $mUri ,error: $e")
        } catch (e: IllegalArgumentException) {
            mCurState = PlayerState.Error
            stop()
            log("Player:: error Unable to open content: $mUri ,error: $e")
        }
        // Reports Idle on success, since readiness arrives later through the prepared and info
        // listeners, or Error if opening the content threw.
        mOnStateCall(mCurState)
    }
    /**
     * Adds the TextureView and takes focus on the container so it can receive key input.
     */
    private fun initVideoView() {
        initRenders()
        container.isFocusable = true
        container.isFocusableInTouchMode = true
        container.requestFocus()
    }

    private fun createPlayer() {
        val player = IjkMediaPlayer(mContext)
        // Kept at once, so playWithURI's stop() releases it if a later step throws.
        mPlayer = player
        // The player starts on its own once prepared, which is why the prepared listener reports
        // StartPlay without calling start().
        player.setOption(OPT_CATEGORY_PLAYER, "start-on-prepared", 1)
        player.setOption(OPT_CATEGORY_PLAYER, "overlay-format", "fcc-_es2")
        player.setOnVideoSizeChangedListener { mp: IMediaPlayer, width: Int, height: Int, sar_num: Int, sar_den: Int ->
            log("player:: VideoSizeChanged width=$width height=$height")
        }

        player.setOnCompletionListener { mp: IMediaPlayer? ->
            mCurState = PlayerState.Complete
            mOnStateCall(mCurState)
            log("player:: PlayCompletion")
        }

        // StartPlay and the progress timer only happen for media with a nonzero video size;
        // audio-only content stays in Idle and gets no progress updates.
        player.setOnPreparedListener { mp: IMediaPlayer ->
            if (mp.videoWidth > 0 && mp.videoHeight > 0) {
                mCurState = PlayerState.StartPlay
                mOnStateCall(mCurState)
                timerStart()
            }
            log("player:: Prepared")
        }

        player.setOnInfoListener { mp: IMediaPlayer?, what: Int, extra: Int ->
            when (what) {
                // First video frame: from here the player accepts settings, so all values cached
                // while rendererInited was false are pushed in one pass.
                IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                    player.setupDisplay()
                    rendererInited = true
                    pUpdatePlayMode()
                    pUpdateDisplayStyle()
                    pUpdateScale()
                    pUpdateOffset()
                    pUpdateSceneParam()
                    pUpdateSceneImage()
                    pUpdateRenderParams()
                    // Two states are reported in a row, StartRending and then Playing, so
                    // listeners see both even though only Playing remains in mCurState.
                    mCurState = PlayerState.StartRending
                    mOnStateCall(mCurState)
                    mCurState = PlayerState.Playing
                    mOnStateCall(mCurState)
                    log("player:: info - VIDEO_RENDERING_START")
                }
                IMediaPlayer.MEDIA_INFO_BUFFERING_START -> log("player:: info - BUFFERING_START")
                IMediaPlayer.MEDIA_INFO_BUFFERING_END -> log("player:: info - BUFFERING_END")
                IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START -> log("player:: info - AUDIO_RENDERING_START")
                IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING -> log("player:: info - VIDEO_TRACK_LAGGING")
                IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING -> log("player:: info - BAD_INTERLEAVING")
                IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH -> log("player:: info - NETWORK_BANDWIDTH: $extra")
                IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE -> log("player:: info - NOT_SEEKABLE")
                IMediaPlayer.MEDIA_INFO_METADATA_UPDATE -> log("player:: info - METADATA_UPDATE")
                IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE -> log("player:: info - UNSUPPORTED_SUBTITLE")
                IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT -> log("player:: info - SUBTITLE_TIMED_OUT")
                // The rotation in degrees is saved for getVideoSize, which swaps width and height
                // for 90 and 270.
                IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED -> {
                    log("player:: info - VIDEO_ROTATION_CHANGED: $extra")
                    rotate = extra
                }
            }
            true
        }
        player.setOnErrorListener { mp: IMediaPlayer?, what: Int, extra: Int ->
            mCurState = PlayerState.Error
            mOnStateCall(mCurState)
            log("player:: Error $what,$extra")
            true
        }
        player.setOnBufferingUpdateListener { _: IMediaPlayer, _: Int -> }
        player.setOnSeekCompleteListener { _: IMediaPlayer? -> log("player:: SeekComplete") }
        player.setOnTimedTextListener { mp: IMediaPlayer?, text: IjkTimedText -> log("player:: TimedText " + text.text) }
        // The player is given the URI set by playWithURI, with no extra headers, and is drawn into
        // a new Surface made from the TextureView's texture.
        player.setDataSource(mContext, mUri, null)
        mSurface = Surface(mSurfaceTexture)
        player.setSurface(mSurface)
        player.setAudioStreamType(AudioManager.STREAM_MUSIC) //设置播放的管道
        player.setScreenOnWhilePlaying(true)
        player.setOption(OPT_CATEGORY_PLAYER, "soundtouch", 1) // 倍速时能保证音频不变调
        // Preparation runs asynchronously; everything after this point is driven by the listeners
        // set above.
        player.prepareAsync()
        container.requestLayout()
        container.invalidate()
    }

    /**
     * Returns an empty list until rendering has started; afterwards, the language and index of
     * each audio track in the player's track info.
     */
    override fun getAudioTracks(): List<AudioTrackData> {
            if (!rendererInited) {
                return listOf()
            }
            return mPlayer!!.trackInfo.filter { it.trackType == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO }.map {
                AudioTrackData(it.language, it.index)
            }
        }
    /**
     * Returns 0 until rendering has started; otherwise the index the player reports as its
     * selected audio track.
     */
    override fun getCurAudioIndex(): Int {
            if (!rendererInited) {
                return 0
            }
            return mPlayer!!.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO)
        }

    /**
     * Ignored until rendering has started; the index is passed to the player as is.
     */
    override fun setAudioTrace(index: Int) {
        if (!rendererInited) {
            return
        }
        mPlayer!!.selectTrack(index)
    }

    private var timer: Timer? = null

    /**
     * Any earlier timer is cancelled first, so only one ticks at a time; it fires immediately and
     * then every 250 ms.
     */
    private fun timerStart() {
        timerStop()
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                // TimerTask runs on the timer's own thread, so the progress callback is posted to
                // the UI thread.
                activity.runOnUiThread {
                    progressCall(getProgress())
                }
            }
        }, 0, 250)
    }

    /**
     * Cancelling is idempotent; calling this with no timer does nothing.
     */
    private fun timerStop() {
        timer?.cancel()
        timer = null
    }

    //初始化渲染器
    private fun initRenders() {
        mTextureView = TextureView(mContext)
        mTextureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            // Runs each time a texture becomes available. It stores the texture, tells the caller
            // playback may begin, and requests music-stream audio focus with no listener.
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                mSurfaceTexture = surface
                mOnInitCall?.invoke()
                val audioManager = mContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                // Cleared so no later playback is handed the dead texture; TextureView releases it.
                mSurfaceTexture = null
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
        // The view wraps its content and is centred in the container.
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        mTextureView.layoutParams = params
        container.addView(mTextureView)
    }

    /**
     * Kept across stop(), so a new video that sends no rotation event reuses the last value.
     */
    private var rotate = 0

    /**
     * Motion values are dropped, not cached, while rendering has not started.
     */
    override fun setGyroscopeValue(x: Float, y: Float, z: Float, fov: Float) {
        if (!rendererInited) {
            return
        }
        mPlayer?.updateDeviceMotion(x, y, z, fov)
    }

    /**
     * Like the other update methods: always cache, and forward only after rendering has started;
     * otherwise pUpdatePlayMode sends the values at the next VIDEO_RENDERING_START.
     */
    override fun updatePlayMode(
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
        if (!rendererInited) {
            return
        }
        pUpdatePlayMode()
    }

    private fun pUpdatePlayMode() {
        mPlayer?.updateVideoMode(sourceType, panoramicType, threedType, threedSceneType, panoramicModeType)
    }

    override fun updateDisplayStyle(style: Int, distortion: Float, distance: Float, glassesMode: Int, scaleX: Float, scaleY: Float) {
        this.style = style
        this.distortion = distortion
        this.distance = distance
        this.glassesMode = glassesMode
        this.scaleX = scaleX
        this.scaleY = scaleY
        if (!rendererInited) {
            return
        }
        pUpdateDisplayStyle()
    }

    private fun pUpdateDisplayStyle() {
        mPlayer?.updateDisplayStyle(style, distortion, distance, glassesMode, scaleX, scaleY)
    }

    override fun setScale(scale: Float) {
        this.scale = scale
        if (!rendererInited) {
            return
        }
        pUpdateScale()
    }

    private fun pUpdateScale() {
        mPlayer?.updateScale(scale)
    }

    override fun setOffset(offsetX: Float, offsetY: Float) {
        this.offsetX = offsetX
        this.offsetY = offsetY
        if (!rendererInited) {
            return
        }
        pUpdateOffset()
    }

    private fun pUpdateOffset() {
        mPlayer?.updateDeviceOffset(offsetX, offsetY)
    }

    override fun updateSceneImage(bitmap: Bitmap) {
        this.bitmap = bitmap
        if (!rendererInited) {
            return
        }
        pUpdateSceneImage()
    }

    /**
     * Clearing after sending means an image set before rendering is applied once at rendering
     * start; a later video does not get it again unless updateSceneImage is called again.
     */
    private fun pUpdateSceneImage() {
        if (bitmap != null) {
            mPlayer?.updateSceneImage(bitmap!!)
            bitmap = null
        }
    }

    override fun updateSceneParam(renderScene: Int, crop: Float) {
        this.renderScene = renderScene
        this.crop = crop
        if (!rendererInited) {
            return
        }
        pUpdateSceneParam()
    }

    private fun pUpdateSceneParam() {
        mPlayer?.updateSceneParam(renderScene, crop)
    }

    override fun updateRenderParams(
            effect: Int,
            brightness: Int,
            contrast: Int,
            saturation: Int,
            exposure: Float,
            ipd: Int,
            vrScene: Boolean,
            vrSceneDis: Float,
            vrSceneHeight: Float
    ) {
        this.effect = effect
        this.brightness = brightness
        this.contrast = contrast
        this.saturation = saturation
        this.exposure = exposure
        this.ipd = ipd
        this.vrScene = vrScene
        this.vrSceneDis = vrSceneDis
        this.vrSceneHeight = vrSceneHeight
        if (!rendererInited) {
            return
        }
        pUpdateRenderParams()
    }

    /**
     * Not gated on rendererInited: the buffer goes straight to the current player, if any, with
     * the visibility flag as 1 or 0.
     */
    override fun updateSubtitle(buffer: ByteBuffer, showSubtitle: Boolean) {
        mPlayer?.updateSubtitle( buffer, if(showSubtitle) 1 else 0)
    }

    private fun pUpdateRenderParams() {
        mPlayer?.updateRenderParams(effect, brightness, contrast, saturation, exposure, ipd, vrScene, vrSceneDis, vrSceneHeight)
    }

    /**
     * Returns an empty SizeF with no player. With rotate 90, a 1920x1080 video reports 1080x1920,
     * so the size matches the displayed orientation.
     */
    override fun getVideoSize(): SizeF {
            val player = mPlayer ?: return SizeF()
            var width = player.videoWidth.toFloat()
            var height = player.videoHeight.toFloat()
            if (rotate == 90 || rotate == 270) {
                width = player.videoHeight.toFloat()
                height = player.videoWidth.toFloat()
            }
            return SizeF(width, height)
        }


    //播放控制
    override fun togglePlay() {
        // Playing goes to Pause and Pause or Complete goes to Playing; other started states such
        // as StartPlay stay as they are, but the callback still reports them.
        if (mCurState != PlayerState.Idle && mCurState != PlayerState.Error) {
            mPlayer?.let {
                if (mCurState == PlayerState.Playing) {
                    // playing => pause
                    it.pause()
                    mCurState = PlayerState.Pause
                } else if (mCurState == PlayerState.Pause || mCurState == PlayerState.Complete) {
                    // pause / Complete => playing
                    if (!it.isPlaying) it.start()
                    mCurState = PlayerState.Playing
                }
            }
            mOnStateCall(mCurState)
        }
    }

    override fun pause() {
        // If mPlayer is null the state is left unchanged, but the callback still fires with the
        // current state.
        if (mCurState != PlayerState.Idle && mCurState != PlayerState.Error && mCurState != PlayerState.Pause) {
            mPlayer?.let {
                it.pause()
                mCurState = PlayerState.Pause
            }
            mOnStateCall(mCurState)
        }
    }
    override fun play() {
        if (mCurState != PlayerState.Idle && mCurState != PlayerState.Error && mCurState != PlayerState.Playing) {
            mPlayer?.let {
                it.start()
                mCurState = PlayerState.Playing
            }
            mOnStateCall(mCurState)
        }
    }

    override fun isStartPlay(): Boolean {
        // True for any state other than Idle and Error, including Pause and Complete.
        return !(mCurState == PlayerState.Idle || mCurState == PlayerState.Error)
    }

    override fun isPlaying(): Boolean {
        return isStartPlay() && mCurState == PlayerState.Playing
    }

    override fun getDuration(): Long {
        return if (mPlayer != null) mPlayer!!.duration else 0
    }

    override fun getProgress(): Long {
        return if (mPlayer != null) mPlayer!!.currentPosition else 0
    }

    /**
     * Resumes playback after the seek and reports Playing, even if the player was paused before.
     */
    override fun seekTo(msec: Long) {
        mPlayer?.let {
            it.seekTo(msec)
            if (!it.isPlaying) it.start()
            mCurState = PlayerState.Playing
            mOnStateCall(mCurState)
        }
    }

    /**
     * Seeks without touching play state or calling the state callback.
     */
    override fun fastSeekTo(msec: Long) {
        mPlayer?.let {
            it.seekTo(msec)
        }
    }

    override fun setSpeed(speed: Float) {
        mPlayer?.let {
            it.setSpeed(speed)
        }
    }

    /**
     * The player is stopped, reset and released in that order, then the Surface is freed.
     * mCurState is left as it was; callers see the new state only when playWithURI reports Idle.
     */
    override fun stop() {
        if (mPlayer != null) {
            mPlayer!!.stop()
            mPlayer!!.reset()
            mPlayer!!.release()
        }
        timerStop()
        mPlayer = null
        mSurface?.release()
        mSurface = null
        rendererInited = false
    }

    /**
     * True while the TextureView's surface exists, from the available callback until it is
     * destroyed.
     */
    override fun getIsInit(): Boolean {
        return mSurfaceTexture != null
    }

    override fun setInitCall(call: () -> Unit) {
        mOnInitCall = call
    }

    override fun setProgressCall(call: (progress: Long) -> Unit) {
        progressCall = call
    }
}
