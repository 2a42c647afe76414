/*
 * Separates what was said in a user message from what the device added around it: the leading
 * "[now …]" time stamp and the "(where this turn came from …)" source note LocalBrain appends.
 */
package net.valremex.andee.brain

object TopicSplitter {
    /** Starts the source note that Source.forPrompt writes after the spoken words. */
    private const val SOURCE_NOTE = "(where this turn came from"

    /** The spoken part of [raw]: without the time stamp and the source note, trimmed. */
    fun spokenText(raw: String): String {
        var s = raw.trimStart()
        if (s.startsWith("[now ")) s = s.substringAfter(']', "")
        val note = s.indexOf(SOURCE_NOTE)
        if (note >= 0) s = s.substring(0, note)
        return s.trim()
    }
}
