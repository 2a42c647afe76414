/*
 * Tracks how often a pairing code has been spent and when it was created, so spend() succeeds only
 * until either limit is reached.
 */
package net.valremex.andee.peer

/**
 * A pairing code that expires after [lifetimeMs] or after [maxTries] spendings,
 * whichever comes first.
 *
 * @param code the short string to carry.
 * @param lifetimeMs how long the code lives.
 * @param maxTries how many times the code may be spent.
 */
class PairingCode(
    val code: String,
    private val lifetimeMs: Long = 120_000,
    val maxTries: Int = 3,
) {
    /**
     * The lifetime counts from construction, not from the first use.
     */
    private val born = System.currentTimeMillis()

    /** How many times the code has been spent so far. */
    @Volatile
    var tries: Int = 0
        private set

    /**
     * With the defaults, a code is dead after three spends or once 120000 ms have passed,
     * whichever comes first.
     */
    fun alive(): Boolean = tries < maxTries && System.currentTimeMillis() - born < lifetimeMs

    /**
     * Record one spending of the code. Synchronized, so two concurrent attempts
     * cannot both pass the check on the same remaining try.
     */
    @Synchronized
    fun spend(): Boolean {
        if (!alive()) {
            return false
        }
        // The count rises only on success, so calls on a dead code leave tries unchanged.
        tries++
        return true
    }
}
