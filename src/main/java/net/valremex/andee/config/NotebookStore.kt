/*
 * Persists the notebook as one plain string that can be read, written, or wiped.
 */
package net.valremex.andee.config

interface NotebookStore {
    fun read(): String?
    fun write(plain: String): Boolean
    fun wipe()
}
