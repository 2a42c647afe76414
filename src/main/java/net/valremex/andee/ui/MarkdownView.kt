/*
 * Turns a markdown string into a vertical stack of native Android views. build asks Md.blocks for
 * the block list and passes each one to block, which picks a view by block kind and calls itself
 * again for quote contents. Headings, paragraphs, list items and table cells all render through
 * text, which asks inline to turn Md.runs into a styled, spanned string. The onLink callback is
 * passed down through every call and is invoked when a link span is tapped. All pixel sizes come
 * from dp, which scales by the display density.
 */
package net.valremex.andee.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import net.valremex.andee.text.Md

/**
 * Renders [Md.blocks] as native views. Links invoke [onLink].
 */
object MarkdownView {

    fun build(
        context: Context,
        text: String,
        color: String = Glass.LABEL,
        size: Float = Glass.Type.BODY,
        onLink: (String) -> Unit = {},
    ): View {
        val col = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // The first block gets no top margin. Every later block gets 14dp above it if it is a
        // heading and 8dp otherwise, so headings stand further apart from whatever precedes them.
        Md.blocks(text).forEachIndexed { i, b ->
            val v = block(context, b, color, size, onLink)
            // A rule is an empty coloured View, so its height is fixed at 1dp to draw it as a
            // hairline.
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                if (b is Md.Block.Rule) dp(context, 1) else ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { if (i > 0) topMargin = dp(context, if (b is Md.Block.Heading) 14 else 8) }
            col.addView(v, lp)
        }
        return col
    }

