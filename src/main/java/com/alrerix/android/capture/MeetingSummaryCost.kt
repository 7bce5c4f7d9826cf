/*
 * Estimates and gates meeting summaries: it counts words to decide whether a summary is offered,
 * reads step lists out of a summary, and prices a summary in credits. It also cuts long text into
 * pieces that fit one pass. `estimateCredits` and `parts` both work in UTF-8 bytes against
 * `PASS_BYTES`, so a cost estimate assumes as many passes as `parts` would produce for the same
 * text. All state is constant; the regexes are shared and immutable.
 */
package com.alrerix.android.capture

import com.alrerix.android.ui.CreditTariff
import org.json.JSONObject
import kotlin.math.ceil

object MeetingSummaryCost {
  const val MIN_MS = 3 * 60_000L
  const val MIN_WORDS = 100

  const val MIN_FILE_WORDS = 30

  const val PASS_BYTES = 100_000L
  const val MAX_TOKENS = 2_048
  private const val MERGE_INPUT_TOKENS_PER_PART = 600
  private const val INPUT_USD_PER_MILLION = 0.15
  private const val OUTPUT_USD_PER_MILLION = 0.50

  private val space = Regex("[\\s\\p{Z}]+")
  private val heading = Regex("^#{1,6}\\s+")
  private val item = Regex("^\\s*(?:[-*+]|\\d+[.)])\\s+(?:\\[[ xX]]\\s+)?(.+)$")
  private val paragraphs = Regex("\n\n+")

  fun words(text: String): Int = text.trim().split(space).count { it.isNotEmpty() }

  fun autoEligible(text: String, durationMs: Long): Boolean =
    durationMs >= MIN_MS && words(text) >= MIN_WORDS

  fun fileEligible(text: String): Boolean = words(text) >= MIN_FILE_WORDS

  /**
   * Steps stored under "summarySteps" in the meta win whenever that array exists, even if it is
   * empty. Only when the key is absent or not an array is the summary text parsed.
   */
  fun steps(
    summary: String,
    meta: JSONObject,
  ): List<String> {
    meta.optJSONArray("summarySteps")?.let { array ->
      return (0 until array.length()).map { index -> array.optString(index) }
    }
    return steps(summary)
  }

  /**
   * Takes the last Markdown heading and collects the list items after it. Non-list lines are
   * skipped. A checkbox mark is dropped, so "- [x] Send notes" gives "Send notes". There are no
   * steps when the text has no heading or its only heading is on the first line (start <= 0).
   */
  fun steps(summary: String): List<String> {
    val lines = summary.lines()
    val start = lines.indexOfLast { line -> heading.containsMatchIn(line) }
    if (start <= 0) return emptyList()
    return lines.drop(start + 1)
      .mapNotNull { line -> item.find(line)?.groupValues?.get(1)?.trim() }
      .filter { it.isNotEmpty() }
  }

  /**
   * True when the title still looks automatic: blank, "Untitled", the trimmed placeholder, or
   * equal to a non-blank capture title after trimming. Because && binds tighter than ||, the
   * capture-title test is a separate alternative.
   */
  fun automaticTitle(
    current: String,
    captureTitle: String?,
    placeholder: String = "Untitled",
  ): Boolean {
    val title = current.trim()
    val generated = title.isEmpty() || title == "Untitled" || title == placeholder.trim()
    return generated || captureTitle?.isNotBlank() == true && title == captureTitle.trim()
  }

