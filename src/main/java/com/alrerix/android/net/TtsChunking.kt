/*
 * Splits text into read-aloud chunks. progressive trims the input, takes a short first chunk, and
 * passes the remainder to split. split repeatedly calls take until nothing is left. Every call to
 * take consumes at least one character, so the loops always end.
 */
package com.alrerix.android.net

/**
 * Splits long text into TTS-sized chunks for the listen (read-aloud) flow, so
 * the text can be synthesized one chunk at a time.
 *
 * Cut at a natural sentence or paragraph boundary where possible, but only when
 * that boundary keeps at least half the chunk — otherwise fall back to a hard
 * character cut so an unpunctuated run of text always terminates.
 *
 * Pure logic with no Android dependency.
 */
object TtsChunking {
    /** Target maximum characters per synthesized chunk. */
    const val CHUNK_CHARS = 900

    /** Smaller first-chunk target so playback can start sooner. */
    const val FIRST_CHUNK_CHARS = 320

    /** Splits [rest] into its first chunk and the trimmed remainder. */
    private fun take(rest: String, chunkChars: Int): Pair<String, String> {
        if (rest.length <= chunkChars) return rest to ""
        val window = rest.substring(0, chunkChars)
        // Cut at the LAST sentence/paragraph boundary INSIDE the window — the
        // terminator itself isn't included in the trimmed window, so `+ 1`
        // keeps it. Otherwise take the whole window (a hard cut).
        val boundary =
            maxOf(
                window.lastIndexOf(". "),
                window.lastIndexOf("! "),
                window.lastIndexOf("? "),
                window.lastIndexOf('\n'),
            )
        // With chunkChars 900, a ". " at index 600 beats the 450 threshold, so cut is 601 and the
        // chunk ends with the period. A boundary at 300 gives a hard cut at 900. For the 320 first
        // chunk, the boundary must lie beyond 160.
        val cut = if (boundary > chunkChars * 0.5) boundary + 1 else chunkChars
        // Trimming the remainder keeps the next chunk from starting with the space that followed
        // the terminator.
        return rest.substring(0, cut).trim() to rest.substring(cut).trim()
    }

    /**
     * Splits [text] into synthesis-sized chunks. Empty input yields an empty
     * list.
     */
    fun split(text: String, chunkChars: Int = CHUNK_CHARS): List<String> {
        val chunks = mutableListOf<String>()
        var rest = text
        // With 0, take would cut nothing and the loop would never end; clamping to 1 ensures
        // progress.
        val maxChars = chunkChars.coerceAtLeast(1)
        while (rest.isNotEmpty()) {
            val (chunk, remainder) = take(rest, maxChars)
            chunks.add(chunk)
            rest = remainder
        }
        return chunks
    }

    /**
     * Splits [text] progressively: a SMALL first chunk so playback can start
     * quickly, then [split]'s chunks of [chunkChars] for the remainder. Empty
     * or whitespace-only input yields an empty list.
     */
    fun progressive(
        text: String,
        firstChunkChars: Int = FIRST_CHUNK_CHARS,
        chunkChars: Int = CHUNK_CHARS,
    ): List<String> {
        // Trimming first makes whitespace-only input return an empty list instead of a blank
        // chunk.
        val input = text.trim()
        if (input.isEmpty()) return emptyList()
        val (first, rest) = take(input, firstChunkChars.coerceAtLeast(1))
        // Text that fits in the first chunk yields a single-element list without calling split.
        if (rest.isEmpty()) return listOf(first)
        return listOf(first) + split(rest, chunkChars)
    }
}
