/*
 * The glass panel look: text and signal colours as #AARRGGBB strings chosen by Theme.night on
 * every read, the type sizes in sp, and the drawables for panels, wells and accent-tinted buttons,
 * plus the pressed feedback for tappable views. Radii are passed in pixels by the caller.
 */
package net.valremex.andee.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View

/** Colours, type sizes and backgrounds of the glass look. */
object Glass {

    private fun pick(day: String, night: String) = if (Theme.night) night else day

    /** Headings and titles. */
    val TITLE get() = pick("#FF1C1C1E", "#FFF2F2F7")
    /** Body text. */
    val LABEL get() = pick("#FF2C2C2E", "#FFE5E5EA")
    /** Secondary text, markers and quotes. */
    val SECONDARY get() = pick("#FF6E6E73", "#FF98989F")
    /** Hairline rules and bars. */
    val HAIRLINE get() = pick("#1F000000", "#29FFFFFF")
    /** The sunk fill behind code and tables. */
    val WELL get() = pick("#0F000000", "#17FFFFFF")
    val ACCENT get() = pick("#FF007AFF", "#FF0A84FF")
    val OK get() = pick("#FF34C759", "#FF30D158")
    val WARN get() = pick("#FFFF9500", "#FFFF9F0A")
    val DANGER get() = pick("#FFFF3B30", "#FFFF453A")

    private val FILL get() = pick("#B8FFFFFF", "#B81C1C1E")

    /** Text sizes in sp. */
    object Type {
        const val CAPTION = 12f
        const val BODY = 15f
        const val HEADLINE = 17f
    }

    /** A translucent rounded panel with a hairline edge. */
    fun panel(c: Context, radius: Int): Drawable = GradientDrawable().apply {
        cornerRadius = radius.toFloat()
        setColor(Color.parseColor(FILL))
        setStroke(hair(c), Color.parseColor(HAIRLINE))
    }

    /** A rounded sunk area, for code and tables. */
    fun well(c: Context, radius: Int): Drawable = GradientDrawable().apply {
        cornerRadius = radius.toFloat()
        setColor(Color.parseColor(WELL))
    }

    /** A rounded accent-filled background, for the main button of a view. */
    fun tinted(c: Context, radius: Int): Drawable = GradientDrawable().apply {
        cornerRadius = radius.toFloat()
        setColor(Color.parseColor(ACCENT))
    }

    /** Shows a ripple over [v] while it is pressed. */
    fun pressable(v: View) {
        v.foreground = RippleDrawable(ColorStateList.valueOf(Color.parseColor(HAIRLINE)), null, ColorDrawable(Color.WHITE))
    }

    private fun hair(c: Context) = maxOf(1, c.resources.displayMetrics.density.toInt() / 2)
}
