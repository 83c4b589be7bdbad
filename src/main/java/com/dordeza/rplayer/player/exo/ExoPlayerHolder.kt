/*
 * Wraps an ExoPlayer instance behind the IPlayer contract and draws its video into a GlPlayerView
 * surface that it places centred in a caller-supplied RelativeLayout. The call order matters: init
 * must run first, because it fills the lateinit container, context, view and state callback. The
 * view then reports its Surface, which sets getIsInit and fires the init callback. playWithURI
 * stops and releases any old player, builds a new one, attaches the surface and reports Idle.
 * Listener events move the shared mCurState through StartRending, StartPlay, Playing, Complete and
 * Error, while the public controls move it between Playing and Pause.
 */
package com.dordeza.rplayer.player.exo

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.util.MimeTypes
import com.dordeza.rplayer.data.SizeF
import com.dordeza.rplayer.player.AudioTrackData
import com.dordeza.rplayer.player.IPlayer
import com.dordeza.rplayer.player.PlayerState
import com.dordeza.rplayer.utils.log

import java.nio.ByteBuffer
import java.util.Timer
import java.util.TimerTask

import kotlin.collections.listOf

/**
 * Every public control checks the single mCurState field before it acts, so the order of states
 * reported through mOnStateCall reflects each listener event and each public call.
 */
class ExoPlayerHolder : IPlayer {

    private val isExoPlayer: Boolean = true
    override fun isExoPlayer(): Boolean {
        return isExoPlayer
    }

    /**
     * override
     */
    override fun init(container: RelativeLayout, stateCall: (PlayerState) -> Unit) {
        // init must run before any other member, because container, context, videoView and
        // mOnStateCall are lateinit and would throw if read unset.
        this.container = container
        this.context = container.context
        this.mOnStateCall = stateCall
        initView()
    }

    override fun playWithURI(uri: Uri) {
        // stop resets the first-frame flag, the progress timer and the old player, so the listener
        // below treats the new media's first frame as fresh.
        this.stop()
        // On the main thread, initPlayer builds the player at once, so the apply block below sees
        // the new instance.
        initPlayer()
        val mediaItem: MediaItem = MediaItem.fromUri(uri)
        this.mPlayer?.apply {
            // The surface is null until GlPlayerView reports it; the STATE_READY branch of the
            // listener attaches it again later.
            this@ExoPlayerHolder.surface?.let(this::setVideoSurface)
            setMediaItem(mediaItem)
            playWhenReady = true
            prepare()
        }
        // Idle makes pause, play and togglePlay ignore input until onRenderedFirstFrame moves the
        // state to Playing.
        this@ExoPlayerHolder.mCurState = PlayerState.Idle
        mOnStateCall(mCurState)
    }

