/*
 * Runs one translation request for a turn's lines and maps a successful reply back to one line per
 * mark. When a folder is given, it stores mark-and-line pairs there. A thrown request becomes a
 * Failure result, so a Triple is always returned.
 */
package com.alrerix.android.meeting

import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.net.TranslateClient
import java.io.File

/**
 * Translates the lines of one turn into [to] and, when [dir] is given, keeps the
 * translated lines there for the note. The last value is false only when keeping them failed.
 */
fun translateAndKeep(
    med: MeetingRoomActivity,
    marks: List<TurnTranslations.Item>,
    to: String,
    dir: File?,
): Triple<TranslateClient.Result, List<String>?, Boolean> {
    val result = try {
        TranslateClient.translate(med, TurnTranslations.lines(marks), to)
    } catch (exc: Exception) {
        TranslateClient.Result.Failure(exc.message.orEmpty(), true)
    }
    // lines stays null for any non-Success result, and that also skips the storing step below.
    val lines = (result as? TranslateClient.Result.Success)
        ?.let { TurnTranslations.answers(marks, it.text) }
    var kept = true
    if (lines != null && dir != null) {
        try {
            // zip pairs marks with lines by position and stops at the shorter list.
            LiveTranslations.add(
                dir,
                to,
                marks.zip(lines).map { (mark, line) -> LiveTranslations.Piece(mark.source, line) },
            )
        } catch (exc: Exception) {
            // The translation is still returned; only keeping it failed.
            kept = false
            TechLog.w("meeting", "live translation not kept for the note", exc)
        }
    }
    return Triple(result, lines, kept)
}
