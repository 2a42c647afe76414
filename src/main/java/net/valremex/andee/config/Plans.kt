package net.valremex.andee.config

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import net.valremex.andee.brain.Nudge
import net.valremex.andee.brain.NudgeBook
import org.json.JSONArray
import org.json.JSONObject

/**
 * Long-term directions and per-day plans, kept in the notebook's `plan`
 * section.
 *
 * Timed items that remind or ask are scheduled as todos carrying a bubble;
 * untimed ones wait for a MUSE. How each bubble ended is written back onto
 * its item, so "the day so far" can be read from here.
 */
class Plans(
    private val book: NotebookBook,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val zone: ZoneId = ZoneId.systemDefault(),
) {

    // A long-term direction. Its id is "d" plus the add-time clock in base 36. The tool moves
    // status between active, paused, done and dropped. byUser becomes true only through
    // setDirectionByUser with a non-active status; after that the tool may change its words but
    // not its status.
    data class Direction(
        val id: String,
        val title: String,
        val why: String,
        val howIHelp: String,
        val goodWhen: String,
        val source: String,
        val status: String,
        val byUser: Boolean,
        val updatedAt: Long,
    )

    // One entry of a day's plan. write gives ids "p1", "p2" and so on, a time that LocalTime
    // accepts or empty, a kind from KINDS, at most three buttons, and a tag lowercased and cut to
    // 24 characters. Status starts as planned and is changed by mark, the day_plan mark action and
    // dropItemByUser.
    data class Item(
        val id: String,
        val time: String,
        val slot: String,
        val kind: String,
        val what: String,
        val because: String,
        val buttons: List<String>,
        val dismiss: String,
        val tag: String,
        /** planned | done | declined | ignored | skipped | missed | dropped | moved */
        val status: String,
        val note: String,
    )

    // A day's plan, stored in the days object under its ISO date. After a write, items holds the
    // kept non-planned records first and then the newly written ones. userDropped holds the exact
    // `what` texts that write refuses for this date.
    data class Day(
        val date: String,
        val intent: String,
        val items: List<Item>,
        val quiet: List<String>,
        val updatedAt: Long,
        /** Whatever the user dropped, and must not be re-suggested. */
        val userDropped: List<String>,
    )

    // Guards every load-edit-save of the section so that two writers cannot overwrite each other's
    // changes. JVM monitors are reentrant, so a locked method may call day() or another locked
    // helper on the same thread.
    private val lock = Any()

    // The date in the configured zone as "YYYY-MM-DD". This fixed-width form sorts the same as the
    // calendar, and the pruning in putDay relies on that.
    fun today(): String =
        Instant.ofEpochMilli(clock()).atZone(zone).toLocalDate().toString()

    // Adds one calendar day to today(), reading the clock again.
    private fun tomorrow(): String =
        LocalDate.parse(today()).plusDays(1).toString()

    // Returns the stored section. Callers edit this object in place and hand it back to save,
    // which writes it whole.
    private fun load(): JSONObject = book.section(SECTION)

    private fun save(o: JSONObject) = book.putSection(SECTION, o)

    // Returns every stored direction, dropped and paused ones included; listDirections is where
    // the filtering happens.
    fun directions(): List<Direction> = synchronized(lock) { dirs(load()) }

    fun day(date: String): Day? = synchronized(lock) {
        // Null when there is no days object or no entry for that exact date string; the date is
        // not normalised here.
        load().optJSONObject("days")?.optJSONObject(date)?.let { toDay(it) }
    }

    // --- Directions ---

    private fun dirs(root: JSONObject): MutableList<Direction> {
        // A missing array yields an empty list, and entries that are not objects are skipped.
        val a = root.optJSONArray("directions") ?: return mutableListOf()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::toDirection) }
            .toMutableList()
    }

    private fun putDirs(root: JSONObject, list: List<Direction>) {
        // Replaces the whole array, so the list passed in must hold every direction, not only the
        // changed ones.
        root.put("directions", JSONArray().also { ja -> list.forEach { ja.put(toJson(it)) } })
    }

    // --- Days ---

    private fun putDay(root: JSONObject, d: Day) {
        // Starts a fresh days object when none is stored; the edited object is put back under
        // "days" at the end.
        val days = root.optJSONObject("days") ?: JSONObject()
        days.put(d.date, toJson(d))
        // Keep a week of days; older ones are removed.
        val cutoff = LocalDate.parse(today()).minusDays(KEEP_DAYS).toString()
        // The keys are copied to a list before removal, so the live key set is not changed while
        // it is being iterated. ISO dates compare as strings. With KEEP_DAYS 7, the day exactly
        // seven days back equals the cutoff and stays, while a day eight days back sorts below it
        // and is removed.
        days.keys().asSequence().toList()
            .filter { it < cutoff }
            .forEach { days.remove(it) }
        root.put("days", days)
    }

    // --- Tools the cloud calls ---

    fun handle(method: String, p: JSONObject?, bubblesPerDay: Int): JSONObject =
        when (method) {
            "note.directions" -> directionsTool(p ?: JSONObject())
            "note.day_plan" -> dayPlanTool(p ?: JSONObject(), bubblesPerDay)
            else -> throw IllegalArgumentException("unknown method $method")
        }

    // Answers note.directions. The whole action runs under the lock against one loaded root, so
    // the checks below and the save see the same list.
    private fun directionsTool(p: JSONObject): JSONObject = synchronized(lock) {
        val root = load()
        val list = dirs(root)
        val now = clock()
        // A missing action means list.
        when (val action = p.optString("action", "list")) {
            "list" -> {
                // Listing stamps directions_reviewed_at in meta and saves. That stamp is what
                // directionsReviewDue reads, so a list is what quiets the weekly review line in
                // indexForPrompt.
                root.put("meta", meta(root).put("directions_reviewed_at", now))
                save(root)
                listDirections(list)
            }
            "add" -> {
                val title = req(p, "title")
                val source = req(p, "source")
                // Titles match exactly, case included. Only a user drop blocks a re-add; a
                // direction the tool dropped itself may be added again as a new entry.
                if (list.any { it.title == title && it.byUser && it.status == "dropped" }) {
                    return JSONObject()
                        .put("added", false)
                        .put(
                            "reason",
                            "The user removed \"$title\" themselves. Do not put it back " +
                                "unless they ask for it again in so many words.",
                        )
                }
                // Only an active twin blocks the add; a paused or done direction with the same
                // title does not.
                if (list.any { it.title == title && it.status == "active" })
                    return JSONObject().put("added", false)
                        .put("reason", "\"$title\" is already a direction; use update.")
                // Only active directions count, so paused or done ones leave room. With
                // MAX_DIRECTIONS 5, a sixth active direction is refused.
                if (list.count { it.status == "active" } >= MAX_DIRECTIONS)
                    return JSONObject()
                        .put("added", false)
                        .put(
                            "reason",
                            "Already $MAX_DIRECTIONS active directions. More than that is no " +
                                "focus at all: finish, pause or drop one first.",
                        )
                // New directions always start active and not user-set. why, how_i_help and
                // good_when may be empty.
                val d = Direction(
                    "d" + now.toString(36),
                    title,
                    p.optString("why"),
                    p.optString("how_i_help"),
                    p.optString("good_when"),
                    source,
                    "active",
                    byUser = false,
                    now,
                )
                list += d
                putDirs(root, list)
                save(root)
                JSONObject().put("added", true).put("id", d.id)
            }
            "update", "pause", "resume", "done", "drop" -> {
                // Every update and status change needs an existing id. An unknown id throws
                // instead of producing a refusal reply.
                val id = req(p, "id")
                val i = list.indexOfFirst { it.id == id }
                if (i < 0) throw IllegalArgumentException("No direction with id $id; list first.")
                val d = list[i]
                // A direction the user set themselves keeps its status;
                // only its words may be updated.
                if (d.byUser && action != "update")
                    // The refusal is a normal reply with changed false, not an exception.
                    return JSONObject()
                        .put("changed", false)
                        .put(
                            "reason",
                            "The user set this one to ${d.status} themselves. " +
                                "Leave it; ask them if you think it should change.",
                        )
                // An update keeps the status and overwrites only the fields given as non-empty, so
                // no field can be cleared through it. The status actions apply whatever the
                // current status is; for example, resume on a done direction makes it active
                // again.
                list[i] = when (action) {
                    "update" -> d.copy(
                        title = p.optString("title").ifEmpty { d.title },
                        why = p.optString("why").ifEmpty { d.why },
                        howIHelp = p.optString("how_i_help").ifEmpty { d.howIHelp },
                        goodWhen = p.optString("good_when").ifEmpty { d.goodWhen },
                        source = p.optString("source").ifEmpty { d.source },
                        updatedAt = now,
                    )
                    "pause" -> d.copy(status = "paused", updatedAt = now)
                    "resume" -> d.copy(status = "active", updatedAt = now)
                    "done" -> d.copy(status = "done", updatedAt = now)
                    else -> d.copy(status = "dropped", updatedAt = now)
                }
                putDirs(root, list)
                save(root)
                // Reports the status as stored after the change.
                JSONObject().put("changed", true).put("id", id).put("status", list[i].status)
            }
            else -> throw IllegalArgumentException(
                "action must be list, add, update, pause, resume, done or drop; got $action",
            )
        }
    }

    // Builds the list reply, in which by_user is sent as set_by_user.
    private fun listDirections(list: List<Direction>): JSONObject {
        val out = JSONArray()
        // A direction the MODEL dropped is gone from the table; one the
        // USER dropped stays visible so it is not proposed again.
        list.filter { it.status != "dropped" || it.byUser }.forEach { d ->
            out.put(
                JSONObject()
                    .put("id", d.id)
                    .put("title", d.title)
                    .put("why", d.why)
                    .put("how_i_help", d.howIHelp)
                    .put("good_when", d.goodWhen)
                    .put("source", d.source)
                    .put("status", d.status)
                    .put("set_by_user", d.byUser),
            )
        }
        return JSONObject().put("directions", out)
    }

    // Answers note.day_plan. It is not locked as a whole: get reads through day(), and write and
    // mark each take the lock themselves.
    private fun dayPlanTool(p: JSONObject, bubblesPerDay: Int): JSONObject {
        val action = p.optString("action", "get")
        // The date resolves to an ISO string before anything else. "today", "tomorrow" and blank
        // use the clock and zone; anything else must parse as an ISO local date or the call fails.
        val date = when (val d = p.optString("date", "today").trim()) {
            "today", "" -> today()
            "tomorrow" -> tomorrow()
            else -> runCatching { LocalDate.parse(d).toString() }
                .getOrElse {
                    throw IllegalArgumentException(
                        "date is today, tomorrow or YYYY-MM-DD; got $d",
                    )
                }
        }
        // A date with no stored plan answers exists false instead of failing.
        return when (action) {
            "get" -> day(date)?.let { dayJson(it) }
                ?: JSONObject().put("date", date).put("exists", false)
            "write" -> write(date, p, bubblesPerDay)
            "mark" -> synchronized(lock) {
                val id = req(p, "id")
                val status = req(p, "status")
                // The tool may set only these three statuses; the others come from bubble outcomes
                // and from the user.
                if (status !in setOf("done", "dropped", "moved"))
                    throw IllegalArgumentException("status for mark is done, dropped or moved")
                val root = load()
                val d = root.optJSONObject("days")?.optJSONObject(date)?.let { toDay(it) }
                    ?: throw IllegalArgumentException("No plan for $date")
                // An unknown id fails instead of saving an unchanged day.
                if (d.items.none { it.id == id })
                    throw IllegalArgumentException("No item $id in the plan for $date")
                val items = d.items.map {
                    // The note is replaced, and it becomes empty when none is given.
                    if (it.id == id) it.copy(status = status, note = p.optString("note"))
                    else it
                }
                // Saving through putDay also prunes days older than the cutoff.
                putDay(root, d.copy(items = items, updatedAt = clock()))
                save(root)
                JSONObject().put("marked", true).put("id", id).put("status", status)
            }
            else -> throw IllegalArgumentException("action must be get, write or mark; got $action")
        }
    }

    private fun write(date: String, p: JSONObject, bubblesPerDay: Int): JSONObject =
        synchronized(lock) {
            // Writes or replaces the plan for one date. Every check runs before the save, so any
            // thrown error leaves the stored day as it was. intent is required even when there are
            // no items.
            val intent = req(p, "intent")
            val arr = p.optJSONArray("items") ?: JSONArray()
            // Counts raw entries, including ones that are later skipped or refused. With MAX_ITEMS
            // 12, thirteen entries fail.
            if (arr.length() > MAX_ITEMS)
                throw IllegalArgumentException("At most $MAX_ITEMS items in a day.")
            val root = load()
            // The previous plan for this date, if any, supplies the kept records, the user drops
            // and the default quiet list.
            val old = root.optJSONObject("days")?.optJSONObject(date)?.let { toDay(it) }
            // Items no longer planned keep their record; planned ones are
            // replaced by this write.
            val kept = old?.items?.filter { it.status != "planned" } ?: emptyList()
            // User drops carry over to every rewrite of the same date.
            val dropped = old?.userDropped ?: emptyList()
            // Ids keep counting from the highest kept one, so an id is never reused.
            var n = kept.mapNotNull { it.id.removePrefix("p").toIntOrNull() }.maxOrNull() ?: 0
            // Entries refused because the user removed them are reported here rather than failing
            // the call.
            val refused = JSONArray()
            val fresh = mutableListOf<Item>()
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped silently.
                val o = arr.optJSONObject(i) ?: continue
                val what = o.optString("what").trim()
                if (what.isEmpty()) throw IllegalArgumentException("Every item needs `what`.")
                // kind defaults to remind, so an entry without a kind counts as interrupting.
                val kind = o.optString("kind", "remind").trim()
                if (kind !in KINDS)
                    throw IllegalArgumentException("kind is one of $KINDS; got $kind")
                // Every item must say why it is on the plan.
                val because = o.optString("because").trim()
                if (because.isEmpty())
                    throw IllegalArgumentException(
                        "Item \"$what\" has no `because`. Every item points at a " +
                            "direction or a todo; one that cannot is not part of the plan.",
                    )
                // A clock time is a local "HH:mm", or empty for an untimed item.
                val time = o.optString("time").trim()
                // Any text that LocalTime.parse accepts passes, so a time with seconds is allowed
                // as well as "HH:mm".
                val parsedTime = time.isEmpty() ||
                    runCatching { LocalTime.parse(time) }.isSuccess
                if (!parsedTime)
                    throw IllegalArgumentException("time is HH:mm or empty; got $time")
                // An item the user removed from this day is not put back.
                if (what in dropped) {
                    // Matching is on the trimmed text, exactly, so a reworded item passes.
                    refused.put(
                        JSONObject().put("what", what).put("reason", "The user removed this today."),
                    )
                    continue
                }
                // Buttons are trimmed and blank ones dropped before the count check.
                val buttons = o.optJSONArray("buttons")?.let { a ->
                    (0 until a.length()).map { a.optString(it).trim() }.filter { it.isNotEmpty() }
                } ?: emptyList()
                if (buttons.size > 3) throw IllegalArgumentException("At most 3 buttons.")
                // For an interrupting item, `what` is the bubble's text.
                if (kind in INTERRUPTING && what.length > 60)
                    // Only remind and ask are held to 60 characters, counted as String.length.
                    throw IllegalArgumentException(
                        "\"$what\" is the bubble's words and a bubble holds " +
                            "≤ 60 characters.",
                    )
                // A dismiss, when given, must be one of the buttons.
                val dismiss = o.optString("dismiss").trim()
                // Both sides are trimmed, so " Later " matches a button "Later".
                if (dismiss.isNotEmpty() && dismiss !in buttons)
                    throw IllegalArgumentException("dismiss must be one of the buttons.")
                // Numbering continues from the highest numeric id among the kept items: with kept
                // p2 and p5, the first new item is p6. Planned items replaced by this write are
                // not among the kept, so their ids can be given out again. reconcile then treats a
                // reused ref with a different spec or time as a new bubble.
                n += 1
                fresh += Item(
                    id = "p$n",
                    time = time,
                    slot = o.optString("slot").trim(),
                    kind = kind,
                    what = what,
                    because = because,
                    buttons = buttons,
                    dismiss = dismiss,
                    tag = o.optString("tag").trim().lowercase().take(24),
                    status = "planned",
                    note = "",
                )
            }
            // Cap how many items of a day may interrupt the user.
            val interrupting = fresh.count { it.kind in INTERRUPTING }
            // Counted over the new items only; kept records do not count. With MAX_INTERRUPTIONS
            // 5, six remind/ask items fail the whole write.
            if (interrupting > MAX_INTERRUPTIONS)
                throw IllegalArgumentException(
                    "$interrupting items would interrupt them (remind/ask); " +
                        "a day has at most $MAX_INTERRUPTIONS. Keep the ones that matter.",
                )
            // A given quiet array replaces the old one, even when it is empty; only an absent
            // array falls back to the old list.
            val quiet = p.optJSONArray("quiet")?.let { a ->
                (0 until a.length()).map { a.optString(it).trim() }.filter { it.isNotEmpty() }
            } ?: old?.quiet ?: emptyList()

            // Kept records come first, then the new items in the order given.
            val d = Day(
                date,
                intent,
                kept + fresh,
                quiet,
                clock(),
                dropped,
            )
            putDay(root, d)
            save(root)
            // True when intent, quiet and the planned items (time, slot,
            // what) are the same as before this write.
            val unchanged = old != null &&
                old.intent == d.intent &&
                old.quiet == d.quiet &&
                old.items.filter { it.status == "planned" }
                    .map { Triple(it.time, it.slot, it.what) } ==
                fresh.map { Triple(it.time, it.slot, it.what) }
            // unchanged compares the planned items in order, so the same items in a different
            // order count as changed; buttons, kind and because are not compared. bubblesPerDay
            // only shapes the note; nothing here caps items by it.
            JSONObject()
                .put("written", true)
                .put("date", date)
                .put("items", fresh.size)
                .put("refused", refused)
                .put("replaced", old != null)
                .put("unchanged", unchanged)
                .put(
                    "note",
                    // The user's bubble budget is reported when the plan exceeds it.
                    (if (interrupting > bubblesPerDay)
                        "The user's setting allows $bubblesPerDay bubbles a day; " +
                            "the rest will be skipped. "
                    else "") +
                        "Items with a clock time that remind/ask are now " +
                        "scheduled as bubbles; the outcome is written back onto each item.",
                )
        }

    // The get reply. Buttons, dismiss and tag are stored but are not sent here.
    private fun dayJson(d: Day): JSONObject =
        JSONObject()
            .put("date", d.date)
            .put("exists", true)
            .put("intent", d.intent)
            .put("quiet", JSONArray(d.quiet))
            .put(
                "items",
                JSONArray().also { a ->
                    d.items.forEach {
                        a.put(
                            JSONObject()
                                .put("id", it.id)
                                .put("time", it.time)
                                .put("slot", it.slot)
                                .put("kind", it.kind)
                                .put("what", it.what)
                                .put("because", it.because)
                                .put("status", it.status)
                                .put("note", it.note),
                        )
                    }
                },
            )
            .put("removed_by_user", JSONArray(d.userDropped))

    // --- The user's own hand on the day ---

    /** The user crossed an item out. It is marked dropped and its words are
     *  remembered so the same item is not planned again that day. */
    fun dropItemByUser(date: String, id: String) {
        // An unknown date or id returns quietly without saving. The crossed-out text enters
        // userDropped, so write refuses it for the rest of that date. The dropped status also
        // keeps the record through later writes, because a write replaces only planned items.
        synchronized(lock) {
            val root = load()
            val d = root.optJSONObject("days")?.optJSONObject(date)?.let { toDay(it) } ?: return
            val item = d.items.firstOrNull { it.id == id } ?: return
            val items = d.items.map {
                if (it.id == id) it.copy(status = "dropped", note = "removed by the user") else it
            }
            // distinct keeps one copy when the same text is dropped twice.
            val dropped = (d.userDropped + item.what).distinct()
            putDay(root, d.copy(items = items, updatedAt = clock(), userDropped = dropped))
            save(root)
        }
    }

    /** A direction stamped by the user. */
    fun setDirectionByUser(id: String, status: String) {
        // The status is taken as given. Any non-active status sets byUser, which shields the
        // direction from the tool's status changes; setting active clears byUser again. An unknown
        // id changes nothing, but the section is still saved.
        synchronized(lock) {
            val root = load()
            val list = dirs(root).map {
                if (it.id == id) it.copy(status = status, byUser = status != "active", updatedAt = clock())
                else it
            }
            putDirs(root, list)
            save(root)
        }
    }

    // --- Reconciliation: the day's items, the book's maps ---

    data class Sync(
        /** Todos that were added and need arming. */
        val arm: List<Todo>,
        /** Ids of todos that were dropped and need cancelling. */
        val cancel: List<String>,
    )

    /**
     * Brings the pending todos that carry a bubble in line with today's and
     * tomorrow's timed, interrupting, still-planned items.
     *
     * Each such todo carries a `plan_ref`; a pending bubble todo that
     * matches no wanted item is dropped, and a wanted item without a
     * matching todo gets a new one.
     */
    fun reconcile(): Sync = synchronized(lock) {
        /**
         * The whole pass runs under the lock, and the nested day() calls re-enter it.
         */
        val now = clock()
        // What should exist: today's and tomorrow's interrupting items that
        // have not been answered yet.
        val want = HashMap<String, JSONObject>()
        val at = HashMap<String, Long>()
        /**
         * Only these two dates are ever considered; a plan for a later date waits until it becomes
         * tomorrow.
         */
        for (date in listOf(today(), tomorrow())) {
            val d = day(date) ?: continue
            for (item in d.items) {
                if (item.status != "planned") continue
                if (item.kind !in INTERRUPTING) continue
                // Untimed items are not scheduled; they wait for a MUSE.
                if (item.time.isEmpty()) continue
                val ref = "$date#${item.id}"
                // The item's local time on its date in the configured zone, as epoch millis; for
                // example, "09:30" becomes that day's 09:30 in zone.
                val moment = LocalDate.parse(date)
                    .atTime(LocalTime.parse(item.time))
                    .atZone(zone).toInstant().toEpochMilli()
                // An item whose time has passed stays planned. It is not scheduled here, and
                // nothing in this pass marks it missed.
                if (moment <= now) continue // a clock that has passed is not ours to insist on
                at[ref] = moment
                want[ref] = JSONObject()
                    .put("text", item.what)
                    .put("buttons", JSONArray(item.buttons))
                    .put("dismiss", item.dismiss)
                    .put("kind", item.tag.ifEmpty { "plan-${item.id}" })
                    .put("ttl_minutes", ITEM_TTL_MIN)
                    .put("plan_ref", ref)
            }
        }
        val have = book.todos("pending").filter { it.nudge.isNotEmpty() }
        val arm = mutableListOf<Todo>()
        val cancel = mutableListOf<String>()
        val haveRefs = mutableSetOf<String>()
        for (t in have) {
            val spec = runCatching { JSONObject(t.nudge) }.getOrNull()
            val ref = spec?.optString("plan_ref") ?: ""
            // A todo the user paused is left in place and not re-armed.
            if (t.status == "paused") {
                haveRefs += ref
                continue
            }
            val wanted = want[ref]
            val current = wanted != null &&
                t.at == at[ref] &&
                spec.toString() == wanted.toString()
            if (current) {
                haveRefs += ref
                continue
            }
            // Superseded or gone: cancel it and, if still wanted, re-arm below.
            book.patchTodo(t.id, "dropped", 0)
            cancel += t.id
        }
        for ((ref, spec) in want) {
            if (ref in haveRefs) continue
            // The ref's letters and digits are appended to a fresh id, leaving out '#' and the
            // date's dashes.
            val id = NotebookBook.newTodoId() + ref.filter(Char::isLetterOrDigit)
            // Built active, with the spec as its nudge and due at the item's moment.
            val todo = Todo(
                id,
                "Plan bubble: " + spec.optString("text"),
                "once",
                at[ref]!!,
                "",
                at[ref]!!,
                0L,
                "",
                "",
                "active",
                now,
                nudge = spec.toString(),
            )
            // Added to the book before being returned in arm for the caller to schedule.
            book.addTodo(todo)
            arm += todo
        }
        Sync(arm, cancel)
    }

    /**
     * A todo whose time has come and which carries one of OUR nudges: turn
     * it into the bubble, and stamp its item. Null when there is no bubble
     * to show.
     */
    fun bubbleFor(
        todo: Todo,
        nudges: NudgeBook,
        level: NudgeBook.Level,
        muted: Set<String>,
    ): Nudge? {
        // This todo is spent whatever happens.
        book.patchTodo(todo.id, "done")
        // An unparsable nudge returns null and marks no item.
        val spec = runCatching { JSONObject(todo.nudge) }.getOrNull() ?: return null
        // Empty when the nudge has no plan_ref; mark then finds no day for the empty date and does
        // nothing.
        val ref = spec.optString("plan_ref")
        val n = nudges.parse(spec, todo.untrusted).copy(
            expiresAt = (if (todo.at > 0) todo.at else clock()) +
                spec.optLong("ttl_minutes", ITEM_TTL_MIN) * 60_000L,
            planRef = ref,
        )
        // The alarm fired too late; the bubble has already expired.
        if (clock() >= n.expiresAt) {
            mark(ref, "missed", "the device was not running when it was due")
            return null
        }
        // admit returns null to let the bubble through, or a reason, which becomes the skipped
        // item's note.
        val why = nudges.admit(n, level, muted)
        if (why != null) {
            mark(ref, "skipped", why)
            return null
        }
        return n
    }

    /** A todo that fell out of its window before anything said it. */
    fun missed(todo: Todo) {
        book.patchTodo(todo.id, "done")
        val ref = runCatching { JSONObject(todo.nudge).optString("plan_ref") }.getOrNull()
        if (!ref.isNullOrEmpty()) mark(ref, "missed", "nothing was running when it was due")
    }

    /** Every bubble reports how it ended; the item follows. */
    fun recordOutcome(n: Nudge, how: String, button: String?) {
        // Bubbles not tied to a plan item are ignored.
        if (n.planRef.isEmpty()) return
        // Endings that statusFor does not count as answers leave the item unchanged.
        val status = statusFor(n, how, button) ?: return
        mark(n.planRef, status, "")
    }

    private fun mark(ref: String, status: String, note: String) {
        synchronized(lock) {
            // The ref is "date#id" as built by reconcile and bubbleForItem. A missing day returns
            // without saving, and an unknown id saves the day unchanged. updatedAt is left as it
            // was.
            val date = ref.substringBefore('#')
            val id = ref.substringAfter('#')
            val root = load()
            val d = root.optJSONObject("days")?.optJSONObject(date)?.let { toDay(it) } ?: return
            val items = d.items.map {
                if (it.id == id) it.copy(status = status, note = note) else it
            }
            putDay(root, d.copy(items = items))
            save(root)
        }
    }

    // --- MUSE: the cloud's door onto an open stretch ---

    private fun meta(root: JSONObject): JSONObject = root.optJSONObject("meta") ?: JSONObject()

    /** True when the last MUSE is at least [MUSE_GAP_MS] ago, today's share
     *  of [MUSE_PER_DAY] is not used up, and today has an untimed, planned
     *  item that would interrupt. */
    fun museDue(): Boolean = synchronized(lock) {
        // A missing muse_at reads as 0, so the gap check passes on first use. A MUSE marked 30
        // minutes ago fails the 40-minute gap.
        val root = load()
        val m = meta(root)
        if (clock() - m.optLong("muse_at") < MUSE_GAP_MS) return false
        // The count applies only when muse_date is today; a count stored on an earlier day is
        // ignored.
        if (m.optString("muse_date") == today() && m.optInt("muse_count") >= MUSE_PER_DAY)
            return false
        val d = root.optJSONObject("days")?.optJSONObject(today())?.let { toDay(it) }
            ?: return false
        // Only untimed remind/ask items that are still planned count, the same filter museContext
        // uses.
        d.items.any { it.status == "planned" && it.kind in INTERRUPTING && it.time.isEmpty() }
    }

    fun markMuse() {
        synchronized(lock) {
            val root = load()
            val m = meta(root)
            // The count starts at 1 on a new day and otherwise goes up by one, so the third MUSE
            // of a day stores muse_count 3.
            val count = if (m.optString("muse_date") == today()) m.optInt("muse_count") + 1 else 1
            root.put(
                "meta",
                m.put("muse_at", clock()).put("muse_date", today()).put("muse_count", count),
            )
            save(root)
        }
    }

    /** Everything the MUSE needs to read the moment: the day, what already
     *  happened, and what is waiting for a door. */
    fun museContext(): String? = synchronized(lock) {
        // Null when there is no plan for today or when no untimed remind/ask item is still
        // planned, so the caller has nothing to offer.
        val d = day(today()) ?: return null
        val open = d.items.filter {
            it.status == "planned" && it.kind in INTERRUPTING && it.time.isEmpty()
        }
        if (open.isEmpty()) return null
        buildString {
            // The local time is cut to "HH:mm" from LocalTime's string form.
            append("Now: ${Instant.ofEpochMilli(clock()).atZone(zone).toLocalTime().toString().take(5)}\n")
            append("Today's intent: ${d.intent}\n")
            if (d.quiet.isNotEmpty()) append("Not today: ${d.quiet.joinToString("; ")}\n")
            append("\nWhat already happened today:\n")
            // Every non-planned item is listed with its time, or with its slot when untimed, and
            // its status, for example `- 09:30 "Drink water" → done`.
            for (it in d.items.filter { it.status != "planned" })
                append("- ${it.time.ifEmpty { it.slot }} \"${it.what}\" → ${it.status}\n")
            append("\nWaiting for the right moment (choose at most one, by id):\n")
            // Items are offered by id, which is what bubbleForItem takes back.
            for (it in open)
                append("- ${it.id}: when \"${it.slot}\", ${it.kind} \"${it.what}\"\n")
        }
    }

    /** The bubble for a MUSEd item, put through the same admit gate as
     *  every other bubble. */
    fun bubbleForItem(
        id: String,
        nudges: NudgeBook,
        level: NudgeBook.Level,
        muted: Set<String>,
    ): Nudge? {
        val date = today()
        val d = day(date) ?: return null
        val item = d.items.firstOrNull { it.id == id && it.status == "planned" && it.kind in INTERRUPTING }
            ?: return null
        val spec = JSONObject()
            .put("text", item.what)
            .put("buttons", JSONArray(item.buttons))
            .put("dismiss", item.dismiss)
            .put("kind", item.tag.ifEmpty { "plan-${item.id}" })
            .put("ttl_minutes", MUSE_TTL_MIN)
        val n = nudges.parse(spec, false).copy(planRef = "$date#$id")
        val why = nudges.admit(n, level, muted)
        if (why != null) {
            mark(n.planRef, "skipped", why)
            return null
        }
        return n
    }

    // --- Prompt index ---

    /** True while a direction is active and the directions were last
     *  reviewed a week or more ago. */
    private fun directionsReviewDue(root: JSONObject): Boolean {
        // A missing directions_reviewed_at reads as 0, so the review is due as soon as an active
        // direction exists and no list has ever been run.
        if (dirs(root).none { it.status == "active" }) return false
        return clock() - meta(root).optLong("directions_reviewed_at") >= WEEK_MS
    }

    /** The whole plan in one breath, for the turn-building prompts. */
    fun indexForPrompt(): String = synchronized(lock) {
        // One root serves the directions and the review check; today's day comes through day(),
        // which re-enters the lock.
        val root = load()
        val active = dirs(root).filter { it.status == "active" }
        val today = day(today())
        if (today == null && active.isEmpty())
            // return@synchronized hands this text back as the block's result.
            return@synchronized "No plan yet: no long-term directions, nothing planned today " +
                "(plan_directions / day_plan)."
        buildString {
            if (today == null) append("No plan for today yet.")
            else {
                append("Today's plan: \"${today.intent}\"")
                // Only the next two planned items, then counts per status.
                val next = today.items.filter { it.status == "planned" }
                    .sortedBy { it.time.ifEmpty { "99:99" } }
                    .take(2)
                // Untimed items sort last through "99:99", and zero-padded times sort as strings
                // in clock order.
                if (next.isNotEmpty())
                    append(" — next: ").append(next.joinToString("; ") {
                        "${it.time.ifEmpty { it.slot }} ${it.kind} \"${it.what}\""
                    })
                // The counts keep the order in which each status first appears among the items,
                // for example "planned 3, done 1".
                val counts = today.items.groupingBy { it.status }.eachCount()
                    .entries.joinToString(", ") { (s, n) -> "$s $n" }
                if (counts.isNotEmpty()) append(" ($counts)")
                if (today.quiet.isNotEmpty())
                    append(". Not today: ").append(today.quiet.joinToString("; "))
                append('.')
            }
            if (active.isNotEmpty())
                append(" Long-term: ").append(active.joinToString("; ") { it.title }).append('.')
            // Appended whenever directionsReviewDue holds; only the list action clears it.
            if (directionsReviewDue(root)) append(
                " A week since you last looked over the directions: in your " +
                    "next quiet review, plan_directions list — done, stalled, " +
                    "or something new they said?",
            )
        }
    }

    // --- Helpers ---

    private fun req(p: JSONObject, key: String): String =
        p.optString(key).trim().ifEmpty {
            // Missing and blank values fail; the value returned is trimmed.
            throw IllegalArgumentException("$key is required")
        }

    // --- Codecs ---

    private fun toDirection(o: JSONObject) = Direction(
        o.optString("id"),
        o.optString("title"),
        o.optString("why"),
        o.optString("how_i_help"),
        o.optString("good_when"),
        o.optString("source"),
        o.optString("status", "active"),
        o.optBoolean("by_user"),
        o.optLong("updated_at"),
    )

    // Read back by toDirection, where a missing status means active and a missing by_user means
    // false.
    private fun toJson(d: Direction) = JSONObject()
        .put("id", d.id)
        .put("title", d.title)
        .put("why", d.why)
        .put("how_i_help", d.howIHelp)
        .put("good_when", d.goodWhen)
        .put("source", d.source)
        .put("status", d.status)
        .put("by_user", d.byUser)
        .put("updated_at", d.updatedAt)

    // When read back, a missing status means planned, and entries in items that are not objects
    // are dropped.
    private fun toDay(o: JSONObject): Day {
        val items = o.optJSONArray("items") ?: JSONArray()
        return Day(
            o.optString("date"),
            o.optString("intent"),
            (0 until items.length()).mapNotNull { items.optJSONObject(it) }.map { i ->
                Item(
                    i.optString("id"),
                    i.optString("time"),
                    i.optString("slot"),
                    i.optString("kind"),
                    i.optString("what"),
                    i.optString("because"),
                    i.optJSONArray("buttons")?.let { a ->
                        (0 until a.length()).map { a.optString(it) }
                    } ?: emptyList(),
                    i.optString("dismiss"),
                    i.optString("tag"),
                    i.optString("status", "planned"),
                    i.optString("note"),
                )
            },
            strings(o.optJSONArray("quiet")),
            o.optLong("updated_at"),
            strings(o.optJSONArray("user_dropped")),
        )
    }

    // Unlike dayJson, this stored form keeps buttons, dismiss and tag, which reconcile and
    // bubbleForItem need.
    private fun toJson(d: Day): JSONObject =
        JSONObject()
            .put("date", d.date)
            .put("intent", d.intent)
            .put(
                "items",
                JSONArray().also { a ->
                    d.items.forEach {
                        a.put(
                            JSONObject()
                                .put("id", it.id)
                                .put("time", it.time)
                                .put("slot", it.slot)
                                .put("kind", it.kind)
                                .put("what", it.what)
                                .put("because", it.because)
                                .put("buttons", JSONArray(it.buttons))
                                .put("dismiss", it.dismiss)
                                .put("tag", it.tag)
                                .put("status", it.status)
                                .put("note", it.note),
                        )
                    }
                },
            )
            .put("quiet", JSONArray(d.quiet))
            .put("updated_at", d.updatedAt)
            .put("user_dropped", JSONArray(d.userDropped))

    // A null array gives an empty list.
    private fun strings(a: JSONArray?): List<String> =
        a?.let { (0 until it.length()).map { i -> it.optString(i) } } ?: emptyList()

    companion object {
        // Name of the notebook section that holds both the directions and the days.
        const val SECTION = "plan"

        // Checked against the raw number of entries in one write.
        const val MAX_ITEMS = 12
        const val MAX_DIRECTIONS = 5
        // Caps the remind/ask items among the new items of one write.
        const val MAX_INTERRUPTIONS = 5
        // Days whose date sorts below today minus this many days are pruned on every putDay.
        const val KEEP_DAYS = 7L

        /** How long a scheduled plan bubble stays up, in minutes. */
        const val ITEM_TTL_MIN = 60L

        // 604,800,000 ms.
        const val WEEK_MS = 7L * 86_400_000L

        // --- MUSE: opportunistic ---

        /** At most this many MUSEs a day, at least [MUSE_GAP_MS] apart. */
        const val MUSE_PER_DAY = 12
        // 2,400,000 ms between MUSEs.
        const val MUSE_GAP_MS = 40 * 60_000L
        // The TTL put in the spec of a MUSEd bubble, half that of a scheduled one.
        const val MUSE_TTL_MIN = 30L

        // The kinds that become bubbles: only these are scheduled, offered to a MUSE,
        // length-checked and capped.
        val INTERRUPTING = setOf("remind", "ask")
        // All the kinds write accepts. prepare and follow_up are stored but never become bubbles
        // here.
        val KINDS = INTERRUPTING + setOf("prepare", "follow_up")

        /** The item status for how a bubble ended; null when the ending is
         *  not an answer. The dismiss button and a mute count as declined. */
        fun statusFor(n: Nudge, how: String, button: String?): String? {
            // Pressing any button other than n.dismiss gives done. A timeout counts as done for a
            // bubble without buttons and as ignored for one that had buttons. expired becomes
            // missed, and logged and body count as done.
            return when (how) {
                "button" -> if (button != null && button == n.dismiss) "declined" else "done"
                "timeout" -> if (n.buttons.isEmpty()) "done" else "ignored"
                "expired" -> "missed"
                "logged", "body" -> "done"
                "mute" -> "declined"
                else -> null // not an answer
            }
        }
    }
}
