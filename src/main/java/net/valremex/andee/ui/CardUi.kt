/*
 * Shows one bubble card at a time over the host view the screen attaches. A bubble closes once,
 * reporting how: "button" (with the button's label), "body" (a tap on the text), "mute" (a long
 * press), "timeout" (its stay ran out), "dismissed" (taken down by the app), "superseded" (a newer
 * bubble replaced it) or "busy" (it could not be shown because no screen is attached). All calls
 * run on the main thread.
 */
package net.valremex.andee.ui

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/** Bubble cards over the app's screen. */
object CardUi {

    /** How a card closed, and the button chosen when [how] is "button". */
    data class Result(val how: String, val button: String? = null)

    private class Card(val view: View, val onClose: (Result) -> Unit, val timeout: Runnable)

    private var host: ViewGroup? = null
    private var current: Card? = null

    /** The view cards are shown over; null when the screen goes away, which takes any card down. */
    fun attach(v: ViewGroup?) {
        if (v !== host) current?.let { close(it, Result("dismissed")) }
        host = v
    }

    fun isBubbleUp(): Boolean = current != null

    /** Takes down the card on screen, reporting "dismissed". */
    fun dismissCurrent() { current?.let { close(it, Result("dismissed")) } }

    /** Shows [text] with [buttons] for [stayMs]; [onClose] hears once how it closed. */
    fun bubble(text: String, buttons: List<String>, stayMs: Long, onClose: (Result) -> Unit) {
        val h = host ?: return onClose(Result("busy"))
        current?.let { close(it, Result("superseded")) }
        val c = h.context
        val dp = c.resources.displayMetrics.density
        fun px(v: Int) = (v * dp).toInt()
        lateinit var card: Card
        val col = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            background = Glass.panel(c, px(18))
            setPadding(px(16), px(12), px(16), px(12))
            isClickable = true
            setOnClickListener { close(card, Result("body")) }
            setOnLongClickListener { close(card, Result("mute")); true }
            addView(MarkdownView.build(c, text))
            if (buttons.isNotEmpty()) addView(LinearLayout(c).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END
                for (b in buttons) addView(TextView(c).apply {
                    this.text = b; textSize = Glass.Type.BODY
                    setTextColor(Color.parseColor(Glass.ACCENT))
                    setPadding(px(12), px(8), px(12), px(8))
                    isClickable = true; Glass.pressable(this)
                    setOnClickListener { close(card, Result("button", b)) }
                })
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(6) })
        }
        card = Card(col, onClose, Runnable { close(card, Result("timeout")) })
        current = card
        h.addView(col, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP).apply { setMargins(px(12), px(12), px(12), 0) })
        h.postDelayed(card.timeout, stayMs)
    }

    private fun close(card: Card, r: Result) {
        if (current !== card) return
        current = null
        card.view.removeCallbacks(card.timeout)
        host?.removeCallbacks(card.timeout)
        (card.view.parent as? ViewGroup)?.removeView(card.view)
        card.onClose(r)
    }
}
