package net.valremex.andee.stage

/**
 * Caption timing and sentence splitting.
 */
object StageLine {

    /** Extra read time per character beyond the first twenty. */
    const val PER_CHAR_MS = 40L

    /** A caption's base read time. */
    const val SENTENCE_MS = 2000L

    /** No caption sits longer than this. */
    const val MAX_SENTENCE_MS = 4000L

    /** How long a line lingers. */
    const val LINGER_MS = 4000L

    /**
     * How long a caption holds the page: the base time, plus [PER_CHAR_MS] for
     * each character past the first twenty, capped at [MAX_SENTENCE_MS].
     */
    fun dwell(s: String): Long =
        (SENTENCE_MS + PER_CHAR_MS * (s.length - 20).coerceAtLeast(0)).coerceAtMost(MAX_SENTENCE_MS)

    /** Splits `text` into sentences on CJK and Latin sentence punctuation. */
    fun sentences(text: String): List<String> {
        val punct = Regex("[^。！？!?；;\\n]+[。！？!?；;]*|(?<=[.!?])\\s+")
        return punct.findAll(text.trim())
            .map { it.value.trim() }
            .flatMap { it.split(Regex("(?<=[.!?])\\s+(?=[A-Z0-9\"“‘(])")).map(String::trim).asSequence() }
            .filter { it.isNotEmpty() }
            .toList()
    }
}
