/*
 * The app's own log: callers log by level, and whatever sink is installed (logcat, set by
 * AndeeApp) receives each entry with a one-character level.
 */
package net.valremex.andee.util

object Log {
    /** Receives every entry; [level] is one of 'V', 'D', 'I', 'W', 'E'. */
    interface Sink {
        fun log(level: Char, tag: String, msg: String, t: Throwable?)
    }

    /** Where entries go; none until the application installs one. */
    @Volatile var sink: Sink? = null

    fun v(tag: String, msg: String, t: Throwable? = null) = sink?.log('V', tag, msg, t)
    fun d(tag: String, msg: String, t: Throwable? = null) = sink?.log('D', tag, msg, t)
    fun i(tag: String, msg: String, t: Throwable? = null) = sink?.log('I', tag, msg, t)
    fun w(tag: String, msg: String, t: Throwable? = null) = sink?.log('W', tag, msg, t)
    fun e(tag: String, msg: String, t: Throwable? = null) = sink?.log('E', tag, msg, t)
}
