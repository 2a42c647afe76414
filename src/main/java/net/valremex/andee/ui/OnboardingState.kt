/*
 * Keeps onboarding progress, skipped steps and the two names in one private SharedPreferences
 * file, opened through prefs() on every call. Completion is a stored version number compared with
 * VERSION, so raising VERSION shows onboarding again to users who finished an older one.
 * complete() writes the version and the READY page in one edit. reset() clears the whole file,
 * names and skipped steps included. saveNames() also copies the names into the notebook.
 */
package net.valremex.andee.ui

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import net.valremex.andee.config.Notebook

/**
 * Where the user is in first-run onboarding. Pure state — no views.
 */
object OnboardingState {

    private const val PREFS = "onboarding"
    private const val KEY_COMPLETE_VERSION = "complete_version"
    private const val KEY_PAGE = "page"
    private const val KEY_SKIPPED = "skipped"
    private const val KEY_ASSISTANT_NAME = "assistant_name"
    private const val KEY_USER_NAME = "user_name"

    /**
     * Onboarding counts as complete once it was completed at this version or newer.
     */
    private const val VERSION = 1

    enum class Page {
        /** The first page, and the fallback when no valid page is stored. */
        PRELUDE,
        INTRO,
        SHOPPING,
        CUSTOMER,
        SUBSCRIPTIONS,
        PERMISSIONS,
        MODEL,
        MEET,
        /** Done. */
        READY,
    }

    /** True once onboarding has been completed at this version (or newer). */
    fun isComplete(context: Context): Boolean =
        prefs(context).getInt(KEY_COMPLETE_VERSION, 0) >= VERSION

    fun page(context: Context): Page {
        val name = prefs(context).getString(KEY_PAGE, null)
        // If the value is missing, empty or names no current Page, valueOf throws, and the result
        // falls back to PRELUDE.
        return runCatching { Page.valueOf(name ?: "") }.getOrDefault(Page.PRELUDE)
    }

    fun setPage(context: Context, page: Page) {
        // apply() writes to disk asynchronously, but page() reads from these prefs and sees the
        // new value at once.
        prefs(context).edit().putString(KEY_PAGE, page.name).apply()
    }

    // --- Names ---------------------------------------------------------------------

    private const val DEFAULT_NAME = "Andee"

    /** What the user calls the assistant. Never blank, so nothing downstream has to guard. */
    fun assistantName(context: Context): String =
        prefs(context).getString(KEY_ASSISTANT_NAME, null)
            ?.takeIf { it.isNotBlank() } ?: DEFAULT_NAME

    /** What the user calls themselves. May be blank. */
    fun userName(context: Context): String =
        prefs(context).getString(KEY_USER_NAME, "") ?: ""

    /**
     * Save both names: in the onboarding prefs, and in the notebook (the assistant's
     * name as `selfhood.name`, the user's as the owner name). A failed notebook write
     * is logged, not thrown.
     */
    fun saveNames(context: Context, assistantName: String, userName: String) {
        // For example, "  " trims to empty and is stored as DEFAULT_NAME, the same value
        // assistantName() returns for a blank name.
        val an = assistantName.trim().ifEmpty { DEFAULT_NAME }
        val un = userName.trim()
        prefs(context).edit()
            .putString(KEY_ASSISTANT_NAME, an)
            .putString(KEY_USER_NAME, un)
            .apply()
        // The prefs are already saved at this point. Each notebook write is wrapped on its own, so
        // if the assistant's name fails, the owner name is still tried.
        runCatching { Notebook.selfhood(context).setName(an) }
            .onFailure { Log.w("Onboarding", "could not save Andee's name", it) }
        runCatching { Notebook.people(context).setOwnerName(un) }
            .onFailure { Log.w("Onboarding", "could not save the user's name", it) }
    }

    /** IDs of the steps the user skipped. */
    fun skipped(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_SKIPPED, emptySet()) ?: emptySet()

    fun skip(context: Context, id: String) {
        // `+` builds a new set instead of changing the one getStringSet returned, and adding an id
        // that is already there changes nothing.
        prefs(context).edit().putStringSet(KEY_SKIPPED, skipped(context) + id).apply()
    }

    fun complete(context: Context) {
        prefs(context).edit()
            .putInt(KEY_COMPLETE_VERSION, VERSION)
            .putString(KEY_PAGE, Page.READY.name)
            .apply()
    }

    /** Clears all onboarding state, so onboarding comes back. */
    fun reset(context: Context) {
        // This also removes complete_version, so isComplete() turns false, page() falls back to
        // PRELUDE and the names return to their defaults.
        prefs(context).edit().clear().apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
