/*
 * Wraps a given no-argument function and runs it on every invocation.
 */
package com.dordeza.rplayer.activity

internal class RefreshAction(
    private val refresh: () -> Unit
) : () -> Unit {
    override fun invoke() {
        refresh()
    }
}
