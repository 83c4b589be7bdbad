/*
 * Computes the scale and pan offset of a video drawn in a GL view from the video size, view size,
 * zoom and play mode, and reports them through the two callbacks given to initCall. Scale depends
 * on the source type and, for 3D sources, on the scene type. In 3D Full mode, updateScale also
 * builds the pan limits in rect, which updateOffset clamps against. While recenter animates
 * offsets back to zero, updateOffset input is ignored.
 */
package com.dordeza.rplayer.player

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import com.dordeza.rplayer.data.InsetsF
import com.dordeza.rplayer.data.PlayModeData
import com.dordeza.rplayer.data.PointF
import com.dordeza.rplayer.data.SizeF
import com.dordeza.rplayer.data.Video3DSceneType
import com.dordeza.rplayer.data.VideoSourceType

class GLHelper {
    /**
     * Video and view sizes are divisors in updateScale; starting at 1 keeps the first ratios
     * finite.
     */
    private var videoWidth: Float = 1.0f
    private var videoHeight: Float = 1.0f
    private var zoom: Float = 1.0f
    private var modeData: PlayModeData = PlayModeData()
    private var viewWidth: Float = 1.0f
    private var viewHeight: Float = 1.0f
    /**
     * updateOffset clamps offsetDisX between rect.bottom and rect.top, and offsetDisY between
     * rect.right and rect.left. Only the 3D Full branch of updateScale sets it, and resetValues
     * puts it back to InsetsF().
     */
    private var rect: InsetsF = InsetsF()
    private var scale: Float = 1.0f
    private var offsetDisX: Float = 0F
    private var offsetDisY: Float = 0F
    /**
     * True while recenter is animating; updateOffset returns early meanwhile.
     */
    private var recenterRuning = false

    //    初始化修改
    private lateinit var scaleCall: (Float) -> Unit
    private lateinit var offsetCall: (Float, Float) -> Unit
    /**
     * Must run before setViewSize, updatePlayModeData, setZoom, updateOffset, reset or recenter,
     * because calling an unset lateinit callback throws UninitializedPropertyAccessException.
     */
    fun initCall(scale: (Float) -> Unit, offset: (Float, Float) -> Unit) {
        this.scaleCall = scale
        this.offsetCall = offset
    }

    /**
     * Does not recompute or report scale; resetVideoSize overwrites the 100 sizes right after.
     */
    private fun resetValues() {
        videoWidth = 100f
        videoHeight = 100f
        zoom = 1f
        offsetDisX = 0f
        offsetDisY = 0f
        modeData = PlayModeData()
        rect = InsetsF()
    }

    fun setViewSize(size: SizeF) {
        viewWidth = size.width
        viewHeight = size.height
        updateScale()
    }

    /**
     * Scale is not recomputed here; the new size takes effect at the next setViewSize,
     * updatePlayModeData or setZoom.
     */
    fun resetVideoSize(size: SizeF) {
        resetValues()
        videoWidth = size.width
        videoHeight = size.height
    }

    fun updatePlayModeData(data: PlayModeData) {
        modeData = data
        updateScale()
    }

    fun updateOffset(point: PointF) {
        if (recenterRuning) {
            return
        }
        var x = offsetDisX
        var y = offsetDisY
        // The drag delta is multiplied by 800 * zoom, so the same gesture pans further when zoomed
        // in; with zoom 2, point.x 0.01 moves x by 16.
        val px = 800 * zoom
//        注意是减去最高不能加上
        x -= point.x * px
        y -= point.y * px

        // Clamp example: with rect.top 5 and rect.bottom -5, x = -8 becomes max(-8, -5) = -5.
        if (x > 0) {
            x = Math.min(x, rect.top)
        } else {
            x = Math.max(x, rect.bottom)
        }
        if (y > 0) {
            y = Math.min(y, rect.left)
        } else {
            y = Math.max(y, rect.right)
        }

        offsetDisX = x
        offsetDisY = y
        // The callback receives Y first, then X.
        offsetCall(offsetDisY, offsetDisX)
    }

    /**
     * The animated path runs for 300 ms from the current zoom to the target, setting zoom and
     * calling updateScale on every frame. This means rect and scaleCall follow each intermediate
     * value.
     */
    fun setZoom(zoom: Float, ani: Boolean) {
        if (!ani) {
            this.zoom = zoom
            updateScale()
        } else {
            val zoomTarget = object {
                var v = 0f
            }
            ObjectAnimator.ofFloat(zoomTarget, "v", this.zoom, zoom).apply {
                duration = 300
                addUpdateListener {
                    this@GLHelper.zoom = it.animatedValue as Float
                    updateScale()
                }
                start()
            }
        }
    }

