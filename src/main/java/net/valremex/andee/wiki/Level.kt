/*
 * Ranked access levels; unknown or null keys fall back to INTERNAL.
 */
package net.valremex.andee.wiki

enum class Level(val key: String, val rank: Int) {
    PUBLIC("public", 0),
    INTERNAL("internal", 1),
    SECRET("secret", 2),
    PRIVATE("private", 3);

    companion object {
        fun of(s: String?) = entries.firstOrNull { it.key == s?.trim()?.lowercase() } ?: INTERNAL
    }
}
