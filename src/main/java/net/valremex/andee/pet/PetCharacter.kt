package net.valremex.andee.pet

/** One pet personality: look + voice + persona sentence. */
data class PetCharacter(val id: String, val zh: String, val en: String, val baseHeight: Int,
                        val voice: String = "", val persona: String = "")
