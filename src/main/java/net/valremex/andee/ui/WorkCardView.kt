/*
 * Renders the tail of PhoneWorkLog in two forms. Card is a panel that shows only while the log is
 * active. It has a pulsing dot, a status line refreshed every 500 ms, and a bottom-aligned feed of
 * up to four lines that fade with age. Card subscribes to PhoneWorkLog on attach and unsubscribes
 * on detach, so it redraws on each log change by itself. Tiny has no listener: its host must call
 * repaint() after each change and stop() to end its ticker.
 */
package net.valremex.andee.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

object WorkCardView {
    const val CARD_LINES = 4
    const val TINY_LINES = 2
    /**
     * Text size in sp for Tiny's feed rows; its status row uses 9.5 instead.
     */
    const val TEXT_SP = 9f

    /**
     * Card with a pulsing phase dot + status header, then a fixed 4-line feed.
     * The newest line rides at full alpha and eases up as it lands and each
     * older line fades further.
     */
    class Card(context: Context) : LinearLayout(context) {
        /**
         * Called when the card first becomes visible and again whenever a new newest line is
         * revealed, so the host can react to the card getting taller.
         */
        var onGrew: (() -> Unit)? = null

        private val status = TextView(context)
        private val dot = View(context)
        private val rows = List(CARD_LINES) { TextView(context) }
        private var pulse: ValueAnimator? = null
        /**
         * Reschedules itself every 500 ms only while the log is active, so once activity ends it
         * paints the status one last time and stops.
         */
        private val tick = object : Runnable {
            override fun run() {
                paintStatus()
                if (PhoneWorkLog.active) postDelayed(this, 500)
            }
        }
        private val listener: () -> Unit = { repaint() }
        /**
         * Ids of the tail shown at the last repaint, used to tell whether the newest line is new
         * and needs the slide-in.
         */
        private var shownIds: List<Long> = emptyList()

        init {
            orientation = VERTICAL
            visibility = GONE
            setPadding(dp(14), dp(9), dp(14), dp(10))

            val head = LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            dot.background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
            head.addView(dot, LayoutParams(dp(7), dp(7)))
            status.textSize = 12f
            head.addView(status, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                leftMargin = dp(8)
            })
            addView(head)

            rows.forEach { row ->
                row.textSize = 12f
                row.maxLines = 1
                row.ellipsize = TextUtils.TruncateAt.END
                row.setPadding(0, dp(2), 0, 0)
                addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            }
            // Public so the Glass colours and panel can be reapplied later without rebuilding the
            // view.
            repaintChrome()
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            PhoneWorkLog.addListener(listener)
            // Repaints at once so the card shows the current log instead of waiting for the next
            // change.
            repaint()
        }

        override fun onDetachedFromWindow() {
            PhoneWorkLog.removeListener(listener)
            // Stops the listener, ticker and pulse together so nothing keeps updating a detached
            // view. Hiding the card lets the repaint on the next attach show it and start them again.
            removeCallbacks(tick)
            pulse?.cancel()
            visibility = GONE
            super.onDetachedFromWindow()
        }

        fun repaintChrome() {
            background = Glass.panel(context, dp(14))
            (dot.background as GradientDrawable).setColor(Color.parseColor(Glass.ACCENT))
            status.setTextColor(Color.parseColor(Glass.SECONDARY))
        }

        private fun paintStatus() { status.text = PhoneWorkLog.status(context) }

