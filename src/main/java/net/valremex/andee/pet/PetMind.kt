/*
 * Maps the assistant's moods onto sprite poses and holds timing values for idle behaviour.
 * statePose gives priority to being held, then to the face mood, and hands speech to emotionPose.
 * previewPose reuses emotionPose for every mood it does not map itself.
 */
package net.valremex.andee.pet

import net.valremex.andee.ui.ball.Mood

/** Behaviour tuning for the pet. */
object PetMind {
    val IDLE_ACTS = listOf(PetPose.THINK, PetPose.HAPPY, PetPose.SLEEPY, PetPose.TEA, PetPose.HOTPOT)

    const val NAP_MIN_MS = 40_000L
    const val NAP_SPAN_MS = 40_000L
    /**
     * 180,000 ms is three minutes.
     */
    const val SLEEP_AFTER_MS = 180_000L

    /** A state-driven pose, or null to keep whatever autonomous pose is running. */
    fun statePose(face: Mood, spoken: Mood?, acting: Boolean, holding: Boolean): PetPose? {
        // Holding wins over every face mood, so a held pet shows HOLDING even while speaking.
        if (holding) return PetPose.HOLDING
        return when (face) {
            Mood.LISTENING -> PetPose.LISTEN
            // While speaking, the body follows the spoken mood's emotion.
            Mood.SPEAKING -> spoken?.let { emotionPose(it) } ?: PetPose.SPEAK
            // acting decides the pose for both faces, so a SEARCHING face without acting still
            // shows THINK.
            Mood.THINKING, Mood.SEARCHING -> if (acting) PetPose.SEARCH else PetPose.THINK
            else -> null
        }
    }

    /** Which pose a spoken mood reads as. */
    fun emotionPose(m: Mood): PetPose = when (m) {
        Mood.HAPPY, Mood.WAVE -> PetPose.HAPPY
        Mood.CURIOUS -> PetPose.CURIOUS
        Mood.TENSE -> PetPose.ANGRY
        Mood.ANXIOUS -> PetPose.ANXIOUS
        Mood.CONCERNED, Mood.FAILED -> PetPose.SAD
        Mood.WINK -> PetPose.WINK
        Mood.PROTECT -> PetPose.PROTECT
        Mood.CELEBRATE, Mood.SUCCESS -> PetPose.CELEBRATE
        // Moods not listed, such as CALM or LISTENING, read as SPEAK.
        Mood.REST, Mood.SLEEPING -> PetPose.SLEEPY
        else -> PetPose.SPEAK
    }

    /** The pose a face mood maps to in a preview. */
    fun previewPose(m: Mood): PetPose = when (m) {
        Mood.LISTENING -> PetPose.LISTEN
        Mood.SPEAKING -> PetPose.SPEAK
        Mood.THINKING -> PetPose.THINK
        Mood.SEARCHING -> PetPose.SEARCH
        Mood.SLEEPING -> PetPose.SLEEP
        // CALM previews as IDLE, whereas statePose returns null for it. SLEEPING previews as
        // SLEEP, not the SLEEPY that emotionPose gives.
        Mood.CALM -> PetPose.IDLE
        Mood.HOLDING -> PetPose.HOLDING
        else -> emotionPose(m)
    }

}