    private fun updateScale() {
        // Normal fits the whole video inside the view. For a 1920x1080 video in a 1000x1000 view,
        // 1.78 > 1 gives scale 1000/1920 ≈ 0.52.
        scale = if (modeData.sourceType === VideoSourceType.Normal) {
//              普通播放器
//            根据宽高比例自动适配到容器内
            if (videoWidth / videoHeight > viewWidth / viewHeight) {
                viewWidth / videoWidth
            } else {
                viewHeight / videoHeight
            }

        } else if (modeData.sourceType === VideoSourceType.ThreeD) {
            // Each 3D half gets half the view width, so fitting uses vw in place of viewWidth.
            val vw = viewWidth / 2
            if (modeData.threedSceneType === Video3DSceneType.Normal) {
//              3D普通模式
                if (videoWidth / videoHeight > vw / viewHeight) {
                    vw / videoWidth
                } else {
                    viewHeight / videoHeight
                }
            } else if (modeData.threedSceneType === Video3DSceneType.Full) {
//              3D全屏模式
//                  1.计算出冲满屏幕的缩放比例
                val fillScale = if (videoWidth / videoHeight > vw / viewHeight) {
                    viewHeight / videoHeight
                } else {
                    vw / videoWidth
                }
//                    2.算出超出的部分 最高不能看到上下黑框
//                这里就得*刚才的缩放比例 注意初始比例
//                    3.乘上缩放倍数后再放大20%
                val zoomedScale = fillScale * zoom * 1.2f
                val halfExtraWidth = Math.max(0f, videoWidth * zoomedScale - viewWidth / 2) / 2
                val halfExtraHeight = Math.max(0f, videoHeight * zoomedScale - viewHeight) / 2
//                    4.计算出向右最大和向下最大的部分 向左 向上是负数
                rect = InsetsF(halfExtraHeight, halfExtraWidth, -halfExtraHeight, -halfExtraWidth)

                zoomedScale
            } else {
                // Ordinals above 4 fit into a 16:9 box as tall as the view. Ordinals 2 to 4 fit
                // into a 16:9 box whose width is 0.68 of half the view width. Any other scene type
                // reaching here gets 1.0.
                if (modeData.threedSceneType.ordinal > 1) {
//                      3D半屏横向模式 和 全屏横向模式
                    if (modeData.threedSceneType.ordinal > 4) {
                        val vw2 = viewHeight * (16f / 9f)
                        if (videoWidth / videoHeight > vw2 / viewHeight) {
                            vw2 / videoWidth
                        } else {
                            viewHeight / videoHeight
                        }
                    } else {
                        val vw2 = viewWidth * 0.68f / 2
                        val vh2 = vw2 * (9f / 16f)
                        if (videoWidth / videoHeight > vw2 / vh2) {
                            vw2 / videoWidth
                        } else {
                            vh2 / videoHeight
                        }
                    }
                } else {
                    1.0f
                }
            }
        } else {
            1.0f
        }
        // Reported on every call, even when the value has not changed.
        this.scaleCall(this.scale)
    }

    /**
     * Starts two 300 ms animators with no guard against a running recenter. Only the Y animator
     * reports through offsetCall and clears recenterRuning, so X progress is sent along with Y's
     * frames.
     */
    fun recenter() {
        recenterRuning = true
        ValueAnimator.ofFloat(offsetDisX, 0f).apply {
            duration = 300
            addUpdateListener {
                this@GLHelper.offsetDisX = it.animatedValue as Float
            }
            start()
        }
        ValueAnimator.ofFloat(offsetDisY, 0f).apply {
            duration = 300
            addUpdateListener {
                this@GLHelper.offsetDisY = it.animatedValue as Float
                this@GLHelper.offsetCall(this@GLHelper.offsetDisY, this@GLHelper.offsetDisX)
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {

                }

                override fun onAnimationEnd(animator: Animator) {
                    recenterRuning = false
                }

                override fun onAnimationCancel(animator: Animator) {

                }

                override fun onAnimationRepeat(animator: Animator) {

                }

            })
            start()
        }
    }

    /**
     * Jumps to zero without animation and leaves recenterRuning as it is.
     */
    fun reset() {
        offsetDisX = 0f
        offsetDisY = 0f
        this.offsetCall(offsetDisY, offsetDisX)
    }

}
