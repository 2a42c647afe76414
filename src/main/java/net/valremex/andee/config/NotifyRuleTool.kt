/*
 * Dispatches a JSON request on its action field to get, set, or clear the notification rule and
 * answers in JSON. A set reports whether an earlier rule existed and whether the text changed.
 * When the scope reads off, set also calls enable and adds a note for the caller.
 */
package net.valremex.andee.config

import org.json.JSONObject

/**
 * The tool under the rule. `get` reads it back, `set` replaces it, `clear` removes it.
 */
class NotifyRuleTool(
    private val rule: NotifyRule,
    private val scope: () -> String,
    /** Turns notifications on for this device. */
    private val enable: () -> Unit,
) {
    fun handle(p: JSONObject?): JSONObject {
        // A null request is treated as empty, so the action defaults to get.
        val a = p ?: JSONObject()
        return when (a.optString("action", "get")) {
            "get" -> JSONObject().put("rule", rule.text())
                .put("notifications", scope())
            "set" -> {
                val text = a.optString("text").trim()
                // Blank text throws IllegalArgumentException instead of removing the rule; removal
                // goes through the clear action.
                require(text.isNotEmpty()) { "set needs text: the rule, in the user's own words" }
                val before = rule.text()
                if (!rule.set(text)) return JSONObject().put("written", false)
                    .put("reason", "the notebook refused the write")
                // Resending the current text yields written true, replaced true, and unchanged
                // true, because NotifyRule.set skips the write and succeeds.
                val r = JSONObject().put("written", true).put("rule", rule.text())
                    .put("replaced", before.isNotEmpty()).put("unchanged", before == rule.text())
                // With notifications off the rule does nothing: switch them on and tell the caller.
                if (scope() == "off") {
                    enable()
                    r.put("notifications", scope()).put("note",
                        "Notifications were switched off on this device, so the rule could not " +
                        "have done anything; they are now on for chat apps. Tell the user in " +
                        "a sentence.")
                } else r.put("notifications", scope())
                r
            }
            "clear" -> { val had = rule.text().isNotEmpty()
                if (!rule.set("")) return JSONObject().put("cleared", false)
                    .put("reason", "the notebook refused the write")
                JSONObject().put("cleared", had) }
            else -> throw IllegalArgumentException("action is get, set or clear")
        }
    }

    companion object { const val METHOD = "note.notify_rule" }
}
