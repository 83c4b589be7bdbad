/*
 * Gives a video decoder a Surface to draw into, backed by a GL external OES texture, and shows
 * each decoded frame as a cleared black view. When GLSurfaceView creates its GL surface,
 * onSurfaceCreated builds the texture, SurfaceTexture and Surface and hands the Surface to the
 * prepare listener. Each new decoded frame then fires the frame listener, and onDrawFrame latches
 * the newest image with updateTexImage before clearing. Both listeners must be set before the GL
 * surface is created, because the prepare listener is read only at that moment. release frees the
 * Surface and then its SurfaceTexture.
 */
package com.dordeza.rplayer.player.exo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.view.Surface
import java.nio.ByteBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Stand-in for the missing VR/3D video renderer (no shaders here). It makes the decoder Surface on
 * an external OES texture, latches each new frame and clears the view; the display settings
 * GlPlayerView passes in are only kept in fields.
 */
class VideoRenderer(context: Context) : GLSurfaceView.Renderer {

    /**
     * Called on the GL thread with the Surface that onSurfaceCreated has just made.
     */
    interface OnSurfacePrepareListener {
        fun onSurfacePrepared(surface: Surface)
    }

    private var surfacePrepareListener: OnSurfacePrepareListener? = null
    /**
     * Read again on every new frame, so a listener set after the surface exists still hears of
     * later frames.
     */
    private var frameAvailableListener: (() -> Unit)? = null
    /**
     * Stays null until onSurfaceCreated runs and again after release; onDrawFrame latches nothing
     * while it is null.
     */
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null

    // Last values set through GlPlayerView, in argument order
    private var gyroscope = floatArrayOf(0f, 0f, 0f, 0f)
    private var playMode = intArrayOf(0, 0, 0, 0, 0)
    private var displayStyle: List<Number> = emptyList()
    private var scale = 1f
    private var offset = floatArrayOf(0f, 0f)
    private var sceneImage: Bitmap? = null
    private var sceneParam: List<Number> = emptyList()
    private var renderParams: List<Any> = emptyList()
    private var subtitle: ByteBuffer? = null
    private var showSubtitle = false
    private var videoSize = intArrayOf(0, 0, 0)

    fun setOnSurfacePrepareListener(listener: OnSurfacePrepareListener) {
        surfacePrepareListener = listener
    }

    fun setFrameAvailableListener(listener: () -> Unit) {
        frameAvailableListener = listener
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        val textures = IntArray(1)
        // External OES textures take decoder output directly; linear filtering is set for both
        // minifying and magnifying.
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        val texture = SurfaceTexture(textures[0])
        // The listener field is read inside the lambda rather than captured, so replacing or
        // clearing it later takes effect.
        texture.setOnFrameAvailableListener { frameAvailableListener?.invoke() }
        surfaceTexture = texture
        val videoSurface = Surface(texture)
        surface = videoSurface
        // Each run of onSurfaceCreated makes a new texture and Surface, replaces both fields and
        // reports the new Surface.
        surfacePrepareListener?.onSurfacePrepared(videoSurface)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        // The viewport follows the view's size on every resize.
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        // updateTexImage must run on the thread that owns the texture's GL context, which
        // onDrawFrame does; it makes the newest frame current.
        surfaceTexture?.updateTexImage()
        // The clear is opaque black.
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
    }

    fun setGyroscopeValue(x: Float, y: Float, z: Float, fov: Float) {
        gyroscope = floatArrayOf(x, y, z, fov)
    }

    fun updatePlayMode(sourceType: Int, panoramicType: Int, threedType: Int, threedSceneType: Int, panoramicModeType: Int) {
        playMode = intArrayOf(sourceType, panoramicType, threedType, threedSceneType, panoramicModeType)
    }

    fun updateDisplayStyle(style: Int, distortion: Float, distance: Float, glassesMode: Int, scaleX: Float, scaleY: Float) {
        displayStyle = listOf(style, distortion, distance, glassesMode, scaleX, scaleY)
    }

    fun setScale(scale: Float) {
        this.scale = scale
    }

    fun setOffset(offsetX: Float, offsetY: Float) {
        offset = floatArrayOf(offsetX, offsetY)
    }

    fun updateSceneImage(bitmap: Bitmap) {
        sceneImage = bitmap
    }

    fun updateSceneParam(renderScene: Int, crop: Float) {
        sceneParam = listOf(renderScene, crop)
    }

    fun updateRenderParams(effect: Int, brightness: Int, contrast: Int, saturation: Int, exposure: Float, ipd: Int, vrScene: Boolean, vrSceneDis: Float, vrSceneHeight: Float) {
        renderParams = listOf(effect, brightness, contrast, saturation, exposure, ipd, vrScene, vrSceneDis, vrSceneHeight)
    }

    fun updateSubtitle(buffer: ByteBuffer, showSubtitle: Boolean) {
        subtitle = buffer
        this.showSubtitle = showSubtitle
    }

    fun setVideoSize(width: Int, height: Int, rotate: Int) {
        // setVideoSize stores width, height and rotation in that order; reset zeroes all three.
        videoSize = intArrayOf(width, height, rotate)
    }

    /**
     * Forgets the previous video's size. The Surface stays: ExoPlayerHolder calls this on every
     * stop and hands the same Surface to the next player.
     */
    fun reset() {
        videoSize = intArrayOf(0, 0, 0)
    }

    fun release() {
        // The Surface is released before the SurfaceTexture it wraps, and both fields are nulled,
        // so later draws skip the latch.
        surface?.release()
        surface = null
        surfaceTexture?.release()
        surfaceTexture = null
    }
}
