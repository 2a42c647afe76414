/*
 * Formats an elapsed millisecond span as a relative-age label, in English by default or in Chinese
 * when zh is set.
 */
package net.valremex.andee.config

/** 相对时间文案：不足 2 分钟为"刚刚"，不足 90 分钟按分钟，不足 2160 分钟按小时，其余按天。 */
object Ages {
    fun ago(ms: Long, zh: Boolean = false): String {
        // Negative spans clamp to zero, and division truncates: 7,200,000 ms gives m = 120, which
        // is shown as 2 hours.
        val m = (ms / 60000).coerceAtLeast(0)
        return if (zh) when {
            m < 2 -> "刚刚"
            m < 90 -> "$m 分钟前"
            m < 2160 -> "${m / 60} 小时前"
            else -> "${m / 1440} 天前"
        } else when {
            m < 2 -> "just now"
            m < 90 -> "$m min ago"
            m < 2160 -> "${m / 60} h ago"
            else -> "${m / 1440} days ago"
        }
    }
}
