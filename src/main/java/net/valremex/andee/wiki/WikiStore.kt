/*
 * Defines what a backing home for notes must do: read, write, archive and share pages addressed by
 * ref strings. A capabilities record declares its optional features. Write returns the ref to use
 * from then on, and any operation may throw IOException.
 */
package net.valremex.andee.wiki

import java.io.IOException

/**
 * A note's home.
 *
 * Every screen reads [capabilities] to learn what this home supports.
 */
interface WikiStore {
    val key: String

    val capabilities: Capabilities

    /**
     * All flags default to off and sharing to empty, so a store declares only what it supports.
     */
    data class Capabilities(
        val versionHistory: Boolean = false,
        val comments: Boolean = false,
        val sharing: Set<String> = emptySet(),
        val needsScreen: Boolean = false,
    )

    /** The body at [ref]. */
    @Throws(IOException::class)
    fun read(ref: String): String

    /**
     * Writes a page (a new one when [ref] is null); returns the new ref.
     *
     * [changeNote] is what this write did and why.
     */
    @Throws(IOException::class)
    fun write(ref: String?, title: String, body: String, changeNote: String): String

    @Throws(IOException::class)
    fun archive(ref: String)

    /**
     * A failure can come back as Share.ok being false, as well as by throwing.
     */
    @Throws(IOException::class)
    fun share(ref: String, to: String, permission: String): Share

    /**
     * unsupported builds a failed result whose note carries the reason.
     */
    data class Share(val ok: Boolean, val note: String) {
        companion object {
            fun unsupported(why: String) = Share(false, why)
        }
    }
}
