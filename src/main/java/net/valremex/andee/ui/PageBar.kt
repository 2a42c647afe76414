/*
 * Builds the bar as a FrameLayout: a centred title, a round close button at the bottom end, and a
 * one-pixel hairline along the bottom edge. paint() takes every colour from one base colour. The
 * base is the page's colour when tintFrom() parsed one; otherwise it comes from Theme.night.
 * setTopInset() makes the bar taller by the status-bar inset, while title and button stay in the
 * bottom HEIGHT_DP. tintFrom() does not paint directly; it hands the painting to post().
 */
package net.valremex.andee.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import net.valremex.andee.R
import net.valremex.andee.i18n.AppLocale

/**
 * The top bar of the web pane: the page title and a ✕ close button over a translucent
 * background that follows the page's colour, or the theme when the page gives none.
 */
@SuppressLint("ViewConstructor")
class PageBar(
    context: Context,
    name: String,
    onClose: () -> Unit,
) : FrameLayout(context) {

    private val title = TextView(context)
    private val close = TextView(context)
    private val hairline = View(context)

    init {
        title.text = name
        title.textSize = 15f
        title.maxLines = 1
        title.ellipsize = TextUtils.TruncateAt.END
        title.gravity = Gravity.CENTER
        title.setTypeface(title.typeface, Typeface.BOLD)
        title.includeFontPadding = false

        close.text = "✕"
        close.contentDescription = AppLocale.str(context, R.string.cam_close)
        close.textSize = 13f
        close.gravity = Gravity.CENTER
        close.includeFontPadding = false
        close.isClickable = true
        Glass.pressable(close)
        close.setOnClickListener { onClose() }

        // The title gets a margin of the close width plus 24 dp on both sides, so it stays centred
        // and never runs under the close button.
        addView(title, LayoutParams(LayoutParams.MATCH_PARENT, dp(HEIGHT_DP), Gravity.BOTTOM).apply {
            leftMargin = dp(CLOSE_DP + 24)
            rightMargin = dp(CLOSE_DP + 24)
        })
        addView(close, LayoutParams(dp(CLOSE_DP), dp(CLOSE_DP), Gravity.END or Gravity.BOTTOM).apply {
            rightMargin = dp(12)
            bottomMargin = dp(8)
        })

        // A one-pixel line marks the bottom edge of the bar.
        addView(hairline, LayoutParams(LayoutParams.MATCH_PARENT, 1, Gravity.BOTTOM))

        // The bar uses theme colours until a page colour arrives.
        paint(null)
    }

    /**
     * The bar is pushed below the status bar: its height is the bar height plus the
     * top inset. Called when the insets arrive, and when they change.
     */
    private var topInset: Int = 0

    fun setTopInset(top: Int) {
        // This returns early when the inset and the applied height already match, which avoids a
        // needless layout pass.
        if (top == topInset && layoutParams?.height == dp(HEIGHT_DP) + top) return
        topInset = top
        // If the bar has no FrameLayout params yet, or has params of another type, fresh
        // MATCH_PARENT top-gravity params are made.
        val lp = (layoutParams as? LayoutParams)
            ?: LayoutParams(LayoutParams.MATCH_PARENT, 0, Gravity.TOP)
        // For example, at density 2.75 with a 66 px inset, the height is 121 + 66 = 187 px.
        lp.height = dp(HEIGHT_DP) + top
        layoutParams = lp
    }

    /** Replace the title text. */
    fun setTitle(t: String) { title.text = t }

    /**
     * Follow the page's CSS colour. Anything that isn't an rgb()/rgba() colour, or is
     * mostly transparent, falls back to the theme.
     */
    fun tintFrom(css: String) {
        // This matches the first rgb(...) or rgba(...) in the string. The groups are red, green,
        // blue and an optional alpha.
        val m = Regex("""rgba?\(\s*(\d+)\s*,\s*(\d+)\s*,\s*(\d+)(?:\s*,\s*([\d.]+))?""")
            .find(css)
        val c = m?.let {
            val (rs, gs, bs) = it.destructured
            // For rgb(), group 4 is empty, so alpha defaults to 1. "rgba(0, 0, 0, 0)" gives alpha
            // 0, and the bar falls back to the theme.
            val alpha = it.groupValues[4].toFloatOrNull() ?: 1f
            // A mostly-transparent background is not the page's colour.
            if (alpha < 0.5f) null else Color.rgb(rs.toInt(), gs.toInt(), bs.toInt())
        }
        // Painting is posted so it runs on the view's message queue.
        post { paint(c) }
    }

    private fun paint(page: Int?) {
        val base = page ?: Color.parseColor(if (Theme.night) "#FF141821" else "#FFF4F5F7")
        // For example, the light base #F4F5F7 has luminance of about 0.96, so it counts as light
        // and gets near-black ink.
        val dark = luminance(base) < 0.5f

        // Translucent, so the page shows through a bar that stays legible.
        val lift = mix(base, if (dark) Color.WHITE else Color.rgb(226, 230, 238), if (dark) 0.10f else 0.14f)
        // Alpha 224 of 255 leaves the fill about 88% opaque.
        val tint = Color.argb(224, Color.red(lift), Color.green(lift), Color.blue(lift))

        // A white sheen fading downwards over the tinted fill.
        val sheen = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.argb(if (dark) 34 else 120, 255, 255, 255), Color.argb(0, 255, 255, 255)),
        )
        background = LayerDrawable(arrayOf(GradientDrawable().apply { setColor(tint) }, sheen))

        hairline.setBackgroundColor(
            if (dark) Color.argb(46, 255, 255, 255) else Color.argb(30, 0, 0, 0)
        )

        val ink = if (dark) Color.argb(240, 255, 255, 255) else Color.argb(222, 0, 0, 0)
        title.setTextColor(ink)
        close.setTextColor(ink)
        close.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (dark) Color.argb(36, 255, 255, 255) else Color.argb(20, 0, 0, 0))
        }
    }

    /**
     * This is a weighted sum of the raw 0–255 channels scaled to 0–1, with no gamma step.
     */
    private fun luminance(c: Int): Float =
        (0.2126f * Color.red(c) + 0.7152f * Color.green(c) + 0.0722f * Color.blue(c)) / 255f

    /**
     * This blends each channel linearly: t = 0 gives a and t = 1 gives b. For example, a red of 20
     * mixed toward white at 0.10 gives 20 + 235 × 0.10 = 43.
     */
    private fun mix(a: Int, b: Int, t: Float): Int = Color.rgb(
        (Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt(),
        (Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt(),
        (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt(),
    )

    /**
     * The pixel value is cut toward zero, not rounded.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    companion object {
        /** Bar height, in dp, without the top inset. */
        const val HEIGHT_DP = 44
        private const val CLOSE_DP = 28
    }
}
