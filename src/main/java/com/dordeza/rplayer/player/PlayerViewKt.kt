package com.dordeza.rplayer.player

/**
 * Option category passed to setOption for every player option set in PlayerView and FFPlayerHolder.
 */
internal const val OPT_CATEGORY_PLAYER = 4
