/*
 * Holds one stored memory record with its metadata and usage counters, and decides from its
 * yyyy-MM-dd end date whether the memory has expired at a given clock time.
 */
package net.valremex.andee.config

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

data class Memory(
    val name: String,
    val description: String,
    val content: String,
    val type: String,
    val importance: Double,
    val source: String,
    val doNotDo: List<String>,
    val failureSignature: String,
    val validUntil: String,  // yyyy-MM-dd or ""
    val layer: String,
    val createdAt: Long,
    val updatedAt: Long,
    val hits: Int,
    val lastUsedAt: Long,
    val history: List<String>,
) {
    /** "Useful until" is a real expiry; a blank or unparsable date never expires. */
    fun expired(now: Long = System.currentTimeMillis()): Boolean {
        if (validUntil.isBlank()) return false
        return runCatching {
            val end = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(validUntil)
                ?.let { d -> Calendar.getInstance().apply { time = d; add(Calendar.DATE, 1) }.timeInMillis } ?: Long.MAX_VALUE
            // Parsing gives local midnight at the start of the named day, and the next local
            // midnight (one calendar day on, 23 or 25 hours when clocks change) keeps the memory
            // valid through that whole day.
            end <= now          // inclusive of the named day
        }.getOrDefault(false)
    }
}
