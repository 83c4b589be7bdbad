/*
 * Tracks and sets media (STREAM_MUSIC) volume as a fraction from 0 to 1 of the stream maximum. The
 * constructor registers a broadcast receiver for system volume changes, which calls the callback
 * stored by addChangeCall. release() must be called to unregister it. Setters write through
 * AudioManager with flags 0, so no system volume panel is requested.
 */
package com.dordeza.rplayer.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import com.dordeza.rplayer.utils.mix
import kotlin.math.max
import kotlin.math.min

class VolumeHelper(val context: Context) {
    /**
     * Must be set through addChangeCall before a music-volume broadcast arrives, because the
     * receiver invokes it unguarded.
     */
    private lateinit var volumeCall: (Float) -> Unit

    companion object {
        const val VOLUME_CHANGE_ACTION = "android.media.VOLUME_CHANGED_ACTION"
        const val EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE"
    }

    private var audioManager: AudioManager

    inner class VolumeBroadCastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            // Reacts only to the volume-changed action for the music stream; a missing stream
            // extra defaults to -1 and is ignored.
            if (intent.action == VOLUME_CHANGE_ACTION && intent.getIntExtra(
                    EXTRA_VOLUME_STREAM_TYPE,
                    -1
                ) == AudioManager.STREAM_MUSIC
            ) {
                val curVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                // Reports the current level as a fraction, e.g. level 6 of max 15 gives 0.4.
                volumeCall.invoke(curVol.toFloat() / getMax())
            }
        }
    }

    private val receiver = VolumeBroadCastReceiver()

    init {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val filter = IntentFilter()
        filter.addAction(VOLUME_CHANGE_ACTION)
        // Registered at construction with context, so the same context must be used in release().
        context.registerReceiver(receiver, filter)
    }

    fun addChangeCall(changeCall: (Float) -> Unit) {
        volumeCall = changeCall
    }

    fun release() {
        context.unregisterReceiver(receiver)
    }

    fun setVolume(value: Float) {
        // The result of mix is truncated toward zero by toInt before being applied as a step
        // index.
        val vol = mix(0f, getMax().toFloat(), value).toInt()
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
    }

    fun getVolume(): Float {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / getMax()
    }

    fun volumeAdd() {
        // Raises the level by one step, clamped to the stream maximum; at max the same level is
        // written again.
        val volume = min(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, getMax())
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
    }

    fun volumeSub() {
        // Lowers the level by one step, clamped at 0.
        val volume = max(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1, 0)
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
    }

    private fun getMax(): Int {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }
}
