/*
 * Decides whether a latest version string is newer than the current one by comparing numeric
 * dot-separated parts, and picks an upgrade page by language.
 */
package net.valremex.andee.config

/** 檢查版本更新：比較最新版本號與目前的版本號。 */
object Upgrade {
    /** 最新版本（可帶前綴 v）比當前版本新嗎？任一個解析不出來就當作沒有更新。 */
    fun newer(latest: String, current: String): Boolean {
        val latestParts = parts(latest) ?: return false
        val cur = parts(current) ?: return false
        // Missing parts count as 0, so "1.2" equals "1.2.0"; the first differing part decides, as
        // in "v1.10" over "1.9" since 10 > 9.
        for (i in 0 until maxOf(latestParts.size, cur.size)) {
            val a = latestParts.getOrElse(i) { 0 }
            val b = cur.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        return false
    }

    /**
     * Returns null when any part is not an integer, such as "1.x" or "", which makes newer return
     * false.
     */
    private fun parts(v: String): List<Int>? =
        v.trim().removePrefix("v").removePrefix("V")
            .substringBefore('-').substringBefore('+') // 去掉 - 與 + 之後的後綴
            .split('.').map { it.toIntOrNull() ?: return null }
            .ifEmpty { null }

    /** 升級引導頁：中文使用中文站，其他語言使用國際站。 */
    fun url(lang: String): String =
        if (lang.startsWith("zh")) "https://www.site-zh.example/andee"
        else "https://www.site.example/andee"
}
