/*
 * Holds the fixed roster of pet looks and resolves any stored id to one of them. An id is trimmed,
 * passed through the rename table, then matched against the preset list. byId and blurb share that
 * same step, so an old or padded id reaches the same character in both.
 */
package net.valremex.andee.pet

/** The selectable pet looks (persona texts live in [PetPersonas]). */
object PetCharacters {
    /**
     * Only three presets carry a voice and persona; "andee" and "girl" keep the empty defaults,
     * and "girl" has no blurb case of its own, so it gets the plain Andee line.
     */
    val PRESETS = listOf(
        PetCharacter("andee", "Andee", "Andee", 120),
        PetCharacter("girl", "奶油金", "Cream", 210),
        PetCharacter("boy", "奶油金·短发", "Cream short", 215,
            voice = "zh_male_yangguangqingnian_uranus_bigtts",
            persona = PetPersonas.CREAM_SHORT),
        PetCharacter("andee-girl", "Andee娘", "Andee girl", 200,
            voice = "zh_female_tianmeixiaoyuan_uranus_bigtts",
            persona = PetPersonas.ANDEE_GIRL),
        PetCharacter("cat", "小猫", "Kitten", 150,
            voice = "zh_female_roumeinvyou_uranus_bigtts",
            persona = PetPersonas.CAT),
    )

    /** Old ids fold onto the current roster so saved selections keep working. */
    private val RENAMED = mapOf(
        "blue-girl" to "andee-girl", "blue-boy" to "cat",
        "lady" to "andee-girl", "beau" to "cat", "fish" to "andee-girl",
    )

    /**
     * Trimming comes before the table lookup, so " lady " becomes "andee-girl". Unknown ids pass
     * through trimmed rather than rejected, so "dog" stays "dog".
     */
    fun canonical(id: String): String = RENAMED[id.trim()] ?: id.trim()

    fun byId(id: String): PetCharacter? {
        val want = canonical(id)
        // Returns null when the canonical id matches no preset. A renamed id like "beau" finds the
        // "cat" entry.
        return PRESETS.firstOrNull { it.id == want }
    }

    /** One-line blurb for a character, in Chinese when [zh] is set, otherwise in English. */
    fun blurb(id: String, zh: Boolean): String = when (canonical(id)) {
        "andee" -> if (zh) "Andee 本尊：它自己的声音和脾气。" else "Andee itself: its own voice and manner."
        "boy" -> if (zh) "阳光少年：男声，爽快直接。" else "A sunny boy: a young man's voice, quick and direct."
        "cat" -> if (zh) "小猫：和小球的小猫同一个声音，有点傲娇，偶尔喵一声，其实很黏你。" else "A kitten: the ball kitten's voice, a bit proud, the odd meow, fond of you underneath."
        "andee-girl" -> if (zh) "Andee娘：毛绒小球变成的猫耳女孩，甜甜的女声，软乎乎的，有点害羞，干活很认真。" else "Andee girl: the plush ball as a cat-eared girl — a sweet voice, soft, a little shy, earnest about the work."
        else -> if (zh) "就是 Andee：她自己的声音和脾气。" else "Plain Andee: her own voice and manner."
    }
}
