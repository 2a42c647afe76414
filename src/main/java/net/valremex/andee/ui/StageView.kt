/*
 * Shows the current stage content in a WebView, or an empty-state panel with a button when
 * Stage.current returns null, and below it a caption row with Andee's speech. refresh wraps the
 * fragment in a themed HTML shell and reloads only when that HTML differs from the last load. It
 * also sets scrollToTop, which onPageFinished clears. setLive and setLastLine feed paintLive,
 * which either shows the last live sentence or starts the ticker cycle through lines. Page calls
 * to AndeeStage.say reach Bridge, which accepts them only shortly after a touch-up recorded by the
 * WebView touch listener.
 */
package net.valremex.andee.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import net.valremex.andee.R
import net.valremex.andee.config.Stage
import net.valremex.andee.config.VoiceConfig
import net.valremex.andee.i18n.AppLocale
import net.valremex.andee.stage.StageLine
import net.valremex.andee.stage.StageShell

/**
 * 会话区的舞台：把 Stage.current() 里的 fragment 套上壳画进 WebView；没有内容时显示空态。
 * 底边 live 一行逐句读出 Andee 最近说的话，点开会话。
 */
class StageView(context: Context) : LinearLayout(context) {

    /**
     * paintChrome reads the empty-state strings from this wrapped context, not from context.
     * onLocaleChanged rebuilds it.
     */
    private var lctx: Context = AppLocale.wrap(context)
    private val web: WebView
    private val empty: LinearLayout
    private val emptyTitle = TextView(context)
    private val emptyBody = TextView(context)
    private val emptyButton = TextView(context)
    /**
     * Null means nothing is loaded, and the next refresh will always reload. onThemeChanged and
     * onLocaleChanged null it for that reason.
     */
    private var drawn: String? = null             // 上次画的 html；没变就不重载
    private var drawnVersion = -1                  // 上次画的版本

    /** 版本变了时为 true：下一次画完把页子滚回顶端，用一次即清。 */
    private var scrollToTop = false

    /** 页子里调 AndeeStage.say(t) 时收到的文字。 */
    var onSay: ((String) -> Unit)? = null

    /** 空态按钮被点。 */
    var onFurnish: (() -> Unit)? = null

    /** live 行被点。 */
    var onOpenChat: (() -> Unit)? = null

    /** 用户最近一次在 WebView 上抬手的时刻；say() 只在此后 [TAP_WINDOW_MS] 内才收。 */
    private var lastTouchUp = 0L

    /** 节流：两次 say() 至少隔 [SAY_GAP_MS]。 */
    private var lastSay = 0L

