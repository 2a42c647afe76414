/*
 * VoiceConfig and VoiceSettings read from the "voice" preferences: the CodeFlying host setting
 * points the brain's LLM gateway at this machine, and unset or blank values fall back to
 * BuildConfig and the chosen character.
 */
package net.valremex.andee.config

import android.content.Context
import net.valremex.andee.BuildConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VoiceConfigTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("voice", Context.MODE_PRIVATE)

    @Test fun codeFlyingHostSettingPointsTheBrainHere() {
        prefs.edit().putString("codeflying_host", "http://127.0.0.1:8091/").commit()
        val cfg = VoiceConfig.brainConfig(app)
        assertEquals(BrainConfig.BRAIN_CODEFLYING, cfg.mode)
        assertEquals("http://127.0.0.1:8091/voice/llm", cfg.baseUrl)

        prefs.edit().putString("codeflying_host", "not a host").commit()
        assertEquals("https://${BuildConfig.CODEFLYING_DOMAIN}/voice/llm", VoiceConfig.brainConfig(app).baseUrl)
    }

    @Test fun blankSettingsFallBack() {
        prefs.edit().putString("google_base_url", " ").putString("character", "cat")
            .putString("google_language", "").putInt("max_steps", 0).commit()
        val s = VoiceSettings.load(app)
        assertEquals(BuildConfig.GOOGLE_VOICE_BASE_URL, s.googleBaseUrl)
        assertEquals("zh_female_roumeinvyou_uranus_bigtts", s.ttsSpeaker)
        assertEquals(null, s.googleLanguage)
        assertEquals(VoiceConfig.DEFAULT_MAX_STEPS, VoiceConfig.maxSteps(app))
    }
}
