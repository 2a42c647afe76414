/*
 * Reads the app's assistant settings from one private SharedPreferences file ("voice"), opened
 * through prefs() on every call, so a change is seen at the next read. Unset values fall back to
 * BuildConfig. The chosen character gives the persona and the speaker; the brain backend is built
 * from mode, key, base URL, model and thinking, and the codeflying mode takes its base URL from
 * the CodeFlying host, itself a setting so a run or test can point it at this machine. The
 * notifications setting says which notifications reach Andee: "off" until enabled, then "chat apps".
 */
package net.valremex.andee.config

import android.content.Context
import android.content.SharedPreferences
import net.valremex.andee.BuildConfig
import net.valremex.andee.i18n.AppLocale
import net.valremex.andee.pet.PetCharacters

object VoiceConfig {

    private const val PREFS = "voice"
    private const val KEY_MAX_STEPS = "max_steps"
    private const val KEY_ACTIVE_SCENE = "active_scene"
    private const val KEY_CHARACTER = "character"
    private const val KEY_UI_LANGUAGE = "ui_language"
    private const val KEY_LOCATOR_MODEL = "locator_model"
    private const val KEY_BRAIN_MODE = "brain_mode"
    private const val KEY_BRAIN_API_KEY = "brain_api_key"
    private const val KEY_BRAIN_BASE_URL = "brain_base_url"
    private const val KEY_BRAIN_MODEL = "brain_model"
    private const val KEY_THINKING = "thinking"
    private const val KEY_REASONING_EFFORT = "reasoning_effort"
    private const val KEY_CODEFLYING_HOST = "codeflying_host"
    private const val KEY_NOTIFICATIONS = "notifications"

    /** Steps one brain turn may take when none is stored. */
    const val DEFAULT_MAX_STEPS = 30

    internal fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun str(context: Context, key: String, def: String): String =
        prefs(context).getString(key, null)?.takeIf { it.isNotBlank() } ?: def

    /** A stored value below 1 falls back to [DEFAULT_MAX_STEPS]. */
    fun maxSteps(context: Context): Int =
        prefs(context).getInt(KEY_MAX_STEPS, DEFAULT_MAX_STEPS).takeIf { it > 0 } ?: DEFAULT_MAX_STEPS

    /** Which notifications reach Andee: "off" until [enableNotifications] ran, then "chat apps". */
    fun notifications(context: Context): String = str(context, KEY_NOTIFICATIONS, "off")

    fun enableNotifications(context: Context) {
        prefs(context).edit().putString(KEY_NOTIFICATIONS, "chat apps").apply()
    }

    /** Name of the scene the user is in; empty when none is chosen. */
    fun activeScene(context: Context): String = prefs(context).getString(KEY_ACTIVE_SCENE, "") ?: ""

    /** Persona text of the chosen character; empty for characters without one. */
    fun characterPersona(context: Context): String = character(context)?.persona.orEmpty()

    /** Speaker id of the chosen character; empty for characters without a voice. */
    fun characterVoice(context: Context): String = character(context)?.voice.orEmpty()

    private fun character(context: Context) =
        PetCharacters.byId(str(context, KEY_CHARACTER, PetCharacters.PRESETS.first().id))

    /**
     * Language code of the interface, such as "en": the stored one, else the app's locale, else
     * BuildConfig's default.
     */
    fun uiLanguage(context: Context): String = str(context, KEY_UI_LANGUAGE,
        AppLocale.localeOf(context).language.ifBlank { BuildConfig.DEFAULT_LANG })

    /** Model used to locate tap targets; empty means the brain's own model. */
    fun locatorModel(context: Context): String = prefs(context).getString(KEY_LOCATOR_MODEL, "") ?: ""

    /**
     * The CodeFlying host, from the setting or else BuildConfig. A stored host that does not
     * parse falls back to BuildConfig's.
     */
    fun codeFlying(context: Context): CodeFlyingEndpoint? =
        CodeFlyingEndpoint.parse(prefs(context).getString(KEY_CODEFLYING_HOST, null), BuildConfig.CODEFLYING_SSL_ENABLED)
            ?: CodeFlyingEndpoint.parse(BuildConfig.CODEFLYING_DOMAIN, BuildConfig.CODEFLYING_SSL_ENABLED)

    /**
     * The brain backend. Without a stored mode it is codeflying when BuildConfig enables it, else
     * hub. In codeflying mode the base URL is the CodeFlying host's LLM gateway and the key
     * defaults to BuildConfig's.
     */
    fun brainConfig(context: Context): BrainConfig {
        val p = prefs(context)
        val mode = str(context, KEY_BRAIN_MODE,
            if (BuildConfig.CODEFLYING_ENABLED) BrainConfig.BRAIN_CODEFLYING else BrainConfig.BRAIN_HUB)
        val codeFlying = mode == BrainConfig.BRAIN_CODEFLYING
        return BrainConfig(
            mode = mode,
            apiKey = str(context, KEY_BRAIN_API_KEY, if (codeFlying) BuildConfig.CODEFLYING_KEY else ""),
            baseUrl = if (codeFlying) codeFlying(context)?.llmBaseUrl.orEmpty()
                else p.getString(KEY_BRAIN_BASE_URL, "") ?: "",
            model = p.getString(KEY_BRAIN_MODEL, "") ?: "",
            thinking = str(context, KEY_THINKING, BuildConfig.DEFAULT_THINKING) != "off",
            reasoningEffort = p.getString(KEY_REASONING_EFFORT, "") ?: "",
        )
    }
}