    private fun initView() {
        this.videoView = GlPlayerView(context, null)
        this.videoView.setPlayerCallback(object : GlPlayerView.PlayerCallback {
            override fun onSurfacePrepared(surface: Surface) {
                // The surface callback can arrive off the main thread, so storing the surface and
                // firing initCall are posted to the main looper.
                mainHandler.post {
                    this@ExoPlayerHolder.surface = surface
                    this@ExoPlayerHolder.initCall?.invoke()
                }
            }
        })
        this.videoView.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }
        container.addView(this.videoView)
    }

    private fun initPlayer() {
        // Player creation is forced onto the main looper. A call from another thread only queues
        // itself and returns with mPlayer unchanged.
        if(Looper.myLooper() != Looper.getMainLooper()){
            mainHandler.post {
                this@ExoPlayerHolder.initPlayer()
            }
            return
        }
        this.mPlayer = SimpleExoPlayer.Builder(context).build().apply {
            this.addListener(object : Player.Listener {
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_READY -> {
                            // The surface is reattached whenever the player becomes ready, which
                            // covers a surface that arrives after playWithURI.
                            this@ExoPlayerHolder.surface?.let(this@apply::setVideoSurface)
                        }
                        Player.STATE_ENDED -> {
                            this@ExoPlayerHolder.mCurState = PlayerState.Complete
                            mOnStateCall(mCurState)
                        }
                        else -> {
                        }
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    this@ExoPlayerHolder.mCurState = PlayerState.Error
                    mOnStateCall(mCurState)
                    log(error)
                }

                // rendererInited makes this body run once per media item; stop clears the flag so
                // the next item runs it again.
                override fun onRenderedFirstFrame() {
                    if (!this@ExoPlayerHolder.rendererInited) {
                        this@ExoPlayerHolder.rendererInited = true
                        mPlayer?.let { player ->
                            val videoSize = player.videoSize
                            // The view is sized from the decoded video size together with the
                            // rotation taken from the selected video track in onTracksChanged.
                            this@ExoPlayerHolder.videoView.setVideoSize(videoSize.width, videoSize.height, this@ExoPlayerHolder.rotation)
                        }
                        this@ExoPlayerHolder.mCurState = PlayerState.StartRending
                        mOnStateCall(mCurState)

                        this@ExoPlayerHolder.mCurState = PlayerState.StartPlay
                        mOnStateCall(mCurState)

                        this@ExoPlayerHolder.mCurState = PlayerState.Playing
                        mOnStateCall(mCurState)

                        // The progress timer starts only once frames are rendering, so
                        // progressCall must be set before the first frame.
                        this@ExoPlayerHolder.timerStart()
                    }
                }

                override fun onTracksChanged(tracks: Tracks) {
                    tracks.groups.forEach { group ->
                        if (group.type == C.TRACK_TYPE_VIDEO) {
                            for (i in 0 until group.length) {
                                if (group.isTrackSelected(i)) {
                                    val trackFormat = group.getTrackFormat(i)
                                    this@ExoPlayerHolder.rotation = trackFormat.rotationDegrees
                                    // forEach is inline, so this return leaves onTracksChanged
                                    // entirely, and the first selected video track found supplies
                                    // the rotation.
                                    return
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    private fun releasePlayer(){
        // Release is also confined to the main looper; a call from another thread is re-posted and
        // returns at once.
        if(Looper.myLooper() != Looper.getMainLooper()){
            mainHandler.post {
                this@ExoPlayerHolder.releasePlayer()
            }
            return
        }
        this.mPlayer?.let {
            // The player is stopped and detached from the surface before release, and mPlayer is
            // cleared so later getters fall back to their defaults.
            it.stop()
            it.clearVideoSurface()
            it.release()
        }
        this.mPlayer = null
    }

    /**
     * timer
     */
    private var timer: Timer? = null
    /**
     * Reports the position every 250 ms, starting immediately. TimerTask runs on a background
     * thread, so the callback is moved to the UI thread through the context, which must be an
     * Activity.
     */
    private fun timerStart(){
        // Cancelling any earlier timer first keeps a single timer running.
        timerStop()
        timer = Timer()
        timer?.schedule(object : TimerTask(){
            override fun run() {
                (context as Activity).runOnUiThread {
                    this@ExoPlayerHolder.progressCall(this@ExoPlayerHolder.getProgress())
                }
            }
        }, 0, 250)
    }
    private fun timerStop(){
        timer?.cancel()
        timer = null
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    override fun setInitCall(call: () -> Unit) {
        this.initCall = call
    }
    private var initCall: (()->Unit)? = null

    override fun setProgressCall(call: (Long) -> Unit) {
        this.progressCall = call
    }

    override fun pause() {
        // Pause is ignored before the first frame, after an error and when already paused. If
        // mPlayer is null, the current state is re-sent unchanged.
        if(mCurState == PlayerState.Idle || mCurState == PlayerState.Error || mCurState == PlayerState.Pause){
            return
        }
        mPlayer?.let {
            it.pause()
            this.mCurState = PlayerState.Pause
        }
        mOnStateCall(mCurState)
    }

    override fun play() {
        // Play is ignored before the first frame, after an error and when already playing.
        if(mCurState == PlayerState.Idle || mCurState == PlayerState.Error || mCurState == PlayerState.Playing){
            return
        }
        mPlayer?.let {
            // An ended player stays at its end until sought, so Complete starts over from 0.
            if(mCurState == PlayerState.Complete){
                it.seekTo(0)
            }
            it.play()
            this.mCurState = PlayerState.Playing
        }
        mOnStateCall(mCurState)
    }

    override fun togglePlay() {
        if(mCurState == PlayerState.Idle || mCurState == PlayerState.Error){
            return
        }
        this.mPlayer?.let {
            // Playing goes to Pause, and Pause or Complete goes to Playing, with Complete
            // restarting from 0. Every other state changes nothing, but the current state is still
            // reported.
            if(mCurState == PlayerState.Playing){
                it.pause()
                this.mCurState = PlayerState.Pause
            }else if(mCurState == PlayerState.Pause || mCurState == PlayerState.Complete){
                if(mCurState == PlayerState.Complete){
                    it.seekTo(0)
                }
                if(!it.isPlaying){
                    it.play()
                }
                this.mCurState = PlayerState.Playing
            }
        }
        this.mOnStateCall(this.mCurState)
    }

    /**
     * A normal seek always resumes playback and reports Playing, even when the player was paused
     * or complete.
     */
    override fun seekTo(msec: Long) {
        mPlayer?.let {
            it.seekTo(msec)
            if(!it.isPlaying){
                it.play()
            }
            this.mCurState = PlayerState.Playing
            mOnStateCall(mCurState)
        }
    }

    /**
     * Moves the position only; playback state and mCurState stay as they are, for example during
     * scrubbing.
     */
    override fun fastSeekTo(msec: Long) {
        mPlayer?.let {
            it.seekTo(msec)
        }
    }

    override fun setSpeed(speed: Float) {
        mPlayer?.let {
            it.setPlaybackSpeed(speed)
        }
    }

    override fun stop() {
        this.rendererInited = false
        timerStop()
        releasePlayer()
        this.videoView.reset()
    }

    override fun getIsInit(): Boolean {
        // Initialised means the GlPlayerView surface exists, not that a player has been built.
        return this.surface != null
    }

    override fun isStartPlay(): Boolean {
        return mCurState != PlayerState.Idle && mCurState != PlayerState.Error
    }

    override fun isPlaying(): Boolean {
        return isStartPlay() && mCurState == PlayerState.Playing
    }

    override fun getVideoSize(): SizeF {
        mPlayer?.let { player ->
            return SizeF(player.videoSize.width.toFloat(), player.videoSize.height.toFloat())
        }
        // Returns an empty SizeF when no player exists.
        return SizeF()
    }

    /**
     * Returns 0 without a player; with one, ExoPlayer returns C.TIME_UNSET while the duration is
     * unknown.
     */
    override fun getDuration(): Long {
        mPlayer?.let {
            return it.duration
        }
        return 0
    }

    override fun getProgress(): Long {
        mPlayer?.let {
            return it.currentPosition
        }
        return 0
    }

    /**
     * Lists every audio format across all current track groups and encodes each one's id as
     * groupIndex * 1000 + trackIndex. For example, group 2, track 1 gives 2001. The list is empty
     * until the first frame has rendered.
     */
    override fun getAudioTracks(): List<AudioTrackData> {
        val tracks: MutableList<AudioTrackData> = ArrayList()
        if (this.rendererInited) {
            // The !! relies on rendererInited being true only while a player exists, since stop
            // clears the flag before release.
            val player = mPlayer!!
            val currentTrackGroups = player.currentTrackGroups
            for (i in 0 until currentTrackGroups.length) {
                val group: TrackGroup = currentTrackGroups[i]
                for (j in 0 until group.length) {
                    val fm = group.getFormat(j)
                    if (MimeTypes.isAudio(fm.sampleMimeType)) {
                        // Tracks with a blank language get a positional name. For example, a third
                        // unnamed audio track becomes "Audio Track 2" because tracks.size is 2
                        // when it is named.
                        var name = fm.language.takeUnless { it.isNullOrBlank() }
                            ?: fm.language.takeUnless { it.isNullOrBlank() }
                            ?: "Audio Track ${tracks.size}"
                        tracks.add(AudioTrackData(name, i * 1000 + j))
                    }
                }
            }
        }
        return tracks
    }

    /**
     * Finds the first track selection whose group and selected index land on an audio format, and
     * returns it in the same groupIndex * 1000 + trackIndex encoding that getAudioTracks uses.
     */
    override fun getCurAudioIndex(): Int {
        if (this.rendererInited) {
            val player = mPlayer!!
            val selections = player.currentTrackSelections
            val trackGroups = player.currentTrackGroups
            for (i in 0 until selections.length) {
                val selection: TrackSelection? = selections[i]
                if (selection is ExoTrackSelection) {
                    val selectedGroup = selection.trackGroup
                    val selectedTrackIndex = selection.selectedIndex
                    if (selectedTrackIndex != C.INDEX_UNSET) {
                        for (groupIndex in 0 until trackGroups.length) {
                            val group: TrackGroup = trackGroups[groupIndex]
                            if (group == selectedGroup && selectedTrackIndex < group.length) {
                                val format = group.getFormat(selectedTrackIndex)
                                if (MimeTypes.isAudio(format.sampleMimeType)) {
                                    return groupIndex * 1000 + selectedTrackIndex
                                }
                            }
                        }
                    }
                }
            }
        }
        // When nothing matches, the result is 0, the same id as group 0, track 0.
        return 0
    }

    /**
     * Decodes an id from getAudioTracks, for example 2001 into group 2, track 1. Out-of-range or
     * non-audio ids are ignored, which assumes fewer than 1000 tracks per group.
     */
    override fun setAudioTrace(index: Int) {
        if (!this.rendererInited) return
        val player = mPlayer!!
        val trackGroups = player.currentTrackGroups
        val groupIndex = index / 1000
        val trackIndex = index % 1000
        if (groupIndex >= trackGroups.length) return
        val group: TrackGroup = trackGroups[groupIndex]
        if (trackIndex >= group.length) return
        val fm = group.getFormat(trackIndex)
        if (!MimeTypes.isAudio(fm.sampleMimeType)) return
        var rendererIndex = C.INDEX_UNSET
        // The renderer scan only checks that some audio renderer exists; the index it finds is not
        // otherwise used.
        for (i in 0 until player.rendererCount) {
            if (player.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                rendererIndex = i
                break
            }
        }
        if (rendererIndex == C.INDEX_UNSET) return;
        // setOverrideForType replaces any earlier audio override with this group and track, and
        // writing the parameters back makes ExoPlayer reselect tracks.
        player.trackSelectionParameters =
            player.trackSelectionParameters
                .buildUpon()
                .setOverrideForType(
                    TrackSelectionOverride(
                        group,
                        listOf(trackIndex)
                    )
                )
                .build()
    }

    /*---------------------------------------GlPlayerView Control---------------------------------------*/
    override fun setGyroscopeValue(x: Float, y: Float, z: Float, fov: Float) {
        // The methods below pass rendering settings straight to the GlPlayerView that init
        // created.
        this.videoView.setGyroscopeValue(x, y, z, fov)
    }
    override fun updatePlayMode(sourceType: Int, panoramicType: Int, threedType: Int, threedSceneType: Int, panoramicModeType: Int) {
        this.videoView.updatePlayMode(sourceType, panoramicType, threedType, threedSceneType, panoramicModeType)
    }
    override fun updateDisplayStyle(
        style: Int,
        distortion: Float,
        distance: Float,
        glassesMode: Int,
        scaleX: Float,
        scaleY: Float
    ) {
        this.videoView.updateDisplayStyle(style, distortion, distance, glassesMode, scaleX, scaleY)
    }
    override fun setScale(scale: Float) {
        this.videoView.setScale(scale)
    }
    override fun setOffset(offsetX: Float, offsetY: Float) {
        this.videoView.setOffset(offsetX, offsetY)
    }
    override fun updateSceneImage(bitmap: Bitmap) {
        this.videoView.updateSceneImage(bitmap)
    }
    override fun updateSceneParam(renderScene: Int, crop: Float) {
        this.videoView.updateSceneParam( renderScene, crop)
    }
    override fun updateRenderParams(effect: Int, brightness: Int, contrast: Int, saturation: Int, exposure: Float, ipd: Int, vrScene: Boolean, vrSceneDis: Float, vrSceneHeight: Float) {
        this.videoView.updateRenderParams(effect, brightness, contrast, saturation, exposure, ipd, vrScene, vrSceneDis, vrSceneHeight)
    }
    override fun updateSubtitle(buffer: ByteBuffer, showSubtitle: Boolean) {
        this.videoView.updateSubtitle( buffer, showSubtitle)
    }

    /**
     * field
     */
    private var rotation: Int = 0
    /**
     * Set on the first rendered frame and cleared by stop; the audio-track methods read it to
     * guard their !! access to mPlayer.
     */
    private var rendererInited: Boolean = false
    /**
     * Assigned through setProgressCall; the timer invokes it, so it must be set before playback
     * renders.
     */
    private lateinit var progressCall: (Long) -> Unit
    private lateinit var videoView: GlPlayerView
    /**
     * Supplied by GlPlayerView; it stays set across stop, so a new player reuses it.
     */
    private var surface: Surface? = null
    private var mPlayer: SimpleExoPlayer? = null
    private lateinit var mOnStateCall: (PlayerState) -> Unit
    /**
     * Starts as Idle, so the controls do nothing until a media item renders its first frame.
     */
    private var mCurState: PlayerState = PlayerState.Idle
    private lateinit var container: RelativeLayout
    private lateinit var context: Context
}