    private fun block(
        c: Context, b: Md.Block, color: String, size: Float,
        onLink: (String) -> Unit,
    ): View = when (b) {
        is Md.Block.Heading -> text(c, b.text, Glass.TITLE, size + when (b.level) {
            // Heading size is the body size plus a bump by level; for size 16 that gives 21 for
            // level 1, 19 for level 2, 17 for level 3 and 16 for deeper levels. Levels above 3
            // keep normal weight and differ from body text only by colour.
            1 -> 5f; 2 -> 3f; 3 -> 1f; else -> 0f
        }, onLink).also { it.setTypeface(it.typeface, if (b.level > 3) Typeface.NORMAL else Typeface.BOLD) }
        is Md.Block.Para -> text(c, b.text, color, size, onLink)
        is Md.Block.Item -> LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            // Indentation grows by 16dp per nesting depth, so depth 2 starts 32dp in.
            setPadding(dp(c, 16 * b.depth), 0, 0, 0)
            addView(TextView(c).apply {
                this.text = b.marker; textSize = size
                setTextColor(Color.parseColor(Glass.SECONDARY))
                // The 18dp minimum width puts the item text in the same column for markers
                // narrower than that.
                minWidth = dp(c, 18); setLineSpacing(0f, LINE)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Zero width with weight 1 gives the item text all the remaining row width so it wraps
            // instead of overflowing.
            addView(text(c, b.text, color, size, onLink),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        is Md.Block.Quote -> LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            // The 3dp bar uses MATCH_PARENT height so it stretches to the full height of the
            // quoted column beside it.
            addView(View(c).apply { setBackgroundColor(Color.parseColor(Glass.HAIRLINE)) },
                LinearLayout.LayoutParams(dp(c, 3), ViewGroup.LayoutParams.MATCH_PARENT).apply { rightMargin = dp(c, 10) })
            addView(LinearLayout(c).apply {
                orientation = LinearLayout.VERTICAL
                // Nested blocks are rendered recursively in the secondary colour, ignoring the
                // caller's colour, with a tighter 6dp gap between them.
                b.inner.forEachIndexed { i, ib ->
                    val v = block(c, ib, Glass.SECONDARY, size, onLink)
                    addView(v, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        if (ib is Md.Block.Rule) dp(c, 1) else ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { if (i > 0) topMargin = dp(c, 6) })
                }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        is Md.Block.Code -> HorizontalScrollView(c).apply {
            // The code block is one size smaller and monospace. It scrolls sideways with a hidden
            // scrollbar, so long lines are never wrapped.
            background = Glass.well(c, dp(c, 8)); setPadding(dp(c, 10), dp(c, 8), dp(c, 10), dp(c, 8))
            isHorizontalScrollBarEnabled = false
            addView(TextView(c).apply {
                this.text = b.text; textSize = size - 1; typeface = Typeface.MONOSPACE
                setTextColor(Color.parseColor(color)); setLineSpacing(0f, LINE)
                setHorizontallyScrolling(true)
            })
        }
        is Md.Block.Table -> table(c, b, color, size, onLink)
        Md.Block.Rule -> View(c).apply { setBackgroundColor(Color.parseColor(Glass.HAIRLINE)) }
    }

    private fun table(
        c: Context, t: Md.Block.Table, color: String, size: Float,
        onLink: (String) -> Unit,
    ): View {
        // The column count is the widest of the header and every row. For example, a 2-cell header
        // with a 3-cell row gives 3 columns, and shorter rows are padded with empty cells. With no
        // rows, maxOfOrNull yields null and the header alone sets the width.
        val cols = maxOf(t.header.size, (t.rows.maxOfOrNull { it.size } ?: 0))
        val s = size - 1
        return LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            background = Glass.well(c, dp(c, 8))
            setPadding(dp(c, 10), dp(c, 4), dp(c, 10), dp(c, 4))
            fun row(cells: List<String>, head: Boolean) {
                addView(LinearLayout(c).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, dp(c, 6), 0, dp(c, 6))
                    for (k in 0 until cols) {
                        val v = text(c, cells.getOrElse(k) { "" },
                            if (head) Glass.TITLE else color, s, onLink)
                        if (head) v.setTypeface(v.typeface, Typeface.BOLD)
                        v.setPadding(0, 0, dp(c, 8), 0)
                        // Equal weights give every column the same width whatever its content.
                        addView(v, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    }
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            row(t.header, true)
            fun line() = addView(View(c).apply { setBackgroundColor(Color.parseColor(Glass.HAIRLINE)) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 1)))
            line()
            // A hairline goes under the header and between rows, but not after the last row.
            t.rows.forEachIndexed { i, r -> if (i > 0) line(); row(r, false) }
        }
    }

    private fun text(
        c: Context, md: String, color: String, size: Float, onLink: (String) -> Unit,
    ): TextView = TextView(c).apply {
        val (cs, hasLinks) = inline(md, onLink)
        text = cs
        textSize = size
        setTextColor(Color.parseColor(color))
        setLineSpacing(0f, LINE)
        // ClickableSpan only receives taps when a LinkMovementMethod is set, so it is installed
        // only when inline reports a link.
        if (hasLinks) movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Appends each run and spans its styles over exactly the range it occupies. It returns the
     * text together with whether any run carried a url.
     */
    private fun inline(md: String, onLink: (String) -> Unit): Pair<CharSequence, Boolean> {
        val sb = SpannableStringBuilder()
        var links = false
        for (r in Md.runs(md)) {
            val s = sb.length
            sb.append(r.text)
            val e = sb.length
            when {
                // Bold and italic are checked together first so that a run with both gets a single
                // BOLD_ITALIC span.
                r.bold && r.italic -> sb.setSpan(StyleSpan(Typeface.BOLD_ITALIC), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                r.bold -> sb.setSpan(StyleSpan(Typeface.BOLD), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                r.italic -> sb.setSpan(StyleSpan(Typeface.ITALIC), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (r.code) {
                sb.setSpan(TypefaceSpan("monospace"), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.setSpan(BackgroundColorSpan(Color.parseColor(Glass.WELL)), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (r.strike) sb.setSpan(StrikethroughSpan(), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (r.link) sb.setSpan(ForegroundColorSpan(Color.parseColor(Glass.ACCENT)), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // A url adds a tappable span that forwards the url to onLink and draws the text in the
            // accent colour with an underline.
            r.url?.let { u ->
                links = true
                sb.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) = onLink(u)
                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = Color.parseColor(Glass.ACCENT); ds.isUnderlineText = true
                    }
                }, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return sb to links
    }

    /**
     * Truncates toward zero; for example, 3dp at density 2.75 gives 8.25, which becomes 8 pixels.
     */
    private fun dp(c: Context, v: Int) = (v * c.resources.displayMetrics.density).toInt()

    /**
     * Line spacing multiplier applied to every text view here, including list markers and code.
     */
    private const val LINE = 1.35f
}
