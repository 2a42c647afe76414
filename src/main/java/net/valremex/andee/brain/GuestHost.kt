/*
 * Restricts a BrainHost for guest requests by delegating to an inner host and overriding selected
 * members. Activity, turn and event notifications are dropped, and index and scroll-back lookups
 * come back empty. Tool listing, method lookup and dispatch are all filtered through allowed, so a
 * hidden tool can neither be seen nor reached by name.
 */
package net.valremex.andee.brain

import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Wraps the real host for a request from a friend's Andee.
 *
 * Scroll-back, scenes, topics, the notebook and several other indexes come back empty, folding a
 * topic and the archive directory are unavailable, and only the screen tools plus a few ui/device
 * methods can be listed or dispatched. Everything else is passed through to the real host.
 *
 * dispatch checks the method itself as well, not only the trimmed tool list, and always marks the
 * call as untrusted.
 */
class GuestHost(private val inner: BrainHost) : BrainHost by inner {

    override fun touchActivity() = Unit

    override fun scrollback(): List<ScrollRow> = emptyList()

    /**
     * The Nothing? return type means this override can only yield null.
     */
    override fun scene(name: String): Nothing? = null
    override fun scenesIndex(): String = ""
    override fun activeSceneName(): String? = null
    override fun pagesIndex(): String = ""
    override fun stageIndex(): String = ""
    override fun topicsIndex(): String = ""
    override fun gearIndex(): String = ""
    override fun friendsIndex(): String = ""
    override fun foldTopic(title: String, summary: String, rows: List<ScrollRow>, text: String): FoldedTopic? = null

    override fun notebookIndex(): String = ""

    override fun archiveDir(): File? = null

    override fun turnStarted(kind: String) = Unit
    override fun event(e: BrainEvent) = Unit

    /**
     * Each inner list is filtered separately, so the result keeps the same number of lists, some
     * possibly empty; entries that are not objects or lack an allowed method are dropped.
     */
    override fun toolLists(): List<JSONArray> = inner.toolLists().map { list ->
        val out = JSONArray()
        for (i in 0 until list.length()) {
            val t = list.optJSONObject(i) ?: continue
            if (allowed(t.optString("method"))) out.put(t)
        }
        out
    }

    /**
     * A tool whose method is not allowed resolves to null, as if the tool did not exist.
     */
    override fun methodOf(toolName: String): String? =
        inner.methodOf(toolName)?.takeIf { allowed(it) }

    @Throws(InterruptedException::class, JSONException::class)
    override fun dispatch(method: String, params: JSONObject, callId: String,
                          silent: Boolean, untrusted: Boolean, source: Source?): Any? {
        if (!allowed(method)) {
            throw IllegalStateException(
                "This is a request from a friend's Andee, so only the screen, asking the owner " +
                    "and showing a page are open: $method is not. Say in your report what you " +
                    "could not do.",
            )
        }
        // callId, silent and source pass through unchanged, while the caller's untrusted flag is ignored.
        return inner.dispatch(method, params, callId, silent, /* untrusted = */ true, source)
    }

    companion object {
        private val ALLOWED_PREFIXES = listOf("screen.")
        private val ALLOWED = setOf("ui.ask", "ui.alert", "ui.show_html",
            "device.launch", "device.open_url")
        /**
         * Any method starting with "screen." passes by prefix, while the others need an exact
         * match, so "ui.ask" passes but "ui.asked" does not.
         */
        fun allowed(method: String): Boolean =
            method in ALLOWED || ALLOWED_PREFIXES.any { method.startsWith(it) }
    }
}