        private fun repaint() {
            // On inactivity, clearing shownIds makes the first line of the next session animate
            // in.
            if (!PhoneWorkLog.active) {
                visibility = GONE
                removeCallbacks(tick)
                pulse?.cancel()
                pulse = null
                shownIds = emptyList()
                return
            }
            if (visibility != VISIBLE) {
                visibility = VISIBLE
                onGrew?.invoke()
                // Any pending tick is removed before posting, so only one tick chain runs at a
                // time.
                removeCallbacks(tick)
                post(tick)
                // Alpha swings between 1 and 0.35 and back every 700 ms, repeating until
                // cancelled.
                pulse = ObjectAnimator.ofFloat(dot, "alpha", 1f, 0.35f).apply {
                    duration = 700
                    repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.REVERSE
                    start()
                }
            }
            paintStatus()

            val tail = PhoneWorkLog.lines.takeLast(CARD_LINES)
            val placed = tail.size
            // bottom-align the tail so the newest always sits on the last row of the feed
            rows.forEachIndexed { i, row ->
                val li = i - (CARD_LINES - placed)
                val entry = if (li >= 0) tail[li] else null
                if (entry == null) {
                    row.text = ""; row.visibility = if (tail.isEmpty()) GONE else INVISIBLE
                } else {
                    row.visibility = VISIBLE
                    row.text = if (entry.kind == PhoneWorkLog.Kind.ACTION) "› ${entry.text}" else entry.text
                    row.setTextColor(Color.parseColor(
                        if (entry.kind == PhoneWorkLog.Kind.THOUGHT) Glass.SECONDARY else Glass.LABEL))
                    row.setTypeface(null, if (entry.kind == PhoneWorkLog.Kind.THOUGHT) Typeface.ITALIC else Typeface.NORMAL)
                    // last row = newest = brightest
                    val distFromTail = (CARD_LINES - 1) - i
                    row.alpha = listOf(1f, 0.72f, 0.50f, 0.32f)[distFromTail.coerceIn(0, 3)]
                }
            }

            // eased reveal of whatever just became the newest line
            val newest = tail.lastOrNull()?.id
            // Checks membership in the previous tail rather than equality with the old newest id.
            // The last row then slides up from 8 dp over 200 ms.
            if (newest != null && newest !in shownIds) {
                onGrew?.invoke()
                rows.last().translationY = dp(8).toFloat()
                rows.last().animate().translationY(0f).setDuration(200).start()
            }
            shownIds = tail.map { it.id }
        }

        /**
         * Converts dp to pixels, truncating any fraction.
         */
        private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
    }

    /** Compact companion: the two newest lines as shadowed overlay text. */
    class Tiny(context: Context) : LinearLayout(context) {
        private val status = text(head = true)
        private val rows = List(TINY_LINES) { text(head = false) }
        /**
         * -1 means no line has been shown yet.
         */
        private var lastNewest = -1L
        private val tick = object : Runnable {
            override fun run() {
                status.text = PhoneWorkLog.status(context)
                if (PhoneWorkLog.active) postDelayed(this, 500)
            }
        }

        init {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            isClickable = false
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            addView(status)
            rows.forEach { addView(it) }
        }

        private fun text(head: Boolean) = TextView(context).apply {
            textSize = if (head) 9.5f else TEXT_SP
            gravity = Gravity.CENTER_HORIZONTAL
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            // white ink with a dark glow
            setTextColor(if (head) Color.WHITE else Color.argb(225, 255, 255, 255))
            if (head) setTypeface(typeface, Typeface.BOLD)
            setShadowLayer(3.5f, 0f, 0.6f, Color.argb(235, 0, 0, 0))
            includeFontPadding = false
            setPadding(0, 0, 0, (1 * resources.displayMetrics.density).toInt())
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }

        fun repaint() {
            // The tick is always cleared first, so repeated repaint calls never stack tick chains.
            // When the log is inactive, the old text simply stays.
            removeCallbacks(tick)
            if (!PhoneWorkLog.active) return
            post(tick)
            val tail = PhoneWorkLog.lines.takeLast(TINY_LINES)
            // Same bottom alignment as Card: a single line gives offset 1, leaving row 0 blank and
            // putting the line on row 1.
            val offset = TINY_LINES - tail.size
            rows.forEachIndexed { i, row ->
                val e = if (i - offset >= 0) tail[i - offset] else null
                row.text = e?.let { if (it.kind == PhoneWorkLog.Kind.ACTION) "› ${it.text}" else it.text } ?: ""
                // Row 1 is the last row and always holds the newest line, so it is fully opaque
                // and the older row sits at 0.6.
                row.alpha = if (i == 1) 1f else 0.6f
            }
            // the line that just appeared eases up slightly
            val newest = tail.lastOrNull()?.id ?: -1L
            // The -1 check skips the slide when the log has no lines.
            if (newest != lastNewest && newest != -1L) {
                rows.last().translationY = 5 * resources.displayMetrics.density
                rows.last().animate().translationY(0f).setDuration(180).start()
            }
            lastNewest = newest
        }

        /**
         * Tiny has no detach hook, so this is the way to end the ticker while the log is still
         * active.
         */
        fun stop() {
            removeCallbacks(tick)
        }
    }
}
