/*
 * Holds an expiry flag, which starts as expired, with start and expiry times kept as strings.
 */
package com.dordeza.rplayer.utils

data class RPlayerData(
    var is_expired: Boolean = true,
    var start_time: String = "",
    var expire_time: String = ""
)
