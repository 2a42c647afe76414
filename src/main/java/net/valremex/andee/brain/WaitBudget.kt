/*
 * Caps the total time a turn may spend waiting in place for the screen, with a separate per-call
 * ceiling. check adds the requested seconds to the seconds the caller has already spent. It
 * returns null when the total fits, or a message for the model otherwise.
 */
package net.valremex.andee.brain

/**
 * 一轮里原地等屏幕的累计预算。
 */
object WaitBudget {
    /** 一轮里累计 wait 上限（秒）。 */
    const val TURN_MAX_S = 90.0
    /** 单次 wait 上限（秒）。 */
    const val PER_CALL_MAX_S = 20.0

    /**
     * 请求等 [ask]s、本轮已花 [spent]s。放得下 → null；超出 → 一句给模型看的引导。
     */
    fun check(spent: Double, ask: Double): String? {
        // An exact fit is allowed: 80 spent plus 10 asked is 90 and returns null, while 85 plus 10
        // gets the message.
        if (spent + ask <= TURN_MAX_S) return null
        // toInt truncates, so 85.7 seconds spent shows as 85s.
        return "Not waited: this turn has already spent ${spent.toInt()}s waiting, and the limit is ${TURN_MAX_S.toInt()}s. " +
            "Waiting and looking again is not how a long job is watched. Set a todo for when to come back " +
            "(todo with `at`, a few minutes ahead — and say in `what` exactly what to check and what to do if it is done), " +
            "tell the user in one sentence that it is running and roughly when you will look, and end this turn. " +
            "If the screen is stuck on something that needs the user (a login, a permission, a dialog), say that instead."
    }
}
