/*
 * Turns note bodies into UTF-8 bytes, SHA-256 hashes, byte-bounded parts and JSON summaries: a
 * link projection, a short preview and a listing of sizes and references. The WS character class
 * is shared by trim, split and most patterns, so Unicode spaces count the same way everywhere.
 * split counts bytes per code point the same way bytes encodes them, and listing calls preview and
 * bytes. No mutable state is shared, so the calls can run in any order.
 */
package com.alrerix.android.local

import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object BodyCodec {
  const val INLINE_BYTES = 180 * 1000
  /**
   * PART_BYTES caps the UTF-8 size of each part from split and the summed length of refs kept by
   * listing.
   */
  const val PART_BYTES = 256 * 1000
  private const val WS =
    "\\u0009-\\u000d\\u0020\\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff"
  private val whitespace = Regex("[$WS]+")
  private val whitespaceChar = Regex("[$WS]")

  /**
   * Strips only characters in the WS set from both ends; an all-whitespace input returns an empty
   * string because end falls below start.
   */
  private fun trim(text: String): String {
    var start = 0
    var end = text.length - 1
    while (start <= end && text[start].toString().matches(whitespaceChar)) start++
    while (end >= start && text[end].toString().matches(whitespaceChar)) end--
    return text.substring(start, end + 1)
  }


  /**
   * A lone surrogate is replaced by EF BF BD, the UTF-8 form of U+FFFD, so encoding never throws
   * and such a unit always costs three bytes.
   */
  fun bytes(text: String): ByteArray {
    val encoder = Charsets.UTF_8.newEncoder()
      .onMalformedInput(CodingErrorAction.REPLACE)
      .onUnmappableCharacter(CodingErrorAction.REPLACE)
      .replaceWith(byteArrayOf(0xEF.toByte(), 0xBF.toByte(), 0xBD.toByte()))
    val out = encoder.encode(CharBuffer.wrap(text))
    // Copies only the remaining bytes, since the buffer's backing array may be larger.
    return ByteArray(out.remaining()).also(out::get)
  }

  /**
   * Returns 64 lowercase hex characters.
   */
  fun hash(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(bytes(text))
      .joinToString("") { "%02x".format(it) }

  // Splits text into parts of at most PART_BYTES UTF-8 bytes without cutting through a
  // reference, preferring a whitespace break in the second half of the current part.
  fun split(text: String): List<String> {
    // Reference ranges are start-to-exclusive-end pairs in text order that do not overlap, which
    // lets one forward pointer walk them.
    val reference = Regex("""(?:alrerix://ref/v1/(?:note|folder|task-project|flow)/[^/?#)\u0009-\u000d\u0020\u00a0\u1680\u2000-\u200a\u2028\u2029\u202f\u205f\u3000\ufeff]+|https?://[^\u0009-\u000d\u0020\u00a0\u1680\u2000-\u200a\u2028\u2029\u202f\u205f\u3000\ufeff"'<>)]*)""")
      .findAll(text).map { it.range.first to (it.range.last + 1) }.toList()
    val parts = mutableListOf<String>(); var index = 0
    var current = StringBuilder(); var currentBytes = 0; var cursor = 0
    var reference_i = 0
    while (index < text.length) {
      val codePoint = text.codePointAt(index); val codeUnits = Character.charCount(codePoint)
      // Same widths as UTF-8, e.g. 'é' (233) is 2 bytes and an emoji is 4; a lone surrogate stays
      // below 65536 and counts 3, matching bytes.
      val byteLength = when { codePoint < 128 -> 1; codePoint < 2048 -> 2; codePoint < 65536 -> 3; else -> 4 }
      if (currentBytes + byteLength > PART_BYTES) {
        // index only grows, so references ending at or before it can be skipped for good.
        while (reference_i < reference.size && reference[reference_i].second <= index) reference_i++
        val next = reference.getOrNull(reference_i)
        // If index falls inside a reference, the break moves back to the reference's start.
        val protectedStart = if (next != null && next.first < index && next.second > index) next.first else index
        var breakIndex = protectedStart
        val lastSpace = Regex("[$WS][^$WS]*$").find(current.substring(0, protectedStart - cursor))?.range?.first ?: -1
        // The space is used only if it sits in the second half of current: with 1000 chars and a
        // space at 600, the break is cursor + 601, which keeps the space in the earlier part.
        if (lastSpace >= current.length / 2.0) breakIndex = lastSpace + cursor + 1
        val partLength = breakIndex - cursor
        // Reached when a reference starting at cursor alone exceeds PART_BYTES.
        if (partLength <= 0) throw IllegalArgumentException("body_reference_too_large")
        parts.add(current.substring(0, partLength))
        // The carried-over remainder is re-encoded to get its exact byte count.
        current = StringBuilder(current.substring(partLength)); currentBytes = bytes(current.toString()).size; cursor = breakIndex
      }
      current.append(text, index, index + codeUnits); currentBytes += byteLength; index += codeUnits
    }
    // An empty text gives an empty list.
    if (current.isNotEmpty()) parts.add(current.toString())
    return parts
  }

  fun projection(content: String): JSONObject {
    val struct = content.replace(Regex("<[^>]*>"), " ").replace(whitespace, " ")
    // Wiki links keep only the target: "[[Note#Sec|Alias]]" gives "Note".
    val links = JSONArray(Regex("\\[\\[([^\\]\\[\\n]+?)\\]\\]").findAll(struct).map { trim(it.groupValues[1].substringBefore('|').substringBefore('#')) }.filter { it.isNotEmpty() }.toList())
    // Runs on the raw content and skips links preceded by '!', so images are excluded; escaped
    // brackets and backslashes in labels are unescaped.
    val refs = JSONArray(Regex("(?<!!)\\[((?:\\\\.|[^\\]\\\\\\n])*)\\]\\((alrerix://ref/v1/[^)\u0009-\u000d\u0020\u00a0\u1680\u2000-\u200a\u2028\u2029\u202f\u205f\u3000\ufeff]+)\\)").findAll(content).map { i -> JSONObject().put("href", i.groupValues[2]).put("label", i.groupValues[1].replace(Regex("\\\\([\\\\\\[\\]])"), "$1")) }.toList())
    return JSONObject().put("links", links).put("internalReferences", refs)
  }

  /**
   * Starts from the first 16384 chars and grows the window fourfold (16384, 65536, then capped at
   * content length) until the cleaned text reaches 180 chars; the 4L product cannot overflow Int.
   */
  fun preview(content: String): String {
    val patterns = listOf("!\\[\\[[^\\]]*\\]\\]", "!\\[[^\\]]*\\]\\((?:[^)]*\\)|[^)]*$)", "<img\\b[^>]*(?:>|$)", "data:[\\w.+-]+/[\\w.+-]+(?:;[\\w.+=-]+)*;base64,[A-Za-z0-9+/=]*", "[A-Za-z0-9+/]{60,}={0,2}", "[^\u0009-\u000d\u0020\u00a0\u1680\u2000-\u200a\u2028\u2029\u202f\u205f\u3000\ufeff]{0,40};base64,[A-Za-z0-9+/=]*")
    var limit = 16 * 1024
    while (true) {
      var cleaned = content.take(limit)
      // Only the img-tag and data-URI patterns ignore case.
      patterns.forEachIndexed { i, pattern -> cleaned = Regex(pattern, if (i in 2..3) setOf(RegexOption.IGNORE_CASE) else emptySet()).replace(cleaned, " ") }
      // Drops leftover tags, collapses spaces, strips line indents and keeps at most one blank
      // line.
      val result = trim(cleaned.replace(Regex("<[^>]*>"), "").replace(Regex("[ \t]{2,}"), " ").replace(Regex("\n[ \t]+"), "\n").replace(Regex("\n{3,}"), "\n\n"))
      if (result.length >= 180 || limit >= content.length) return result.take(180)
      limit = (limit * 4L).coerceAtMost(content.length.toLong()).toInt()
    }
  }

  fun listing(content: String): JSONObject {
    val struct_value = trim(Regex("<[^>]*>").replace(content, ""))
    val refs = mutableListOf<String>()
    fun collect(pattern: String, group: Int, fold: Boolean) =
      Regex(pattern, if (fold) setOf(RegexOption.IGNORE_CASE) else emptySet()).findAll(content).forEach { refs.add(it.groupValues[group]) }
    // Collection order matters: exact keeps refs in first-seen order and stops adding once its
    // caps are hit.
    collect("<(?:audio|source)\\b[^>]*\\bsrc=[\"']([^\"']+)[\"']", 1, true)
    collect("<img\\b[^>]*\\bsrc=[\"']([^\"']+)[\"']", 1, true)
    collect("!\\[[^\\]]*\\]\\(([^)\u0009-\u000d\u0020\u00a0\u1680\u2000-\u200a\u2028\u2029\u202f\u205f\u3000\ufeff]+)", 1, false)
    // Attachment size hints; only those whose URL ends up in the listed refs are reported.
    val sizeHints = LinkedHashMap<String, Double>()
    Regex("<div\\b[^>]*\\bclass=[\"']wa-attachment[\"'][^>]*>", RegexOption.IGNORE_CASE).findAll(content).forEach { tag ->
      val ref = Regex("\\bdata-url=[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE).find(tag.value)?.groupValues?.get(1).orEmpty()
      if (ref.isNotEmpty()) {
        refs.add(ref)
        val size = Regex("\\bdata-size=[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE).find(tag.value)?.groupValues?.get(1)?.toDoubleOrNull()
        if (!ref.startsWith("data:") && size != null && size.isFinite() && size >= 0) sizeHints[ref] = size
      }
    }
    collect("<a\\b[^>]*\\bhref=[\"']([^\"']+)[\"']", 1, true)
    // Group 2 is the URL, since group 1 consumes the character before '['.
    collect("(^|[^!])\\[[^\\]]*\\]\\(([^)\u0009-\u000d\u0020\u00a0\u1680\u2000-\u200a\u2028\u2029\u202f\u205f\u3000\ufeff]+)", 2, false)
    collect("data:[^\"')\u0009-\u000d\u0020\u00a0\u1680\u2000-\u200a\u2028\u2029\u202f\u205f\u3000\ufeff]+", 0, false)
    val seenInlineData = LinkedHashSet<String>()
    var dataBytes = 0L
    val seenRefs = LinkedHashSet<String>()
    val exact = ArrayList<String>()
    var referenceBytes = 0
    var refsComplete = true
    refs.forEach { candidate ->
      if (candidate.startsWith("data:")) {
        // A trailing fragment is removed, so the same data with different fragments counts once.
        val withoutFragment = candidate.replace(Regex("#[^#]*$"), "")
        if (seenInlineData.add(withoutFragment)) {
          // Bytes are estimated from the characters after the first comma: 8 base64 chars give 6.
          val base64 = withoutFragment.length - withoutFragment.indexOf(',') - 1
          dataBytes += kotlin.math.floor(base64 * 0.75 + 0.5).toLong()
        }
      } else if (seenRefs.add(candidate)) {
        // Each candidate is checked on its own, so a later short ref can still fit; referenceBytes
        // counts UTF-16 chars, not bytes.
        if (candidate.length > 2048 || exact.size >= 1000 || referenceBytes + candidate.length > BodyCodec.PART_BYTES) {
          refsComplete = false
        } else {
          exact.add(candidate)
          referenceBytes += candidate.length
        }
      }
    }
    return JSONObject()
      .put("preview", preview(content))
      .put("words", if (struct_value.isEmpty()) 0 else struct_value.split(whitespace).size)
      .put("textBytes", bytes(struct_value).size)
      .put("dataBytes", dataBytes)
      .put("refs", JSONArray(exact))
      .put("refsComplete", refsComplete)
      .put(
        "attachments",
        JSONArray(
          sizeHints.filterKeys { it in exact }
            .map { (url, size) -> JSONObject().put("url", url).put("bytes", size) },
        ),
      )
  }
}
