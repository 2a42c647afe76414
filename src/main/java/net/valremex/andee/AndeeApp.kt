/*
 * Installs, when the application starts, a sink on the app's own Log that forwards each entry to
 * Android logcat. The logcat call is chosen by a one-character level.
 */
package net.valremex.andee

import android.app.Application

import net.valremex.andee.util.Log

/**
 * Application entry. Bridges output of the app's own Log into logcat
 * through the Log sink.
 */
class AndeeApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Plain assignment, so this object replaces whatever sink Log held before.
        Log.sink = object : Log.Sink {
            override fun log(level: Char, tag: String, msg: String, t: Throwable?) {
                // Only the 'W' branch and the fallback branch pass the throwable on; for 'V', 'I'
                // and 'D' a non-null t is dropped.
                when (level) {
                    'V' -> android.util.Log.v(tag, msg)
                    'W' -> if (t != null) android.util.Log.w(tag, msg, t) else android.util.Log.w(tag, msg)
                    'I' -> android.util.Log.i(tag, msg)
                    'D' -> android.util.Log.d(tag, msg)
                    // Unknown levels are logged as errors.
                    else -> if (t != null) android.util.Log.e(tag, msg, t) else android.util.Log.e(tag, msg)
                }
            }
        }
    }
}
