package com.dordeza.rplayer.activity

import android.app.Activity
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.data.PlayVideoType
import com.dordeza.rplayer.data.VideoInfo
import com.dordeza.rplayer.manager.PlayFromType
import com.dordeza.rplayer.manager.PlayerContext
import com.dordeza.rplayer.manager.VideoInfoManager
import com.dordeza.rplayer.player.exo.GlPlayerView
import com.dordeza.rplayer.player.exo.VideoRenderer
import com.dordeza.rplayer.utils.fileToVideoInfo
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration

/**
 * Opens the player the way a list screen does, on copies of the test clip, and plays the host's part:
 * an H.264 decoder in MediaCodecList for ExoPlayer (failing to configure when [badDecoder]) and the
 * surfaces Robolectric gives no view.
 */
class PlayerHost(count: Int = 1, badDecoder: Boolean = false) {
    val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val videos: List<VideoInfo>
    lateinit var controller: ActivityController<PlayerActivity>
    val activity: PlayerActivity get() = controller.get()

    init {
        // Frames only as the stepped clock passes them: running tweens would otherwise move the clock on
        ShadowChoreographer.setPaused(true)
        val level = CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel52 }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(DECODER).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48))
                .setProfileLevels(arrayOf(level))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
        ShadowMediaCodec.addDecoder(DECODER, ShadowMediaCodec.CodecConfig(65536, 64 * 48 * 2, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {}
            override fun onConfigured(format: MediaFormat?, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                check(!badDecoder) { "decoder failed" }
            }
        }))
        videos = (1..count).map { i ->
            val file = File(host.filesDir, "videos/clip$i.mp4")
            file.parentFile!!.mkdirs()
            javaClass.getResourceAsStream("/media/clip.mp4")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            var info: VideoInfo? = null
            VideoInfoManager.loadMetaData(host, fileToVideoInfo(file, PlayVideoType.Local), 0, true) { v, _ -> info = v }
            until { info != null }
            info!!
        }
        PlayerContext.playList = videos
        PlayerContext.playIndex = 0
        PlayerContext.playFromType = PlayFromType.Local
    }

    /** Starts the player with the Intent PlayerActivity.start builds and, with [wait], waits until it plays. */
    fun open(wait: Boolean = true): PlayerHost {
        PlayerActivity.start(host)
        controller = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        opened = this
        giveSurface()
        if (wait) until { activity.playerHolder.isPlaying() }
        return this
    }

    /** What the GL thread or the window would do: the engine view gets its surface. */
    fun giveSurface() {
        when (val view = activity.findViewById<ViewGroup>(R.id.videoView).getChildAt(0)) {
            is GlPlayerView -> (GlPlayerView::class.java.getDeclaredField("videoRenderer")
                .apply { isAccessible = true }.get(view) as VideoRenderer).onSurfaceCreated(null, null)
            is TextureView -> view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 64, 48)
        }
    }

    fun click(id: Int) = check(activity.findViewById<View>(id).performClick())

    fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()

    val progress: Long get() = activity.playerHolder.getProgress()

    /** A finger on the video at x (px): down, held for [holdMs], up; then the double-tap timeout passes. */
    fun touch(x: Float = 100f, holdMs: Long = 0, wait: Long = 400) {
        val view = activity.findViewById<View>(R.id.player_touchView)
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 100f, 0))
        run(holdMs)
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 100f, 0))
        run(wait)
    }

    /** Lets [ms] of playback pass: the main looper's clock and the player's threads. */
    fun run(ms: Long) {
        for (i in 0 until ms / STEP) step()
    }

    fun until(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            step()
        }
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP))
        Thread.sleep(STEP)
    }

    companion object {
        const val DECODER = "test.avc.decoder"
        const val STEP = 10L
        private var opened: PlayerHost? = null

        /** Ends the last opened player, so its progress timer stops writing into the next test's play list. */
        fun closeLast() {
            opened?.run { if (!activity.isDestroyed) controller.pause().stop().destroy() }
            opened = null
        }
    }
}
