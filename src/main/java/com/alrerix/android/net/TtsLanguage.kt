/*
 * Picks a supported language code for text-to-speech. infer first tries the voice name's prefix
 * through fromVoice, then scores a sample of the text using word lists, Spanish accent marks and
 * suffixes. If the text gives no clear result, it uses the normalized fallback, or "en". normalize
 * is the shared gate: it cuts a tag down to its base subtag and rejects any code outside
 * SUPPORTED, so every returned code is in that set.
 */
package com.alrerix.android.net

import java.util.Locale

/**
 * Client-side TTS language inference: the voice name prefix wins, otherwise a
 * word heuristic over the text picks Spanish or English, and the fallback
 * language is used when the text gives no clear signal.
 */
object TtsLanguage {
    private val SUPPORTED = setOf("en", "es", "fr", "de", "pt", "it", "ja", "ko", "zh")

    private val SPANISH_HINTS = Regex("[áéíóúüñ¿¡]", RegexOption.IGNORE_CASE)
    private val ES_WORDS = setOf(
        "el", "la", "los", "las", "un", "una", "unos", "unas", "de", "del", "al",
        "que", "y", "en", "por", "para", "con", "como", "pero", "porque",
        "hola", "gracias", "buenos", "buenas", "dias", "tardes", "noches",
        "usted", "ustedes", "disculpe", "favor",
    )
    private val EN_WORDS = setOf(
        "the", "and", "to", "of", "in", "is", "it", "for", "on", "with", "as",
        "that", "this", "are", "you", "your", "hello", "thanks", "good",
        "morning", "afternoon", "evening", "please", "call",
    )

    fun normalize(language: String?): String? {
        // Keeps only the part before the first hyphen, trimmed and lowercased, so " pt-BR" becomes
        // "pt"; a null input returns null.
        val base = language?.trim()?.split('-')?.first()?.lowercase() ?: return null
        return base.takeIf { it in SUPPORTED }
    }

    private fun fromVoice(voice: String?): String? {
        // Needs two or three letters and a hyphen at the very start, so "es-ES-Voice" gives "es"
        // while "x-voice" or a null voice gives null.
        val m = Regex("^([a-z]{2,3})-", RegexOption.IGNORE_CASE).find(voice.orEmpty()) ?: return null
        val code = m.groupValues[1].lowercase()
        // cmn and yue map to zh; any other three-letter code fails normalize, since SUPPORTED
        // holds only two-letter codes.
        return when (code) {
            "cmn", "yue" -> "zh"
            else -> normalize(code)
        }
    }

    /**
     * Strips accents so "acción" matches the "cion" suffix check; infer lowercases the text first,
     * so only lowercase accents are listed.
     */
    private fun fold(word: String): String =
        word.replace(Regex("[áàäâ]"), "a")
            .replace(Regex("[éèëê]"), "e")
            .replace(Regex("[íìïî]"), "i")
            .replace(Regex("[óòöô]"), "o")
            .replace(Regex("[úùüû]"), "u")
            .replace("ñ", "n")

    fun infer(
        text: String,
        voice: String? = null,
        fallback: String? = Locale.getDefault().language,
    ): String {
        // Voice prefix is the strongest signal.
        fromVoice(voice)?.let { return it }

        // Only the first 1500 characters are scored, which bounds the cost on long texts.
        val sample = text.take(1500)
        var es = 0
        var en = 0
        // A single accent or inverted mark adds a flat 5, which on its own clears the 2-point
        // margin below.
        if (SPANISH_HINTS.containsMatchIn(sample)) es += 5

        val matches = Regex("[a-záéíóúüñ]+", RegexOption.IGNORE_CASE)
            .findAll(sample.lowercase())
        for (m in matches) {
            val word = fold(m.value)
            if (word in ES_WORDS) es++
            if (word in EN_WORDS) en++
            if (word.endsWith("cion") || word.endsWith("ciones") || word.endsWith("mente")) es++
            if (word.endsWith("tion") || word.endsWith("tions") || word.endsWith("ing")) en++
        }

        // For example, "good morning, the team" scores en 3 and es 0, so it returns "en". "la
        // casa" scores es 1 and en 0: it misses the margin but falls to the next check, which
        // returns "es". "la the" ties 1–1 and reaches the fallback.
        if (es - en >= 2) return "es"
        if (en - es >= 2) return "en"
        if (es > 0 && en == 0) return "es"
        if (en > 0 && es == 0) return "en"
        // A null or unsupported fallback such as "ru" ends at "en".
        return normalize(fallback) ?: "en"
    }
}
