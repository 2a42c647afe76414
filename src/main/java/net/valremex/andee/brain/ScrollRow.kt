/*
 * One conversation row: speaker flags, text, timestamp, optional topic and an untyped handle.
 */
package net.valremex.andee.brain

data class ScrollRow(
    val isUser: Boolean, val isAssistant: Boolean, val text: String,
    val ts: Long, val topicId: Long?, val handle: Any?
)
