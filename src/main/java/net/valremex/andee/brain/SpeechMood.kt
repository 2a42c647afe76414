/*
 * The mood marks the model may put in what it says, such as "[happy]", which set the pet's pose
 * while speaking. strip takes them out of text that is shown or sent on as words.
 */
package net.valremex.andee.brain

object SpeechMood {
    /** The spoken moods the pet can show. */
    private val MOODS = setOf("happy", "wave", "curious", "tense", "anxious", "concerned", "failed",
        "wink", "protect", "celebrate", "success", "rest", "calm")

    private val MARK = Regex("""\[([A-Za-z]+)]\s?""")

    /** [s] without its mood marks; other bracketed words stay. */
    fun strip(s: String): String =
        MARK.replace(s) { if (it.groupValues[1].lowercase() in MOODS) "" else it.value }.trim()
}
