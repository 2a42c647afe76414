/*
 * Exposes plan items as a Grouping keyed by each item's status string, so grouping operations
 * bucket items by status.
 */
package net.valremex.andee.config

import kotlin.collections.Grouping

private class PlansIndexForPromptGroupingBy1(private val items: Iterable<Plans.Item>) : Grouping<Plans.Item, String>  {
    override fun sourceIterator(): kotlin.collections.Iterator<Plans.Item>  = items.iterator()
    override fun keyOf(element: Plans.Item) = element.status
}
