/*
 * The moods the ball and the pet show: face states (calm, listening, speaking, thinking,
 * searching, sleeping, being held) and the emotions a spoken line can carry.
 */
package net.valremex.andee.ui.ball

/** A face state or a spoken line's emotion. */
enum class Mood {
    CALM, LISTENING, SPEAKING, THINKING, SEARCHING, SLEEPING, HOLDING,
    HAPPY, WAVE, CURIOUS, TENSE, ANXIOUS, CONCERNED, FAILED, WINK, PROTECT, CELEBRATE, SUCCESS, REST,
}
