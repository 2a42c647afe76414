/*
 * Holds the settings for one language-model backend, with mode compared against three companion
 * constants and a same-backend check that ignores model and reasoning options.
 */
package net.valremex.andee.config

data class BrainConfig(
    /** hub | local | codeflying */
    val mode: String,
    val apiKey: String,
    val baseUrl: String,
    val model: String,
    val thinking: Boolean,
    val reasoningEffort: String,
) {
    /**
     * Both local and codeflying count as local, while hub or any other string does not.
     */
    val isLocal get() = mode == BRAIN_LOCAL || mode == BRAIN_CODEFLYING

    /**
     * True when two configs share the same backend: mode, API key and base URL all match.
     */
    fun sameBackend(other: BrainConfig): Boolean =
        mode == other.mode && apiKey == other.apiKey && baseUrl == other.baseUrl

    companion object {
        const val BRAIN_CODEFLYING = "codeflying"
        const val BRAIN_HUB = "hub"
        const val BRAIN_LOCAL = "local"
    }
}
