/*
 * Feedback settings: an enabled flag, false by default, and a token string.
 */
package com.dordeza.rplayer.data

data class ConfigFeedback(
    val enabled: Boolean = false,
    val token: String = "",
)
