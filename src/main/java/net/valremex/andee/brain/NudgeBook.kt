/*
 * Turns a tool call's JSON into a checked Nudge and then decides whether that nudge may go up.
 * parse throws IllegalArgumentException whose message explains the limit broken; admit returns
 * null to allow, or the reason for refusing. The two share only the injected clock: parse uses it
 * for expiry, admit for pacing. The granted record is read and written only by admit, and only an
 * allowed nudge is added to it; level and muted kinds come with each call.
 */
package net.valremex.andee.brain

import org.json.JSONObject

/**
 * The pacing law — just notable without becoming a bubble-spammer. Every rule is a check here, not a word
 * in the prompt:
 *  1. the level (configured — off / few / normal); off means none at all, no exception;
 *  2. a muted kind silences that whole family;
 *  3. hourly / daily budgets cap how fast even distinct kinds go up;
 *  4. per-kind cooldown (45 min between two bubbles of the same kind);
 *  5. only an admitted bubble is counted.
 * The record is in-memory, not durable: a restart forgets it.
 */
class NudgeBook(private val clock: () -> Long = System::currentTimeMillis) {
    /**
     * perHour and perDay are compared with counts of admitted bubbles in rolling windows. OFF
     * never reaches them because admit refuses it first.
     */
    enum class Level(val key: String, val perHour: Int, val perDay: Int) {
        OFF("off", 0, 0),
        FEW("few", 1, 4),
        NORMAL("normal", 2, 8),
        ;
        companion object {
            /** Unset and "few" mean the same thing; anything unrecognised is off. */
            fun of(saved: String?): Level = when (saved?.trim()?.lowercase()) {
                // The value is trimmed and lowercased before matching, so " Normal " gives NORMAL,
                // and a value such as "loud" gives OFF.
                null, "" -> FEW
                FEW.key -> FEW
                NORMAL.key -> NORMAL
                else -> OFF
            }
        }
    }

    /**
     * Pairs of (admit time, kind), appended with the current clock so the front is the oldest.
     * After admit prunes entries a day old or more, its size is the day's count.
     */
    private val granted = ArrayDeque<Pair<Long, String>>()

    fun parse(params: JSONObject?, untrusted: Boolean): Nudge {
        // Missing params or a missing text key both give an empty string, which is rejected.
        val text = params?.optString("text")?.trim().orEmpty()
        if (text.isEmpty()) throw IllegalArgumentException("nudge requires text")
        // The hard sentence limit: a bubble is a decoration, not a speaker.
        if (text.length > MAX_TEXT) throw IllegalArgumentException(
            "A bubble holds one short sentence (≤ $MAX_TEXT characters); this was ${text.length}. " +
                "If it needs more than that, it is a conversation, not a bubble — use ask_user, or say it next time they talk to you.")
        // Blank labels are dropped before the checks, so ["Yes", " ", ""] counts as one button.
        val buttons = (params?.optJSONArray("buttons")?.let { a ->
            (0 until a.length()).map { a.optString(it).trim() }
        } ?: emptyList()).filter { it.isNotEmpty() }
        if (buttons.size > MAX_BUTTONS) throw IllegalArgumentException(
            "A bubble has at most $MAX_BUTTONS buttons; got ${buttons.size}.")
        // Labels are compared after trimming and with case kept, so "Ok" and " Ok" clash but "Ok"
        // and "OK" do not.
        if (buttons.toSet().size != buttons.size) throw IllegalArgumentException(
            "Two buttons have the same label.")
        buttons.firstOrNull { it.length > MAX_LABEL }?.let { throw IllegalArgumentException(
            "Button labels are a word or two (≤ $MAX_LABEL characters): \"$it\"") }
        // An empty dismiss counts as none. Otherwise it must equal one of the trimmed labels
        // exactly.
        val dismiss = params?.optString("dismiss")?.trim()?.takeIf { it.isNotEmpty() }
        if (dismiss != null && dismiss !in buttons) throw IllegalArgumentException(
            "dismiss must be one of the buttons, letter for letter: \"$dismiss\" is not in $buttons")
        // A missing key falls back to 30 minutes. Outside 1–720 is rejected, so 0 and 721 both
        // throw.
        val ttlMin = params?.optLong("ttl_minutes", DEFAULT_TTL_MIN) ?: DEFAULT_TTL_MIN
        if (ttlMin !in 1..MAX_TTL_MIN) throw IllegalArgumentException(
            "ttl_minutes must be 1–$MAX_TTL_MIN; got $ttlMin")
        // Mute checks and cooldowns match on this normalised form: lowercase, at most 24
        // characters, and "other" when blank.
        val kind = params?.optString("kind")?.trim()?.lowercase()?.take(MAX_KIND)
            ?.takeIf { it.isNotEmpty() } ?: "other"
        // With the default ttl, expiresAt is now + 30 × 60_000 = now + 1_800_000 ms.
        return Nudge(text, buttons, dismiss, kind,
            expiresAt = clock() + ttlMin * 60_000L, untrusted = untrusted)
    }

