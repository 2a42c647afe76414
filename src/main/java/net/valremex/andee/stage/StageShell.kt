package net.valremex.andee.stage

/**
 * The Stage document. The fragment becomes the page's body; the page exposes
 * `window.andee` (theme, lang and the `say` bridge) and, when the fragment
 * mentions `Chart`, the chart.js engine.
 *
 * `fragment` is spliced raw, without HTML-escaping. The page's
 * Content-Security-Policy sets `connect-src 'none'`, so the page cannot open
 * network connections.
 */
object StageShell {

    /** The page's base URL. */
    const val BASE_URL = "https://stage.andee.local/"

    /** The chart.js engine, read once off the bundle's resources and held for the process. */
    @Volatile private var chartJs: String? = null

    data class Theme(
        val night: Boolean,
        val ink: String, val ink2: String, val muted: String,
        val accent: String, val ok: String, val warn: String, val danger: String,
        val glass: String, val edge: String, val well: String,
    )

    /**
     * Builds the page for one fragment. `sayJs` becomes the body of
     * `window.andee.say(t)`, run with `t` coerced to a string and errors swallowed.
     */
    fun html(fragment: String, theme: Theme, lang: String, sayJs: String): String =
        """<!doctype html><html lang="$lang"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1">
<meta http-equiv="Content-Security-Policy" content="default-src 'none'; img-src https: data: blob:; media-src https: data: blob:; style-src 'unsafe-inline'; script-src 'unsafe-inline'; font-src data:; connect-src 'none'">
<style>
:root{--ink:${theme.ink};--ink2:${theme.ink2};--muted:${theme.muted};--accent:${theme.accent};
--ok:${theme.ok};--warn:${theme.warn};--danger:${theme.danger};--glass:${theme.glass};--edge:${theme.edge};--well:${theme.well};color-scheme:${if (theme.night) "dark" else "light"}}
*{box-sizing:border-box}html,body{margin:0;background:transparent;overflow-x:hidden}canvas,svg{max-width:100%}
body{color:var(--ink2);font:15px/1.5 system-ui,-apple-system,"PingFang SC","Noto Sans CJK SC",sans-serif;padding:6px 14px 24px;-webkit-tap-highlight-color:transparent}
h1,h2,h3{color:var(--ink);margin:.2em 0 .35em;line-height:1.25}h1{font-size:24px}h2{font-size:19px}h3{font-size:16px}
p{margin:.35em 0}a{color:var(--accent);text-decoration:none}img,video{max-width:100%;border-radius:14px}
.card{background:var(--glass);border-radius:20px;padding:14px 16px;margin:10px 0;box-shadow:inset 0 1px 0 var(--edge)}
.stat{font-size:34px;font-weight:700;color:var(--ink);line-height:1.1}.label{font-size:12px;color:var(--muted);letter-spacing:.04em}
.muted{color:var(--muted)}.grid{display:grid;grid-template-columns:repeat(2,minmax(0,1fr));gap:10px}.grid>.card{margin:0;min-width:0}
.row{display:flex;justify-content:space-between;align-items:center;gap:10px;padding:7px 0}
.pill{display:inline-block;padding:3px 10px;border-radius:999px;background:var(--well);font-size:12px;color:var(--ink2)}
.progress{height:6px;border-radius:3px;background:var(--well);overflow:hidden}.progress>i{display:block;height:100%;background:var(--accent);border-radius:3px}
.btn{display:inline-block;border:0;border-radius:999px;padding:9px 16px;background:var(--accent);color:#fff;font:600 14px system-ui,sans-serif;cursor:pointer}
ul.list,ol.list{padding-left:1.1em;margin:.3em 0}
</style>
<script>window.andee={theme:"${if (theme.night) "night" else "day"}",lang:"$lang",say:function(t){try{t=String(t);$sayJs}catch(e){}}};</script>
${chartScript(fragment)}
</head><body>$fragment</body></html>"""

    /**
     * `window.Chart` plus a snippet that themes chart.js's defaults from the
     * page's CSS custom properties. The engine is read once and included only
     * when `fragment` mentions `Chart`; if it cannot be read, nothing is included.
     */
    private fun chartScript(fragment: String): String {
        if (!fragment.contains("Chart")) return ""
        val js = chartJs ?: runCatching {
            StageShell::class.java.getResourceAsStream("/stage/chart.umd.js")!!
                .bufferedReader().use { it.readText() }
        }.getOrNull()?.also { chartJs = it } ?: return ""
        return "<script>$js</script><script>" +
            "(function(){var s=getComputedStyle(document.documentElement);" +
            "Chart.defaults.color=s.getPropertyValue('--muted');" +
            "Chart.defaults.borderColor=s.getPropertyValue('--well');" +
            "Chart.defaults.font.family='system-ui,-apple-system,sans-serif';" +
            "Chart.defaults.maintainAspectRatio=false;" +
            "Chart.defaults.plugins.legend.labels.boxWidth=12;})();" +
            "</script>"
    }
}
