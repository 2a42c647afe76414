/*
 * Supplies the current wall-clock time in milliseconds as a callable clock.
 */
package net.valremex.andee.config

private object Tasks1 : () -> Long { override fun invoke() = System.currentTimeMillis() }
