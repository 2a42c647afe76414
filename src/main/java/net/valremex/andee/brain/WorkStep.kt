/*
 * Models the brain's work as events: Start carries nothing; Thought, Action, Said and Waiting
 * carry their step number; Done carries step and action totals and an ms value.
 */
package net.valremex.andee.brain

/** One step of the brain's work. */
sealed class WorkStep {
    object Start : WorkStep()
    data class Thought(val step: Int, val text: String) : WorkStep()
    data class Action(val step: Int, val line: String) : WorkStep()
    data class Said(val step: Int, val text: String) : WorkStep()
    data class Waiting(val step: Int) : WorkStep()
    data class Done(val steps: Int, val actions: Int, val ms: Long) : WorkStep()
}
