/*
 * Splits both texts into line tokens (each line with its trailing newline, plus any unterminated
 * last line), walks them in step, and records each differing stretch as a hunk whose from/to are
 * character offsets into the old text. apply then rebuilds the old text, swapping in accepted
 * replacements by hunk index. The two methods share only the hunk list, whose order and offsets
 * apply checks with require.
 */
package com.alrerix.android.assistant

/** Token-level line diff producing replaceable hunks. */
object AssistantDiff {
  fun hunks(old: String, new: String): List<AssistantHunk> {
    if (old == new) return emptyList()
    val left = tokens(old)
    val right = tokens(new)
    val out = mutableListOf<AssistantHunk>()
    var oi = 0
    var ni = 0
    var offset = 0
    while (oi < left.size || ni < right.size) {
      if (oi < left.size && ni < right.size && left[oi] == right[ni]) {
        offset += left[oi].length
        oi++
        ni++
        continue
      }
      var match: Pair<Int, Int>? = null
      var delta = 1
      // Tries resync points at a growing total skip of up to 80 tokens across both sides; if none
      // match, the rest of both texts becomes one hunk.
      while (match == null && delta <= 80) {
        for (i in 0..delta) {
          val a = oi + i
          val b = ni + delta - i
          if (a < left.size && b < right.size && left[a] == right[b]) {
            match = a to b
            break
          }
        }
        delta++
      }
      val oldEnd = match?.first ?: left.size
      val newEnd = match?.second ?: right.size
      // Equal-length runs of more than one token become one hunk per line, e.g. old "a\nb\n" vs
      // new "x\ny\n" gives two hunks that can be accepted separately.
      if (oldEnd - oi == newEnd - ni && oldEnd - oi > 1) {
        for (i in 0 until oldEnd - oi) {
          val itemOld = left[oi + i]
          out += AssistantHunk(offset, offset + itemOld.length, itemOld, right[ni + i])
          offset += itemOld.length
        }
      } else {
        val itemOld = left.subList(oi, oldEnd).joinToString("")
        val itemNew = right.subList(ni, newEnd).joinToString("")
        out += AssistantHunk(offset, offset + itemOld.length, itemOld, itemNew)
        offset += itemOld.length
      }
      oi = oldEnd
      ni = newEnd
    }
    return out
  }

  fun apply(original: String, hunks: List<AssistantHunk>, accepted: Map<Int, String>): String {
    var at = 0
    val out = StringBuilder()
    hunks.forEachIndexed { index, hunk ->
      require(hunk.from >= at && original.substring(hunk.from, hunk.to) == hunk.old)
      // A hunk index missing from accepted keeps its old text.
      out.append(original.substring(at, hunk.from)).append(accepted[index] ?: hunk.old)
      at = hunk.to
    }
    return out.append(original.substring(at)).toString()
  }

  private fun tokens(text: String) =
      Regex("[^\n]*\n|[^\n]+$").findAll(text).map(MatchResult::value).toList()
}
