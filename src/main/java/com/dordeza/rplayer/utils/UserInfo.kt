/*
 * Holds a login token and uid; any non-empty uid counts as logged in.
 */
package com.dordeza.rplayer.utils

data class UserInfo(
    var token: String = "",
    var uid: String = "",
) {
    fun isLogin(): Boolean{
        return uid.isNotEmpty()
    }
}
