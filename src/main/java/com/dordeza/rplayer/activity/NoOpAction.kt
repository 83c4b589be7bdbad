/*
 * Stateless singleton callable whose invocation does nothing and returns Unit.
 */
package com.dordeza.rplayer.activity

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
