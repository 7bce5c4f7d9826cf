/*
 * Reads a bundled plain-text release notes asset and turns it into releases whose changes are in
 * Spanish or English. read loads the asset and passes the device language to parse, and plain
 * flattens the parsed releases back into text.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.diagnostics.TechLog

object WhatsNew {

  const val ASSET = "whats-new.txt"

  /** "@version date" opens a release; "- es<TAB>en" adds a change in the
   *  reader's language. Releases without changes are dropped. */
  fun parse(text: String, language: String): List<Release> {
    val releases = mutableListOf<Release>()
    for (line in text.lines()) {
      if (line.startsWith("@")) {
        // A header needs a space after the version, and limit 2 keeps everything after that space,
        // spaces included, as the date.
        line.removePrefix("@").split(" ", limit = 2).takeIf { it.size == 2 }?.let {
          releases += Release(it[0], it[1], emptyList())
        }
        continue
      }
      // Change lines that come before the first header are ignored.
      if (line.startsWith("- ") && releases.isNotEmpty()) {
        val parts = line.removePrefix("- ").split("\t", limit = 2).map { it.trim() }
        // Without a tab, first and last are the same part, so every language gets that text.
        val change = if (language == "es") parts.first() else parts.last()
        val last = releases.last()
        releases[releases.lastIndex] = last.copy(changes = last.changes + change)
      }
    }
    return releases.filter { it.changes.isNotEmpty() }
  }

  fun read(context: Context): List<Release> =
    try {
      val text = context.assets.open(ASSET).bufferedReader().use { it.readText() }
      parse(text, context.resources.configuration.locales[0].language)
    } catch (e: Exception) {
      TechLog.e("whatsnew", "release notes unreadable", e)
      emptyList()
    }

  fun plain(releases: List<Release>): String =
    releases.joinToString("\n\n") { r ->
      "${r.version} · ${r.date}\n" + r.changes.joinToString("\n") { "• $it" }
    }
}