  /**
   * Worked example for 250,000 bytes: parts = 3, input = 83,334 × 0.15, output = 3 × 2048 × 0.5,
   * and the merge pass adds 3 × 600 × 0.15 + 2048 × 0.5. That totals about 0.01687 USD, which is
   * multiplied by the tariff's credits per USD and rounded up. Any non-empty text costs at least 1
   * credit, and blank text costs 0.
   */
  fun estimateCredits(text: String): Int {
    val bytes = text.trim().toByteArray(Charsets.UTF_8).size.toLong()
    if (bytes == 0L) return 0
    val parts = maxOf(1L, ceil(bytes.toDouble() / PASS_BYTES).toLong())
    val input = ceil(bytes.toDouble() / 3) * INPUT_USD_PER_MILLION
    val output = parts * MAX_TOKENS * OUTPUT_USD_PER_MILLION
    var usd = (input + output) / 1_000_000
    if (parts > 1) {
      // Extra pass that merges the per-part summaries.
      usd +=
        (parts * MERGE_INPUT_TOKENS_PER_PART * INPUT_USD_PER_MILLION + MAX_TOKENS * OUTPUT_USD_PER_MILLION) /
        1_000_000
    }
    return maxOf(1, ceil(usd * CreditTariff.current.creditsPerUsd).toInt())
  }

  /**
   * Starts from a character limit scaled by the byte-to-char ratio, but never below budget / 3.
   * For example, 50,000 chars taking 150,000 bytes give 33,333 chars. Any piece still over budget
   * in bytes is split again recursively.
   */
  fun parts(
    text: String,
    budget: Long = PASS_BYTES,
  ): List<String> {
    if (utf8(text) <= budget) return listOf(text)
    val byProportion = (text.length * budget / utf8(text)).toInt()
    val initialMaximum = maxOf((budget / 3).toInt(), minOf(byProportion, text.length - 1))
    return splitParagraphs(text, initialMaximum).flatMap { part ->
      if (utf8(part) <= budget) listOf(part) else parts(part, budget)
    }
  }

  /**
   * Packs paragraphs greedily, joined by a blank line, up to maxChars characters; bytes are not
   * counted here. Oversized paragraphs are hard-split first. Pieces are trimmed and empty ones
   * dropped. If nothing is left, the original text is returned whole.
   */
  internal fun splitParagraphs(
    text: String,
    maxChars: Int,
  ): List<String> {
    if (text.length <= maxChars) return listOf(text)
    val output = mutableListOf<String>()
    var current = ""
    text.split(paragraphs)
      .flatMap { paragraph ->
        if (paragraph.length <= maxChars) {
          listOf(paragraph)
        } else {
          hardSplit(paragraph, maxChars)
        }
      }.forEach { raw ->
        val part = raw.trim()
        if (part.isEmpty()) return@forEach
        val joined = if (current.isEmpty()) part else "$current\n\n$part"
        if (joined.length <= maxChars) {
          current = joined
        } else {
          if (current.isNotEmpty()) output += current
          current = part
        }
      }
    if (current.isNotEmpty()) output += current
    return output.ifEmpty { listOf(text) }
  }

  /**
   * Cuts at the last space, newline or tab within the first maxChars + 1 chars. With maxChars 10,
   * "hello world again" becomes "hello", " world" and " again". The leading whitespace is trimmed
   * later by splitParagraphs.
   */
  private fun hardSplit(
    paragraph: String,
    maxChars: Int,
  ): List<String> {
    val output = mutableListOf<String>()
    var rest = paragraph
    while (rest.length > maxChars) {
      val probe = rest.substring(0, minOf(rest.length, maxChars + 1))
      val split = maxOf(probe.lastIndexOf(' '), probe.lastIndexOf('\n'), probe.lastIndexOf('\t'))
      val end = when {
        split > 0 -> split
        // With no usable break, it cuts one char early so a surrogate pair is not split.
        rest[maxChars - 1].isHighSurrogate() -> maxChars - 1
        else -> maxChars
      }
      output += rest.substring(0, end)
      rest = rest.substring(end)
    }
    output += rest
    return output
  }

  /**
   * Returns null for NaN, infinite, zero or negative credits; otherwise rounds up, so 2.1 gives 3.
   */
  fun charged(credits: Double): Int? {
    if (!credits.isFinite() || credits <= 0) return null
    return ceil(credits).toInt()
  }

  private fun utf8(text: String): Long = text.toByteArray(Charsets.UTF_8).size.toLong()
}
