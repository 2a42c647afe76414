/*
 * The built-in tools offered to the model, as OpenAI-style function entries: name, the method it
 * dispatches to, a description and a JSON Schema of its parameters. Only methods with a handler in
 * the app are listed (note.* in LifeTools, Plans and NotifyRuleTool, stage.* in StageStore, gear.*
 * over Gear, scene.list/get over the notebook's scenes, ui.list_* over ChatHistory). Tool names are the methods with '.' turned into '_', since function names allow no
 * dots; methodOf turns a tool name back into its method.
 */
package net.valremex.andee.net

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps every built-in tool as a Tool in ALL. subset turns the ones a caller keeps into function
 * entries through schema, and methodOf maps a tool name the model sends back to its method. Both
 * walk ALL in its listed order, so subset's output follows that order and methodOf returns the
 * first match. ALL is built once, when the object is first used, and nothing here changes it
 * afterwards; each subset call builds new entry objects around it.
 */
object ToolSchemas {

    /**
     * Each helper returns a fresh property schema of one JSON type with a description, so no two
     * properties share an object; str("Title") gives {"type":"string","description":"Title"}. int
     * maps to JSON Schema "integer", while num maps to "number", which also allows fractions, as
     * interval_hours uses.
     */
    private fun str(d: String) = JSONObject().put("type", "string").put("description", d)
    private fun int(d: String) = JSONObject().put("type", "integer").put("description", d)
    private fun num(d: String) = JSONObject().put("type", "number").put("description", d)
    private fun bool(d: String) = JSONObject().put("type", "boolean").put("description", d)
    /**
     * A free-form object with no declared properties, so the schema leaves its fields unchecked,
     * as for deliver_to.
     */
    private fun obj(d: String) = JSONObject().put("type", "object").put("description", d)
    /**
     * An array whose items are all strings, as for aliases or links; the description sits on the
     * array, and the items carry only their type.
     */
    private fun strs(d: String) = JSONObject().put("type", "array").put("description", d)
        .put("items", JSONObject().put("type", "string"))
    /**
     * A string limited to the listed values, with no description: action("get", "write") gives
     * {"type":"string","enum":["get","write"]}. Where a tool's action uses str instead, as
     * note.directions does, the schema does not restrict the value, and "list by default" is only
     * description.
     */
    private fun action(vararg a: String) = JSONObject().put("type", "string").put("enum", JSONArray(a.toList()))

    /**
     * One built-in tool before it becomes a function entry. props maps each parameter name to its
     * schema and is placed into every entry schema builds for this tool. required lists the names
     * the model must send and is empty unless given, so 17 of the 26 tools mark nothing required,
     * note.self's action included.
     */
    private class Tool(val method: String, val description: String, val props: JSONObject,
                       val required: List<String> = emptyList())

