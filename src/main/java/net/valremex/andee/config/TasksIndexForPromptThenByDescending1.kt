/*
 * Wraps a previous task comparator and breaks its ties by touchedAt, newest first.
 */
package net.valremex.andee.config

import kotlin.comparisons.compareValues

private class TasksIndexForPromptThenByDescending1(private val previous: Comparator<Tasks.Task>) : Comparator<Tasks.Task>  {
    override fun compare(a: Tasks.Task, b: Tasks.Task): Int {
                val previousCompare = previous.compare(a, b)
                // Comparing b before a reverses the order, so touchedAt 200 sorts ahead of 100.
                return if (previousCompare != 0) previousCompare else compareValues(b.touchedAt, a.touchedAt)
            }
}
