/*
 * Lists the states a note can be in. Each state has a lowercase text key, and text can be parsed
 * back into a state.
 */
package net.valremex.andee.wiki

/** Where a note stands. */
enum class Status(val key: String) {
    /**
     * DRAFT also serves as the fallback that of returns for unmatched input.
     */
    DRAFT("draft"),
    ACTIVE("active"),
    STALE("stale"),
    ARCHIVED("archived"),
    LOST("lost");

    companion object {
        /** Matches [s] against the keys, ignoring case and surrounding blanks; unknown or null gives [DRAFT]. */
        fun of(s: String?) = entries.firstOrNull { it.key == s?.trim()?.lowercase() } ?: DRAFT
    }
}
