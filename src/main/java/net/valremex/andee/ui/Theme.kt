/*
 * The app's day/night switch. Glass reads night on every colour request, so views that repaint
 * after the switch pick up the new look.
 */
package net.valremex.andee.ui

/** Day or night look for the whole app. */
object Theme {
    /** True for the dark look. */
    @Volatile var night: Boolean = false
}
