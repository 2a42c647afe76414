/*
 * Reads strings under the app's locale: the first locale of the context's configuration. wrap gives
 * a context whose resources use that locale, str formats a string resource with it, and localeOf
 * names it for callers that format dates or pick wording themselves.
 */
package net.valremex.andee.i18n

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** The app's interface locale and strings read under it. */
object AppLocale {

    /** The locale the app shows its strings in. */
    fun localeOf(ctx: Context): Locale {
        val ls = ctx.resources.configuration.locales
        return if (ls.isEmpty) Locale.getDefault() else ls[0]
    }

    /** A context whose resources resolve strings in [localeOf]. */
    fun wrap(ctx: Context): Context {
        val conf = Configuration(ctx.resources.configuration)
        conf.setLocale(localeOf(ctx))
        return ctx.createConfigurationContext(conf)
    }

    /** String [id] formatted with [args] in the app's locale; no args gives the raw string. */
    fun str(ctx: Context, id: Int, vararg args: Any?): String {
        val s = ctx.resources.getString(id)
        return if (args.isEmpty()) s else String.format(localeOf(ctx), s, *args)
    }
}
