/*
 * Standalone main that prints the numbers 0 to 3 in random order.
 */
package com.dordeza.rplayer

fun main() {
    val list = (0..3).toList()
    println(list.shuffled())
}
