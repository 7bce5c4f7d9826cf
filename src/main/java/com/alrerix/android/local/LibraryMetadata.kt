/*
 * Parses a library entry's JSON into tags, a word count, an optional audio URL and a byte-weight
 * estimate. `from` reads the stored `weight` object when there is one; otherwise it sums the
 * listing's text and data bytes with the size of each referenced path. A path's size comes from
 * `mediaSizes`, then from a matching attachment, then from decoding a `data:` URL with
 * `dataBytes`. Any path whose size cannot be found leaves the total as it is and marks the
 * estimate incomplete.
 */
package com.alrerix.android.local

import java.net.URLDecoder
import java.util.Base64
import org.json.JSONObject

data class LibraryMetadata(
    val createdAt: Long,
    val tags: List<String>,
    val words: Int?,
    val weightBytes: Long?,
    val weightComplete: Boolean,
    val audioUrl: String?
) {
    companion object {
        // `weight` wins whenever it is present; otherwise the estimate stays
        // incomplete until every referenced path has a known size.
        fun from(raw: String, fallback: Long): LibraryMetadata {
            val o = JSONObject(raw)
            val listing = o.optJSONObject("listing")
            // A missing `tags` array gives an empty list rather than null.
            val tags = o.optJSONArray("tags")?.let {
                (0 until it.length()).map(it::getString)
            }.orEmpty()
            val weight = listing?.optJSONObject("weight")
            if (weight != null) return LibraryMetadata(
                createdAt = o.optLong("createdAt", fallback),
                tags = tags,
                words = listing?.optInt("words"),
                weightBytes = weight.optLong("bytes"),
                weightComplete = weight.optBoolean("complete"),
                audioUrl = o.stringOrNull("audioUrl")
            )
            // With no `listing`, the total starts as null and stays null, because each later
            // addition goes through `total?.plus`.
            var total: Long? = listing?.let {
                it.optLong("textBytes") + it.optLong("dataBytes")
            }
            var complete = listing?.optBoolean("refsComplete") == true
            val sizes = o.optJSONObject("mediaSizes") ?: JSONObject()
            val attachments = listing?.optJSONArray("attachments")
            // The set counts a path only once, even when `refs`, `cover` and `audioUrl` repeat it.
            val paths = (listing?.optJSONArray("refs")
                ?.let { (0 until it.length()).map(it::getString) }
                .orEmpty().toMutableSet().apply {
                    addAll(listOf("cover", "audioUrl").mapNotNull(o::stringOrNull))
                    val icon = o.stringOrNull("icon")
                    // An icon is only weighed when it is an http(s) or `data:` URL.
                    if (icon != null && (icon.startsWith("http") ||
                                icon.startsWith("data:")))
                        add(icon)
                })
            paths.forEach { ref ->
                val a = attachments?.let { values ->
                    (0 until values.length())
                        .map(values::getJSONObject)
                        .find { it.optString("url") == ref }
                }
                // A `mediaSizes` entry takes precedence even when it is negative; its -1 then
                // gives null and does not fall through to the attachment. Example: textBytes 100
                // plus dataBytes 20 plus a path with mediaSizes 30 gives 150.
                val bytes = when {
                    sizes.has(ref) ->
                        sizes.optLong(ref, -1).takeIf { it >= 0 }
                    a != null ->
                        a.optLong("bytes", -1).takeIf { it >= 0 }
                    else -> if (ref.startsWith("data:")) ref.dataBytes() else null
                }
                if (bytes == null) { complete = false } else {
                    total = total?.plus(bytes)
                }
            }
            return LibraryMetadata(
                createdAt = o.optLong("createdAt", fallback),
                tags = tags,
                words = listing?.optInt("words"),
                weightBytes = total,
                weightComplete = complete,
                audioUrl = o.stringOrNull("audioUrl")
            )
        }

        /**
         * The size of a `data:` URL's payload is taken from the text after the first comma. Base64
         * bodies count their decoded bytes. Any other body is percent-decoded with `+` first
         * escaped, so a plus stays a literal character. It then counts UTF-8 bytes, so
         * "data:,a%20b" gives 3.
         */
        private fun String.dataBytes(): Long? = try {
            val body = substringAfter(',', "")
            val header = substringBefore(',')
            if (header.contains(";base64")) Base64.getDecoder().decode(body).size.toLong()
            else URLDecoder.decode(body.replace("+", "%2B"), "UTF-8")
                .toByteArray(Charsets.UTF_8).size.toLong()
        } catch (_: IllegalArgumentException) {
            // A malformed body counts as an unknown size, which makes the estimate incomplete.
            null
        }
    }
}
