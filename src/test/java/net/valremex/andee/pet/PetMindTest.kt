/*
 * PetMind turns the face and spoken moods into the pet's pose.
 */
package net.valremex.andee.pet

import net.valremex.andee.ui.ball.Mood
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * PetMind.statePose picks a pose from the face's mood, the spoken mood and the acting and holding
 * flags. Holding wins over a happy spoken mood, acting while thinking gives SEARCH, and a calm
 * face gives no pose at all.
 */
class PetMindTest {
    @Test fun poseFollowsMood() {
        assertEquals(PetPose.HAPPY, PetMind.statePose(Mood.SPEAKING, Mood.HAPPY, acting = false, holding = false))
        assertEquals(PetPose.SAD, PetMind.statePose(Mood.SPEAKING, Mood.FAILED, acting = false, holding = false))
        assertEquals(PetPose.SPEAK, PetMind.statePose(Mood.SPEAKING, null, acting = false, holding = false))
        assertEquals(PetPose.HOLDING, PetMind.statePose(Mood.SPEAKING, Mood.HAPPY, acting = false, holding = true))
        assertEquals(PetPose.SEARCH, PetMind.statePose(Mood.THINKING, null, acting = true, holding = false))
        // A null pose comes back for CALM even with a HAPPY spoken mood.
        assertNull(PetMind.statePose(Mood.CALM, Mood.HAPPY, acting = false, holding = false))
    }
}
