/*
 * Holds the voice settings speech synthesis reads: the speaker id and the Google voice host, key,
 * model and language. load reads them from the private "voice" SharedPreferences file shared with
 * VoiceConfig, falling back to the BuildConfig values; save writes them back in one edit. The
 * base URL is a setting, so a run or test can point it at a server on this machine.
 */
package net.valremex.andee.config

import android.content.Context
import net.valremex.andee.BuildConfig

data class VoiceSettings(
    /** Speaker id of the chosen character; GoogleTts maps it onto one of its voices. */
    val ttsSpeaker: String = "",
    val googleBaseUrl: String = BuildConfig.GOOGLE_VOICE_BASE_URL,
    val googleApiKey: String = BuildConfig.GOOGLE_VOICE_KEY,
    val googleTtsModel: String = BuildConfig.GOOGLE_VOICE_TTS_MODEL,
    /** Null or blank leaves the language to the model. */
    val googleLanguage: String? = null,
) {
    fun save(context: Context) {
        VoiceConfig.prefs(context).edit()
            .putString(KEY_SPEAKER, ttsSpeaker)
            .putString(KEY_BASE_URL, googleBaseUrl)
            .putString(KEY_API_KEY, googleApiKey)
            .putString(KEY_TTS_MODEL, googleTtsModel)
            .putString(KEY_LANGUAGE, googleLanguage)
            .apply()
    }

    companion object {
        private const val KEY_SPEAKER = "tts_speaker"
        private const val KEY_BASE_URL = "google_base_url"
        private const val KEY_API_KEY = "google_api_key"
        private const val KEY_TTS_MODEL = "google_tts_model"
        private const val KEY_LANGUAGE = "google_language"

        /**
         * A blank stored value counts as unset. With no speaker stored, the active character's
         * voice is used.
         */
        fun load(context: Context): VoiceSettings {
            val p = VoiceConfig.prefs(context)
            fun str(key: String, def: String) = p.getString(key, null)?.takeIf { it.isNotBlank() } ?: def
            return VoiceSettings(
                ttsSpeaker = str(KEY_SPEAKER, VoiceConfig.characterVoice(context)),
                googleBaseUrl = str(KEY_BASE_URL, BuildConfig.GOOGLE_VOICE_BASE_URL),
                googleApiKey = str(KEY_API_KEY, BuildConfig.GOOGLE_VOICE_KEY),
                googleTtsModel = str(KEY_TTS_MODEL, BuildConfig.GOOGLE_VOICE_TTS_MODEL),
                googleLanguage = p.getString(KEY_LANGUAGE, null)?.takeIf { it.isNotBlank() },
            )
        }
    }
}
