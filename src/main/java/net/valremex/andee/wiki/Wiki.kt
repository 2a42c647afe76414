/*
 * Holds text helpers: one squeezes text into a single capped line, the other formats epoch
 * milliseconds as UTC text.
 */
package net.valremex.andee.wiki

import java.time.Instant

/** The seeded kinds. */
val KINDS = setOf("plan", "research", "review", "note", "playbook")

/**
 * Whitespace runs collapse to single spaces before the cap. A negative max makes take throw.
 */
fun oneLine(s: String, max: Int): String =
    s.replace(Regex("\\s+"), " ").trim().take(max)

/**
 * Instant.toString gives ISO-8601 UTC, so 16 characters keep it to the minute, in the form
 * yyyy-MM-dd HH:mm.
 */
fun iso(ms: Long): String =
    Instant.ofEpochMilli(ms).toString().take(16).replace('T', ' ')