    /** null = the bubble may go up — and admitting it spends from the budget; or WHY not. */
    fun admit(n: Nudge, level: Level, muted: Set<String>): String? {
        // One clock reading serves every check and is the time recorded.
        val now = clock()
        // Refusals for OFF and for muted kinds come before pruning and spend nothing.
        if (level == Level.OFF) return "The user has turned bubbles off in settings. Do not raise one; " +
            "if it matters, say it the next time they talk to you."
        if (muted.contains(n.kind)) {
            return "The user asked not to be reminded of \"${n.kind}\" any more. Respect that; do not raise it under another kind."
        }
        // Entries are in time order, so pruning from the front stops at the first one younger than
        // 24 h.
        while (granted.isNotEmpty() && now - granted.first().first >= DAY_MS) granted.removeFirst()
        // The window is rolling, not the clock hour. At FEW, a bubble admitted 59 min ago blocks,
        // and one admitted 60 min ago does not.
        val lastHour = granted.count { now - it.first < HOUR_MS }
        if (lastHour >= level.perHour) return "Bubble budget used: at most ${level.perHour} per hour at the " +
            "user's setting. Not raised. Do not retry; if it still matters later, it can wait."
        if (granted.size >= level.perDay) return "Bubble budget used: at most ${level.perDay} per day at the " +
            "user's setting. Not raised. Do not retry today."
        // lastOrNull gives the newest bubble of this kind, which is the only one the cooldown
        // needs.
        granted.lastOrNull { it.second == n.kind }?.let { (at, kind) ->
            if (now - at < KIND_COOLDOWN_MS) {
                // Rounds the remaining time up to whole minutes. After 601_000 ms, (2_700_000 −
                // 601_000 + 59_999) / 60_000 = 35 min left, and the message shows 10 min ago.
                val left = (KIND_COOLDOWN_MS - (now - at) + 59_999) / 60_000
                return "A \"$kind\" bubble went up ${(now - at) / 60_000} min ago; the same kind waits " +
                    "${KIND_COOLDOWN_MS / 60_000} min between bubbles ($left min to go). Not raised."
            }
        }
        // Only this line spends budget, so every refused nudge leaves the record unchanged.
        granted.addLast(now to n.kind)
        return null
    }

    companion object {
        const val MAX_TEXT = 60
        const val MAX_BUTTONS = 3
        const val MAX_LABEL = 12
        const val MAX_KIND = 24
        const val DEFAULT_TTL_MIN = 30L
        const val MAX_TTL_MIN = 720L   // 12 hours
        const val HOUR_MS = 3_600_000L
        const val DAY_MS = 86_400_000L
        const val KIND_COOLDOWN_MS = 45 * 60_000L

        /** The line a sent button lands as — the user's answer, quoted verbatim, nothing more: the wording
         *  the model sees is derived from its own card. A tap on the card itself means the user chose not to
         *  answer and to talk about it instead, and that is said too. */
        fun answerText(n: Nudge, button: String?): String =
            if (button != null) "[You offered in a bubble: \"${n.text}\" — the user tapped \"$button\"]"
            else "[You offered in a bubble: \"${n.text}\" — the user tapped the bubble itself rather than " +
                "a button: they want to talk about it]"
    }
}
