/*
 * Routes a tool call by its method to the handler that owns it: note.* to LifeTools, Plans and
 * NotifyRuleTool, stage.* to StageStore, gear.* to the gear shelf, scene.list/get to the
 * notebook's scenes, ui.list_* to ChatHistory, market.* to MarketTools, and anything else to the
 * extension registry.
 * Every call first passes TurnGuards; the device fields LifeTools reads are stripped from the
 * model's params, and _untrusted and _source are set from the turn.
 */
package net.valremex.andee.net

import net.valremex.andee.brain.Source
import net.valremex.andee.config.Gear
import net.valremex.andee.config.LifeTools
import net.valremex.andee.config.NotifyRuleTool
import net.valremex.andee.config.NotebookBook
import net.valremex.andee.config.Plans
import net.valremex.andee.market.MarketTools
import net.valremex.andee.ui.ChatHistory
import org.json.JSONArray
import net.valremex.andee.stage.StageStore
import org.json.JSONObject

class CommandDispatcher(
    private val life: LifeTools,
    val gearShelf: Gear,
    private val plans: Plans? = null,
    private val notifyRule: NotifyRuleTool? = null,
    private val stage: StageStore? = null,
    private val registry: CallExtensionRegistry = CallExtensionRegistry(),
    private val scenes: NotebookBook? = null,
    private val bubblesPerDay: () -> Int = { 3 },
    private val market: MarketTools? = null,
) {
    /**
     * Runs [method]. [inner] marks a call made by the brain rather than from outside; [silent]
     * and [untrusted] are the turn's flags, checked by TurnGuards before anything runs; [source]
     * is who the turn came from.
     */
    fun dispatch(method: String, params: JSONObject, inner: Boolean, silent: Boolean, untrusted: Boolean,
                 source: Source? = null): Any {
        TurnGuards.check(method, silent, untrusted)
        val p = JSONObject(params.toString())
        for (f in LifeTools.DEVICE_FIELDS) p.remove(f)
        p.put(LifeTools.TASK_UNTRUSTED, untrusted)
        source?.let { p.put(LifeTools.TASK_SOURCE, it.toJson()) }
        return when {
            life.handles(method) -> life.handle(method, p)
            method == "note.directions" || method == "note.day_plan" ->
                (plans ?: unknown(method)).handle(method, p, bubblesPerDay()).also {
                    // A written day plan changes which bubbles are due; TimedWork picks up the todos.
                    if (method == "note.day_plan" && p.optString("action") == "write") plans.reconcile()
                }
            method == NotifyRuleTool.METHOD -> (notifyRule ?: unknown(method)).handle(p)
            method in StageStore.METHODS -> (stage ?: unknown(method)).handle(method, p)
            method.startsWith("gear.") -> gear(method, p)
            method == "scene.list" -> JSONObject().put("scenes", JSONArray().also { a ->
                (scenes ?: unknown(method)).scenes().forEach { a.put(JSONObject().put("name", it.name)
                    .put("title", it.title).put("summary", it.summary)) } })
            method == "scene.get" -> (scenes ?: unknown(method)).scene(p.optString("name"))?.let {
                JSONObject().put("name", it.name).put("title", it.title).put("summary", it.summary)
                    .put("prompt", it.prompt).put("trigger_apps", JSONArray(it.triggerApps))
            } ?: JSONObject().put("found", false).put("reason", "no scene ${p.optString("name")}")
            method == "ui.list_pages" -> JSONObject().put("pages", ChatHistory.indexForPrompt())
            method == "ui.list_topics" -> JSONObject().put("topics", ChatHistory.topicsForPrompt())
            registry.hasMethod(method) -> registry.call(method, p)
            market?.hasMethod(method) == true -> market.dispatch(method, p)
            else -> unknown(method)
        }
    }

    private fun gear(method: String, p: JSONObject): JSONObject = when (method) {
        "gear.list" -> gearShelf.list(p.optString("query"), p.optInt("limit", 10))
        "gear.note" -> {
            val i = gearShelf.note(p.optString("id"), p.optString("does").ifEmpty { null },
                p.optString("can_do").ifEmpty { null }, p.optString("signed_in").ifEmpty { null },
                p.optString("limit").ifEmpty { null }, p.optString("category").ifEmpty { null })
            if (i == null) JSONObject().put("noted", false).put("reason", "no gear ${p.optString("id")}")
            else JSONObject().put("noted", true).put("id", i.id)
        }
        "gear.visibility" -> {
            val r = JSONObject()
            if (p.has("category") && p.has("shown") && !gearShelf.setShown(p.optString("category"), p.optBoolean("shown")))
                r.put("set", false).put("reason", "no category ${p.optString("category")}; the categories are those in shown")
            r.put("shown", gearShelf.visibility())
        }
        else -> unknown(method)
    }

    private fun unknown(method: String): Nothing = throw IllegalArgumentException("unknown method $method")
}
