/*
 * Recognises spoken exit phrases in English and Chinese by comparing a normalized transcript
 * against a set of phrases normalized once, when the object is built.
 */
package net.valremex.andee.asr

object VoiceExitCommand {
    /**
     * Normalizing here makes stored phrases and input comparable; for example, "Andee exit"
     * becomes "andeeexit", so "Andee, exit!" matches too.
     */
    private val commands = setOf(
        "exit Andee",
        "close Andee",
        "quit Andee",
        "Andee exit",
        "Andee close",
        "Andee quit",
        "take a break",
        "Andee take a break",
        "Hey Andee take a break",
        "退出 Andee",
        "关闭 Andee",
        "Andee 退出",
        "Andee 关闭",
        "退出安迪",
        "关闭安迪",
        "安迪退出",
        "安迪关闭",
        "休息一下",
        "先休息一下",
        "你先休息一下",
        "Andee 休息一下",
        "安迪休息一下",
        "安迪你先休息一下",
    ).map { it.normalize() }.toSet()

    fun matches(text: String, userInitiated: Boolean = true): Boolean {
        // This is false whenever userInitiated is false. The whole normalized text must equal a
        // phrase, so a phrase inside a longer sentence does not match.
        return userInitiated && text.normalize() in commands
    }

    /** Lowercases and keeps only letters and digits, so spacing and punctuation don't matter. */
    private fun String.normalize(): String = lowercase()
        .filter { ch -> ch.isLetterOrDigit() }
}
