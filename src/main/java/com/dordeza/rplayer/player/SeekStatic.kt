/*
 * Three seek states: Start, Seeking and End.
 */
package com.dordeza.rplayer.player

enum class SeekStatic{
    Start,
    Seeking,
    End
}
