/*
 * Hosts an OpenGL ES 2.0 VideoRenderer inside a GLSurfaceView and passes every playback, 3D,
 * scene, subtitle and image setting straight to it. The constructor picks the EGL config, installs
 * the renderer and turns on continuous drawing. When the renderer reports that its video Surface
 * is ready, the view hands that Surface to the registered PlayerCallback so the player can output
 * frames into it. Host lifecycle calls go to GLSurfaceView, and the renderer is released when the
 * view leaves its window.
 */
package com.dordeza.rplayer.player.exo

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer

class GlPlayerView(context: Context, attrs: AttributeSet?) : GLSurfaceView(context, attrs) {
    private val videoRenderer: VideoRenderer
    private var playerCallback: PlayerCallback? = null

    init {
        setEGLContextClientVersion(2)
        // Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no
        // stencil buffer. GLSurfaceView throws if this call or setEGLContextClientVersion comes
        // after setRenderer, so the order here matters.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        setEGLContextClientVersion(2) 
        // 暂停时保留 EGL 上下文
        setPreserveEGLContextOnPause(true)
        videoRenderer = VideoRenderer(context);
        setRenderer(videoRenderer);
        // 使用 CONTINUOUSLY，由 GLSurfaceView 持续驱动渲染
        renderMode = RENDERMODE_CONTINUOUSLY
        // 设置 Surface 准备监听器
        videoRenderer.setOnSurfacePrepareListener(object : VideoRenderer.OnSurfacePrepareListener {
            // The renderer calls this once its output Surface exists.
            override fun onSurfacePrepared(surface: Surface) {
                Log.d("GlPlayerView", "Surface prepared - notifying callback")
                // If setPlayerCallback has not been called yet, the Surface is only logged here.
                // Nothing stores it, and nothing delivers it to a callback registered later.
                playerCallback?.onSurfacePrepared(surface)
            }
        })

        // 有新帧时请求渲染
        videoRenderer.setFrameAvailableListener {
            requestRender()
        }
    }

    /**
     * 设置播放器回调
     */
    fun setPlayerCallback(callback: PlayerCallback) {
        // Replaces any earlier callback, so only the latest one gets Surface notifications.
        this.playerCallback = callback
    }

    override fun onResume() {
        // The host must call this from its own onResume, because GLSurfaceView only restarts its
        // render thread here.
        super.onResume()
        // ✅ GLSurfaceView 会自动管理 EGL 上下文
        // setPreserveEGLContextOnPause(true) 在 init() 中已设置
        Log.d("GlPlayerView", "onResume")
    }

    override fun onPause() {
        // Pauses the render thread. The EGL context survives only if the device supports
        // preserving it; otherwise the renderer's GL objects are lost.
        super.onPause()
        Log.d("GlPlayerView", "onPause")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // By this point super has stopped and waited for the GL render thread, so release runs
        // after drawing has ended.
        Log.d("GlPlayerView", "onDetachedFromWindow")
        // 释放渲染器资源
        videoRenderer.release()
    }

    /**
     * 设置陀螺仪数据
     */
    fun setGyroscopeValue(x: Float, y: Float, z: Float, fov: Float) {
        // Like the other setters below, this calls the renderer directly on the caller's thread
        // rather than through queueEvent. Any hand-off to the GL thread is up to VideoRenderer.
        videoRenderer.setGyroscopeValue(x, y, z, fov)
    }

    /**
     * 更新播放模式
     */
    fun updatePlayMode(sourceType: Int, panoramicType: Int, threedType: Int, threedSceneType: Int, panoramicModeType: Int) {
        videoRenderer.updatePlayMode(sourceType, panoramicType, threedType, threedSceneType, panoramicModeType)
    }

    /**
     * 更新 3D 显示风格
     */
    fun updateDisplayStyle(style: Int, distortion: Float, distance: Float, glassesMode: Int, scaleX: Float, scaleY: Float) {
        videoRenderer.updateDisplayStyle(style, distortion, distance, glassesMode, scaleX, scaleY)
    }

    /**
     * 设置缩放
     */
    fun setScale(scale: Float) {
        videoRenderer.setScale(scale)
    }

    /**
     * 设置偏移
     */
    fun setOffset(offsetX: Float, offsetY: Float) {
        videoRenderer.setOffset(offsetX, offsetY)
    }

    /**
     * 更新场景图片
     */
    fun updateSceneImage(bitmap: Bitmap) {
        videoRenderer.updateSceneImage(bitmap)
    }

    /**
     * 更新场景参数
     */
    fun updateSceneParam(renderScene: Int, crop: Float) {
        videoRenderer.updateSceneParam(renderScene, crop)
    }

    /**
     * 更新渲染参数
     * @param effect 渲染效果类型
     * @param brightness 亮度调整
     * @param contrast 对比度调整
     * @param saturation 饱和度调整
     * @param exposure 曝光度调整
     * @param ipd 两眼间距调整
     * @param vrScene VR场景模式
     * @param vrSceneDis VR场景景距
     * @param vrSceneHeight VR场景高度
     */
    fun updateRenderParams(effect: Int, brightness: Int, contrast: Int, saturation: Int, exposure: Float, ipd: Int, vrScene: Boolean, vrSceneDis: Float, vrSceneHeight: Float) {
        videoRenderer.updateRenderParams(effect, brightness, contrast, saturation, exposure, ipd, vrScene, vrSceneDis, vrSceneHeight)
    }

    /**
     * 更新字幕纹理
     * @param buffer 字幕纹理数据
     * @param showSubtitle 是否显示字幕
     */
    fun updateSubtitle(buffer: ByteBuffer, showSubtitle: Boolean) {
        videoRenderer.updateSubtitle(buffer, showSubtitle)
    }

    /**
     * 设置视频尺寸
     */
    fun setVideoSize(width: Int, height: Int, rotate: Int) {
        videoRenderer.setVideoSize(width, height, rotate)
    }

    /**
     * 重置渲染器状态
     */
    fun reset() {
        videoRenderer.reset()
    }

    /**
     * 播放器回调接口
     */
    interface PlayerCallback {
        /**
         * Surface 准备完成
         */
        fun onSurfacePrepared(surface: Surface)
    }
}
