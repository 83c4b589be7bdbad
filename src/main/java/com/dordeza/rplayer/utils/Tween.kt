/*
 * Animates one view by collecting from/to ranges for several properties and playing them together
 * on a single ObjectAnimator. Each addProperty call turns a range into a value holder, and start
 * passes every collected holder to the animator at once, so ranges added after start apply only on
 * a later start. Duration and easing are fixed at construction, while reverse and setOnEnd change
 * repeat and completion behavior.
 */
package com.dordeza.rplayer.utils

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.util.Property
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

class Tween(
    view: View,
    duration: Int = 300,
    ease: Interpolator = DecelerateInterpolator(),
) {
    /**
     * Public, so callers can adjust the animator directly.
     */
    var anim = ObjectAnimator()
    /**
     * Grows with each addProperty call and is never cleared, so a repeated start replays every
     * range added so far.
     */
    private var propertyHolders = arrayOf<PropertyValuesHolder>()

    enum class PropertyType {
        X,
        Y,
        Width,
        Height,
        Alpha,
        ScaleX,
        ScaleY,
        Rotation;
    }

    init {
        this.anim.target = view
        this.anim.duration = duration.toLong()
        this.anim.interpolator = ease
    }

    fun addProperty(type: PropertyType, from: Number, to: Number) {
        val property = when (type) {
            PropertyType.X -> {
                View.TRANSLATION_X.name
            }

            PropertyType.Y -> {
                View.TRANSLATION_Y.name
            }

            PropertyType.ScaleX -> {
                View.SCALE_X.name
            }

            PropertyType.ScaleY -> {
                View.SCALE_Y.name
            }

            PropertyType.Rotation -> {
                View.ROTATION.name
            }

            PropertyType.Alpha -> {
                View.ALPHA.name
            }

            // A View has no float width or height setter, so Width and Height set its layout size
            // through sizeProperty.
            PropertyType.Height -> {
                "height"
            }

            PropertyType.Width -> {
                "width"
            }
        }
        // Numbers become floats, so Int 0 to 200 animates 0f to 200f.
        val propertyHolder =
            PropertyValuesHolder.ofFloat(property, from.toFloat(), to.toFloat())
        // Width and Height get sizeProperty as their accessor, while the other types are found by
        // name on the view.
        if (type == PropertyType.Width || type == PropertyType.Height) propertyHolder.setProperty(sizeProperty(property))
        propertyHolders += propertyHolder
    }

    private fun sizeProperty(name: String) = object : Property<View, Float>(Float::class.java, name) {
        // Reads the laid-out size, not the layout params.
        override fun get(view: View) = (if (name == "width") view.width else view.height).toFloat()

        override fun set(view: View, value: Float) {
            // The float is truncated, so 120.7 becomes 120 pixels.
            if (name == "width") view.layoutParams.width = value.toInt() else view.layoutParams.height = value.toInt()
            // Without a layout request the new size would not show on each frame.
            view.requestLayout()
        }
    }

    // Plays back and forth; a count of -1 repeats forever
    fun reverse(count: Int = -1) {
        this.anim.repeatMode = ValueAnimator.REVERSE
        this.anim.repeatCount = count
    }

    fun setOnEnd(call: () -> Unit) {
        // Each call adds another listener rather than replacing an earlier one.
        this.anim.addListener(object : Animator.AnimatorListener {
            // Android also ends a cancelled animator, so this runs after cancel too.
            override fun onAnimationEnd(animation: Animator) {
                call()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
    }

    fun start() {
        this.anim.setValues(*propertyHolders)
        this.anim.start()
    }

    fun cancel() {
        this.anim.cancel()
    }
}