    /**
     * Methods must be unique, since methodOf takes the first match and each tool name comes from
     * its method. Some parameters mean different things per action: note.person's dir is
     * i_owe|they_owe for owe and in|out for log, and its channel takes an object or a string
     * through a type array, which JSON Schema allows. Tools with no parameters, such as stage.get,
     * still get an empty properties object and an empty required list.
     */
    private val ALL: List<Tool> = listOf(
        Tool("note.self", "Your own narrative: who you are and what you are doing here.",
            JSONObject().put("action", action("get", "write")).put("text", str("The whole narrative, for write"))),
        Tool("note.cares", "Your standing commitments: the things you look after over time.",
            JSONObject().put("action", action("list", "add", "update", "pause", "resume", "done", "drop"))
                .put("id", str("The care's id (all actions but list and add)")).put("kind", str("Kind of care"))
                .put("what", str("What you look after")).put("why", str("Why")).put("source", str("Where it came from"))
                .put("interval_hours", num("How often to look, in hours")).put("due", int("When it is due, ms"))
                .put("note", str("A note, for update")).put("links", strs("Ids it links to"))),
        Tool("note.diary", "Your diary: read recent pages or write today's page.",
            JSONObject().put("action", action("read", "write")).put("limit", int("Pages to read, 1-14"))
                .put("text", str("Today's page, for write"))),
        Tool("note.person", "The people you know: find, upsert, owe, settle, log, ask, asked, merge, may_reach.",
            JSONObject().put("action", action("find", "upsert", "owe", "settle", "log", "ask", "asked", "merge", "may_reach"))
                .put("query", str("Name or words to find")).put("id", str("The person's id")).put("name", str("Name"))
                .put("aliases", strs("Other names")).put("channel", JSONObject().put("type", JSONArray(listOf("object", "string")))
                    .put("description", "For upsert {kind, handle, chat} where they are reached; for log a string, where it was said"))
                .put("met_how", str("How you met")).put("relation", str("Relation to the user"))
                .put("impression", str("An impression")).put("source", str("Where the impression came from"))
                .put("weight", int("How much they matter")).put("interval_hours", num("How often to keep in touch"))
                .put("new", bool("Someone new even if a lookalike exists")).put("dir", str("i_owe|they_owe for owe; in|out for log"))
                .put("what", str("What is owed")).put("due", int("When, ms")).put("owe_id", str("The owe to settle"))
                .put("status", str("How it was settled")).put("gist", str("What was said")).put("outcome", str("Outcome"))
                .put("text", str("Question or answer, for ask/asked")).put("into", str("Id to merge into"))
                .put("reason", str("Why they are the same person"))),
        Tool("note.people", "The people pulling at you most now.",
            JSONObject().put("limit", int("How many, 1-15"))),
        Tool("note.task", "Your tasks: list, get, open, step, wait, done, drop.",
            JSONObject().put("action", action("list", "get", "open", "step", "wait", "done", "drop"))
                .put("id", str("The task's id")).put("status", str("closed to list closed tasks"))
                .put("what", str("What the task is")).put("next", str("The next step"))
                .put("due", int("When it is due, ms")).put("deliver_to", obj("{app, chat, name} where the result goes"))
                .put("text", str("What was done, for step")).put("result", str("The result, for done"))
                .put("why", str("Why you let it go, for drop")).put("on", str("user|time|friend|person, for wait"))
                .put("at", int("When, ms, for wait on time")).put("name", str("Who you wait on"))
                .put("app", str("App they are in")).put("chat", str("Chat they are in")).put("asked", str("What you asked"))),
        Tool("note.wiki_search", "Search your wiki's index.",
            JSONObject().put("query", str("Words to find")).put("kind", str("Only this kind")).put("limit", int("1-20")),
            listOf("query")),
        Tool("note.wiki_read", "Read one wiki article.", JSONObject().put("id", str("Article id")), listOf("id")),
        Tool("note.wiki_write", "Write or replace a wiki article.",
            JSONObject().put("id", str("Article id, to replace")).put("title", str("Title")).put("kind", str("Kind, default note"))
                .put("body", str("The body")).put("source", str("Where it came from")).put("change_note", str("What changed"))
                .put("level", str("Privacy level")).put("links", strs("Linked ids")).put("where", str("Where it is kept, default local"))
                .put("status", str("Status"))),
        Tool("note.wiki_know", "Record that something is known elsewhere, with a summary.",
            JSONObject().put("title", str("Title")).put("kind", str("Kind")).put("where", str("Where it is"))
                .put("ref", str("Reference")).put("source", str("Fetcher id")).put("level", str("Privacy level"))
                .put("summary", str("Summary"))),
        Tool("note.wiki_link", "Link two wiki articles.", JSONObject().put("id", str("From")).put("to", str("To")), listOf("id", "to")),
        Tool("note.wiki_status", "Change an article's level or status.",
            JSONObject().put("id", str("Article id")).put("level", str("New level")).put("status", str("New status"))
                .put("reason", str("Why")), listOf("id")),
        Tool("note.wiki_share", "Share an article.",
            JSONObject().put("id", str("Article id")).put("to", str("With whom")).put("permission", str("read by default")),
            listOf("id", "to")),
        Tool("note.directions", "The directions of the plan: list, add, update and close them.",
            JSONObject().put("action", str("list by default")).put("id", str("Direction id")).put("title", str("Title"))
                .put("why", str("Why")).put("how_i_help", str("How you help")).put("good_when", str("What good looks like"))
                .put("source", str("Where it came from"))),
        Tool("note.day_plan", "A day's plan: get it, write it (intent and items) or mark an item.",
            JSONObject().put("action", action("get", "write", "mark")).put("date", str("today, tomorrow or YYYY-MM-DD; today by default"))
                .put("intent", str("The day's intent, needed for write"))
                .put("id", str("Item id")).put("status", str("Item status")).put("note", str("Note"))
                .put("items", JSONObject().put("type", "array").put("items", JSONObject().put("type", "object")))
                .put("quiet", strs("Times or kinds not to interrupt, for write"))),
        Tool("note.notify_rule", "How notifications are handled: get the rule or set it.",
            JSONObject().put("action", action("get", "set")).put("text", str("The rule, for set"))),
        Tool("stage.get", "What is on your stage now.", JSONObject()),
        Tool("stage.set", "Put a page on your stage.",
            JSONObject().put("html", str("The page")).put("title", str("Its title")), listOf("html")),
        Tool("stage.update", "Change one slot of the stage.",
            JSONObject().put("slot", str("The slot")).put("html", str("Its new content")), listOf("slot")),
        Tool("gear.list", "The apps and gear on this device that you know of.",
            JSONObject().put("query", str("Words to find")).put("limit", int("How many"))),
        Tool("gear.note", "Note what a piece of gear does and can do.",
            JSONObject().put("id", str("Its id or label")).put("does", str("What it does")).put("can_do", str("What you can do with it"))
                .put("signed_in", action("yes", "no")).put("limit", str("Its limits")).put("category", str("Its category")),
            listOf("id")),
        Tool("gear.visibility", "Which categories of gear are shown; set one on or off.",
            JSONObject().put("category", str("The category")).put("shown", bool("Show it"))),
        Tool("scene.list", "The scenes you have saved.", JSONObject()),
        Tool("scene.get", "One saved scene, with its prompt.", JSONObject().put("name", str("The scene's name")), listOf("name")),
        Tool("ui.list_pages", "The pages of this conversation.", JSONObject()),
        Tool("ui.list_topics", "The topics folded from this conversation.", JSONObject()),
    )

    /**
     * Builds one function entry. The name is the method with each '.' turned into '_', so
     * note.wiki_read becomes note_wiki_read, while method keeps the dotted form for dispatch;
     * methodOf reverses this by applying the same replacement and also accepts the dotted method
     * itself. org.json's put stores the Tool's props object itself rather than a copy, so every
     * entry built for that Tool shares it with ALL. Callers of subset must not change an entry's
     * properties, or every later subset carries the change.
     */
    private fun schema(t: Tool): JSONObject = JSONObject()
        .put("name", t.method.replace('.', '_')).put("method", t.method).put("description", t.description)
        .put("parameters", JSONObject().put("type", "object").put("properties", t.props)
            .put("required", JSONArray(t.required)))

    /** The tools whose method passes [keep]. */
    fun subset(keep: (String) -> Boolean): JSONArray =
        JSONArray().also { arr -> for (t in ALL) if (keep(t.method)) arr.put(schema(t)) }

    /** The method [toolName] dispatches to, or null for a tool that is not built in. */
    fun methodOf(toolName: String): String? =
        ALL.firstOrNull { it.method.replace('.', '_') == toolName || it.method == toolName }?.method
}
