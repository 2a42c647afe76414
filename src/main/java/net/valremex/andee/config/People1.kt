/*
 * Supplies the current wall-clock time in milliseconds as a no-argument function returning Long.
 */
package net.valremex.andee.config

private object People1 : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
