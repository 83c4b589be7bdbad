/*
 * Implements TrackCall by forwarding track events to the activity for audio switching, subtitle
 * file picking and subtitle relayout, and clears hideViewHolderCall on hide.
 */
package com.dordeza.rplayer.activity

import com.dordeza.rplayer.player.TrackCall

class TrackCallbacks(private val activity: PlayerActivity) : TrackCall {

    override fun audioChanged(index: Int) {
        // Selecting the already current index does nothing, and otherwise the track switches and
        // videoInfo.audio records the index.
        if (activity.playerHolder.getCurAudioIndex() != index) {
            activity.changeAudioTrack(index)
            activity.videoInfo.audio = index
        }
    }

    override fun chooseSubtitle() {
        activity.subtitleManager.openFilePicker()
    }

    override fun updatePos() {
        activity.subtitleManager.layoutView()
    }

    override fun onHide() {
        activity.hideViewHolderCall = null
    }
}
