/*
 * Puts tasks with status "ready" before all others; tasks with any other status compare equal.
 */
package net.valremex.andee.config

import kotlin.comparisons.compareValues

private class TasksIndexForPromptCompareBy1 : kotlin.Comparator<Tasks.Task> {
    override fun compare(a: Tasks.Task, b: Tasks.Task): Int {
            return compareValues(if (a.status == "ready") 0 else 1, if (b.status == "ready") 0 else 1)
        }
}
