package net.valremex.andee.brain

/**
 * What a topic becomes once it folds.
 *
 * @param id the topic's id.
 * @param title the topic's one-line title.
 * @param summary the topic's summary.
 */
data class FoldedTopic(val id: Long, val title: String, val summary: String)