    /** 底边那行：Andee 最近一句，点开会话。 */
    private val live: TextView
    /** 要读的句子、当前读到第几句——一屏一句，到时候换下一句。 */
    private var lines: List<String> = emptyList()
    /**
     * The ticker pre-increments this, so lines[index] is always the sentence on screen.
     */
    private var index = 0
    /** 最后一句（由 caller 喂）。 */
    private var lastLine = ""
    /**
     * With three sentences, paintLive shows 0 and waits dwell(lines[0]). The ticker shows 1 and
     * waits dwell(lines[1]), then shows 2 and waits 4 s. On its next run index 2 equals lastIndex,
     * so it hides the row. With one sentence, paintLive waits 4 s and the ticker hides at once.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (index >= lines.lastIndex) {              // 读完了：淡出
                hide()
                return
            }
            show(lines[++index], fade = true)
            // The final sentence always stays 4 s, whatever its dwell would be.
            postDelayed(this, if (index == lines.lastIndex) 4_000L else StageLine.dwell(lines[index]))
        }
    }

    private companion object {
        /** 抬手之后 say() 可被接受的窗口。 */
        const val TAP_WINDOW_MS = 1_500L
        /** 两次 say() 最小间距。 */
        const val SAY_GAP_MS = 2_000L
        /** 换句时淡出、淡入各自的时长。 */
        const val FADE_MS = 140L
    }

    init {
        orientation = VERTICAL
        web = WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            setBackgroundColor(Color.TRANSPARENT)
            isVerticalScrollBarEnabled = false
            overScrollMode = OVER_SCROLL_NEVER
            // This name must match the sayTarget passed to the shell, so page calls reach
            // Bridge.say.
            addJavascriptInterface(Bridge(), "AndeeStage")
            webViewClient = object : WebViewClient() {
                // 页内导航一律拦下
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // Returning true cancels every navigation, so the loaded stage page is never
                    // replaced from inside.
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    // The flag is consumed by the first finished load, so later loads of the same
                    // version keep their scroll position.
                    if (scrollToTop) { scrollToTop = false; view.scrollTo(0, 0) }
                }
            }
            setOnTouchListener { _, ev ->
                if (ev.actionMasked == MotionEvent.ACTION_UP) {
                    // uptimeMillis is the same clock Bridge.say compares against.
                    lastTouchUp = SystemClock.uptimeMillis()
                }
                // Returning false lets the WebView still handle the touch itself.
                false
            }
        }

        empty = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(32), 0, dp(32), dp(48))        // 底边多留一点，视觉上居中偏上
            emptyTitle.apply {
                gravity = Gravity.CENTER
                textSize = Glass.Type.HEADLINE * 1.15f
                setTypeface(typeface, Typeface.BOLD); addView(this)
            }
            emptyBody.apply {
                gravity = Gravity.CENTER
                textSize = Glass.Type.BODY
                setLineSpacing(dp(3).toFloat(), 1f)
                addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
            }
            emptyButton.apply {
                gravity = Gravity.CENTER
                textSize = Glass.Type.BODY; setTypeface(typeface, Typeface.BOLD)
                setPadding(dp(20), dp(11), dp(20), dp(11))
                isClickable = true; Glass.pressable(this)
                setOnClickListener { onFurnish?.invoke() }
                addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(18) })
            }
        }

        // live 一行：点开 onOpenChat
        live = TextView(context).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            textSize = Glass.Type.CAPTION
            setPadding(dp(14), dp(9), dp(14), dp(9))
            isClickable = true
            setOnClickListener { onOpenChat?.invoke() }
            visibility = GONE
        }

        val body = FrameLayout(context).apply {
            // WebView 与空态叠在同一块地方，按有无内容切换可见
            addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(empty, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        // Height 0 with weight 1 gives the body all height the live row leaves over.
        addView(body, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(live, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            leftMargin = dp(14); rightMargin = dp(14); topMargin = dp(4); bottomMargin = dp(6)
        })
        // Both calls need every view above to exist, so they come last.
        paintChrome()
        refresh()
    }

    /** 读 Stage 画一次；没有内容时显示空态。 */
    fun refresh() {
        val stage = Stage.current(context)
        if (stage == null) {
            web.visibility = GONE
            empty.visibility = VISIBLE
            // Blanking happens once, on the switch from content to empty. Nulling drawn makes the
            // next content load again.
            if (drawn != null) { drawn = null; web.loadUrl("about:blank") }
            return
        }
        empty.visibility = GONE; web.visibility = VISIBLE
        val html = shell(stage.fragment)
        // Identical HTML skips the reload and keeps the page's scroll and state.
        if (html == drawn) return
        // 版本变了才滚回顶端；同一版本重画不滚
        if (stage.version != drawnVersion) scrollToTop = true
        drawnVersion = stage.version
        drawn = html
        // The fixed https base URL is what relative references in the fragment resolve against.
        web.loadDataWithBaseURL("https://stage.andee.local/", html, "text/html", "utf-8", null)
    }

    /** Andee 正在说的话；清空时停读并淡出 live 行。 */
    fun setLive(text: String) {
        // The old value is kept so that blank after blank does nothing.
        val had = liveText; liveText = text
        if (text.isBlank()) {
            if (had.isBlank()) return
            // The pending ticker is stopped first so it can't show a sentence after the fade-out.
            removeCallbacks(ticker)
            hide(); return
        }
        paintLive()
    }

    /** 最后一句（由 caller 喂）。换句才重读。 */
    fun setLastLine(text: String) {
        // A repeated line is ignored so the sentence cycle isn't restarted mid-read.
        if (text == lastLine) return
        lastLine = text
        paintLive()
    }

    fun onThemeChanged() {
        paintChrome()
        // Clearing drawn forces refresh to reload with the new shell colors.
        drawn = null
        refresh()
    }

    fun onLocaleChanged() {
        // The context is rewrapped so paintChrome picks up strings for the new language.
        lctx = AppLocale.wrap(context)
        paintChrome()
        drawn = null
        refresh()
    }

    private var liveText = ""

    /** 决定现在念哪句：有正在说的话就显示其末句，否则逐句读最后一句。 */
    private fun paintLive() {
        // Any pending ticker is removed so only one reading cycle ever runs.
        removeCallbacks(ticker)
        val live0 = liveText.trim()
        if (live0.isNotEmpty()) {
            // Live speech shows only its last sentence, with no ticker. If sentences finds none,
            // the whole trimmed text is shown.
            show(StageLine.sentences(live0).lastOrNull() ?: live0, fade = false)
            return
        }
        lines = StageLine.sentences(lastLine)
        index = 0
        // Empty lines return before posting, so the ticker never indexes an empty list.
        if (lines.isEmpty()) { live.visibility = GONE; return }
        show(lines[0], fade = false)
        // 只有一句也要停一下再消失
        postDelayed(ticker, if (lines.size > 1) StageLine.dwell(lines[0]) else 4_000L)
    }

    /** 淡出后隐藏，并复原透明度。 */
    private fun hide() = live.animate().alpha(0f).setDuration(280).withEndAction {
        // Alpha is restored so the row is opaque when it is next made visible.
        live.visibility = GONE; live.alpha = 1f
    }.start()

    private fun show(text: String, fade: Boolean) {
        live.visibility = VISIBLE
        // Cancelling drops a running hide(), whose end action runs only on a normal end, so it
        // can't set the row to GONE after new text appears.
        if (!fade) { live.animate().cancel(); live.alpha = 1f; live.text = text; return }
        // Text swaps at the midpoint, about 280 ms after the fade starts.
        live.animate().alpha(0f).setDuration(FADE_MS).withEndAction {
            live.text = text; live.animate().alpha(1f).setDuration(FADE_MS).start()
        }.start()
    }

    override fun onDetachedFromWindow() {
        // Without this, a posted ticker would keep running on a detached view.
        removeCallbacks(ticker)      // 停掉读句和动画
        live.animate().cancel(); live.visibility = GONE
        super.onDetachedFromWindow()
    }

    /** 按当前主题与语言刷空态文字和 live 行的颜色、底色。 */
    private fun paintChrome() {
        emptyTitle.text = lctx.getString(R.string.stage_empty_title)
        emptyTitle.setTextColor(Color.parseColor(Glass.TITLE))
        emptyBody.text = lctx.getString(R.string.stage_empty_body)
        emptyBody.setTextColor(Color.parseColor(Glass.SECONDARY))
        emptyButton.text = lctx.getString(R.string.stage_empty_button)
        emptyButton.setTextColor(Color.parseColor("#FFFFFF"))
        emptyButton.background = Glass.tinted(context, dp(22))
        live.setTextColor(Color.parseColor(Glass.LABEL))
        live.background = GradientDrawable().apply {
            cornerRadius = dp(16).toFloat()
            // 夜间半透明白底，日间半透明黑底
            setColor(if (Theme.night) 0x33FFFFFF else 0x29000000)
        }
    }

    /** `#RRGGBB` 或 `#AARRGGBB` → CSS `rgba(r,g,b,a)`。 */
    private fun shellCss(hex: String): String {
        val c = Color.parseColor(hex)
        // For example, #80FF0000 gives rgba(255,0,0,0.502), since 128/255 is 0.50196. Locale.US
        // keeps the decimal point a dot in every locale.
        return "rgba(${Color.red(c)},${Color.green(c)},${Color.blue(c)},${String.format(Locale.US, "%.3f", Color.alpha(c) / 255f)})"
    }

    /** 用当前 Glass 颜色套壳；每次现取，换主题后才跟得上。 */
    private fun shell(fragment: String) = StageShell.html(fragment, StageShell.Theme(
        night = Theme.night,
        ink = shellCss(Glass.TITLE),
        ink2 = shellCss(Glass.LABEL),
        muted = shellCss(Glass.SECONDARY),
        accent = shellCss(Glass.ACCENT),
        ok = shellCss(Glass.OK),
        warn = shellCss(Glass.WARN),
        danger = shellCss(Glass.DANGER),
        well = if (Theme.night) "rgba(255,255,255,.10)" else "rgba(0,0,0,.07)",
        edge = if (Theme.night) "rgba(255,255,255,.16)" else "rgba(255,255,255,.55)",
        glass = if (Theme.night) "rgba(255,255,255,.08)" else "rgba(0,0,0,.06)",
    ), VoiceConfig.uiLanguage(context), sayJs = "AndeeStage.say(t)")

    /**
     * The result is truncated: at density 2.75, dp(14) is 38.5, which becomes 38.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * 暴露给页子的 AndeeStage。say() 只在用户刚在 WebView 上抬过手、且离上次 say() 够久时才收。
     */
    private inner class Bridge {
        @JavascriptInterface
        fun say(text: String) {
            // JavascriptInterface methods run on a WebView background thread, so all checks and
            // fields are handled on the UI thread.
            post {
                val now = SystemClock.uptimeMillis()
                // For example, touch-up at 10000 and say at 11200 passes, because 1200 is at most
                // 1500. If the last say was at 9500, the gap of 1700 is under 2000 and the call is
                // dropped.
                if (now - lastTouchUp > TAP_WINDOW_MS) return@post
                if (now - lastSay < SAY_GAP_MS) return@post
                // Text is trimmed before truncation, so leading spaces don't use up the 500.
                val t = text.trim().take(500)      // 只收短话，截到 500 字
                if (t.isEmpty()) return@post
                // Only accepted calls restart the gap, so rejected ones never extend it.
                lastSay = now
                onSay?.invoke(t)
            }
        }
    }
}
